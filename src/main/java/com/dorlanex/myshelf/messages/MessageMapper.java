/*
 * Moves messages between three forms: server JSON, database rows read through a Cursor, and
 * ContentValues for writing rows. Previews carry subject, hash, instance UID and read flag; full
 * messages add content, a sent flag and a read timestamp. Each reader catches every exception and
 * returns null instead, so callers must check for null.
 */
package com.dorlanex.myshelf.messages;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dorlanex.myshelf.database.DatabaseHelper.MessageColumn;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageMapper {
    /**
     * Writes only title, instance UID, hash and read flag; content, sent flag and read timestamp
     * are absent, so an update with these values leaves those columns as they were.
     */
    public static ContentValues previewToValues(MessagePreview messagePreview) {
        ContentValues values = new ContentValues();

        values.put(MessageColumn.TITLE.columnName, messagePreview.subject);
        values.put(MessageColumn.INSTANCE_UID.columnName, messagePreview.instanceUid);
        values.put(MessageColumn.HASH.columnName, messagePreview.hash);
        // SQLite stores the boolean as 1 or 0, which the cursor readers compare against 1.
        values.put(MessageColumn.FLAG_READ.columnName, messagePreview.read);

        return values;
    }

    public static ContentValues messageToValues(Message message) {
        ContentValues values = new ContentValues();

        values.put(MessageColumn.TITLE.columnName, message.subject);
        values.put(MessageColumn.CONTENT.columnName, message.content);
        values.put(MessageColumn.INSTANCE_UID.columnName, message.instanceUid);
        values.put(MessageColumn.HASH.columnName, message.hash);

        values.put(MessageColumn.FLAG_READ.columnName, message.read);
        values.put(MessageColumn.FLAG_SENT.columnName, message.sent);
        values.put(MessageColumn.READ_TIMESTAMP.columnName, message.readTimestamp);

        return values;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move it to a row first; a
     * missing column, an invalid position or a null cursor ends in the catch and yields null.
     */
    public static Message messageFromCursor(Cursor data) {
        Message message = null;
        try {
            int titleColumn = data.getColumnIndexOrThrow(MessageColumn.TITLE.columnName);
            int contentColumn = data.getColumnIndexOrThrow(MessageColumn.CONTENT.columnName);
            int hashColumn = data.getColumnIndexOrThrow(MessageColumn.HASH.columnName);
            int readFlagColumn = data.getColumnIndexOrThrow(MessageColumn.FLAG_READ.columnName);
            int sentFlagColumn = data.getColumnIndexOrThrow(MessageColumn.FLAG_SENT.columnName);
            int readTimestampColumn = data.getColumnIndexOrThrow(MessageColumn.READ_TIMESTAMP.columnName);
            int instanceColumn = data.getColumnIndexOrThrow(MessageColumn.INSTANCE_UID.columnName);

            message = new Message();
            message.subject = data.getString(titleColumn);
            message.content = data.getString(contentColumn);
            message.hash = data.getString(hashColumn);
            // Only exactly 1 counts as set; 0 or any other number gives false.
            message.read = data.getInt(readFlagColumn) == 1;
            message.sent = data.getInt(sentFlagColumn) == 1;
            message.readTimestamp = data.getLong(readTimestampColumn);
            message.instanceUid = data.getString(instanceColumn);
        } catch (Exception e) {
            Log.e("MessageMapper", "Error cursor reading", e);
            message = null;
        }

        return message;
    }

    /**
     * Has no null check, so a null json throws inside the try and returns null like any parse
     * error.
     */
    public static ArrayList<MessagePreview> previewsFromJson(JSONObject json) {
        ArrayList<MessagePreview> messages = null;
        try {
            JSONArray messagesArray = json.getJSONObject("data").getJSONArray("messages");

            messages = new ArrayList<>();
            for (int i = 0; i < messagesArray.length(); ++i) {
                JSONObject item = messagesArray.getJSONObject(i);

                MessagePreview message = new MessagePreview();
                message.hash = item.getString("hash");
                message.subject = item.getString("subject");
                message.read = item.getBoolean("readed");
                message.instanceUid = item.getString("instance_uid");

                messages.add(message);
            }
        } catch (Exception e) {
            Log.e("MessageMapper", "Error messages parsing", e);
            // Resetting to null discards the items already added, so a single bad entry loses the
            // whole list.
            messages = null;
        }

        return messages;
    }

    /**
     * Same cursor rules as messageFromCursor, but reads only the four preview columns, so it also
     * works on a query that selects just those.
     */
    public static MessagePreview previewFromCursor(Cursor data) {
        MessagePreview message = null;
        try {
            int titleColumn = data.getColumnIndexOrThrow(MessageColumn.TITLE.columnName);
            int hashColumn = data.getColumnIndexOrThrow(MessageColumn.HASH.columnName);
            int readFlagColumn = data.getColumnIndexOrThrow(MessageColumn.FLAG_READ.columnName);
            int instanceColumn = data.getColumnIndexOrThrow(MessageColumn.INSTANCE_UID.columnName);

            message = new MessagePreview();
            message.subject = data.getString(titleColumn);
            message.hash = data.getString(hashColumn);
            message.read = data.getInt(readFlagColumn) == 1;
            message.instanceUid = data.getString(instanceColumn);
        } catch (Exception e) {
            Log.e("MessageMapper", "Error cursor reading", e);
            message = null;
        }

        return message;
    }

    public static Message messageFromJson(JSONObject json) {
        Message message = null;
        try {
            JSONObject item = json.getJSONObject("data");

            // The object is created before the fields are read, which is why the catch must reset
            // it to null; sent and readTimestamp are not in this response and stay false and 0.
            message = new Message();
            message.hash = item.getString("hash");
            message.subject = item.getString("subject");
            message.content = item.getString("content");
            message.read = item.getBoolean("readed");
            message.instanceUid = item.getString("instance_uid");
        } catch (Exception e) {
            Log.e("MessageMapper", "Error full message parsing", e);
            message = null;
        }

        return message;
    }
}
