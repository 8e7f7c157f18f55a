/*
 * Layout kinds for message rows. valueOf(MessageType) yields only the full text, full voice and
 * system kinds, so the others must be set through Message.setDisplayType.
 */
package ag.shape.groupvox.model;

public enum MessageDisplayType {
	
	DISPLAY_TEXT_FULL,
	DISPLAY_TEXT_COMPACT,
	DISPLAY_VOICE_FULL,
	DISPLAY_VOICE_COMPACT,
	DISPLAY_DATE_SEPARATOR,
	DISPLAY_SYSTEM;

    public static MessageDisplayType valueOf(final MessageType type) {
        return type == MessageType.VOICE ? DISPLAY_VOICE_FULL : type == MessageType.SYSTEM ? DISPLAY_SYSTEM : DISPLAY_TEXT_FULL;
    }
}
