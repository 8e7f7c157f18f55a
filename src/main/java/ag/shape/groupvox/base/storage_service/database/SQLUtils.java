/*
 * Provides a static existence check that queries sqlite_master with the name passed as a bound
 * parameter.
 */
package ag.shape.groupvox.base.storage_service.database;

import ag.shape.groupvox.base.utils.Logger;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SQLUtils {

    /**
     * Returns false both when nothing matches and when the query throws SQLException. Because the
     * query does not filter on type, a table, index, view or trigger with that name all count as a
     * match.
     */
    public static boolean isTableExist(SQLiteDatabase database, String table){
        boolean result = false;
        Cursor cur = null;
        try {
            cur = database.rawQuery("SELECT name FROM sqlite_master WHERE name=?",
                    new String[]{table});

            if(cur != null && cur.getCount() > 0){
                result = true;
            }
        } catch (SQLException e) {
            Logger.e("SQLUtils > isTableExist error:", e);
        }
        finally {
            // very important to close it to prevent resources leak
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }
}
