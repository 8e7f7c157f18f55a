/*
 * Marks a contact as a real entry or as a per-type separator placeholder made by ContactsFactory.
 */
package ag.shape.groupvox.base.model;

public enum ContactDisplayType {
    CONTACT_DISPLAY_TYPE_GENERAL, CONTACT_DISPLAY_TYPE_SEPARATOR
}
