/*
 * Runs the app's SQLite reads and writes under one process-wide lock and tells per-table observers
 * after each write. A lazily created singleton holds a DataBaseOpenHelper, whose cached connection
 * each data method opens on demand. Reads and writes synchronize on the public static dbLock, so
 * callers elsewhere can hold the same lock to group operations. Write methods look up the observer
 * set for the table they touched and call onTableChanged(0) on each listener while still holding
 * the lock. When the user changes, the helper is closed and replaced, so later calls go to that
 * user's database file.
 */
package com.lanrerio.android.dragonball.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserChangedListener;
import com.lanrerio.android.dragonball.utils.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements UserChangedListener so that a login or logout swaps the underlying database file (see
 * onUserChanged).
 */
public class DataBaseManager implements UserChangedListener {

    private static final String TAG = "DataBaseManager";

    /**
     * Set on the first getInstance() and cleared by close(), so a later getInstance() builds a new
     * manager with a new helper and an empty observer map.
     */
    private static DataBaseManager instance = null;

    /**
     * Each locked method reads this afresh, so a swap by onUserChanged takes effect on the next
     * call.
     */
    private DataBaseOpenHelper dbHelper;

    /**
     * Maps a table name to its listeners. A HashSet ignores a second registration of the same
     * observer for a table, and these sets rely on dbLock rather than being thread-safe
     * themselves.
     */
    private HashMap<String, Set<TableObserver>> observerMap;

    private DataBaseManager() {
        observerMap = new HashMap<String, Set<TableObserver>>();
        dbHelper = new DataBaseOpenHelper();
    }

    /**
     * Lazily creates the single manager. Building a SQLiteOpenHelper does not open the database;
     * that waits until a method calls open().
     */
    public static synchronized DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
        }
        return instance;
    }

    /**
     * Public so code outside this class can synchronize on it to make several manager calls
     * atomic. Java monitors are reentrant, so methods here can call each other while holding it,
     * as deleteDataThenInsertData does.
     */
    public static final Object dbLock = new Object();

    /**
     * Closes the helper's cached connection and drops the singleton; getInstance() afterwards
     * returns a new manager without the observers registered here.
     */
    public void close() {
        synchronized (dbLock) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            if (instance != null) {
                instance = null;
            }
        }

    }

    public void registeTableObserver(String tableName, TableObserver ob) {
        synchronized (dbLock) {
            if (observerMap.containsKey(tableName)) {
                observerMap.get(tableName).add(ob);
            }
            else {
                Set<TableObserver> observerSet = new HashSet<TableObserver>();
                observerSet.add(ob);
                observerMap.put(tableName, observerSet);
            }
        }
    }

    /**
     * Removes the observer from every table's set in one pass. Sets left empty stay in the map,
     * and notifying over an empty set calls nobody.
     */
    public void unregisteTableObserver(TableObserver ob) {
        synchronized (dbLock) {
            Set<Map.Entry<String, Set<TableObserver>>> entrySet = observerMap.entrySet();
            Iterator<Map.Entry<String, Set<TableObserver>>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Set<TableObserver>> entry = iterator.next();
                Set<TableObserver> observerSet = entry.getValue();
                observerSet.remove(ob);
            }
        }
    }

    /**
     * Lets callers signal a change made outside the notifying methods, such as insertDataBySql or
     * updateDataBySql, which do not notify. Listeners run on the caller's thread under dbLock and
     * receive 0.
     */
    public void notifyDataChange(String tableName) {
        synchronized (dbLock) {
            Set<TableObserver> observerSet = observerMap.get(tableName);
            if (observerSet != null) {
                Iterator<TableObserver> iterator = observerSet.iterator();
                while (iterator.hasNext()) {
                    TableObserver listener = iterator.next();
                    listener.onTableChanged(0);
                }
            }
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when that call reports an
     * error itself, or null when open() or insert throws SQLException.
     */
    public Long insertData(String tableName, String nullColumnHack, ContentValues values) {
        synchronized (dbLock) {

            Long i = null;
            try {
                i = dbHelper.open().insert(tableName, nullColumnHack, values);
                Set<TableObserver> observerSet = observerMap.get(tableName);
                if (observerSet != null) {
                    Iterator<TableObserver> iterator = observerSet.iterator();
                    while (iterator.hasNext()) {
                        TableObserver listener = iterator.next();
                        listener.onTableChanged(0);
                    }
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            return i;
        }
    }

    public boolean insertData(String tableName, String nullColumnHack, List<ContentValues> valuesList) {

        synchronized (dbLock) {
            SQLiteDatabase db = dbHelper.open();
            boolean result = true;
            // All rows go in one transaction and commit together at endTransaction. If an insert
            // throws before setTransactionSuccessful, every row is rolled back and false is
            // returned; for example, with 3 rows where the second throws, none is stored.
            // Listeners run after the transaction is marked successful but before endTransaction
            // commits it.
            db.beginTransaction(); // 手动设置开始事务
            try {
                for (ContentValues contentValues : valuesList) {
                    db.insert(tableName, nullColumnHack, contentValues);
                }

                db.setTransactionSuccessful();
                Set<TableObserver> observerSet = observerMap.get(tableName);
                if (observerSet != null) {
                    Iterator<TableObserver> iterator = observerSet.iterator();
                    while (iterator.hasNext()) {
                        TableObserver listener = iterator.next();
                        listener.onTableChanged(0);
                    }
                }
            }
            catch (Exception e) {
                result = false;
            }
            finally {
                db.endTransaction();
            }
            return result;
        }

    }

    /**
     * 只用于insert语句
     * 
     * @param sql
     * @param selectionArgs
     * @return 新生成数据的id值
     * @throws Exception
     */
    public Long insertDataBySql(String sql, String[] selectionArgs) throws Exception {

        synchronized (dbLock) {

            long rowNum = 0;

            SQLiteDatabase db = dbHelper.open();

            SQLiteStatement statement = db.compileStatement(sql);

            if (selectionArgs != null) {
                // Placeholders are bound 1-based in array order, all as strings; for example, args
                // {"a","b"} bind ?1="a" and ?2="b". The row id comes from executeInsert, and no
                // observer is notified.
                for (int i = 0, size = selectionArgs.length; i < size; ++i) {
                    statement.bindString(i + 1, selectionArgs[i]);
                }

                rowNum = statement.executeInsert();

                statement.close();
            }

            return rowNum;
        }

    }

    /**
     * Returns a live cursor that the caller must close, or null if the query throws SQLException.
     * Rows are read from it after dbLock is released.
     */
    public Cursor queryData(String sql, String[] args) {
        Cursor cursor = null;
        synchronized (dbLock) {
            try {
                cursor = dbHelper.open().rawQuery(sql, args);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return cursor;
    }

    public Cursor queryData(DaoQueryStructure ds) {
        synchronized (dbLock) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.open();
                // Passes the DaoQueryStructure fields straight to SQLiteDatabase.query, where a
                // null field means that clause is omitted; for example, null columns selects all
                // columns.
                cursor = db.query(ds.tableName, ds.columns, ds.selection, ds.selectionArgs, ds.groupBy, ds.having,
                        ds.orderBy);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            return cursor;
        }
    }

    /**
     * A null orderBy leaves the row order to SQLite.
     */
    public Cursor queryAll(String tableName, String orderBy) {
        synchronized (dbLock) {
            Cursor cursor = null;
            try {
                cursor = dbHelper.open().query(tableName, null, null, null, null, null, orderBy);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }

            return cursor;
        }
    }

    /**
     * Counts rows by loading the whole table through a cursor, then closes the cursor in finally.
     */
    public int getCount(String tableName) {
        Cursor cursor = this.queryAll(tableName, null);
        try {
            return cursor.getCount();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int querySum(String tableName, String sumField, String selection, String[] selectionArgs) {
        synchronized (dbLock) {
            Cursor cursor = null;
            int i = 0;
            // Builds, for example, "select sum(amount) from orders where uid = ?" from sumField,
            // tableName and selection; only selectionArgs are bound. The result stays 0 if the
            // query throws or returns no row.
            String sql = "select sum(" + sumField + ") from " + tableName;
            if (selection != null) {
                sql += " where " + selection;
            }
            try {
                cursor = dbHelper.open().rawQuery(sql, selectionArgs);
                if (cursor != null && cursor.moveToFirst()) {
                    i = cursor.getInt(0);
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            finally {

                if (cursor != null) {
                    cursor.close();
                }
            }
            return i;

        }
    }

    public int updateData(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        synchronized (dbLock) {
            SQLiteDatabase db = dbHelper.open();
            // Exceptions from update are not caught here and reach the caller. Observers are
            // notified even when no rows matched.
            int i = db.update(tableName, values, whereClause, whereArgs);
            Set<TableObserver> observerSet = observerMap.get(tableName);
            if (observerSet != null) {
                Iterator<TableObserver> iterator = observerSet.iterator();
                while (iterator.hasNext()) {
                    TableObserver listener = iterator.next();
                    listener.onTableChanged(0);
                }
            }
            return i;
        }
    }

    public boolean updateData(String tableName, List<ContentValues> valuesList, List<String> whereClauseList,
            List<String[]> whereArgsList) {
        // Rejects the batch without touching the database unless the table name is non-empty and
        // all three lists are non-null and of equal length; for example, 3 values, 3 clauses and 2
        // argument arrays returns false. Entry i of each list forms one update.
        if (TextUtils.isEmpty(tableName) || valuesList == null || whereClauseList == null || whereArgsList == null
                || valuesList.size() != whereClauseList.size() || whereClauseList.size() != whereArgsList.size()) {
            LogUtil.e(TAG, "updateData, input is wrong!");
            return false;
        }
        else {
            synchronized (dbLock) {
                SQLiteDatabase db = dbHelper.open();
                boolean result = true;
                // All updates commit together. An exception before setTransactionSuccessful rolls
                // back every one and yields false.
                db.beginTransaction(); // 手动设置开始事务
                try {
                    for (int i = 0; i < valuesList.size(); i++) {
                        db.update(tableName, valuesList.get(i), whereClauseList.get(i), whereArgsList.get(i));
                    }
                    db.setTransactionSuccessful();
                    Set<TableObserver> observerSet = observerMap.get(tableName);
                    if (observerSet != null) {
                        Iterator<TableObserver> iterator = observerSet.iterator();
                        while (iterator.hasNext()) {
                            TableObserver listener = iterator.next();
                            listener.onTableChanged(0);
                        }
                    }
                }
                catch (Exception e) {
                    result = false;
                }
                finally {
                    db.endTransaction();
                }
                return result;
            }
        }
    }

    /**
     * Binds arguments 1-based as strings, as insertDataBySql does, and runs the statement without
     * notifying observers. Exceptions reach the caller.
     */
    public void updateDataBySql(String sql, String[] selectionArgs) throws Exception {
        synchronized (dbLock) {
            SQLiteDatabase db = dbHelper.open();
            SQLiteStatement statement = db.compileStatement(sql);
            if (selectionArgs != null && statement != null) {
                for (int i = 0, size = selectionArgs.length; i < size; ++i) {
                    statement.bindString(i + 1, selectionArgs[i]);
                }
                statement.execute();
                statement.close();
            }
        }
    }

    /**
     * Returns the number of rows deleted, or 0 if SQLException is thrown. A null whereClause
     * deletes every row.
     */
    public int deleteData(String tableName, String whereClause, String[] whereArgs) {
        synchronized (dbLock) {
            int i = 0;
            try {
                i = dbHelper.open().delete(tableName, whereClause, whereArgs);
                Set<TableObserver> observerSet = observerMap.get(tableName);
                if (observerSet != null) {
                    Iterator<TableObserver> iterator = observerSet.iterator();
                    while (iterator.hasNext()) {
                        TableObserver listener = iterator.next();
                        listener.onTableChanged(0);
                    }
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }

            return i;
        }
    }

    /**
     * Delete and insert run as two separate transactions within one hold of dbLock, so other lock
     * users cannot interleave, but a failed insert does not bring back the deleted rows. Observers
     * are notified after each step, and the return value reflects only the insert.
     */
    public boolean deleteDataThenInsertData(String tableName, String deleteWhereCasue, String[] deleteArgs,
            String nullColumnHack, List<ContentValues> valuesList) {
        synchronized (dbLock) {
            int deleteNum = deleteData(tableName, deleteWhereCasue, deleteArgs);
            LogUtil.d(TAG, "delete " + deleteNum + " line(s)");
            boolean flag = insertData(tableName, nullColumnHack, valuesList);
            LogUtil.d(TAG, "insertData " + (flag ? "success" : "FIAL"));
            return flag;
        }

    }

    /**
     * Deletes every row inside one transaction, then notifies observers.
     */
    public void deleteAll(String tableName) {
        synchronized (dbLock) {
            try {
                SQLiteDatabase db = dbHelper.open();
                db.beginTransaction();
                db.delete(tableName, null, null);
                db.setTransactionSuccessful();
                db.endTransaction();
                Set<TableObserver> observerSet = observerMap.get(tableName);
                if (observerSet != null) {
                    Iterator<TableObserver> iterator = observerSet.iterator();
                    while (iterator.hasNext()) {
                        TableObserver listener = iterator.next();
                        listener.onTableChanged(0);
                    }
                }
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public long replace(String tableName, String nullColumnHack, ContentValues initialValues) {
        synchronized (dbLock) {
            // Inserts the row or, on a key conflict, replaces it; returns its row id, or -1 on
            // error as SQLiteDatabase.replace does. Observers are notified either way.
            long id = dbHelper.open().replace(tableName, nullColumnHack, initialValues);
            Set<TableObserver> observerSet = observerMap.get(tableName);
            if (observerSet != null) {
                Iterator<TableObserver> iterator = observerSet.iterator();
                while (iterator.hasNext()) {
                    TableObserver listener = iterator.next();
                    listener.onTableChanged(0);
                }
            }
            return id;
        }
    }

    /**
     * user changed listener implementation
     */
    @Override
    public void onUserChanged(String userid, boolean isLogin) {
        // Closes the current connection, then points the manager at userid + ".db" on login (user
        // "42" uses 42.db) or back to dragonball.db on logout. The new file is opened, and its
        // tables created, only on the next open().
        synchronized (dbLock) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            if (isLogin) {
                dbHelper = new DataBaseOpenHelper(userid + ".db");
            }
            else {
                dbHelper = new DataBaseOpenHelper();
            }
        }
    }

}
