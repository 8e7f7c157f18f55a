// Stand-in for the Facebook Android SDK 3.x class com.facebook.android.AsyncFacebookRunner (not served): answers "me" from the users file on a background thread.
package com.facebook.android;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs requests of a Facebook session on a new thread each and answers on that thread.
 */
public class AsyncFacebookRunner {

    /** Profile fields answered for "me", when the user's entry has them. */
    private static final String[] PROFILE_FIELDS = {"id", "first_name", "last_name", "gender", "birthday"};

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    /**
     * Only the graph path "me" is served: the profile of the user the session's token belongs to,
     * as a JSON object with id, name, first_name, last_name, gender and birthday (MM/dd/yyyy).
     */
    public void request(final String graphPath, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!"me".equals(graphPath)) {
                    listener.onFacebookError(new FacebookError("Unsupported graph path: " + graphPath), null);
                    return;
                }
                String userId = Facebook.userIdOfToken(mFacebook.getAccessToken());
                if (!mFacebook.isSessionValid() || userId == null) {
                    listener.onFacebookError(new FacebookError("An active access token must be used"), null);
                    return;
                }

                JSONObject profile;
                try {
                    JSONObject user = Facebook.findUser(userId);
                    if (user == null) {
                        listener.onFacebookError(new FacebookError("Unknown user: " + userId), null);
                        return;
                    }
                    profile = new JSONObject();
                    for (String field : PROFILE_FIELDS) {
                        if (user.has(field)) {
                            profile.put(field, user.getString(field));
                        }
                    }
                    String fullName = (user.optString("first_name") + " " + user.optString("last_name")).trim();
                    profile.put("name", user.optString("nick", fullName));
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                    return;
                } catch (IOException e) {
                    listener.onIOException(e, null);
                    return;
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError("Bad users file: " + e.getMessage()), null);
                    return;
                }
                listener.onComplete(profile.toString(), null);
            }
        }, "fbRequest").start();
    }

    /**
     * Ends the session: the token is cleared, then onComplete gets "true".
     */
    public void logout(final Context context, final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mFacebook.setAccessToken(null);
                mFacebook.setAccessExpires(0);
                listener.onComplete("true", null);
            }
        }, "fbLogout").start();
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
