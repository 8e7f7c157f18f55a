// Stand-in for the Facebook Android SDK 3.x class com.facebook.android.FacebookError (not served): an error answered by the sign-in service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
