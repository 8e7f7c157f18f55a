/*
 * Wraps static FlurryAgent calls behind an on/off flag that initFlurry sets. The string constants
 * are the event ids that callers pass to logEvent. Every logEvent overload ends in the map
 * version, which sends nothing while collection is off. A session is started only when collection
 * is on, but ending a session is always attempted, and any Throwable from either is logged and not
 * rethrown. Until initFlurry runs, the flag stays false, so session starts and events are dropped.
 */
package ag.shape.groupvox.core;

import ag.shape.groupvox.utils.Logger;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FlurryManager {

    public static final String EVENT_ID_VOICE_RECORDING_STARTED = "voice-recording-started";
    public static final String EVENT_ID_VOICE_LEN_LIMIT_REACHED = "voice-len-limit-reached";
    public static final String EVENT_ID_VOICE_VOICE_PLAY_STARTED = "voice-play-started";
    public static final String EVENT_ID_VOICE_VOICE_PLAY_STOPED = "voice-play-stoped";
    public static final String EVENT_ID_NEW_CHAT_CREATED = "new-chat-created";
    public static final String EVENT_ID_SETTINGS_CHANGED = "settings-changed";
    public static final String EVENT_ID_SETTINGS_CLEAR_CACHE = "settings-clear-cache";
    public static final String EVENT_ID_SETTINGS_SEND_LOGS = "settings-send-logs";
    public static final String EVENT_ID_ABOUT_FB_CLICKED = "about-fb-click";
    public static final String EVENT_ID_ABOUT_TW_CLICKED = "about-tw-click";
    public static final String EVENT_ID_ABOUT_DEBUG_CLICKED = "about-debug-click";
    public static final String EVENT_ID_SIGN_IN_COMPLETED = "sign-in-completed";
    public static final String EVENT_ID_SIGN_OUT_COMPLETED = "sign-out-completed";
    public static final String EVENT_ID_SEND_TEXT_BTN_PRESSED = "send-text-btn-pressed";
    public static final String EVENT_ID_CONNECT_WITH_FB_CLICKED = "connect-fb-clicked";
    public static final String EVENT_ID_USER_LOAD_HISTORY = "user-load-history";

    //MENU 
    public static final String EVENT_MENU_CREATE_NEW_CHAT = "menu-create-new-chat";
    public static final String EVENT_MENU_SET_TOPIC = "menu-set-topic";
    public static final String EVENT_MENU_MARK_ALL_CHATS_AS_SEEN = "menu-mark-all-chats-as-seen";
    public static final String EVENT_MENU_ADD_CONTACTS_TO_CHAT = "menu-add-to-chat";
    public static final String EVENT_MENU_SWITCH_TO_KEYBOARD = "menu-to-keyboard";
    public static final String EVENT_MENU_SWITCH_TO_VOICE = "menu-to-voice";
    public static final String EVENT_MENU_SIGNOUT = "menu-signout";
    public static final String EVENT_MENU_SETTINGS = "menu-settings";
    public static final String EVENT_MENU_ABOUT = "menu-about";
    public static final String EVENT_MENU_LEAVE_CHAT = "menu-leave-chat";
    public static final String EVENT_MENU_GROUP_INFO = "menu-group-info";
    public static final String EVENT_MENU_INVITE_TO_GROUPVOX = "menu-invite-to-groupvox";
    public static final String EVENT_MENU_MARK_ALL_IN_CHAT_AS_SEEN = "menu-mark-all-in-chat-as-seen";

    /**
     * Key passed to every onStartSession call.
     */
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    /**
     * False until initFlurry runs; it gates session starts and event logging, but not session ends
     * or the gender and age setters.
     */
    private static boolean isClientStatsCollecting = false;

    public static void initFlurry(boolean isEnabled) {
        isClientStatsCollecting = isEnabled;

        // Log level, HTTPS and location reporting are set the same way either way; only agent
        // logging and event logging follow isEnabled.
        FlurryAgent.setLogLevel(0);
        FlurryAgent.setLogEnabled(isEnabled);
        FlurryAgent.setLogEvents(isEnabled);
        FlurryAgent.setUseHttps(true);
        FlurryAgent.setReportLocation(false);

        Logger.v("FLURRY>> enabled: " + isEnabled);
    }

    /**
     * A null or empty gender is ignored; any other value goes through convertGenderForFlurry, so
     * "Male" is sent as 1.
     */
    public static void setGender(String gender) {
        if (StringUtils.isNotEmpty(gender)) {
            Logger.v("FLURRY>> setting gender: " + gender);
            FlurryAgent.setGender(convertGenderForFlurry(gender));
        }
    }

    /**
     * Zero is taken as no age and skipped; the long is narrowed to int before it is sent.
     */
    public static void setAge(long age) {
        if (age != 0) {
            Logger.v("FLURRY>> setting age: " + age);
            FlurryAgent.setAge((int) age);
        }
    }

    /**
     * Maps "male" to 1, "female" to 2 and anything else to 0.
     */
    private static byte convertGenderForFlurry(String genderStr) {
        // The comparison ignores case, so "FEMALE" also gives 2.
        return "male".equalsIgnoreCase(genderStr) ? (byte) 1 : "female".equalsIgnoreCase(genderStr) ? (byte) 2 : (byte) 0;
    }

    public static void startOrContinueFlurrySession(Context context, boolean incPageView) {
        if (isClientStatsCollecting) {
            try {
                FlurryAgent.onStartSession(context, FLURRY_API_KEY);
                // A page view is counted only if starting the session did not throw.
                if (incPageView) {
                    FlurryAgent.onPageView();
                }
            } catch (Throwable th) {
                Logger.w("FLURRY>> Can't startRecording Flurry session for: " + context.getClass().getSimpleName(), th);
            }
        }
    }

    public static void endFlurrySession(Context context) {
        try {
            // Runs whether or not collection is enabled.
            FlurryAgent.onEndSession(context);
        } catch (Throwable th) {
            Logger.w("FLURRY>> Can't end Flurry session for: " + context.getClass().getSimpleName(), th);
        }
    }

    public static void logEvent(String eventId) {
        // Passing null params makes the map overload send the event with no parameters.
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, String paramKey, String paramValue) {
        // An empty key logs a warning, and the event is dropped.
        if (StringUtils.isEmpty(paramKey)) {
            Logger.w("FLURRY>> logEvent() called with empty key for eventID:" + eventId);
        } else {
            // A null value is sent as the text "null" so the key still appears on the event.
            paramValue = paramValue == null ? "null" : paramValue;

            Map<String, String> params = new HashMap<String, String>(1);
            params.put(paramKey, paramValue);
            logEvent(eventId, params);
        }
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        if (isClientStatsCollecting) {
            if (params == null) {
                FlurryAgent.onEvent(eventId);
            } else {
                FlurryAgent.onEvent(eventId, params);
            }
        }
    }
}
