/*
 * Registers the device with Google Cloud Messaging and copies the resulting registration id into
 * the app settings as the push token. registerInGCMService either starts a registration, clearing
 * the stored token if that throws, or saves an id that already exists. checkIsGCMServiceAvailable
 * verifies device and manifest support before registration.
 */
package ag.shape.groupvox.push_service;

import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import org.apache.commons.lang.StringUtils;

/**
 * Helper for the Google Cloud Messaging service.
 */
public class GCMHelper
{

    /**
     * Sender id from Google developer account.
     */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Register in the GCM service.
     */
    public static void registerInGCMService(Context context, ISettings appSettings)
    {
        String regId = GCMRegistrar.getRegistrationId(context);
        // An empty id means no registration yet. GCMRegistrar.register only starts an asynchronous
        // request, so this branch stores no token.
        if (StringUtils.isEmpty(regId))
        {
            Logger.i("No existing Push registrationId. Registering in Push service...");
            try
            {
                GCMRegistrar.register(context, GCM_SENDER_ID);
            }
            catch (Exception ex)
            {
                Logger.e("Error while registering in GCM service: ", ex);
                // After a failed registration the stored token is blanked, so no stale id stays in
                // settings.
                clearDevicePushToken(appSettings);
            }
        }
        else
        {
            Logger.i("Already registered in Push service, registrationId: " + regId);
            setDevicePushToken(regId, appSettings);
        }
    }

    /**
     * Checks the availability of the GCM service. Throws the IllegalStateException if the service not available.
     */
    public static void checkIsGCMServiceAvailable(Context context)
    throws IllegalStateException, UnsupportedOperationException
    {
        // checkDevice throws UnsupportedOperationException when the device lacks GCM support, and
        // checkManifest throws IllegalStateException when the manifest lacks required
        // declarations.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);

    }

    //---------------------------------------
    // --- Device push token manipulations ---
    //---------------------------------------

    public static void setDevicePushToken(String newDeviceToken, ISettings appSettings)
    {
        String oldDeviceToken = appSettings.getStringProperty(StringSettingKeys.PUSH_TOKEN);
        // StringUtils.equals treats two nulls as equal, so settings are written only on a real
        // change, including from null to a value.
        if (!StringUtils.equals(oldDeviceToken, newDeviceToken))
        {
            appSettings.setStringProperty(StringSettingKeys.PUSH_TOKEN, newDeviceToken);
        }
    }

    public static void clearDevicePushToken(ISettings appSettings)
    {
        String curDeviceToken = appSettings.getStringProperty(StringSettingKeys.PUSH_TOKEN);
        // Null and empty count alike here, so an already blank token is not rewritten.
        if (StringUtils.isNotEmpty(curDeviceToken))
        {
            appSettings.setStringProperty(StringSettingKeys.PUSH_TOKEN, StringUtils.EMPTY);
        }
    }
}
