package com.lanrerio.android.dragonball.database;

/**
 * 此类用于封装sqlite查询语句
 */
public class DaoQueryStructure {

	/*
	 * 表名
	 */
	String tableName;
	/*
	 * 查询字段数组
	 */
	String[] columns;
	/*
	 * selection where子句
	 */
	String selection;
	/*
	 * selectionArgs 参数数组
	 */
	String[] selectionArgs;
	/*
	 * group by
	 */
	String groupBy;
	/*
	 * having
	 */
	String having;
	/*
	 * order by
	 */
	String orderBy;
	/*
	 * limit
	 */
	String limit;

}
