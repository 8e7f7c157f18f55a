/*
 * Message kinds. The int lookup indexes values() in declaration order.
 */
package ag.shape.groupvox.model;

public enum MessageType {
	
	TEXT,
	VOICE,
    SYSTEM;

	public static MessageType valueOf(final int value) {
		return values()[value];
	}
}
