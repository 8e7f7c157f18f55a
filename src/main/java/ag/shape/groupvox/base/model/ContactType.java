/*
 * Contact source kinds; valueOf(int) maps a parceled ordinal back, so declaration order matters.
 */
package ag.shape.groupvox.base.model;

public enum ContactType {
    PTT,
    FACEBOOK,
    MYSELF,
    SYSTEM,
    VK;

    public static ContactType valueOf(int number) {
        return ContactType.values()[number];
    }


}
