/*
 * GroupsEngine reads and writes rows of the Groups table in an SQLite database, together with each
 * group's Participants links, its Messages and the media files named after message ids. Every
 * method takes an already open database from the caller and works without throwing. On any
 * exception it logs it, calls fireStorageError and falls back to a default: an empty list, null or
 * 0. Reads attach members through loadParticipants, which joins Participants to Contacts for each
 * group. Removing a group clears its participants, messages and files by hand, one step after
 * another. Group type is stored as its enum ordinal, so the enum's order must stay in line with
 * the rows already stored.
 */
package ag.shape.groupvox.storage_service.engines;

import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactDisplayType;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.utils.Logger;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides groups specific data access.
 */

public class GroupsEngine extends StorageEngineBase
{
    public GroupsEngine()
    {
    }

    /**
     * Queries every group of the given type sorted by topic and builds a Group from each row, with
     * its participants and its unread count. The result is delivered through fireOnGroupsLoaded
     * rather than returned. On error, listeners first get fireStorageError and then the groups
     * read before the failure, which may be none.
     */
    public void doLoadGroups(SQLiteDatabase db, GroupType groupType)
    {
        Cursor cursor = null;
        List<Group> groupList = new ArrayList<Group>();

        try
        {
            // The last column counts the group's unread messages.
            String selectSql = "SELECT id, topic, lastModified, avatarHash, hash, privilege, " +
                               "(SELECT COUNT(*) FROM Messages m WHERE m.groupId = Groups.id AND m.isRead = ?) " +
                               "FROM Groups WHERE type = ? order by topic;";

            // Placeholders bind in textual order, so the first one belongs to m.isRead inside the
            // subquery. It receives false in its SQL integer form, which makes column 6 the unread
            // count. The second one is the type ordinal.
            String [] args = new String[] {sqlIntStringValueOfBoolean(false), sqlStringValueOfInt(groupType.ordinal())};

            cursor = db.rawQuery(selectSql, args);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String id = cursor.getString(0);

                    // loadParticipants runs a second query while this cursor is still open. Its
                    // own errors are caught inside it and give this group an empty participant
                    // list instead of ending the loop.
                    Group group = new Group(id,
                                            groupType, loadParticipants(db, id),
                                            cursor.getString(1),
                                            cursor.getLong(2),
                                            cursor.getString(3),
                                            cursor.getString(4),
                                            cursor.getInt(5),
                                            cursor.getInt(6));
                    groupList.add(group);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doLoadGroups error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            if (cursor != null)
            { cursor.close(); }
        }

        // Sits outside the try, so the callback fires after success and after failure alike.
        fireOnGroupsLoaded(groupType, groupList);
    }

    /**
     * Brings the Groups table in line with the incoming list in two stages. First it deletes rows
     * whose ids are not in the list, then it upserts each given group. Participants and messages
     * of the deleted groups are left in their tables.
     */
    public void doMerge(SQLiteDatabase db, GroupType groupType, List<Group> groups)
    {
        try
        {

            // An empty list returns before any SQL runs, so the table stays as it is. An empty
            // merge therefore never clears groups; doClear does that.
            if(groups.size() == 0)
            { return; }

            final StringBuilder SQL = new StringBuilder("DELETE FROM").append(" ").append("Groups");
            SQL.append(" WHERE id NOT IN(");

            // Values are escaped as SQL string literals
            for (Group gr : groups)
            { SQL.append(DatabaseUtils.sqlEscapeString(String.valueOf(gr.getId()))).append(", "); }

            // Swaps the trailing ", " left by the loop for the closing parenthesis. For ids a and
            // b the clause becomes WHERE id NOT IN('a', 'b').
            SQL.replace(SQL.length() - 2, SQL.length(), ")");

            String[] args = {};

            // With a null groupType, unlisted ids of every type are deleted. With a type, only
            // rows of that type can be deleted, so unlisted groups of other types survive.
            if (groupType != null)
            {
                SQL.append(" AND type = ? ");

                args = new String[] {sqlStringValueOfInt(groupType.ordinal())};
            }

            db.execSQL(SQL.toString(), args);

            for (Group gr : groups)
            {
                   // The id is escaped once and reused as a literal in every subquery below, which
                   // keeps each subquery pointed at the same row.
                   String quotedId = DatabaseUtils.sqlEscapeString(String.valueOf(gr.getId()));

                   // Clears the DELETE text so the same builder can hold this group's upsert.
                   SQL.setLength(0);
                   // The type column is written straight from the group's own getType(), not from
                   // the groupType parameter and with no coalesce. A merge can therefore change
                   // the type of a stored group.
                   SQL.append("INSERT OR REPLACE INTO Groups (id, type, topic, lastModified, avatarHash, hash, privilege) ");
                   // Existing rows keep their stored lastModified, avatarHash, hash and privilege,
                   // and the incoming values are used only for a new id, where each subquery
                   // yields NULL. Topic works the other way: a non-null incoming topic wins, and a
                   // null one keeps the stored topic. The subqueries read the old row before
                   // INSERT OR REPLACE swaps it.
                   SQL.append(" VALUES(").append(quotedId).append(", ")
                   .append(sqlStringValueOfInt(gr.getType().ordinal())).append(", ").append("coalesce(?, (SELECT topic FROM Groups WHERE id = ").append(quotedId).append(")), ")
                   .append("coalesce((SELECT lastModified FROM Groups WHERE id = ").append(quotedId).append("), ").append(gr.getLastModified()).append("), ")
                   .append("coalesce((SELECT avatarHash FROM Groups WHERE id = ").append(quotedId).append("), ").append(gr.getAvatarHash() == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(gr.getAvatarHash()))).append("), ")
                   .append("coalesce((SELECT hash FROM Groups WHERE id = ").append(quotedId).append("), ").append(gr.getGroupHash() == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(gr.getGroupHash()))).append("), ")
                   .append("coalesce((SELECT privilege FROM Groups WHERE id = ").append(quotedId).append("), '").append(gr.getPrivilege()).append("'))");

                // The one placeholder is the topic.
                args = new String[] {
                        sqlStringValueOfString(gr.getTopic())
                    };

                // No transaction is opened in this method. A failure stops the loop at that group,
                // and the statements that already ran stay applied unless the caller rolls back.
                db.execSQL(SQL.toString(), args);
            }
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doMerge error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Deletes every group of groupType, or every group of any type when groupType is null. Their
     * Participants and Messages rows are not touched.
     */
    public void doClear(SQLiteDatabase db, GroupType groupType)
    {
        try
        {
            final StringBuilder SQL = new StringBuilder("DELETE FROM").append(" ").append("Groups");

            String[] args = {};

            if (groupType != null)
            {
                SQL.append(" WHERE type = ?");

                args = new String[] {sqlStringValueOfInt(groupType.ordinal())};
            }

            db.execSQL(SQL.toString(), args);
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doClearGroups error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * The positional VALUES list depends on the table's column order being id, type, topic,
     * lastModified, avatarHash, hash, privilege. With INSERT OR IGNORE, an insert that hits a
     * constraint conflict leaves the stored row unchanged.
     */
    public void doAddGroup(SQLiteDatabase db, Group group)
    {
        try
        {
            String insertSql = "INSERT OR IGNORE INTO Groups VALUES(?, ?, ?, ?, ?, ?, ?);";

            String [] args = new String[] {sqlStringValueOfString(group.getId()),
                                           sqlStringValueOfInt(group.getType().ordinal()),
                                           sqlStringValueOfString(group.getTopic()),
                                           sqlStringValueOfLong(group.getLastModified()),
                                           sqlStringValueOfString(group.getAvatarHash()),
                                           sqlStringValueOfString(group.getGroupHash()),
                                           sqlStringValueOfInt(group.getPrivilege())};
            db.execSQL(insertSql, args);
            // Runs even when the insert was ignored, so an existing group can gain participant
            // rows here. addParticipants catches its own errors, so a failure there never reaches
            // this catch.
            addParticipants(db, group.getId(), group.getParticipants());
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doAddGroup error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Removes the group row, then its participant links, then its messages and their media files.
     * Each helper catches its own errors, so a failure in one step still lets the later steps run.
     */
    public void doRemoveGroup(SQLiteDatabase db, Group group)
    {
        try
        {
            String deleteSql = "DELETE FROM Groups WHERE id= ?";

            String [] args = new String[] {sqlStringValueOfString(group.getId())};

            db.execSQL(deleteSql, args);

            removeAllParticipants(db, group.getId());

            removeAllMessages(db,group.getId());
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doRemoveGroup error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Returns the group with this id, or null when no row matches or an error occurs. The unread
     * count is passed as 0 here, unlike in doLoadGroups.
     */
    public Group doGetGroup(SQLiteDatabase db, String groupId)
    {
        Cursor cursor = null;

        try
        {
            String select = "SELECT type, topic, lastModified, avatarHash, hash, privilege FROM Groups WHERE id = ?";

            String [] args = new String[] {sqlStringValueOfString(groupId)};

            cursor = db.rawQuery(select, args);

            Group group = null;

            // Only the first matching row is read.
            if (cursor != null && cursor.moveToNext())
            {
                GroupType type = GroupType.valueOf(cursor.getInt(0));

                group = new Group(groupId,
                                  type, loadParticipants(db, groupId),
                                  cursor.getString(1),
                                  cursor.getLong(2),
                                  cursor.getString(3),
                                  cursor.getString(4),
                                  cursor.getInt(5),
                                  0);
            }

            return group;
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doGetGroup error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            if (cursor != null)
            { cursor.close(); }
        }

        // Reached only after an exception, because the try block returns on its own path.
        return null;
    }

    /**
     * Replaces a group's participant set by deleting all its links and inserting the current list.
     * The delete is not part of addParticipants' transaction. If the inserts roll back, the links
     * stay removed unless the caller holds an outer transaction.
     */
    public void updateParticipants(final SQLiteDatabase db, final Group group)
    {
        try
        {
            removeAllParticipants(db, group.getId());
            addParticipants(db, group.getId(), group.getParticipants());
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > updateParticipants error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * The contactId argument is matched against Groups.id. An unknown id updates no row and raises
     * no error.
     */
    public void doUpdateAvatar(SQLiteDatabase db, String contactId, String avatarHash)
    {
        try
        {
            String updateSql = "UPDATE Groups SET avatarHash = ? WHERE id= ?";

            String [] args = new String[] {sqlStringValueOfString(avatarHash), sqlStringValueOfString(contactId)};

            db.execSQL(updateSql, args);
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doUpdateAvatar error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Sets only lastModified, matching the id against Groups.id. The long is bound as its string
     * form through sqlStringValueOfLong.
     */
    public void doUpdateLastModified(SQLiteDatabase db, String contactId, long lastModified)
    {
        try
        {
            String updateSql = "UPDATE Groups SET lastModified = ? WHERE id= ?";

            String [] args = new String[] {sqlStringValueOfLong(lastModified), sqlStringValueOfString(contactId)};

            db.execSQL(updateSql, args);
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doUpdateLastModified error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Overwrites the stored topic, even with the value from a null topic. In doMerge, by contrast,
     * a null topic keeps the stored one.
     */
    public void doUpdateTopic(SQLiteDatabase db, String groupId, String topic)
    {
        try
        {
            String updateSql = "UPDATE Groups SET topic = ? WHERE id = ?";

            String [] args = new String[] {sqlStringValueOfString(topic), sqlStringValueOfString(groupId)};

            db.execSQL(updateSql, args);
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doUpdateTopic error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Changes only the stored type ordinal. Participants and messages stay attached to the same
     * id.
     */
    public void doUpdateType(SQLiteDatabase db, Group updatedGroup)
    {
        try
        {
            String updateSql = "UPDATE Groups SET type = ? WHERE id = ?";

            String [] args = new String[] {sqlStringValueOfInt(updatedGroup.getType().ordinal()),
                                           sqlStringValueOfString(updatedGroup.getId())};

            db.execSQL(updateSql, args);
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doUpdateType error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Finds a group whose topic equals topic and whose only participant is contactId. The
     * correlated count keeps groups with exactly one Participants row, and the join requires that
     * row to be this contact. For example, a group with members {A} and topic x matches (A, x),
     * while a group with {A, B} has a count of 2 and is skipped. The first match is returned, or
     * null.
     */
    public Group getGroupWithSingleParticipant(SQLiteDatabase db, String contactId, String topic)
    {
        Cursor cursor = null;

        try
        {
            final String countParticipantsSQL =
                    "SELECT Count(*) FROM Participants WHERE groupId = g.id";

            String selectSql =
                    "SELECT " +
                    "g.id, g.type, g.topic, g.lastModified, g.avatarHash, g.hash, g.privilege " +
                    "FROM Groups g, Participants p "+
                    "WHERE g.id = p.groupId AND (" +countParticipantsSQL + ") == 1 AND p.contactId = ? AND g.topic = ?" ;

            String [] args = new String[] {sqlStringValueOfString(contactId), sqlStringValueOfString(topic)};

            cursor = db.rawQuery(selectSql, args);

            if (cursor != null && cursor.moveToNext())
            {
                String id = cursor.getString(0);

                GroupType groupType = GroupType.valueOf(cursor.getInt(1));

                return new Group(id,
                                 groupType, loadParticipants(db, id),
                                 cursor.getString(2),
                                 cursor.getLong(3),
                                 cursor.getString(4),
                                 cursor.getString(5),
                                 cursor.getInt(6),
                                 0);
            }
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > getGroupWithSingleParticipant error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            if (cursor != null)
            { cursor.close(); }
        }

        return null;
    }

    /**
     * Counts the groups of one type. The result is 0 when there are none or when an error occurs.
     */
    public int doGetCount(SQLiteDatabase db, GroupType groupType)
    {
        int count = 0;

        Cursor cursor = null;

        try
        {
            String sql = "SELECT Count(*) FROM Groups WHERE type= ?";

            String [] args = new String[] {sqlStringValueOfInt(groupType.ordinal())};

            cursor = db.rawQuery(sql, args);

            if (cursor != null && cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }

            return count;
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doGetGroup error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            if (cursor != null)
            { cursor.close(); }
        }

        // Reached only after an exception, with count still 0.
        return count;
    }

    /**
     * Builds the member list of a group. The inner join drops any Participants row whose contactId
     * has no Contacts row. Every contact gets the general display type, and isFriend is true only
     * when the stored integer is exactly 1. On error it returns the contacts read so far.
     */
    private List<Contact> loadParticipants(SQLiteDatabase db, String groupId)
    {
        Cursor cursor = null;
        List<Contact> participantList = new ArrayList<Contact>();

        try
        {
            String selectSql = "SELECT c.id, c.nick, c.type, c.avatarHash, c.isFriend " +
                               "FROM Participants p, Contacts c " +
                               "WHERE groupId = ? AND p.contactId = c.id";

            String [] args = new String[] {sqlStringValueOfString(groupId)};

            cursor = db.rawQuery(selectSql, args);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    Contact user = new Contact(cursor.getString(0),
                                               cursor.getString(1),
                                               ContactType.valueOf(cursor.getInt(2)),
                                               ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL,
                                               cursor.getString(3),
                                               cursor.getInt(4) == 1);
                    participantList.add(user);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > loadParticipants error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            if (cursor != null)
            { cursor.close(); }
        }

        return participantList;
    }

    /**
     * Inserts one Participants row for each contact inside a single transaction. All links commit
     * together, or none do. An empty list commits an empty transaction.
     */
    private void addParticipants(SQLiteDatabase db, String groupId, List<Contact> participants)
    {
        DatabaseUtils.InsertHelper helper = null;

        try
        {
            helper = new DatabaseUtils.InsertHelper(db, "Participants");

            int groupIdIndx   = helper.getColumnIndex("groupId");
            int contactIdIndx = helper.getColumnIndex("contactId");

            db.beginTransaction();

            for (Contact participant : participants)
            {
                // prepareForInsert clears the previous row's bindings, so each insert carries only
                // this contact's values.
                helper.prepareForInsert();
                helper.bind(groupIdIndx, sqlStringValueOfString(groupId));
                helper.bind(contactIdIndx, sqlStringValueOfString(participant.getId()));

                long res = helper.execute();

                // InsertHelper signals failure with -1 instead of throwing. Throwing here skips
                // setTransactionSuccessful, so the finally's endTransaction rolls back every row
                // inserted so far.
                if (res == -1)
                { throw new SQLiteException("Can't update participant: " + participant.getId()); }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > addParticipants error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            // endTransaction must run on both paths. It commits only when setTransactionSuccessful
            // was reached.
            db.endTransaction();

            if (helper != null)
            { helper.close(); }
        }
    }

    private void removeAllParticipants(SQLiteDatabase db, String groupId)
    {
        try
        {
            String deleteSql = "DELETE FROM Participants WHERE groupId = ?";

            String [] args = new String[] {sqlStringValueOfString(groupId)};

            db.execSQL(deleteSql, args);
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > removeAllParticipants error: ", ex);

            fireStorageError(ex);
        }
    }

    /**
     * Deletes each message's media file from MEDIA_FILES_PATH, then the message rows. The files go
     * first because the ids that locate them are read from the rows the DELETE removes. The result
     * of each file delete is ignored.
     */
    private void removeAllMessages(SQLiteDatabase db, String groupId)
    {
        Cursor cursor = null;

        try
        {
            String selectSql =  "SELECT m.id FROM Messages m WHERE m.groupId = ?";

            String [] args = new String[] {sqlStringValueOfString(groupId)};

            cursor = db.rawQuery(selectSql, args);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    File mediaFile = new File(PTTConstants.MEDIA_FILES_PATH, cursor.getString(0));

                    if (mediaFile.exists())
                    { mediaFile.delete(); }
                }
            }

            // Reuses the args array from the SELECT, since both statements bind only the group id.
            String deleteSql = "DELETE FROM Messages WHERE groupId = ?";

            db.execSQL(deleteSql, args);
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > removeAllMessages error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            if (cursor != null)
            { cursor.close(); }
        }
    }

    /**
     * Counts every message of the group, read or unread. The result is 0 when there are none or
     * when an error occurs.
     */
    public int doGetMessagesCountForGroup(SQLiteDatabase db, String groupId)
    {
        Cursor cursor = null;
        int counter = 0;

        try
        {
            String selectSql = "SELECT COUNT(*) FROM Messages WHERE groupId = ?";

            String [] args = new String[] {sqlStringValueOfString(groupId)};

            cursor = db.rawQuery(selectSql, args);

            if (cursor != null && cursor.moveToFirst())
            { counter = cursor.getInt(0); }
        }
        catch (Exception ex)
        {
            Logger.e("GroupsEngine > doGetMessagesCountForGroup error: ", ex);

            fireStorageError(ex);
        }
        finally
        {
            if (cursor != null)
            { cursor.close(); }
        }

        return counter;
    }
}
