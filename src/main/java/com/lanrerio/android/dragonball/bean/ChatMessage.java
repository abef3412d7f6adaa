/*
 * Converts chat messages between three forms: incoming XMPP packets via fromMessage, joined
 * database rows via fromCursor, and ContentValues for storage, with one set for the message row
 * and one for its media row. The message row points at its media through mime_id, which
 * getContentValues copies from mime.id as it stands when called. getMimeContentValues needs a
 * non-null mime. Two messages are equal when their database ids match.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrerio.android.dragonball.database.MessageDao;
import com.lanrerio.android.dragonball.xmpp.MediaMessageExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 会话消息
 */
public class ChatMessage {
    /**
     * 数据库中唯一ID
     */
    public long id;
    /**
     * 对应Smack框架形成消息中的packetId
     */
    public String packetId;
    /**
     * 发送者或接受者的ID
     */
    public String oppositeId;
    /**
     * 消息发送或接收的时间
     */
    public long date;
    /**
     * 消息的状态
     */
    public int status;
    /**
     * 消息是否已读<br/>
     * <p/>
     * 0 未读
     * 1 已读
     */
    public int read;
    /**
     * 报文类型
     */
    public int type;
    /**
     * 消息体
     */
    public String body;
    /**
     * 本地数据库中会话线ID<br/>
     * 对应{@link ChatThread#id}
     */
    public long threadId;
    /**
     * 联系人ID
     */
    public String contactId;
    /**
     * 消息类型，0 为文本消息
     */
    public int mimeType;
    /**
     * 多媒体数据
     */
    public MessageMime mime;

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("date", date);
        values.put("opposite_id", oppositeId);
        values.put("contact_id", contactId);
        values.put("read", read);
        values.put("status", status);
        values.put("thread_id", threadId);
        values.put("packet_id", packetId);
        values.put("type", type);
        values.put("mime_type", mimeType);
        if (mime != null) {
            values.put("mime_id", mime.id);
        }
        return values;
    }

    public ContentValues getMimeContentValues() {
        return mime.getContentValues();
    }

    /**
     * 将XMPP消息转为会话消息
     */
    public static ChatMessage fromMessage(Message message) {
        ChatMessage cMessage = new ChatMessage();
        if (message != null) {
            // The contact id is the upper-cased part of the sender address before @, so
            // ab12@host/res gives AB12; a null sender throws.
            cMessage.contactId = message.getFrom().split("@")[0].toUpperCase();
            cMessage.oppositeId = cMessage.contactId;
            String subject = message.getSubject();
            if (subject != null) {
                // A subject such as GROUPCHAT|room7|x needs at least three parts and is matched
                // case-insensitively. It makes the second part (room7) the opposite id, while
                // contactId stays the sender.
                String[] subjectArray = subject.split("\\|");
                if (subjectArray.length > 2
                        && subjectArray[0].equalsIgnoreCase("GROUPCHAT")) {
                    cMessage.oppositeId = subjectArray[1];
                }
            }

            cMessage.body = message.getBody();
            // The date is the local receipt time, not a time carried by the packet.
            cMessage.date = System.currentTimeMillis();
            cMessage.read = 0;
            cMessage.status = 2;
            cMessage.packetId = message.getPacketID();

            // Only a MediaMessageExtension found under element m and namespace sd:iccs:m is
            // handled; otherwise mimeType stays 0 and mime stays null.
            PacketExtension pe = message.getExtension("m", "sd:iccs:m");
            if (pe != null && pe instanceof MediaMessageExtension) {
                MediaMessageExtension mme = (MediaMessageExtension) pe;
                cMessage.mimeType = mme.type;
                if (cMessage.mimeType == 0) {
                    // mime is not assigned yet, so take the url from the extension
                    cMessage.body = mme.getValue("mme-shorturl");
                } else {
                    cMessage.status = 3;
                }

                String url = mme.getValue("mme-shorturl");
                // A media row already stored for the same short url is reused, keeping its id,
                // local path and progress; otherwise a new mime with id 0 is built.
                MessageMime local = MessageDao.getInstance().getMimeByUrl(url);
                if (local != null) {
                    cMessage.mime = local;
                } else {
                    cMessage.mime = new MessageMime();
                    cMessage.mime.url = url;
                    switch (mme.type) {
                        // Type 2 reads its play duration and sets mime status 1; a missing or
                        // non-numeric duration throws NumberFormatException. Other types keep only
                        // the url.
                        case 2: {
                            String dur = mme.getValue("mme-playduration");
                            cMessage.mime.duration = Integer.valueOf(dur);
                            cMessage.mime.status = 1;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

        return cMessage;
    }

    /**
     * 根据数据库中的查询结果生成会话消息
     *
     * @param cursor 查询结果
     */
    public static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage message = new ChatMessage();
        // Column indices follow a message query joined with its media and contact: columns 0 to 9
        // hold message fields, 10 to 15 media fields, and 16 the contact id.
        message.id = cursor.getLong(0);
        message.threadId = cursor.getLong(3);
        message.body = cursor.getString(7);
        message.date = cursor.getLong(2);

        message.oppositeId = cursor.getString(4);
        message.contactId = cursor.getString(16);
        message.read = cursor.getInt(6);
        message.status = cursor.getInt(5);
        message.packetId = cursor.getString(1);
        message.type = cursor.getInt(8);
        message.mimeType = cursor.getInt(9);
        // Media columns are read only when mimeType is not 0, so a text message has a null mime.
        if (message.mimeType != 0) {
            message.mime = new MessageMime();
            message.mime.id = cursor.getLong(10);
            message.mime.url = cursor.getString(11);
            message.mime.localPath = cursor.getString(12);
            message.mime.percent = cursor.getInt(13);
            message.mime.status = cursor.getInt(14);
            message.mime.duration = cursor.getInt(15);
        }
        return message;
    }

    /**
     * 判断2个消息是否相等
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ChatMessage && this.id == ((ChatMessage) o).id;
    }
}
