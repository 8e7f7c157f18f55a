/*
 * Progress of a voice message; only STARTED counts as live.
 */
package ag.shape.groupvox.model;

import org.apache.commons.lang.StringUtils;

public enum MessageVoiceStatus {
	STARTED,
	INCOMPLETE,
	COMPLETE;
	
	public static MessageVoiceStatus valueOf(final int value) {
		return MessageVoiceStatus.values()[value];
	}
	
	public boolean isLive() {
		return this == STARTED;
	}

	public static MessageVoiceStatus getStatusFromString(final String status) {
        // Matches "complete", "start" and "incomplete" without regard to case. Any other text,
        // including null or "started", gives COMPLETE.
        return StringUtils.equalsIgnoreCase(status, "complete") ? COMPLETE :
                (StringUtils.equalsIgnoreCase(status, "start") ? STARTED :
                        (StringUtils.equalsIgnoreCase(status, "incomplete") ? INCOMPLETE : COMPLETE));
    }
}
