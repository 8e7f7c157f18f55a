/*
 * Tells whether a contact row shows a person or a separator for a contact type.
 */
package ag.shape.groupvox.model;

public enum ContactDisplayType {
	
	CONTACT_DISPLAY_TYPE_GENERAL,
	CONTACT_DISPLAY_TYPE_SEPARATOR;
}
