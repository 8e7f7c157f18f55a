/*
 * Holds transport-wide constants: one long overload sleep interval, plus byte error and connection
 * codes of the same type as the errorCode that GateListener.gateConnectionFailed receives.
 */
package ag.shape.groupvox.base.gate_service.transport;

public class TransportConstants {

	public static final long ON_GATE_OVERLOAD_SLEEP_TIME = 30000;
	
	public static final byte ERROR_PUSH_TOKEN_INVALID = 120;
	public static final byte ERROR_SYSTEM_OVERLOAD = 41;
	
	public static final byte LOGIN_NOT_ALLOWED_ERROR = 30;
	
	public static final byte CONNECTION_CANCELED = 21;
	public static final byte CONNECTION_FAILED = 22;
	public static final byte CONNECTION_ATTEMPTS_LIMIT = 23;
	
	public static final byte NO_CAPTCHA = 53;
    public static final byte EXTERNAL_ERROR = 10;
	
	public static final byte FB_TOKEN_INVALID = 19;
	public static final byte FB_MISSING_REQUIRED_PERMISSION = 21;
}
