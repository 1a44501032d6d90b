/*
 * Reads and writes rows of the messages table, converting between rows and MessagePreview or
 * Message objects through MessageMapper in both directions. Each database call gets its handle
 * from DatabaseHelper.getDatabase. A null handle gives no rows, zero deletions or a skipped write.
 * The methods that touch the database are static and synchronized on the class, so the
 * read-then-insert in insertMissing cannot interleave with another such call in this process.
 */
package com.dorlanex.myshelf.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorlanex.myshelf.messages.Message;
import com.dorlanex.myshelf.messages.MessageBase;
import com.dorlanex.myshelf.messages.MessageMapper;
import com.dorlanex.myshelf.messages.MessagePreview;

import java.util.ArrayList;

public class MessageStore {

    public static synchronized void updateMessage(Context context, Message message) {
        SQLiteDatabase db = DatabaseHelper.getDatabase(context);
        if (db == null) {
            return;
        }
        // Rows are matched by hash alone, so every row with message.hash is overwritten, whatever
        // its instance.
        db.update("messages", MessageMapper.messageToValues(message),
                DatabaseHelper.MessageColumn.HASH.columnName + " = ?", new String[]{message.hash});
    }

    /**
     * Inserts only previews that belong to instanceUid and whose hash is not already stored for
     * that instance. For example, with stored hashes a and b and incoming previews b and c, only c
     * is inserted. The stored list is read once before the loop and never extended, so two
     * incoming previews with the same new hash are both inserted. A preview with a null hash never
     * matches, so it is inserted too.
     */
    public static synchronized void insertMissing(Context context, final String instanceUid,
            final ArrayList<MessagePreview> messages) {
        if (instanceUid == null || messages == null || messages.size() == 0) {
            return;
        }
        final ArrayList<MessagePreview> existing = getMessagesByInstance(context, instanceUid);
        DatabaseHelper.runInTransaction(context, new DatabaseHelper.TransactionWork() {
            @Override
            public void run(SQLiteDatabase db) {
                for (MessagePreview message : messages) {
                    MessageBase match = findMatching(existing, message.hash);
                    if (match == null && instanceUid.equals(message.instanceUid)) {
                        db.insert("messages", null, MessageMapper.previewToValues(message));
                    }
                }
            }
        });
    }

    /**
     * Scans the list in order and returns the first element whose hash equals the given one, or
     * null when hash is null or nothing matches.
     */
    public static <T extends MessageBase> T findMatching(ArrayList<T> messages, String hash) {
        if (hash == null) {
            return null;
        }
        for (T message : messages) {
            if (hash.equals(message.hash)) {
                return message;
            }
        }
        return null;
    }

    public static synchronized ArrayList<MessagePreview> getUnsentRead(Context context) {
        Cursor cursor = queryUnsentRead(context);
        return cursorToMessages(cursor);
    }

    public static synchronized ArrayList<MessagePreview> getMessagesByInstance(Context context, String instanceUid) {
        Cursor cursor = queryByInstance(context, instanceUid);
        return cursorToMessages(cursor);
    }

    /**
     * Always returns a list, which is empty for a null or empty cursor. If mapping a row throws,
     * the error is logged and the rows read before it are returned.
     */
    private static ArrayList<MessagePreview> cursorToMessages(Cursor cursor) {
        ArrayList<MessagePreview> messages = new ArrayList<MessagePreview>();
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Position before the first row so the loop starts at it
                    cursor.moveToFirst();
                    cursor.moveToPrevious();
                    while (cursor.moveToNext()) {
                        messages.add(MessageMapper.previewFromCursor(cursor));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("MessagesData", "Read cursor error!", e);
        }
        return messages;
    }

    /**
     * Only the first matching row is mapped; null means no matching row or no database.
     */
    public static synchronized Message findByHashAndInstance(Context context, String instanceUid, String hash) {
        Message msg = null;
        Cursor cursor = queryByHashAndInstance(context, instanceUid, hash);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                msg = MessageMapper.messageFromCursor(cursor);
            }
            cursor.close();
        }
        return msg;
    }

    public static synchronized int deleteByInstance(Context context, String instanceUid){
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        // Returns the number of rows deleted, or 0 when the database could not be opened.
        return database != null
                ? database.delete("messages", DatabaseHelper.MessageColumn.INSTANCE_UID.columnName + " = ?",
                new String[] { instanceUid })
                : 0;
    }

    /**
     * Selects rows that are marked read but not yet sent, newest first by descending _id; the flag
     * values are bound as the strings "1" and "0".
     */
    private static Cursor queryUnsentRead(Context context) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        return database != null
                ? database.query(
                        "messages",
                        null,
                        DatabaseHelper.MessageColumn.FLAG_READ.columnName + " = ? AND "
                                + DatabaseHelper.MessageColumn.FLAG_SENT.columnName + " = ?",
                        new String[] { "1", "0" },
                        null, null, "_id desc")
                : null;
    }

    private static Cursor queryByHashAndInstance(Context context, String instanceUid, String hash) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        return database != null
                ? database.query("messages", null,
                DatabaseHelper.MessageColumn.HASH.columnName + " = ? AND "
                        + DatabaseHelper.MessageColumn.INSTANCE_UID.columnName + " = ?",
                new String[] { hash, instanceUid },
                null, null, null)
                : null;
    }

    /**
     * Newest first by descending _id, which is the order getMessagesByInstance returns.
     */
    private static Cursor queryByInstance(Context context, String instanceUid) {
        SQLiteDatabase database = DatabaseHelper.getDatabase(context);
        return database != null
                ? database.query("messages", null,
                DatabaseHelper.MessageColumn.INSTANCE_UID.columnName + " = ?",
                new String[] { instanceUid },
                null, null, "_id desc")
                : null;
    }
}
