package ag.shape.groupvox.visual.base;

import android.os.Bundle;

/**
 * Base for root screens (sign-in, chats list, first-run info). They have nowhere to go up to, so
 * the Up button that PTTBaseActivity turns on is turned off again.
 */
public abstract class PTTBaseRootActivity extends PTTBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is set up only with lifecycle support, as in PTTBaseActivity.
        if (mShouldUseActivityLifecycle) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }
}
