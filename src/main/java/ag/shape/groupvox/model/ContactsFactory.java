/*
 * Builds special contacts: one shared system contact, a myself contact, and a separator entry for
 * each contact type.
 */
package ag.shape.groupvox.model;

public class ContactsFactory {

	public static final String SYSTEM_CONTACT_ID = "System";
    public static final String SYSTEM_CONTACT_NICK = "System";

    /**
     * Created once when the class loads and shared by every system and date-separator message
     * built in MessageFactory.
     */
    public static final Contact SYSTEM_CONTACT = new Contact(SYSTEM_CONTACT_ID, SYSTEM_CONTACT_NICK, ContactType.SYSTEM);

	public static Contact createMyselfContact(final String contactId, final String nick) {
		return new Contact(contactId, nick, ContactType.MYSELF);
	}

	public static Contact createUserTypeSeparatorContact(final ContactType type) {
		return new Contact(type, ContactDisplayType.CONTACT_DISPLAY_TYPE_SEPARATOR);
	}
}
