/*
 * Message direction. The int lookup indexes values() and throws on an out-of-range value.
 */
package ag.shape.groupvox.model;

public enum MessageDirection {
	
	INCOMING,
	OUTGOING;
	
	public static MessageDirection valueOf(final int value) {
		return values()[value];
	}
}
