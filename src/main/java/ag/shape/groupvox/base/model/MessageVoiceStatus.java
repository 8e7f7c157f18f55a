/*
 * Voice recording states; only STARTED counts as live.
 */
package ag.shape.groupvox.base.model;

import org.apache.commons.lang.StringUtils;

public enum MessageVoiceStatus {
    STARTED,
    INCOMPLETE,
    COMPLETE;

    public static MessageVoiceStatus valueOf(int ord) {
        return values()[ord];
    }

    public boolean isLive() {
        return this == STARTED;
    }

    /**
     * Matching ignores case: "start" gives STARTED and "incomplete" gives INCOMPLETE, while null,
     * "complete" or any other text gives COMPLETE.
     */
    public static MessageVoiceStatus getStatusFromString(String status) {
        return StringUtils.equalsIgnoreCase(status, "complete") ? COMPLETE
                : StringUtils.equalsIgnoreCase(status, "start") ? STARTED
                : StringUtils.equalsIgnoreCase(status, "incomplete") ? INCOMPLETE : COMPLETE;
    }

}
