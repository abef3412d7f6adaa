package com.lanrerio.android.dragonball.database;

/**
 * Told by DataBaseManager about writes to the tables it is registered for. Called on the writing
 * thread, while the database lock is held.
 */
public interface TableObserver {

	/**
	 * DataBaseManager always passes 0.
	 */
	void onTableChanged(int operation);
}
