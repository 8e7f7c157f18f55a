/*
 * Creates and migrates the app's SQLite schema. onCreate builds the Contacts, Groups, Participants
 * and Messages tables plus three indexes on Messages. onUpgrade steps through each version between
 * the stored one and the current one and runs the migration for any step that has one.
 * createMessageIndexes is shared by first creation and the step to 121, so the fresh schema and
 * the migrated schema end up with the same indexes.
 */
package ag.shape.groupvox.base.storage_service.database;

import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade lazily when the database is first opened, by
     * comparing the version stored in the file with the one passed here.
     */
    public DatabaseHelper(final Context context) {
        // database version follows the application code version
        super(context, "groupvox.db", null, Utils.getCodeVersionNumber());
    }

    /**
     * This method create and configure all tables for application
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        Logger.d("DatabaseHelper > onCreate");
        String cmd;

// Table: Contacts
        cmd = "CREATE TABLE Contacts(" +
                "id VARCHAR PRIMARY KEY ASC, " +
                "nick VARCHAR, " +
                "type INTEGER, " +
                "avatarHash VARCHAR, " +
                "isFriend INTEGER, " +
                "recentOrder INTEGER DEFAULT(-1)" +
                ")";
        // recentOrder defaults to -1, so contact rows inserted without it read back as -1,
        // matching what to111 gives existing rows.
        db.execSQL(cmd);

        Logger.i("table created: Contacts");

// Table: Groups
        cmd = "CREATE TABLE Groups(" +
                "id VARCHAR PRIMARY KEY ASC, " +
                "type INTEGER, " +
                "topic VARCHAR, " +
                "lastModified LONG, " +
                "avatarHash VARCHAR, " +
                "hash VARCHAR, " +
                "privilege INTEGER," +
                "mute INTEGER," +
                "usersCount INTEGER," +
                "description VARCHAR" +
                ")";
        // mute, usersCount and description are already part of the fresh table, while to118, to119
        // and to120 add them to older installs; any new column must be added in both places.
        db.execSQL(cmd);
        Logger.i("table created: Groups");

// Table: Participants
        cmd = "CREATE TABLE Participants(" +
                "groupId VARCHAR, " +
                "contactId VARCHAR, " +
                "PRIMARY KEY (groupId, " +
                "contactId)" +
                ")";
        // The composite key lets a contact appear at most once per group; inserting the same
        // groupId and contactId pair again fails.
        db.execSQL(cmd);
        Logger.i("table created: Participants");

// Table: Messages -- stores all messages for all groups
        cmd = "CREATE TABLE Messages(" +
                "id VARCHAR PRIMARY KEY ASC, " +
                "authorId INTEGER, " +
                "text VARCHAR, " +
                "groupId VARCHAR, " +
                "creationDateUTC LONG, " +
                "type INTEGER, " +
                "direction INTEGER, " +
                "duration LONG, " +
                "size LONG, " +
                "isSend INTEGER, " +
                "isDownloaded INTEGER, " +
                "isRead INTEGER, " +
                "voiceStatus INTEGER" +
                ")";
        db.execSQL(cmd);
        Logger.i("table created: Messages");

        // Indexes are created last because CREATE INDEX needs the Messages table to exist.
        createMessageIndexes(db);
    }

    /**
     * Plain CREATE INDEX without IF NOT EXISTS fails if an index already exists, so this must run
     * at most once per database; it is called only from onCreate and to121.
     */
    private void createMessageIndexes(SQLiteDatabase db) {
        String indexName = "Messages_index_group_id";
        String cmd = "CREATE INDEX " + indexName + " ON Messages" +
                "(" +
                "groupId);";
        db.execSQL(cmd);
        Logger.i("index created: " + indexName);

        indexName = "Messages_index_creation_time";
        cmd = "CREATE INDEX " + indexName + " ON Messages" +
                "(" +
                "creationDateUTC);";
        db.execSQL(cmd);
        Logger.i("index created: " + indexName);

        indexName = "Messages_index_author_id";
        cmd = "CREATE INDEX " + indexName + " ON Messages" +
                "(" +
                "authorId);";
        db.execSQL(cmd);
        Logger.i("index created: " + indexName);
    }

    /**
     * These cases allows for upgrading to this version from all other versions
     * Example: from version 7 upgrade to 12
     * means for(int i = 7+1; i <= 12; ++i) -- it will run DDL methods to 8, 9, ... , 12, sequentially
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.d("DatabaseHelper > onUpgrade from " + oldVersion + " to " + newVersion);

        // Starting at oldVersion + 1 skips the step already applied, and the ascending order keeps
        // migrations in sequence; e.g. 117 to 121 runs to118, to119, to120 and to121, in that
        // order.
        for (int i = oldVersion + 1; i <= newVersion; ++i) {
            switch (i) {
                case 38:
                    to38(db);
                    break;
                case 111:
                    to111(db);
                    break;
                case 116:
                    to116(db);
                    break;
                case 118:
                    to118(db);
                    break;
                case 119:
                    to119(db);
                    break;
                case 120:
                    to120(db);
                    break;
                case 121:
                    to121(db);
                    break;
                default:
                    break;
            }
        }
    }

    private void to38(SQLiteDatabase db) {
        Logger.d("DatabaseHelper > to38");

        // Existing message rows get voiceStatus 2 from the column default.
        db.execSQL("ALTER TABLE Messages ADD "
                + "voiceStatus INTEGER DEFAULT(2)");
    }

    private void to111(SQLiteDatabase db) {
        Logger.d("DatabaseHelper > to111");

        db.execSQL("ALTER TABLE Contacts ADD "
                + "recentOrder INTEGER DEFAULT(-1)");
    }

    private void to116(SQLiteDatabase db) {
        Logger.d("DatabaseHelper > to116");

        // Resets every contact's isFriend flag to 0.
        db.execSQL("UPDATE Contacts SET " +
                        "isFriend = 0"
        );

        // Message type is stored as the MessageType ordinal, so this matches system messages only
        // while the enum order stays the same.
        db.execSQL("DELETE FROM Messages WHERE " +
                        "type = " + MessageType.SYSTEM.ordinal()
        );

        // Clears the stored value of the PTT_CONTACTS_HASH setting, matched by the key's toString
        // form.
        db.execSQL("UPDATE Settings" +
                        " SET value = ''" +
                        " WHERE key" +
                        " = '" + StringSettingKeys.PTT_CONTACTS_HASH.toString() + "'"
        );
    }

    private void to118(SQLiteDatabase db) {
        Logger.d("DatabaseHelper > to118");

        // No default is given, so existing groups get NULL for mute.
        db.execSQL("ALTER TABLE Groups" +
                        " ADD mute INTEGER"
        );
    }

    private void to119(SQLiteDatabase db) {
        Logger.d("DatabaseHelper > to119");

        db.execSQL("ALTER TABLE Groups" +
                        " ADD usersCount INTEGER"
        );
    }

    private void to120(SQLiteDatabase db) {
        Logger.d("DatabaseHelper > to120");

        db.execSQL("ALTER TABLE Groups" +
                        " ADD description VARCHAR"
        );
    }

    private void to121(SQLiteDatabase db) {
        Logger.d("DatabaseHelper > to121");
        // Databases created before this version get the Messages indexes here; fresh installs got
        // them in onCreate, and SQLiteOpenHelper does not run onUpgrade right after onCreate, so
        // the two never collide.
        createMessageIndexes(db);
    }
}
