/*
 * Holds the media attached to a chat message and maps it to and from the mime table columns.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.ContentValues;
import android.database.Cursor;

public class MessageMime {
    /**
     * 数据本地ID
     */
    public long id;
    /**
     * URL
     */
    public String url;
    /**
     * 本地缓存文件路径
     */
    public String localPath;
    /**
     * 状态
     */
    public int status;

    /**
     * 已下载进度百分比
     */
    public int percent;
    /**
     * 播放时长
     */
    public int duration;

    public static MessageMime fromCursor(Cursor cursor) {
        MessageMime mime = new MessageMime();
        // Reads only columns 0 to 4, so duration stays 0 here, unlike ChatMessage.fromCursor,
        // which reads it.
        mime.id = cursor.getLong(0);
        mime.url = cursor.getString(1);
        mime.localPath = cursor.getString(2);
        mime.percent = cursor.getInt(3);
        mime.status = cursor.getInt(4);

        return mime;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The id is not written, and duration is written even though fromCursor does not read it
        // back.
        values.put("mime_url", url);
        values.put("mime_local_path", localPath);
        values.put("mime_status", status);
        values.put("mime_percent", percent);
        values.put("mime_duration", duration);

        return values;
    }
}
