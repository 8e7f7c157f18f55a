/*
 * Message direction, rebuilt from its ordinal; an invalid ordinal throws
 * ArrayIndexOutOfBoundsException.
 */
package ag.shape.groupvox.base.model;

public enum MessageDirection {
    INCOMING, OUTGOING;

    public static MessageDirection valueOf(int ord) {
        return values()[ord];
    }
}
