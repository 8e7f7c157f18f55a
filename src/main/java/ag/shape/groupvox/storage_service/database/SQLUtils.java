/*
 * Small SQLite helpers; isTableExist reports whether any object with the given name is listed in
 * sqlite_master.
 */
package ag.shape.groupvox.storage_service.database;

import ag.shape.groupvox.utils.Logger;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SQLUtils
{
    public static boolean isTableExist(SQLiteDatabase database, String table)
    {
        boolean result = false;
        Cursor cur = null;
        try
        {
            // The name is bound as a query argument, and any matching sqlite_master row, of
            // whatever kind, counts as existing.
            String query = "SELECT name FROM sqlite_master WHERE name=?";
            cur = database.rawQuery(query, new String[]{table});
            if (cur != null && cur.getCount() > 0)
                result = true;
            else result = false;
        }
        catch (SQLException e)
        {
            Logger.e("SQLUtils > isTableExist error:", e);
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }
        return result;
    }


}
