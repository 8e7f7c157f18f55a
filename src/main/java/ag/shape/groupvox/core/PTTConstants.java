/*
 * Holds app-wide values: service keys, timeouts, paging sizes and recording limits, plus mutable
 * screen fields that PTTApp fills in at startup.
 */
package ag.shape.groupvox.core;

import ag.shape.groupvox.utils.Utils;

public class PTTConstants {

	// ID of AppsFlyer.com
	public static final String APPS_FLYER_KEY = "YOUR_APPSFLYER_KEY";
	
	// Crittercism app id
	public static final String CRITTERCISM_KEY = "YOUR_CRITTERCISM_APP_ID";

	/**
	 * Converted to pixels at startup. For example, at density 2.0 it becomes 63 * 2.0 = 126 px.
	 */
	public static final int AVATAR_SIZE_IN_DIP = 63;
	// Initialized according to the device resolution in PTTApp#initConstants
	public static int AVATAR_W_H;
	
	public static final int GATE_CONNECTION_TIMEOUT = 20000;
	
	/**
	 * Shutdown delays are in milliseconds: 60000 for the gate service, 300000 for media and 600000
	 * for storage.
	 */
	public static final int GATE_SHUTDOWN_DELAY = 1 * 60 * 1000;
	
	public static final int MEDIA_SHUTDOWN_DELAY = 5 * 60 * 1000;
	
	public static final int STORAGE_SHUTDOWN_DELAY = 10 * 60 * 1000;

	public static final int DATABASE_TERMINATION_AWAIT_TIMEOUT_SECONDS = 4;

	/**
	 * Page sizes for loading group info and history. The history sort order and field are applied
	 * together with the history limit.
	 */
	public static final int GROUP_INFO_LOADING_PORTION = 50;

	public static final short HISTORY_PORTION_LIMIT = 50;

	public static final String HISTORY_SORT_ORDER = "desc";

	public static final String HISTORY_SORT_FIELD_NAME = "time";

	public static String          APP_NAME  = "";
	/**
	 * Keeps 160 until PTTApp.initConstants overwrites it with the device densityDpi. The other
	 * screen fields stay zero until then.
	 */
	public static float           DENSITY   = 160;
	public static float           RESDENSITY;
	public static int             SCREEN_WIDTH;
	public static int             SCREEN_HEIGHT;

	public static final long TEXT_MESSAGES_SEND_TIMEOUT = 3600000L; // 1 hour
	
	public static final long VOICE_MESSAGES_SEND_TIMEOUT = 3600000L; // 1 hour
	
	public static final long TIMEOUT_BETWEEN_CONSECUTIVE_NOTIFICATIONS = 2000; // 2 sec
	
	/**
	 * Computed once, when this class is first loaded, from Utils.getApplicationDataDir.
	 */
	public static final String MEDIA_FILES_PATH = Utils.getApplicationDataDir() + "/voice";
	
	public static final int START_RECORDING_DELAY = 500; // 0.5 sec
	
	public static final int MAX_RECORDING_TIME = 60000; // 60 sec

}
