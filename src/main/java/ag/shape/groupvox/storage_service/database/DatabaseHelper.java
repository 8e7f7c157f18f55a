/*
 * Creates and migrates the app's SQLite schema through SQLiteOpenHelper. On a fresh database,
 * onCreate builds the Contacts, Groups, Participants and Messages tables. When the stored version
 * is lower than the current one, onUpgrade runs each numbered migration step in ascending order.
 */
package ag.shape.groupvox.storage_service.database;

import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(Context context)
    {
        // The schema version is taken from Utils.getApplicationVersionNumber, so an app update
        // with a higher number makes SQLiteOpenHelper call onUpgrade on the existing file.
        super(context, "groupvox.db", null, Utils.getApplicationVersionNumber());
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Logger.d("DatabaseHelper > onCreate");

        String cmd;

        cmd = "CREATE TABLE IF NOT EXISTS Contacts(" +
                "id VARCHAR PRIMARY KEY ASC, " +
                "nick VARCHAR, " +
                "type INTEGER, " +
                "avatarHash VARCHAR, " +
                "isFriend INTEGER)";
        db.execSQL(cmd);
        Logger.i("table created: Contacts");

        cmd = "CREATE TABLE IF NOT EXISTS Groups(" +
                "id VARCHAR PRIMARY KEY ASC, " +
                "type INTEGER, " +
                "topic VARCHAR, " +
                "lastModified long, " +
                "avatarHash VARCHAR, " +
                "hash VARCHAR, " +
                "privilege INTEGER)";

        db.execSQL(cmd);
        Logger.i("table created: Groups");

        // The composite key allows one row per group and contact pair, so inserting the same pair
        // a second time violates the key.
        cmd = "CREATE TABLE IF NOT EXISTS Participants(" +
                "groupId VARCHAR, " +
                "contactId VARCHAR, " +
                "PRIMARY KEY (groupId, contactId))";

        db.execSQL(cmd);
        Logger.i("table created: Participants");

        // voiceStatus is already part of a freshly created table, so to38 is needed only for
        // databases created before version 38.
        cmd = "CREATE TABLE IF NOT EXISTS Messages(" +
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
                "voiceStatus INTEGER)";
        db.execSQL(cmd);

        Logger.i("table created: Messages");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.d("DatabaseHelper > onUpgrade from " + oldVersion + " to " + newVersion);
        // Visits every version after the old one up to the new one, so the steps run in order. For
        // example, 36 to 40 checks 37, 38, 39 and 40 and runs to38 once; versions without a case
        // do nothing.
        for (int i = oldVersion + 1; i <= newVersion; i++)
        {
            switch (i)
            {
                case 38:
                    to38(db);
                    break;
            }
        }
    }

    private void to38(SQLiteDatabase db)
    {
        Logger.d("DatabaseHelper > to38");

        // Rows already in Messages get voiceStatus 2 from the DEFAULT clause.
        db.execSQL("ALTER TABLE Messages " +
                "ADD voiceStatus INTEGER DEFAULT(2)");
    }
}
