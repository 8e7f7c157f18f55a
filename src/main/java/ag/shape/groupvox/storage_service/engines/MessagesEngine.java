/*
 * Stores and reads chat messages in a SQLite database, with the caller supplying the open database
 * to each method. Write methods insert rows or flip single columns with bound string arguments,
 * storing enums as ordinals and booleans as 1 or 0. doLoadMessages does not return its result; it
 * hands the list to registered listeners through fireOnMessagesLoaded. The other readers return a
 * value directly. Every method catches its own exceptions, logs them and reports them through
 * fireStorageError instead of throwing, so callers get an empty list, false or 0 when a query
 * fails.
 */
package ag.shape.groupvox.storage_service.engines;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactDisplayType;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageDirection;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.utils.Logger;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MessagesEngine extends StorageEngineBase {

    /**
     * Loads a group's messages, oldest first, and delivers them to listeners rather than returning
     * them. The join on m.authorId=c.id drops any message whose author has no Contacts row. If
     * reading fails partway, the error is fired first and the rows read so far are still
     * delivered, so listeners can get a partial list after an error.
     */
    public void doLoadMessages(SQLiteDatabase db, String groupId) {
        List<Message> messages = new ArrayList<Message>();

        Cursor cursor = null;
        try {
            String[] args = {
                    sqlStringValueOfString(groupId)
            };
            // Cursor indexes below follow this column order: 0 to 10 are message columns and 11 to
            // 14 are contact columns. Reordering the SELECT means renumbering every getString or
            // getInt call.
            String sql = "SELECT m.id, m.text, m.creationDateUTC, m.type, m.direction, m.duration, m.size, " +
                         "m.isSend, m.isDownloaded, m.isRead, m.voiceStatus, " +
                         "c.id, c.nick, c.type, c.avatarHash " +
                         "FROM Messages m, Contacts c " +
                         "WHERE m.groupId=? AND m.authorId=c.id " +
                         "ORDER BY m.creationDateUTC ASC";

            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The author is rebuilt from the joined contact columns, and the display type
                    // is always the general one rather than a stored value.
                    Contact author = new Contact(cursor.getString(11),
                                                 cursor.getString(12),
                                                 ContactType.valueOf(cursor.getInt(13)),
                                                 ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL,
                                                 cursor.getString(14),
                                                 true);
                    Message msg = new Message(cursor.getString(0),
                                              author,
                                              cursor.getString(1),
                                              groupId,
                                              cursor.getLong(2),
                                              MessageType.valueOf(cursor.getInt(3)),
                                              MessageDirection.valueOf(cursor.getInt(4)),
                                              cursor.getLong(5),
                                              cursor.getLong(6),
                                              cursor.getInt(7) > 0,
                                              cursor.getInt(8) > 0,
                                              cursor.getInt(9) > 0,
                                              MessageVoiceStatus.valueOf(cursor.getInt(10)),
                                              false);
                    messages.add(msg);
                }
            }
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doLoadMessages error: ", ex);
            fireStorageError(ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the finally block, so listeners are called even when the query threw.
        fireOnMessagesLoaded(messages);
    }

    /**
     * Counts rows with the given id instead of fetching one, so the cursor always has a single
     * row. It returns false both when the id is absent and when the query fails.
     */
    public boolean isMessageExist(SQLiteDatabase db, String messageId) {
        boolean isExist = false;

        Cursor cursor = null;
        try {
            String[] args = {
                sqlStringValueOfString(messageId)
            };

            String sql = "SELECT count(id) FROM Messages WHERE id=?";
            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) > 0) {
                        isExist = true;
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.e("MessagesEngine > doGetMessage error: ", e);
            fireStorageError(e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExist;
    }

    /**
     * Inserts one message and then stamps its group's lastModified with the current time. The two
     * statements run outside a transaction, so the insert can be kept while the group update
     * fails.
     */
    public void doAddMessage(SQLiteDatabase db, Message msg) {
        try {
            StringBuilder sql = new StringBuilder();
            // OR IGNORE skips the row when it conflicts with an existing key, and the existing row
            // keeps its old values. The group's lastModified is still updated in that case.
            sql.append("INSERT OR IGNORE INTO ");
            sql.append("Messages");
            // Positional VALUES with no column list, so the 13 arguments must match the Messages
            // table's column order exactly: id, authorId, text, groupId, creationDateUTC, type,
            // direction, duration, size, isSend, isDownloaded, isRead, voiceStatus.
            sql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

            String[] bindArgs = {
                    sqlStringValueOfString(msg.getId()),
                    sqlStringValueOfString(msg.getAuthor().getId()),
                    sqlStringValueOfString(msg.getText()),
                    sqlStringValueOfString(msg.getGroupId()),
                    sqlStringValueOfLong(msg.getCreationDateUTC()),
                    sqlStringValueOfInt(msg.getType().ordinal()),
                    sqlStringValueOfInt(msg.getDirection().ordinal()),
                    sqlStringValueOfLong(msg.getDuration()),
                    sqlStringValueOfLong(msg.getSize()),
                    sqlIntStringValueOfBoolean(msg.isSend()),
                    sqlIntStringValueOfBoolean(msg.isDownloaded()),
                    sqlIntStringValueOfBoolean(msg.isRead()),
                    sqlStringValueOfInt(msg.getVoiceStatus().ordinal())
            };
            db.execSQL(sql.toString(), bindArgs);

            final String lastModifiedUpdate = "UPDATE Groups SET lastModified = ? WHERE id= ?";
            String[] updateArgs = {
                    sqlStringValueOfLong(System.currentTimeMillis()),
                    sqlStringValueOfString(msg.getGroupId())
            };
            db.execSQL(lastModifiedUpdate, updateArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doAddMessage error: ", ex);
            fireStorageError(ex);
        }
    }

    /**
     * Inserts a batch in one transaction, and a failure on any message rolls back the whole batch.
     * Unlike doAddMessage, conflicting rows are replaced rather than ignored, and the group's
     * lastModified is not touched. An empty list commits an empty transaction.
     */
    public void doAddMessages(SQLiteDatabase db, List<Message> msgs) {
        DatabaseUtils.InsertHelper ih = null;
        try {
            db.beginTransaction();
            ih = new DatabaseUtils.InsertHelper(db, "Messages");
            for (Message msg : msgs) {
                // Replace mode overwrites an existing row with the same key. The 1-based bind
                // indexes below follow the same table column order as doAddMessage.
                ih.prepareForReplace();
                ih.bind(1, msg.getId());
                ih.bind(2, msg.getAuthor().getId());
                ih.bind(3, msg.getText());
                ih.bind(4, msg.getGroupId());
                ih.bind(5, msg.getCreationDateUTC());
                ih.bind(6, msg.getType().ordinal());
                ih.bind(7, msg.getDirection().ordinal());
                ih.bind(8, msg.getDuration());
                ih.bind(9, msg.getSize());
                ih.bind(10, msg.isSend() ? 1 : 0);
                ih.bind(11, msg.isDownloaded() ? 1 : 0);
                ih.bind(12, msg.isRead() ? 1 : 0);
                ih.bind(13, msg.getVoiceStatus().ordinal());
                ih.execute();
            }
            // Reached only when every insert succeeded. Otherwise endTransaction in finally rolls
            // everything back.
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doAddMessages error: ", ex);
            fireStorageError(ex);
        }
        finally {
            if (ih != null) {
                ih.close();
            }
            // The helper is closed before the transaction ends. endTransaction runs on both paths
            // so the transaction begun above is always closed.
            db.endTransaction();
        }
    }

    /**
     * Only the duration column is rewritten. An id with no matching row changes nothing and raises
     * no error.
     */
    public void doUpdateMessageDuration(SQLiteDatabase db, Message msg) {
        try {
            String sql = "UPDATE Messages SET duration = ? WHERE id = ?";
            String[] bindArgs = {
                    sqlStringValueOfLong(msg.getDuration()),
                    sqlStringValueOfString(msg.getId())
            };
            db.execSQL(sql, bindArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doUpdateMessageDuration error: ", ex);
            fireStorageError(ex);
        }
    }

    public void doSetReadStatus(SQLiteDatabase db, String messageId) {
        try {
            String sql = "UPDATE Messages SET isRead = ? WHERE id = ?";
            String[] bindArgs = {
                    sqlIntStringValueOfBoolean(true),
                    sqlStringValueOfString(messageId)
            };
            db.execSQL(sql, bindArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doSetReadStatus error: ", ex);
            fireStorageError(ex);
        }
    }

    /**
     * Marks every message in the group as read, whatever its type.
     */
    public void doSetReadStatusByGroup(SQLiteDatabase db, String groupId) {
        try {
            String sql = "UPDATE Messages SET isRead = ? WHERE groupId = ?";
            String[] bindArgs = {
                    sqlIntStringValueOfBoolean(true),
                    sqlStringValueOfString(groupId)
            };
            db.execSQL(sql, bindArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doSetReadStatusByGroup error: ", ex);
            fireStorageError(ex);
        }
    }

    /**
     * Like doSetReadStatusByGroup, but limited to rows whose stored type equals the TEXT ordinal,
     * so other message types in the group keep their read flag.
     */
    public void doSetTextOnlyMessagesReadStatus(SQLiteDatabase db, String groupId) {
        try {
            String sql = "UPDATE Messages SET isRead = ? WHERE groupId = ? AND type = ?";
            String[] bindArgs = {
                    sqlIntStringValueOfBoolean(true),
                    sqlStringValueOfString(groupId),
                    sqlStringValueOfInt(MessageType.TEXT.ordinal())
            };
            db.execSQL(sql, bindArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doSetTextOnlyMessagesReadStatus error: ", ex);
            fireStorageError(ex);
        }
    }

    public void doSetSendStatus(SQLiteDatabase db, String id) {
        try {
            String sql = "UPDATE Messages SET isSend = ? WHERE id = ?";
            String[] bindArgs = {
                    sqlIntStringValueOfBoolean(true),
                    sqlStringValueOfString(id)
            };
            db.execSQL(sql, bindArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doSetSendStatus error: ", ex);
            fireStorageError(ex);
        }
    }

    public void doSetDownloadedStatus(SQLiteDatabase db, Message msg) {
        try {
            String sql = "UPDATE Messages SET isDownloaded = ? WHERE id = ?";
            String[] bindArgs = {
                    sqlIntStringValueOfBoolean(true),
                    sqlStringValueOfString(msg.getId())
            };
            db.execSQL(sql, bindArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doSetDownloadedStatus error: ", ex);
            fireStorageError(ex);
        }
    }

    public void doSetVoiceStatus(SQLiteDatabase db, String id, MessageVoiceStatus voiceStatus) {
        try {
            String sql = "UPDATE Messages SET voiceStatus = ? WHERE id = ?";
            String[] bindArgs = {
                    sqlStringValueOfInt(voiceStatus.ordinal()),
                    sqlStringValueOfString(id)
            };
            db.execSQL(sql, bindArgs);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doSetVoiceStatus error: ", ex);
            fireStorageError(ex);
        }
    }

    /**
     * Deletes every message row in all groups. Groups and contacts are left in place.
     */
    public void doClear(SQLiteDatabase db) {
        try {
            String sql = "DELETE FROM Messages";
            db.execSQL(sql);
        }
        catch (Exception ex) {
            Logger.e("MessagesEngine > doClear error: ", ex);
            fireStorageError(ex);
        }
    }

    /**
     * Counts unread messages across all groups, meaning rows with isRead stored as 0. It returns 0
     * when there are none or when the query fails.
     */
    public int getTotalUnreadCounter(SQLiteDatabase db) {
        Cursor cursor = null;
        int count = 0;
        try {
            String[] args = {
                    sqlIntStringValueOfBoolean(false)
            };
            String sql = "SELECT COUNT(*) FROM Messages WHERE isRead = ?";
            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        }
        catch (Exception ex) {
            Logger.e("GroupsEngine > getTotalUnreadCounter error: ", ex);
            fireStorageError(ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns outgoing messages of one type that are not yet marked sent and were created strictly
     * after createdAfter. For example, with createdAfter = 1000, a message stamped 1000 is
     * excluded and one stamped 1001 is included. There is no ORDER BY, so the result order is
     * whatever SQLite returns.
     */
    public List<Message> getUnsendMessages(SQLiteDatabase db, MessageType messageType, long createdAfter) {
        Cursor cursor = null;
        List<Message> messages = new ArrayList<Message>();
        try {
            String[] args = {
                    sqlIntStringValueOfBoolean(false),
                    sqlStringValueOfInt(MessageDirection.OUTGOING.ordinal()),
                    sqlStringValueOfInt(messageType.ordinal()),
                    sqlStringValueOfLong(createdAfter)
            };
            String sql = "SELECT id, text, authorId, groupId, creationDateUTC " +
                         "FROM Messages " +
                         "WHERE isSend = ? AND direction= ? AND type = ? AND creationDateUTC > ?";
            cursor = db.rawQuery(sql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Only the author id is loaded, and each Message is built from id, text, group
                    // and time plus the requested type. Other stored fields are not read back
                    // here.
                    Contact contact = new Contact(cursor.getString(2));
                    Message msg = new Message(cursor.getString(0),
                                              contact,
                                              cursor.getString(1),
                                              cursor.getString(3),
                                              cursor.getLong(4),
                                              messageType);
                    messages.add(msg);
                }
            }
        }
        catch (Exception ex) {
            Logger.e("GroupsEngine > getUnsendMessages error: ", ex);
            fireStorageError(ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messages;
    }

}
