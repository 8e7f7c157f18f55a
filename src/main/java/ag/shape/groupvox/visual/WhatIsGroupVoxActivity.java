/*
 * Shows an intro screen whose button records that the screen was seen and opens the chats list.
 * The back key is ignored, so the button is the only way forward.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.base.PTTBaseRootActivity;
import ag.shape.groupvox.visual.components.SafeToast;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class WhatIsGroupVoxActivity extends PTTBaseRootActivity {

    {
        // Set in an instance initializer so the flag is in place before any base-class lifecycle
        // method runs.
        mShouldConnectToGate = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is_groupvox);

        final Button okBtn = (Button) findViewById(R.id.what_is_groupvox_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettings == null) {
                    SafeToast.showToastAnyThread(getString(R.string.please_wait_white_app_initialized));
                } else {
                    // Stored before leaving, so SignInActivity.switchToNextActivity goes straight
                    // to the chats list next time.
                    mSettings.setBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN, true);

                    final Intent intent = new Intent(WhatIsGroupVoxActivity.this, ChatsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so pressing back does nothing on this screen.
        Logger.v(this.getClass().getSimpleName() + ".onBackPressed() - ignoring");
    }
}
