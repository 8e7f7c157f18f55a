// Stand-in for the Facebook Android SDK 3.x class com.facebook.android.Facebook (not served): signs in the run's user (system property groupvox.fb.user) without a dialog.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session of the sign-in service. The users that can sign in come from the JSON file named by the
 * system property groupvox.gate.users (default stubs/gate/users.json, relative to the working
 * directory); a signed-in user gets the access token "token-&lt;user id&gt;", valid for one day.
 */
public class Facebook {

    static final String USER_PROPERTY = "groupvox.fb.user";
    static final String DEFAULT_USER = "100001";
    static final String USERS_FILE_PROPERTY = "groupvox.gate.users";
    static final String DEFAULT_USERS_FILE = "stubs/gate/users.json";

    private static final String TOKEN_PREFIX = "token-";
    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private String mAccessToken;
    /** Expiry time in ms since the epoch; 0 means the token does not expire. */
    private long mAccessExpires;

    public Facebook(String appId) {
    }

    /**
     * Signs the run's user in at once, on the calling thread: onComplete gets a Bundle with
     * "access_token" and "expires_in" (seconds, as a string). An unknown user or an unreadable
     * users file gives onFacebookError.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        String userId = System.getProperty(USER_PROPERTY, DEFAULT_USER);
        JSONObject user;
        try {
            user = findUser(userId);
        } catch (IOException e) {
            listener.onFacebookError(new FacebookError("Can't read users file: " + e.getMessage()));
            return;
        } catch (JSONException e) {
            listener.onFacebookError(new FacebookError("Bad users file: " + e.getMessage()));
            return;
        }
        if (user == null) {
            listener.onFacebookError(new FacebookError("Unknown user: " + userId));
            return;
        }

        mAccessToken = TOKEN_PREFIX + userId;
        mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        listener.onComplete(tokenValues());
    }

    /**
     * authorize starts no activity, so there is no result to finish here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /**
     * True for a valid token with less than half of its lifetime left.
     */
    public boolean shouldExtendAccessToken() {
        return isSessionValid() && mAccessExpires != 0
                && mAccessExpires - System.currentTimeMillis() < TOKEN_LIFETIME_MS / 2;
    }

    /**
     * Gives a valid token a new day of life and answers at once on the listener.
     *
     * @return false if there is no valid token to extend
     */
    public boolean extendAccessToken(Context context, ServiceListener listener) {
        if (!isSessionValid()) {
            listener.onError(new Error("No valid access token to extend"));
            return false;
        }
        mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        listener.onComplete(tokenValues());
        return true;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    private Bundle tokenValues() {
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf((mAccessExpires - System.currentTimeMillis()) / 1000));
        return values;
    }

    /**
     * @return the user id a token was issued for, or null if it is not a token of this service
     */
    static String userIdOfToken(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.length() == TOKEN_PREFIX.length()) {
            return null;
        }
        return token.substring(TOKEN_PREFIX.length());
    }

    /**
     * @return the user's entry in the users file, or null if there is none
     */
    static JSONObject findUser(String userId) throws IOException, JSONException {
        JSONArray users = readUsersFile().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (userId.equals(user.optString("id"))) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject readUsersFile() throws IOException, JSONException {
        String path = System.getProperty(USERS_FILE_PROPERTY, DEFAULT_USERS_FILE);
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }
}
