/*
 * Keeps an in-memory list of courses read from the course_list asset and answers substring queries
 * on its own HandlerThread, posting each result list to a handler the caller supplies. init must
 * be called with a Context before any query can match, because loading runs on the worker thread
 * as MSG_INIT. Since MSG_INIT and MSG_QUERY go through the same looper in order, a query sent
 * after init waits until loading has finished. setMainHandler must be set before results are
 * delivered. Outdated queries are dropped by comparing each queued query with the latest one
 * recorded by query().
 */
package com.lanrerio.android.dragonball.search;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 快捷搜索管理类
 */
public class SearchManager implements Handler.Callback {
    public static final int MSG_CONTACT_NUM = 3;
    public static final int MSG_RESULT_NUM = 4;
    public static final int MSG_RESULT_NUM_2 = 5;
    public static final int MSG_RESULT_NUM_3 = 6;
    public static final int MSG_RESULT_NUM_4 = 7;
    public static final int MSG_RESULT_NAME = 8;
    /**
     * MSG_QUERY is also used as the what of the result message sent to the main handler, so the
     * receiver can switch on the same constant.
     */
    public static final int MSG_QUERY = 2;
    private static final int MSG_INIT = 1;
    private static SearchManager instance;
    private Context context;
    private HandlerThread thread;
    private Handler workHandler;
    /**
     * Filled only on the worker thread by initSearchManager and read there by match, so it needs
     * no locking between those two.
     */
    private ArrayList<CourseResult> dataList = new ArrayList<>();
    private Handler mainThreadHandler;
    /**
     * Written on the caller's thread by query() and read on the worker thread, where it lets
     * handleMessage skip every queued query except the most recent one.
     */
    private String lastQueryString;

    public static SearchManager getInstance() {
        if (instance == null) {
            instance = new SearchManager();
        }
        return instance;
    }

    /**
     * Starts the worker thread at construction, and the handler built on its looper routes every
     * message to this object's handleMessage.
     */
    private SearchManager() {
        thread = new HandlerThread(SearchManager.class.getName());
        thread.start();
        workHandler = new Handler(thread.getLooper(), this);
    }

    public void init(Context context) {
        this.context = context;
        workHandler.sendEmptyMessage(MSG_INIT);
    }

    public void query(String queryString) {
        // null is turned into "" so the equals check in handleMessage cannot fail, and an empty
        // query makes match return the whole list.
        this.lastQueryString = queryString == null ? "" : queryString;
        Message message = workHandler.obtainMessage(MSG_QUERY);
        message.obj = lastQueryString;
        message.sendToTarget();
    }

    public void setMainHandler(Handler handler) {
        this.mainThreadHandler = handler;
    }

    // 逐个匹配
    private ArrayList<CourseResult> match(String query) {
        // A non-empty query keeps each course whose name contains it, records where it was found
        // and sorts with CourseResult's own ordering. An empty query returns all courses in file
        // order, unsorted. Example: query "湖" against "西湖" and "湖畔" gives index 1 and 0
        // respectively.
        ArrayList<CourseResult> result = new ArrayList<>();
        if (!TextUtils.isEmpty(query)) {
            int size = dataList.size();
            CourseResult course;
            for (int i = 0; i < size; i++) {
                course = dataList.get(i);
                int index = course.courseName.indexOf(query);
                if (index > -1) {
                    // index is stored on the shared CourseResult held in dataList, not on a copy,
                    // so each later query overwrites the value seen through earlier result lists.
                    course.index = index;
                    result.add(course);
                }
            }
            Collections.sort(result);
        } else {
            // A fresh list is still built here, so the receiver never holds dataList itself.
            result.addAll(dataList);
        }

        return result;
    }

    /**
     * Runs on the worker thread. It reads the asset line by line, and an IOException stops reading
     * but keeps the rows already added.
     */
    private void initSearchManager() {
        // 从assets读取球场列表，每行以"|"分隔
        BufferedReader br = null;
        try {
            InputStream inputStream = context.getAssets()
                    .open("course_list");
            br = new BufferedReader(new InputStreamReader(inputStream));
            String txt;
            while ((txt = br.readLine()) != null) {
                // split takes a regex, so the bar is escaped. Example: "A|B|C" gives three fields,
                // of which only the first two are used.
                String[] arrays = txt.split("\\|");
                // Lines with fewer than two fields, such as blank lines, are skipped rather than
                // failing the load.
                if (arrays.length >= 2) {
                    CourseResult course = CourseResult.newInstance(arrays[0], arrays[1]);
                    dataList.add(course);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case MSG_INIT:
                initSearchManager();
                break;
            case MSG_QUERY:
                // With no main handler set, the query is dropped without being matched, and it is
                // not retried later.
                if (mainThreadHandler != null) {
                    String query = (String) msg.obj;
                    // 表明是最新的查询
                    if (query.equals(lastQueryString)) {
                        // Only reached when no newer query() has been made since this message was
                        // queued. Example: typing "a" then "ab" quickly skips the "a" message once
                        // lastQueryString is "ab".
                        ArrayList<CourseResult> resultList = match(query);
                        Message newMsg = mainThreadHandler.obtainMessage(MSG_QUERY);
                        newMsg.obj = resultList;
                        newMsg.sendToTarget();
                    }
                }
                break;
            default:
                // Returning false for unknown codes lets Handler fall back to its own
                // handleMessage.
                result = false;
                break;
        }
        return result;
    }


}
