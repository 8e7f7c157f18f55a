/*
 * Reads and writes rows of a Contacts SQLite table (id, nick, type, avatarHash, isFriend), and
 * each method runs on a database handle passed in by its caller. Failures are caught, logged and
 * passed to fireStorageError rather than thrown. Loads report their result through
 * fireOnContactsLoaded, while lookups return a Contact, null or 0. Types are stored as ContactType
 * ordinals, so stored rows depend on the enum's order. The MYSELF and SYSTEM rows are cached after
 * their first lookup, and the nick and avatar updates drop both caches so the next lookup rereads
 * the table.
 */
package ag.shape.groupvox.storage_service.engines;

import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactDisplayType;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.utils.Logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ContactsEngine extends StorageEngineBase {

    /**
     * Cached built-in contacts, filled on the first successful lookup and cleared when a nick or
     * avatar is updated.
     */
    private Contact mMyself;
    private Contact mSystem;

    /**
     * Reads only rows of the given type whose isFriend flag is set, and builds each Contact from
     * the three selected columns in SELECT order.
     */
    public void doLoadContacts(SQLiteDatabase db, ContactType type) {
        Cursor c = null;
        List<Contact> contacts = new ArrayList<Contact>();

        try {
            String SQL_QUERY = "SELECT id, nick, avatarHash FROM Contacts WHERE type = ? AND isFriend = ?";

            c = db.rawQuery(SQL_QUERY, new String[] {
                    sqlStringValueOfInt(type.ordinal()),
                    sqlIntStringValueOfBoolean(true)
            });

            if (c != null) {
                while (c.moveToNext()) {
                    // isFriend is passed as true because the WHERE clause already keeps only
                    // friend rows.
                    Contact contact = new Contact(c.getString(0), // id
                            c.getString(1), //nick
                            type,
                            ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL,
                            c.getString(2), // avatarHash
                            true
                    );

                    contacts.add(contact);
                }
            }

        } catch (Exception e) {
            Logger.e("ContactsEngine > doLoadContacts error: ", e);
            fireStorageError(e);

        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if(c != null) c.close();
        }

        // This runs after the catch, so on an error the listener still gets the rows read before
        // the failure, which can be an empty list.
        fireOnContactsLoaded(type, contacts);
    }


    /**
     * Makes the table match the given list within one scope. It first deletes rows in that scope
     * whose id is not in the list, then upserts each contact. An empty list skips both steps, so
     * nothing is deleted. A non-null type limits the scope to that type; null covers every type
     * except MYSELF and SYSTEM.
     */
    public void doMerge(SQLiteDatabase db, ContactType type, List<Contact> contacts) {
        try {
            if (contacts.size() != 0) {
                StringBuilder query = new StringBuilder("DELETE FROM ").append("Contacts");
                List<String> ids = new ArrayList<String>();

                query.append(" WHERE id NOT IN(");
                for(Contact c: contacts) {
                    query.append("?, ");
                    ids.add(String.valueOf(c.getId()));
                }
                // Swaps the trailing ", " for the closing bracket; with three contacts the clause
                // becomes "id NOT IN(?, ?, ?)".
                query.replace(query.length() - 2, query.length(), ")");

                //add additional condition - type
                if(type != null) {
                    // The type value is written into the SQL text, while the ids are bound through
                    // the placeholders.
                    query.append(" AND type=").append(sqlStringValueOfInt(type.ordinal()));
                } else {
                    query.append(" AND type != ").append(sqlStringValueOfInt(ContactType.MYSELF.ordinal()));
                    query.append(" AND type != ").append(sqlStringValueOfInt(ContactType.SYSTEM.ordinal()));
                }

                db.execSQL(query.toString(), ids.toArray());

                for(Contact c: contacts) {
                    // For an id already stored, each coalesce keeps the stored nick, avatarHash
                    // and isFriend, so only the type is taken from the incoming contact. For a new
                    // id, the subqueries give null and the incoming values are used. The type
                    // comes from each contact, not from the method's type argument.
                    String SQL_CREATE = "INSERT OR REPLACE INTO Contacts (id, nick, type, avatarHash, isFriend) " +
                            "VALUES(" +
                            "?" + "," + // id
                            "coalesce((SELECT nick FROM Contacts WHERE id = ?), ?)" + "," +   // nick
                            c.getType().ordinal() + "," + //type
                            "coalesce((SELECT avatarHash FROM Contacts WHERE id = ?), ?)" + "," + // avatarHash
                            "coalesce((SELECT isFriend FROM Contacts WHERE id = ?), ?))";

                    // The id is bound four times: once as the row id and once for each coalesce
                    // subquery. The array order must match the order of the placeholders.
                    String id = String.valueOf(c.getId());
                    db.execSQL(SQL_CREATE, new String[] {
                            id,
                            id,
                            sqlStringValueOfString(c.getNick()),
                            id,
                            sqlStringValueOfString(c.getAvatarHash()),
                            id,
                            sqlIntStringValueOfBoolean(c.isFriend())
                    });
                }
            }

        } catch (Exception e) {
            Logger.e("ContactsEngine > doMerge error: ", e);
            fireStorageError(e);
        }
    }


    public void doAddContact(SQLiteDatabase db, Contact contact) {
        try {
            // With no column list, the values go to the table's columns by position. An existing
            // id makes the insert a no-op, so an existing row is left unchanged.
            String SQL_INSERT = "INSERT OR IGNORE INTO Contacts " +
                    "VALUES(" +
                    "?, " + //id
                    "?, " + //nick
                    "?, " + //type
                    "?, " + //avatar hash
                    "?" + //isFriend
                    ");";

            db.execSQL(SQL_INSERT, new String[]{
                    sqlStringValueOfString(contact.getId()),
                    sqlStringValueOfString(contact.getNick()),
                    sqlStringValueOfInt(contact.getType().ordinal()),
                    sqlStringValueOfString(contact.getAvatarHash()),
                    sqlIntStringValueOfBoolean(contact.isFriend())
            });

        } catch (Exception e) {
            Logger.e("ContactsEngine > doAddContact error: ", e);
            fireStorageError(e);
        }
    }


    public void doRemoveContact(SQLiteDatabase db, Contact contact) {
        try {
            // Deletes by id whatever the row's type, so this also removes a MYSELF or SYSTEM row.
            String SQL_DELETE = "DELETE FROM Contacts WHERE id = ?";
            db.execSQL(SQL_DELETE, new String[] {sqlStringValueOfString(contact.getId())});

        } catch (Exception e) {
            Logger.e("ContactsEngine > doRemoveContact error: ", e);
            fireStorageError(e);
        }
    }


    public void doUpdateAvatar(SQLiteDatabase db, String id, String avatarHash) {
        try {
            String SQL_UPDATE = "UPDATE Contacts SET avatarHash = ? WHERE id = ?";
            db.execSQL(SQL_UPDATE, new String[] {
                    sqlStringValueOfString(avatarHash),
                    sqlStringValueOfString(id)
            });
            // Both caches are cleared whichever id was changed, and only when the update did not
            // throw.
            mMyself = null;
            mSystem = null;

        } catch (Exception e) {
            Logger.e("ContactsEngine > doUpdateAvatar error: ", e);
            fireStorageError(e);
        }
    }


    public void doUpdateNick(SQLiteDatabase db, String id, String nick) {
        try {
            String SQL_UPDATE = "UPDATE Contacts SET nick = ? WHERE id = ?";
            db.execSQL(SQL_UPDATE, new String[] {
                    sqlStringValueOfString(nick),
                    sqlStringValueOfString(id)
            });
            mMyself = null;
            mSystem = null;

        } catch (Exception e) {
            Logger.e("ContactsEngine > doUpdateNick error: ", e);
            fireStorageError(e);
        }
    }


    /**
     * Returns the cached contact for MYSELF or SYSTEM when present. Otherwise it reads the first
     * row of that type, and only those two types are cached. The result is always built with type
     * PTT and isFriend false, not with the requested type. A missing row or an error returns null,
     * which is not cached, so the next call queries again.
     */
    public Contact doGetBuiltInContact(SQLiteDatabase db, ContactType type) {
        Cursor c = null;

        if(type == ContactType.MYSELF && mMyself != null) return mMyself;
        if(type == ContactType.SYSTEM && mSystem != null) return mSystem;

        try {
            String SQL_QUERY = "SELECT id, nick, avatarHash FROM Contacts WHERE type = ?";

            c = db.rawQuery(SQL_QUERY, new String[] {
                    sqlStringValueOfInt(type.ordinal())
            });

            // Only the first matching row is used if several rows share the type.
            if(c != null && c.moveToNext()) {
                Contact builtInContact = new Contact(c.getString(0), // id
                        c.getString(1), //nick
                        ContactType.PTT,
                        ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL,
                        c.getString(2), // avatarHash
                        false
                );

                if(type == ContactType.MYSELF) {
                    mMyself = builtInContact;
                } else if(type == ContactType.SYSTEM) {
                    mSystem = builtInContact;
                }

                return builtInContact;
            }

        } catch (Exception e) {
            Logger.e("ContactsEngine > doGetMyself error: ", e);
            fireStorageError(e);

        } finally {
            if(c != null) c.close();
        }

        return null;
    }

    /**
     * Looks up one row by id of any stored type and returns it with type PTT. isFriend is true
     * only when the stored value is exactly 1. Returns null when no row matches or the query
     * fails.
     */
    public Contact doGetContact(SQLiteDatabase db, String id) {
        Cursor c = null;

        try {
            String SQL_QUERY = "SELECT id, nick, avatarHash, isFriend FROM Contacts WHERE id = ?";

            c = db.rawQuery(SQL_QUERY, new String[] {
                    sqlStringValueOfString(id)
            });

            if(c != null && c.moveToNext()) {
                Contact system =  new Contact(c.getString(0), // id
                        c.getString(1), //nick
                        ContactType.PTT,
                        ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL,
                        c.getString(2), // avatarHash
                        c.getInt(3) == 1
                );

                return system;
            }

        } catch (Exception e) {
            Logger.e("ContactsEngine > doGetContact error: ", e);
            fireStorageError(e);

        } finally {
            if(c != null) c.close();
        }

        return null;
    }

    public void doClear(SQLiteDatabase db, ContactType type) {
        try {
            StringBuilder SQL_DELETE = new StringBuilder("DELETE FROM Contacts WHERE");
            String[] values = null;

            // A non-null type deletes just that type; null deletes every row except MYSELF and
            // SYSTEM, the same scope doMerge uses.
            if(type != null) {
                SQL_DELETE.append(" type=?");
                values = new String[] {
                        sqlStringValueOfInt(type.ordinal())
                };
            } else {
                SQL_DELETE.append(" type != ?");
                SQL_DELETE.append(" AND type != ?");
                values = new String[] {
                        sqlStringValueOfInt(ContactType.MYSELF.ordinal()),
                        sqlStringValueOfInt(ContactType.SYSTEM.ordinal()),
                };
            }

            db.execSQL(SQL_DELETE.toString(), values);

        } catch (Exception e) {
            Logger.e("ContactsEngine > doClear error: ", e);
            fireStorageError(e);
        }
    }


    /**
     * Returns 0 both when no rows match and when the query fails, so a caller cannot tell these
     * two cases apart by the result.
     */
    public int doGetCount(SQLiteDatabase db, ContactType type) {
        Cursor c = null;

        try {
            String SQL_QUERY = "SELECT Count(*) FROM Contacts WHERE type= ?";

            c = db.rawQuery(SQL_QUERY, new String[] {
                    sqlStringValueOfInt(type.ordinal())
            });

            if(c != null && c.moveToNext()) {
                return c.getInt(0);
            }

        } catch (Exception e) {
            Logger.e("ContactsEngine > doGetGroup error: ", e);
            fireStorageError(e);

        } finally {
            if(c != null) c.close();
        }

        return 0;
    }

}
