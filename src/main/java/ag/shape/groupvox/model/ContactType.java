/*
 * Contact kinds, stored in parcels by ordinal.
 */
package ag.shape.groupvox.model;

public enum ContactType {
	
	PTT,
	FACEBOOK,
	MYSELF,
	SYSTEM;

	/**
	 * Indexes values() directly, so an out-of-range int throws ArrayIndexOutOfBoundsException.
	 */
	public static ContactType valueOf(int value) {
		return values()[value];
	}
}
