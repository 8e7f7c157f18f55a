/*
 * Layouts a message can be drawn with; valueOf maps VOICE and SYSTEM to their own layouts and
 * anything else, including null, to full text.
 */
package ag.shape.groupvox.base.model;

public enum MessageDisplayType {
    DISPLAY_TEXT_FULL,
    DISPLAY_TEXT_COMPACT,
    DISPLAY_VOICE_FULL,
    DISPLAY_VOICE_COMPACT,
    DISPLAY_DATE_SEPARATOR,
    DISPLAY_SYSTEM;

    public static MessageDisplayType valueOf(MessageType type) {
        return type == MessageType.VOICE ? DISPLAY_VOICE_FULL
                : type == MessageType.SYSTEM ? DISPLAY_SYSTEM : DISPLAY_TEXT_FULL;
    }


}
