/*
 * Reads and writes contact rows in the SQLite Contacts table and reports results and failures
 * through the fire* notifications inherited from StorageEngineBase. Loaders build Contact lists
 * and hand them to listeners instead of returning them; writers run SQL and catch every exception,
 * log it and call fireStorageError. The two built-in contacts (MYSELF and SYSTEM) are cached in
 * fields after their first lookup, and doClear drops that cache. A row's recentOrder is 0 or more
 * while it sits in the recent list and -1 after doFillRecentContacts clears the list.
 */
package ag.shape.groupvox.base.storage_service.engines;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactDisplayType;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.utils.Logger;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ContactsEngine extends StorageEngineBase  {

	/**
	 * Cache filled by doGetBuiltInContact and reset to null by doClear, so later lookups can skip
	 * the query until the rows may have been deleted.
	 */
	private Contact mMyself;
	private Contact mSystem;
	
	public ContactsEngine() {
	}

	public void doLoadContacts(SQLiteDatabase db, ContactType type) {

		List<Contact> contacts = new ArrayList<Contact>();
		Cursor c = null;
		try {
			
			// Listeners are told the load started before the query; the finished notice at the end
			// follows even when the query fails.
			fireOperationInProgress();
			
			String sql = "SELECT id, nick, avatarHash FROM Contacts WHERE type = ? AND isFriend = ? order by nick";
			// Only rows marked as friends are loaded, sorted by nick.
			c = db.rawQuery(sql, new String[] { sqlStringValueOfInt(type.ordinal()), sqlIntStringValueOfBoolean(true)});
			if (c != null) {
				while (c.moveToNext()) {
					Contact contact = new Contact(c.getString(0), c.getString(1), type, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, c.getString(2), true);
					contacts.add(contact);
				}
			}
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doLoadContacts error: ", ex);
			fireStorageError(ex);
		}
		finally {
			if (c != null) c.close();
		}
		
		// Fires even after an error, carrying whatever rows were read before it, possibly none.
		fireOnContactsLoaded(type, contacts);
		
		fireOperationFinished();
	}
	
	public void doLoadRecentContacts(SQLiteDatabase db, ContactType type) {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor c = null;
		try {
			// Rows whose recentOrder was set to -1 by doFillRecentContacts are skipped, and the
			// rest come back in the order they were stored in the recent list.
			String sql = "SELECT id, nick, avatarHash FROM Contacts WHERE type = ? and recentOrder >= 0 order by recentOrder ASC";
			c = db.rawQuery(sql, new String[] { sqlStringValueOfInt(type.ordinal())});
			if (c != null) {
				while (c.moveToNext()) {
					Contact contact = new Contact(c.getString(0), c.getString(1), type, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, c.getString(2), true);
					contacts.add(contact);
				}
			}
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doLoadRecentContacts error: ", ex);
			fireStorageError(ex);
		}
		finally {
			if (c != null) c.close();
		}
		
		fireOnRecentContactsLoaded(type, contacts);
	}	
	
	public void doMerge(SQLiteDatabase db, ContactType type, List<Contact> newContacts) {
		try {
			// Without this early return the trailing-separator trim below would cut into "IN(" and
			// break the statement.
			if (newContacts.size() == 0) {
				return;
			}

			StringBuilder sqlBuf = new StringBuilder();
			sqlBuf.append("DELETE FROM ").append("Contacts");
			sqlBuf.append(" WHERE id NOT IN(");
			for (Contact contact : newContacts) {
				// Every id is escaped and followed by ", "; the replace below swaps the last ", "
				// for ")", so ids a and b give "NOT IN('a', 'b')".
				sqlBuf.append(DatabaseUtils.sqlEscapeString(String.valueOf(contact.getId()))).append(", ");
			}
			sqlBuf.replace(sqlBuf.length() - 2, sqlBuf.length(), ")");
			
			// With a type, only rows of that type that are missing from the new list are deleted;
			// with null, all such rows except the MYSELF and SYSTEM ones are deleted.
			if (type != null) {
				sqlBuf.append(" AND type=").append(sqlStringValueOfInt(type.ordinal()));
			}
			else {
				sqlBuf.append(" AND type != ").append(sqlStringValueOfInt(ContactType.MYSELF.ordinal()));
				sqlBuf.append(" AND type != ").append(sqlStringValueOfInt(ContactType.SYSTEM.ordinal()));
			}
			
			db.execSQL(sqlBuf.toString());
			
			for (Contact cle : newContacts) {
				// Keep the stored nick and avatar hash when the contact already exists
				String sql = "INSERT OR REPLACE INTO Contacts (id, nick, type, avatarHash, isFriend) "
						+ "VALUES(?,coalesce((SELECT nick FROM Contacts WHERE id = ?), ?),?,coalesce((SELECT avatarHash FROM Contacts WHERE id = ?), ?),?)";
				// The id is bound three times: as the row key and once for each coalesce subquery,
				// while type and isFriend always take the new contact's values.
				db.execSQL(sql, new String[] { 
						sqlStringValueOfString(cle.getId()),
						sqlStringValueOfString(cle.getId()),
						sqlStringValueOfString(cle.getNick()),
						sqlStringValueOfInt(cle.getType().ordinal()), 
						sqlStringValueOfString(cle.getId()),
						sqlStringValueOfString(cle.getAvatarHash()),
						sqlIntStringValueOfBoolean(cle.isFriend()) 
					});
			}
			
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doMerge error: ", ex);
			fireStorageError(ex);
		}
	}
	
	public void doAddContact(SQLiteDatabase db, Contact cle) {
		try {
			// OR IGNORE leaves an existing row untouched when the insert conflicts with a table
			// constraint, so the nick and avatar of a known contact are not overwritten.
			String sql = "INSERT OR IGNORE INTO Contacts(id, nick, type, avatarHash, isFriend) VALUES(?, ?, ?, ?, ?);";
			db.execSQL(sql, new String[] { sqlStringValueOfString(cle.getId()), 
					sqlStringValueOfString(cle.getNick()), 
					sqlStringValueOfInt(cle.getType().ordinal()),
					sqlStringValueOfString(cle.getAvatarHash()),
					sqlIntStringValueOfBoolean(cle.isFriend()) });
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doAddContact error: ", ex);
			fireStorageError(ex);
		}

	}
	
	public void doRemoveContact(SQLiteDatabase db, Contact cle) {
		try {
			String sql = "DELETE FROM Contacts WHERE id = ?";
			db.execSQL(sql, new String[] { sqlStringValueOfString(cle.getId()) });
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doRemoveContact error: ", ex);
			fireStorageError(ex);
		}
	}
	
	public void doUpdateAvatar(SQLiteDatabase db, String contactId, String avatarMD5) {
		try {			
			String sql = "UPDATE Contacts SET avatarHash = ? WHERE id = ?";
			db.execSQL(sql, new String[] { sqlStringValueOfString(avatarMD5), sqlStringValueOfString(contactId) });
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doUpdateAvatar error: ", ex);
			fireStorageError(ex);
		}
	}
	
	public void doUpdateNick(SQLiteDatabase db, String contactId, String nick) {
		try {
			String sql = "UPDATE Contacts SET nick = ? WHERE id = ?";
			db.execSQL(sql, new String[] { sqlStringValueOfString(nick), sqlStringValueOfString(contactId) });
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doUpdateNick error: ", ex);
			fireStorageError(ex);
		}
	}
	
	
	/**
	 * Returns the cached contact when present; otherwise queries by type, caches the first
	 * matching row and returns it, or returns null when none exists or the query fails, leaving
	 * the cache empty so the next call queries again.
	 */
	public Contact doGetBuiltInContact(SQLiteDatabase db, ContactType builtInType) {
		if (builtInType == ContactType.MYSELF && mMyself != null) {
			return mMyself;
		}
		else if (builtInType == ContactType.SYSTEM && mSystem != null) {
			return mSystem;
		}
		
		Contact contact = null;
		Cursor c = null;
		try {
			String sql = "SELECT id, nick, avatarHash FROM Contacts WHERE type = ?";
			c = db.rawQuery(sql, new String[] { sqlStringValueOfInt(builtInType.ordinal()) });
			// This return happens inside the try, so the finally block still closes the cursor.
			if (c == null || !c.moveToNext()) {
				return null;
			}
			
			// The contact is built with type PTT and isFriend false whatever the stored row holds.
			contact = new Contact(c.getString(0), c.getString(1), ContactType.PTT, 
					ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, c.getString(2), false);
			
			if (builtInType == ContactType.MYSELF) {
				mMyself = contact;
			}
			else if (builtInType == ContactType.SYSTEM) {
				mSystem = contact;
			}
		}
    	catch (Exception ex) {
    		Logger.e("ContactsEngine > doGetBuiltInContact error: ", ex);
    		fireStorageError(ex);
    	}
    	finally {
    		if (c != null) c.close();
    	}
		
		return contact;
	}	

	public Contact doGetContact(SQLiteDatabase db, String identifier) {
		Cursor c = null;
		Contact res = null;
		try {
			String sql = "SELECT id, nick, avatarHash, isFriend, type FROM Contacts WHERE id = ?";
			c = db.rawQuery(sql, new String[] { sqlStringValueOfString(identifier) });
			// Only the first row is read; with no match or on error the method returns null.
			if (c != null && c.moveToNext()) {
				res = new Contact(c.getString(0), c.getString(1),
						ContactType.valueOf(c.getInt(4)), ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, c.getString(2), (c.getInt(3) == 1));
			}
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doGetContact error: ", ex);
			fireStorageError(ex);
		}
		finally {
			if (c != null) c.close();
		}
		return res;
	}
	
	public void doClear(SQLiteDatabase db, ContactType type) {
	    try {
	      StringBuilder sql = new StringBuilder("DELETE FROM ").append("Contacts");
	      String[] params = new String[] {}; 
	          
	      // A null type means no WHERE clause, so every contact row is deleted.
	      if (type != null) {
	    	  sql.append(" WHERE type=?");
	    	  params = new String[] { sqlStringValueOfInt(type.ordinal()) };
	      }

	      db.execSQL(sql.toString(), params);
	      // The built-in rows may have just been deleted, so the cache must not keep returning
	      // them.
	      mMyself = null;
	      mSystem = null;
	      
	    }
	    catch (Exception ex) {
	      Logger.e("ContactsEngine > doClear error: ", ex);
	      fireStorageError(ex);
	    }
	}	
	 
	
	/**
	 * Replaces the recent list with the given contacts, their list positions becoming recentOrder
	 * values: contacts A, B, C get 0, 1 and 2.
	 */
	public void doFillRecentContacts(SQLiteDatabase db, List<Contact> recent) {
		 
		DatabaseUtils.InsertHelper insertHelper = null;
		try {
			// First "delete" all recent contacts, because we will insert contacts from recent
			db.execSQL("UPDATE Contacts SET recentOrder = ? WHERE recentOrder >= 0", new String[] {sqlStringValueOfInt(-1)});
			// This first reset runs before the transaction opens, so it stays in effect even if
			// the inserts below are rolled back.
			insertHelper = new DatabaseUtils.InsertHelper(db, "Contacts");
			
			// Get the numeric indexes for each of the columns that we're updating
			final int idIndx = insertHelper.getColumnIndex("id");
			final int nickIndx = insertHelper.getColumnIndex("nick");	 
			final int typeIndx = insertHelper.getColumnIndex("type");
			final int avaHashIndx = insertHelper.getColumnIndex("avatarHash");
			final int isFriendIndx = insertHelper.getColumnIndex("isFriend");
			final int recentOrderIndx = insertHelper.getColumnIndex("recentOrder");
			
			db.beginTransaction();
			int i = 0;
			for (Contact cont : recent) {
				// Each contact is written as a replace, so nick, avatar hash and isFriend are
				// overwritten with the list's values as well.
				insertHelper.prepareForReplace();
				insertHelper.bind(idIndx, sqlStringValueOfString(cont.getId()));
				insertHelper.bind(nickIndx, sqlStringValueOfString(cont.getNick()));
				insertHelper.bind(typeIndx, sqlStringValueOfInt(cont.getType().ordinal()));
				insertHelper.bind(avaHashIndx, sqlStringValueOfString(cont.getAvatarHash()));
				insertHelper.bind(isFriendIndx, sqlIntStringValueOfBoolean(cont.isFriend()));
				insertHelper.bind(recentOrderIndx, sqlStringValueOfInt(i));
				i++;
				// Throwing skips setTransactionSuccessful, so endTransaction in the finally block
				// rolls back every row written in this loop.
				if (insertHelper.execute() == -1) {
					throw new SQLiteException("Can't replace RecentContact: " + cont);
				}
			}			
			
			db.setTransactionSuccessful();			
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doFillRecentContacts error: ", ex);
			fireStorageError(ex);
		}
		finally {
			db.endTransaction();
			if (insertHelper != null) insertHelper.close();
		}
	}
	
	
	/**
	 * Writes the given id-to-nick map into the table as PTT contacts, keeping the avatar hash and
	 * friend flag of matching friend rows; all replacements share one transaction, so any failure
	 * rolls them all back.
	 */
	public void doUpdateContacts(SQLiteDatabase db, Hashtable<String, String> g) {
		Cursor c = null;
		DatabaseUtils.InsertHelper insertHelper = null;
		try {
			// Only PTT rows marked as friends are collected here, so a stored contact outside that
			// set is written back with an empty avatar hash and isFriend false.
			Dictionary<String, Contact> existedContacts = new Hashtable<String, Contact>();
			
			String sql = "SELECT id, nick, avatarHash FROM Contacts WHERE type = ? AND isFriend = ? order by nick";
			c = db.rawQuery(sql, new String[] { sqlStringValueOfInt(ContactType.PTT.ordinal()), sqlIntStringValueOfBoolean(true)});
			if (c != null) {
				while (c.moveToNext()) {
					Contact contact = new Contact(c.getString(0), c.getString(1), ContactType.PTT, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, c.getString(2), true);
					existedContacts.put(c.getString(0), contact);
				}
			}
			
			insertHelper = new DatabaseUtils.InsertHelper(db, "Contacts");
			// Get the numeric indexes for each of the columns that we're updating
			final int idIndx = insertHelper.getColumnIndex("id");
			final int nickIndx = insertHelper.getColumnIndex("nick");	 
			final int typeIndx = insertHelper.getColumnIndex("type");
			final int avaHashIndx = insertHelper.getColumnIndex("avatarHash");
			final int isFriendIndx = insertHelper.getColumnIndex("isFriend");
			
			// Looked up before the transaction begins; the user's own id must not be stored as a
			// PTT contact.
			Contact myself = doGetBuiltInContact(db, ContactType.MYSELF);
			
			db.beginTransaction();	
			for (Map.Entry<String, String> cont : g.entrySet()) {
				// Filter myself
				if (myself != null && cont.getKey().equals(myself.getId())) {
					continue;
				}
				Contact existedContact = existedContacts.get(cont.getKey());
				insertHelper.prepareForReplace();
				insertHelper.bind(idIndx, sqlStringValueOfString(cont.getKey()));
				insertHelper.bind(nickIndx, sqlStringValueOfString(cont.getValue()));
				insertHelper.bind(typeIndx, sqlStringValueOfInt(ContactType.PTT.ordinal()));
				insertHelper.bind(avaHashIndx, sqlStringValueOfString(existedContact != null ? existedContact.getAvatarHash() : ""));
				// Contacts in the collected set were built with isFriend true, so a known friend
				// stays a friend and a new id starts as a non-friend.
				insertHelper.bind(isFriendIndx, sqlIntStringValueOfBoolean(existedContact != null ? existedContact.isFriend() : false));
				
				if (insertHelper.execute() == -1) {
					throw new SQLiteException("Can't replace contact: " + cont.getKey());
				}
			}			
			
			db.setTransactionSuccessful();			
		}
		catch (Exception ex) {
			Logger.e("ContactsEngine > doUpdateContacts error: ", ex);
			fireStorageError(ex);
		}
		finally {
			if (c != null) c.close();
			db.endTransaction();
			if (insertHelper != null) insertHelper.close();
		}
	}

}
