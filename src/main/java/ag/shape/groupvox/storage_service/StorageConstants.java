/*
 * Names of the SQLite database file and its tables; hasStorageData resolves DB_NAME to check
 * whether stored data exists.
 */
package ag.shape.groupvox.storage_service;

public class StorageConstants {

    public static final String DB_NAME = "groupvox.db";

    // tables
    public static final String GROUPS_TABLE_NAME = "Groups";
    public static final String PARTICIPANTS_TABLE_NAME = "Participants";
    public static final String MESSAGES_TABLE_NAME = "Messages";
    public static final String CONTACTS_TABLE_NAME = "Contacts";
}
