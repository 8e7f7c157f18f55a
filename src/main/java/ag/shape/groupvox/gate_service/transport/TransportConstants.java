/*
 * Shared error codes, overload back-off time and the avatar storage path for the gate transport.
 */
package ag.shape.groupvox.gate_service.transport;

import ag.shape.groupvox.utils.Utils;

public class TransportConstants {
	
	public static final byte EXTERNAL_ERROR = 10;
	public static final byte CONNECTION_CANCELED = 21;
	public static final byte CONNECTION_FAILED = 22;
	public static final byte CONNECTION_ATTEMPTS_LIMIT = 23;
	
	public static final byte LOGIN_NOT_ALLOWED_ERROR = 30;
	public static final byte ERROR_SYSTEM_OVERLOAD = 41;
	public static final byte FB_TOKEN_INVALID = 19;
	public static final byte FB_MISSING_REQUIRED_PERMISSION = 21;
	
	public static final long ON_GATE_OVERLOAD_SLEEP_TIME = 30*1000L; // 30 seconds
	
	/**
	 * Computed once when the class loads. AvatarHandler builds avatar file paths under this
	 * directory and creates it when needed.
	 */
	public static final String AVATAR_FILES_PATH = Utils.getApplicationDataDir() + "/avatars";
}
