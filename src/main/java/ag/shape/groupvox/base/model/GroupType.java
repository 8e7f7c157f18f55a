/*
 * Group source kinds; valueOf(int) indexes values(), so parceled ordinals depend on declaration
 * order.
 */
package ag.shape.groupvox.base.model;

public enum GroupType {
    PTT_GROUP,
    FACEBOOK_GROUP,
    FACEBOOK_EVENT,
    VK_GROUP,
    VK_EVENT,
    VK_RECOMMENDED;

    public static GroupType valueOf(int number) {
        return GroupType.values()[number];
    }

    public static boolean isNativeGroup(GroupType type) {
        // VK_RECOMMENDED counts as a native group, while PTT_GROUP and the two event types do not.
        return (type == FACEBOOK_GROUP) || (type == VK_GROUP) || (type == VK_RECOMMENDED);
    }

    public static boolean isNativeEvent(GroupType type) {
        return (type == FACEBOOK_EVENT) || (type == VK_EVENT);
    }



}
