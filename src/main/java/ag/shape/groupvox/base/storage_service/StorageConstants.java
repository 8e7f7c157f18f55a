/*
 * Holds the database file name and the names of its groups, participants, messages and contacts
 * tables.
 */
package ag.shape.groupvox.base.storage_service;

/**
 * Constants for storage
 */
public class StorageConstants {

	// Database constants
	public static final String DB_NAME = "groupvox.db";

	public static final String GROUPS_TABLE_NAME = "Groups";
	public static final String PARTICIPANTS_TABLE_NAME = "Participants";
	public static final String MESSAGES_TABLE_NAME = "Messages";
	public static final String CONTACTS_TABLE_NAME = "Contacts";

}
