/*
 * Builds special contacts: one shared System contact, the local user's contact, and a separator
 * placeholder for each contact type.
 */
package ag.shape.groupvox.base.model;

public class ContactsFactory {

    public static final String SYSTEM_CONTACT_ID = "System";
    public static final String SYSTEM_CONTACT_NICK = "System";
    /**
     * All callers share this one instance, so a setNick or setType on it is seen everywhere.
     */
    public static final Contact SYSTEM_CONTACT = new Contact(SYSTEM_CONTACT_ID, SYSTEM_CONTACT_NICK, ContactType.SYSTEM);



    public static Contact createMyselfContact(String id, String nick) {
        return new Contact(id, nick, ContactType.MYSELF);
    }

    public static Contact createUserTypeSeparatorContact(ContactType type) {
        // The separator has an empty id and nick, so its display name is empty.
        return new Contact(type, ContactDisplayType.CONTACT_DISPLAY_TYPE_SEPARATOR);
    }

}
