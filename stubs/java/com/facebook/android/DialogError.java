// Stand-in for the Facebook Android SDK 3.x class com.facebook.android.DialogError (not served): an error of the sign-in dialog.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
