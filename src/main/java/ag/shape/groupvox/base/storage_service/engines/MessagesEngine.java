/*
 * Reads and writes rows of the Messages table on a SQLiteDatabase handed in by the caller, and
 * reports results and failures through the fire methods inherited from StorageEngineBase. Every
 * public method catches its own exceptions, logs them, fires a storage error and then returns a
 * default (false, 0, or an empty or partly filled list) rather than throwing. doLoadMessages is
 * the only method that delivers its result as an event instead of a return value, and it is framed
 * by in-progress and finished events. Flags are stored as 1/0 and enums as ordinals, so writers
 * and readers here must keep that same encoding. No method opens, closes or locks the database.
 */
package ag.shape.groupvox.base.storage_service.engines;

import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactDisplayType;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageDirection;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.utils.Logger;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagesEngine extends StorageEngineBase {

	/**
	 * Loads one page of a group's messages, newest first, then fills in each author's nick, type
	 * and avatar hash from the Contacts table with a second query. The list is delivered to
	 * listeners through fireOnMessagesLoaded instead of being returned.
	 */
	public void doLoadMessages(SQLiteDatabase db, String requestId, String groupId, int offset, int limit) {
        Cursor cur = null;
        Cursor curNicks = null;
        // limit is only a starting capacity here; the real row cap comes from the LIMIT clause
        // below.
        List<Message> result = new ArrayList<Message>(limit);

        try {
            fireOperationInProgress();

            // limit and offset are concatenated rather than bound, and a negative offset is
            // clamped, so offset -5 becomes OFFSET 0. Because of DESC, offset 0 with limit 20
            // returns the 20 newest messages of the group.
            String sql = "SELECT id, text, creationDateUTC, type, direction, duration, size,"
                    + " isSend, isDownloaded, isRead, voiceStatus, authorId"
                    + " FROM Messages"
                    + " WHERE groupId=? "
                    + " ORDER BY creationDateUTC"
                    + " DESC LIMIT " + limit
                    + " OFFSET " + ( offset < 0 ? 0 : offset );
            // Assumes Logger.v only logs; nothing here depends on its return.
            Logger.v("************start executing loadMessages() SQL query: " + sql);
            long startTime = System.currentTimeMillis();
            Map<String, Contact> messagesContacts = new HashMap<String, Contact>();
            // The column indexes read below follow the SELECT order above: 0 is id, 11 is
            // authorId, and so on. Changing the column list means changing every getXxx index.
            cur = db.rawQuery(sql, new String[]{sqlStringValueOfString(groupId)} );
            if( cur != null) {
                while (cur.moveToNext()) {

                    //add message author to list for loading nicks
                    Contact author = new Contact(
                            cur.getString(11),
                            cur.getString(11),
                            ContactType.PTT,
                            ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL,
                            "",
                            true);
                    // Keyed by author id, so an author with several messages ends up as one entry,
                    // holding the Contact built for the last row seen. The earlier messages keep
                    // their own Contact objects, which is why the copy loop further down is
                    // needed.
                    messagesContacts.put( author.getId(), author );

                    // Each int column is turned back into its enum with that enum's valueOf(int),
                    // and isSend, isDownloaded and isRead are true for any value above 0.
                    result.add( new Message(
                            cur.getString(0),
                            author,
                            cur.getString(1),
                            groupId,
                            cur.getLong(2),
                            MessageType.valueOf(cur.getInt(3)),
                            MessageDirection.valueOf(cur.getInt(4)),
                            cur.getLong(5),
                            cur.getLong(6),
                            cur.getInt(7) > 0,
                            cur.getInt(8) > 0,
                            cur.getInt(9) > 0,
                            MessageVoiceStatus.valueOf(cur.getInt(10)),
                            false) );
                }

                // load Contacts for messages items
                StringBuilder nicksSQL = new StringBuilder("SELECT id, nick, type, avatarHash FROM ")
                        .append("Contacts")
                        .append(" WHERE id IN (");
                // The key set drives both the placeholder list and params, so placeholders and
                // arguments stay the same in count and order.
                Set<String> contactKeysSet = messagesContacts.keySet();
                Iterator<String> keysIterator = contactKeysSet.iterator();
                String[] params = new String[contactKeysSet.size()];
                int paramsIdx = 0;
                // Builds one placeholder per distinct author, with commas only between them: three
                // ids give "IN (?,?,?)".
                while( keysIterator.hasNext() ) {
                    String cId = keysIterator.next();
                    nicksSQL.append('?');
                    if( keysIterator.hasNext() ) {
                        nicksSQL.append(',');
                    }
                    params[paramsIdx] = cId;
                    paramsIdx++;
                }
                nicksSQL.append(')');
                Logger.v("loading list of authors for loaded messages, sql: " + nicksSQL.toString());

                // The ids are bound as arguments rather than pasted into the SQL text.
                curNicks = db.rawQuery(nicksSQL.toString(), params );
                if( curNicks != null ) {
                    while (curNicks.moveToNext()) {
                        String contactId = curNicks.getString(0);
                        Contact contact = messagesContacts.get( contactId );
                        // A row always comes from the ids just bound, so the else branch only logs
                        // a warning and skips the row.
                        if( contact != null ) {
                            contact.setNick( curNicks.getString(1) );
                            contact.setType( ContactType.valueOf(curNicks.getInt(2)) );
                            contact.setAvatarHash( curNicks.getString(3) );
                        }
                        else {
                            Logger.w("Strange, can't find Contact by id while processing list of messages, contactId: " + contactId);
                        }
                    }

                    // Copies the filled-in details from the map's Contact onto each message's own
                    // author object, so messages whose author Contact was replaced in the map
                    // still get nick, type and avatar hash. Every author id was put in the map, so
                    // the lookup finds an entry.
                    for( Message msg : result ) {
                        Contact cc = msg.getAuthor();
                        Contact author = messagesContacts.get( cc.getId() );
                        cc.setNick(author.getNick());
                        cc.setType(author.getType());
                        cc.setAvatarHash(author.getAvatarHash());
                    }
                }

                Logger.v("messages loaded and processed for " + (System.currentTimeMillis() - startTime) + "ms");


            }
        } catch( Exception e ) {
            Logger.e("MessagesEngine > doLoadMessages error: ", e);
            fireStorageError(e);
        }
        finally {
            if( cur != null ) {
                cur.close();
            }
            if( curNicks != null ) {
                curNicks.close();
            }
        }

        // Runs after the cursors are closed, whether the load worked or failed; on failure
        // listeners receive whatever messages were read before the exception, possibly none.
        fireOnMessagesLoaded(requestId, groupId, result);
        fireOperationFinished();
    }

	/**
	 * Returns true only when at least one row has this id; a failed query is reported as a storage
	 * error and yields false.
	 */
	public boolean isMessageExist( SQLiteDatabase db, String messageId ) {
		Cursor c = null;
		try {
			String sql = "SELECT count(id) FROM Messages WHERE id=?";
			c = db.rawQuery( sql, new String[] { sqlStringValueOfString(messageId)} );
			if( c != null && c.moveToFirst() ) {
				int cnt = c.getInt(0);
				if( cnt > 0 ) {
					return true;
				}
			}
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doGetMessage error: ", e);
			fireStorageError(e);			
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Inserts one message and then stamps its group's lastModified with the current time. With
	 * INSERT OR IGNORE a row with an existing id is kept unchanged, yet the group timestamp is
	 * still updated. The two statements are not wrapped in a transaction here.
	 */
	public void doAddMessage( SQLiteDatabase db, Message msg ) {
		try {
			StringBuilder sql = new StringBuilder("INSERT OR IGNORE INTO ");
			sql.append( "Messages" );
			// No column list is given, so the 13 values must follow the column order of the
			// Messages table exactly: id, author id, text, group id, creation date, type,
			// direction, duration, size, then the isSend, isDownloaded and isRead flags, and voice
			// status.
			sql.append( " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" );
			db.execSQL( sql.toString(), new String[] {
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
			} );
			// Runs even when the insert above was ignored.
			String lastModifiedUpdate = "UPDATE Groups SET lastModified = ? WHERE id= ?";
			db.execSQL(lastModifiedUpdate, new String[] {
				sqlStringValueOfLong(System.currentTimeMillis()),
				sqlStringValueOfString(msg.getGroupId())
			});
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doAddMessage error: ", e);
			fireStorageError(e);			
		}
	}

	/**
	 * Writes a batch of messages in one transaction. prepareForReplace makes each insert replace
	 * any row with the same id, unlike doAddMessage, which ignores duplicates. This method does
	 * not touch Groups.lastModified.
	 */
	public void doAddMessages( SQLiteDatabase db, List<Message> msgs ) {
		DatabaseUtils.InsertHelper ih = null;
		try {
			db.beginTransaction();
			ih = new DatabaseUtils.InsertHelper(db, "Messages");
			for( Message msg: msgs ) {				
				// Must be called for each row before binding; bind indexes are 1-based table
				// column positions and follow the same order as the VALUES list in doAddMessage.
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
			// Reached only when every row was written; if any row throws, endTransaction in the
			// finally block rolls back the whole batch.
			db.setTransactionSuccessful();
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doAddMessages error: ", e);
			fireStorageError(e);			
		}
		finally {
			if( ih != null ) {
				ih.close();
			}
			// Always paired with the beginTransaction above, on success or failure.
			db.endTransaction();
		}
	}

	/**
	 * Stores only the duration of msg; every other field of msg is ignored.
	 */
	public void doUpdateMessageDuration( SQLiteDatabase db, Message msg ) {
		try {
			String sql = "UPDATE Messages SET duration = ? WHERE id = ?";
			db.execSQL( sql, new String[] {
							sqlStringValueOfLong(msg.getDuration()),
							sqlStringValueOfString(msg.getId())
						});
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doUpdateMessageDuration error: ", e);
			fireStorageError(e);			
		}		
	} 

	/**
	 * Marks a single message read; an unknown id simply matches no rows.
	 */
	public void doSetReadStatus( SQLiteDatabase db, String msgId ) {
		try {			
			String sql = "UPDATE Messages SET isRead = ? WHERE id = ?";
			db.execSQL( sql, new String[] {
						sqlIntStringValueOfBoolean(true),
						sqlStringValueOfString(msgId)
						});
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doSetReadStatus error: ", e);
			fireStorageError(e);			
		}
	} 

	/**
	 * Marks every message in the group as read, whatever its type or direction.
	 */
	public void doSetReadStatusByGroup( SQLiteDatabase db, String groupId ) {
		try {
			String sql = "UPDATE Messages SET isRead = ? WHERE groupId = ?";
			db.execSQL( sql, new String[] {
						sqlIntStringValueOfBoolean(true),
						sqlStringValueOfString(groupId)
						});
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doSetReadStatusByGroup error: ", e);
			fireStorageError(e);			
		}		
	} 

	/**
	 * Like doSetReadStatusByGroup but limited to TEXT messages, so messages of other types in the
	 * group keep their read flag.
	 */
	public void doSetTextOnlyMessagesReadStatus( SQLiteDatabase db, String groupId ) {
		try {
			String sql = "UPDATE Messages SET isRead = ? WHERE groupId = ? AND type = ?";
			db.execSQL( sql, new String[] {
						sqlIntStringValueOfBoolean(true),
						sqlStringValueOfString(groupId),
						sqlStringValueOfInt(MessageType.TEXT.ordinal())
						});
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doSetTextOnlyMessagesReadStatus error: ", e);
			fireStorageError(e);			
		}
	} 

	/**
	 * Sets isSend to 1 for the given id; there is no way here to set it back to 0.
	 */
	public void doSetSendStatus( SQLiteDatabase db, String msgId ) {
		try {
			String sql = "UPDATE Messages SET isSend = ? WHERE id = ?";
			db.execSQL( sql, new String[] {
						sqlIntStringValueOfBoolean(true),
						sqlStringValueOfString(msgId)
						});
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doSetSendStatus error: ", e);
			fireStorageError(e);			
		}		
	} 

	/**
	 * Uses only msg's id to set isDownloaded to 1.
	 */
	public void doSetDownloadedStatus( SQLiteDatabase db, Message msg ) {
		try {			
			String sql = "UPDATE Messages SET isDownloaded = ? WHERE id = ?";
			db.execSQL( sql, new String[] {
						sqlIntStringValueOfBoolean(true),
						sqlStringValueOfString(msg.getId())
						});
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doSetDownloadedStatus error: ", e);
			fireStorageError(e);			
		}
	} 

	/**
	 * voiceStatus is stored as its ordinal, matching how doLoadMessages reads it back.
	 */
	public void doSetVoiceStatus( SQLiteDatabase db, String msgId, MessageVoiceStatus voiceStatus ) {
		try {
			String sql = "UPDATE Messages SET voiceStatus = ? WHERE id = ?";
			db.execSQL( sql, new String[] {
						sqlStringValueOfInt(voiceStatus.ordinal()),
						sqlStringValueOfString(msgId)
						});

		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doSetVoiceStatus error: ", e);
			fireStorageError(e);			
		}
	} 

	/**
	 * Deletes every message of every group; the Groups table is left as it is.
	 */
	public void doClear( SQLiteDatabase db ) {
		try {
			String sql = "DELETE FROM Messages";
			db.execSQL( sql );
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doClear error: ", e);
			fireStorageError(e);			
		}

	} 

	/**
	 * Counts unread messages of all types and directions, skipping groups whose mute flag is 1.
	 * Messages whose group id has no row in Groups are still counted. Returns 0 on error.
	 */
	public int getTotalUnreadCounterExcludingMutedGroups( SQLiteDatabase db ) {
		int result = 0;
		Cursor c = null;
		try {
			String sql = "SELECT COUNT(*) FROM Messages WHERE isRead = ?" +
				" AND groupId NOT IN (SELECT id FROM Groups WHERE mute = ?)";
			c = db.rawQuery( sql, new String[] {
								sqlIntStringValueOfBoolean(false),
								sqlIntStringValueOfBoolean(true)
						} );
			if( c != null && c.moveToFirst() ) {
				result = c.getInt(0);
			}
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > getTotalUnreadCounterExcludingMutedGroups error: ", e);
			fireStorageError(e);			
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
		return result;
	}

    /**
     * Finds outgoing messages of the given type that are not sent yet and were created strictly
     * after createdAfter. Results come back in no set order, and each Message is only partly
     * filled: id, text, group id, creation date, type, and an author that carries only its id.
     */
    public List<Message> getUnsendMessages( SQLiteDatabase db, MessageType type, long createdAfter ) {
        final List<Message> result = new ArrayList<Message>();
        Cursor c = null;
        try {
            String sql = "SELECT id, text, authorId, groupId, creationDateUTC FROM Messages" +
                            " WHERE isSend = ? AND direction= ? AND type = ? AND creationDateUTC > ?";
            c = db.rawQuery( sql, new String[] {
                                sqlIntStringValueOfBoolean(false),
                                sqlStringValueOfInt(MessageDirection.OUTGOING.ordinal()),
                                sqlStringValueOfInt(type.ordinal()),
                                sqlStringValueOfLong(createdAfter)
                            } );
            if( c != null ) {
                while( c.moveToNext() ) {
                    Contact author = new Contact(c.getString(2));
                    Message msg = new Message(c.getString(0), author, c.getString(1),
                                                c.getString(3), c.getLong(4),type);
                    result.add(msg);
                }
            }
        }
        catch( Exception e ) {
            Logger.e("MessagesEngine > getUnsendMessages error: ", e);
            fireStorageError(e);            
        }
        finally {
            if( c != null ) {
                c.close();
            }
        }
        return result;
    }

	/**
	 * All four conditions must match together, for example outgoing unread VOICE messages with one
	 * voice status. Returns 0 on error.
	 */
	public int getMessagesCountByParams( SQLiteDatabase db, MessageType msgType, MessageDirection msgDirection, boolean isRead, MessageVoiceStatus msgVoiceStatus ) {
		int result = 0;
		Cursor c = null;
		try {
			String sql = "SELECT COUNT(*) FROM Messages WHERE type = ? AND direction = ?" +
								" and isRead = ? AND voiceStatus = ?";
			c = db.rawQuery( sql, new String[] {
						sqlStringValueOfInt(msgType.ordinal()),
						sqlStringValueOfInt(msgDirection.ordinal()),
						sqlIntStringValueOfBoolean(isRead),
						sqlStringValueOfInt(msgVoiceStatus.ordinal())
						} );
			if( c != null && c.moveToFirst() ) {
				result = c.getInt(0);
			}
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > getMessagesCountByParams error: ", e);
			fireStorageError(e);			
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Deletes messages older than the earlier of two points: seven days ago, or the creation time
	 * of the oldest unread incoming message. For example, if the oldest unread incoming message is
	 * ten days old, only messages older than ten days are removed, and that message survives
	 * because the test is a strict less-than. When nothing is unread the helper returns the
	 * current time, so the seven-day cutoff applies.
	 */
	public void doCleanUpOldMessages( SQLiteDatabase db ) {
		try {
			long firstUnreadMessageDate = doGetFirstUnreadMessageCreationDate(db);
            Logger.i("firstUnreadMessageDate: " + firstUnreadMessageDate);
			// messages are kept for seven days
			long storeTimeLimit = System.currentTimeMillis() - 604800000L;
            Logger.i("storeTimeLimit: " + storeTimeLimit);
			// Picks the older of the two times, so unread incoming messages are never deleted
			// here.
			long limitResult = (firstUnreadMessageDate < storeTimeLimit) ? firstUnreadMessageDate : storeTimeLimit;
            Logger.i("limitResult: " + limitResult);
			// limitResult is a long built in code, not input, and is pasted into the SQL text.
			String sql = "DELETE FROM Messages WHERE creationDateUTC < " + limitResult;
			db.execSQL( sql );
		}
		catch( Exception e ) {
			Logger.e("MessagesEngine > doCleanUpOldMessages error: ", e);
			fireStorageError(e);			
		}		

	}

	/**
	 * Returns the creation time of the oldest unread incoming message, or the current time when
	 * there is none. Exceptions are not caught here; they reach the catch in doCleanUpOldMessages.
	 */
	private long doGetFirstUnreadMessageCreationDate( SQLiteDatabase db ) throws Exception {
		Cursor c = null;
		long result = System.currentTimeMillis();
		try {
			String sql = "SELECT creationDateUTC FROM Messages WHERE direction = ? AND isRead = ?" +
							" ORDER BY creationDateUTC LIMIT 1";
			c = db.rawQuery( sql, new String[] {
						sqlStringValueOfInt(MessageDirection.INCOMING.ordinal()),
						sqlIntStringValueOfBoolean(false)
						} );
			if( c != null && c.moveToFirst() ) {
				result = c.getLong(0);
			}
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
		return result;
	}

    /**
     * Counts every row in Messages across all groups; returns 0 on error.
     */
    public int getMessagesCount( SQLiteDatabase db ) {
        int result = 0;
        Cursor c = null;
        try {
            String sql = "SELECT COUNT(*) FROM Messages";
            c = db.rawQuery( sql, null );
            if( c != null && c.moveToFirst() ) {
                result = c.getInt(0);
            }
        }
        catch( Exception e ) {
            Logger.e("MessagesEngine > getMessagesCount error: ", e);
            fireStorageError(e);
        }
        finally {
            if( c != null ) {
                c.close();
            }
        }
        return result;
    }

}
