/*
 * Message kinds; valueOf(int) returns the constant at that ordinal.
 */
package ag.shape.groupvox.base.model;

public enum MessageType {
    TEXT,
    VOICE,
    SYSTEM;

    public static MessageType valueOf(int ord) {
        return values()[ord];
    }
}
