/*
 * Maps a chat thread between a database row and ContentValues. getContentValues writes only the
 * snippet, date, opposite id, read flag and unread count, so msgCount and error come only from
 * fromCursor.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 会话线
 */
public class ChatThread {
    /**
     * 本地数据库中会话线ID
     */
    public long id;
    /**
     * 消息摘要
     */
    public String snippet = "";
    /**
     * 消息发送或接收的时间
     */
    public long date = 0;
    /**
     * 会话对方ID
     */
    public String oppositeId;
    /**
     * 未读消息数量
     */
    public int unreadCount = 0;
    /**
     * 是否已读<br/>
     * 0 未读
     * 1 已读
     */
    public int read = 0;
    /**
     * 会话消息数量
     */
    public int msgCount = 0;
    /**
     * 发送消息出错数
     */
    public int error = 0;

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("snippet", snippet);
        values.put("date", date);
        values.put("opposite_id", oppositeId);
        values.put("read", read);
        values.put("unread_message_count", unreadCount);
        return values;
    }

    public static ChatThread fromCursor(Cursor cursor) {
        ChatThread thread = new ChatThread();
        // Columns in order: 0 id, 1 opposite id, 2 date, 3 message count, 4 unread count, 5 error
        // count, 6 read, 7 snippet.
        thread.id = cursor.getLong(0);
        thread.oppositeId = cursor.getString(1);
        thread.snippet = cursor.getString(7);
        thread.date = cursor.getLong(2);
        thread.read = cursor.getInt(6);
        thread.unreadCount = cursor.getInt(4);
        thread.msgCount = cursor.getInt(3);
        thread.error = cursor.getInt(5);
        return thread;
    }
}
