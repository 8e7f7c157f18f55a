/*
 * Shows the About screen: app title, version, social logos that open web pages, and a hidden entry
 * to a debug screen. Tapping the logo arms a sequence, and each later version tap counts toward
 * showing the debug button. Every logo or version tap restarts a one-shot timer; after three
 * seconds with no taps it clears both the armed flag and the count. The social logos share one
 * helper that launches a view intent and logs an analytics event, and only one of the two regional
 * logos stays visible.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.Utils;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class AboutActivity extends PTTBaseActivity {

    /**
     * Holds the pending reset timer. It is replaced on every logo or version tap, so only the
     * newest countdown can clear the sequence state.
     */
    private Timer mDebugCleanerTimer;
    private boolean mWasAppNameClicked = false;
    private int mVersionClicksCount = 0;
    private Button mDebugBtn;

    /**
     * Quiet period in milliseconds after the last tap before the sequence resets.
     */
    private static final long DEBUG_CLEANER_DELAY = 3000L;

    public AboutActivity() {
        mShouldConnectToGate = false;
        mShouldCheckToken = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setTitle(getString(R.string.about_activity_title, getString(R.string.app_name)));

        ImageView aboutAppName = (ImageView) findViewById(R.id.about_app_logo);
        aboutAppName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.v("AboutActivity > AppName clicked");
                // A new logo tap restarts counting from zero, even if version taps were already
                // counted.
                mWasAppNameClicked = true;
                mVersionClicksCount = 0;
                setupCleanerTimer();
            }
        });

        TextView aboutAppVer = (TextView) findViewById(R.id.about_app_version);
        aboutAppVer.setText(getString(R.string.about_version_label) + Utils.getApplicationVersion());
        aboutAppVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.v("AboutActivity > AppVersion clicked: mVersionClicksCount = " + mVersionClicksCount);

                // The debug button shows up after a logo tap followed by three version taps
                if (mWasAppNameClicked) {
                    mVersionClicksCount++;

                    // Example: logo at 0 s and version taps at 1 s, 2 s and 2.5 s give counts 1, 2
                    // and 3, and the third tap shows the button. A pause of over 3 s between taps
                    // lets the timer clear the state, so the logo must be tapped again.
                    if (mVersionClicksCount >= 3) {
                        showDebugButton();
                    }
                }

                // Version taps restart the timer even when the logo was not tapped, though in that
                // case they change nothing else.
                setupCleanerTimer();
            }
        });

        mDebugBtn = (Button) findViewById(R.id.about_debug);
        mDebugBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, DebugActivity.class));
                FlurryManager.logEvent("about-debug-click");
            }
        });
        
        ImageView facebookLogo = (ImageView) findViewById(R.id.about_fb_logo);
        facebookLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processSocialButtonClick("http://www.facebook.com/ExampleApp", "about-fb-click");
            }
        });
        
        ImageView vkontakteLogo = (ImageView) findViewById(R.id.about_vk_logo);
        vkontakteLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processSocialButtonClick("http://vk.com/example.app", "about-vk-click");
            }
        });

        ImageView twitterLogo = (ImageView) findViewById(R.id.about_twitter_logo);
        twitterLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processSocialButtonClick(PTTConstants.getAboutSocialBtnTwitterUrl(), "about-tw-click");
            }
        });

        // Only one of the two regional social logos is shown, chosen by the app variant; the third
        // logo stays visible.
        if (PTTApp.isVKVersion()) {
            facebookLogo.setVisibility(View.GONE);
        } else {
            vkontakteLogo.setVisibility(View.GONE);
        }
    }

    private void processSocialButtonClick(String urlStr, String flurryEventId) {
        try {
            // Any failure in building or starting the intent, such as no app to handle the URL, is
            // caught and logged. The analytics event is then skipped because it follows
            // startActivity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            FlurryManager.logEvent(flurryEventId);

        } catch (Exception e) {
            Logger.e("About activity social btn click exception, url: " + urlStr, e);
        }
    }

    private void setupCleanerTimer() {
        // Cancels the previous countdown first, so an older timer cannot reset state in the middle
        // of a newer sequence.
        if (mDebugCleanerTimer != null) {
            mDebugCleanerTimer.cancel();
            mDebugCleanerTimer.purge();
            mDebugCleanerTimer = null;
        }

        mDebugCleanerTimer = new Timer("about-debug-cleanup");
        mDebugCleanerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.v("AboutActivity > DebugCleanerTask mWasAppNameClicked="
                                + mWasAppNameClicked + ", mVersionClicksCount=" + mVersionClicksCount);

                // Runs on the timer's own background thread, not the UI thread.
                mWasAppNameClicked = false;
                mVersionClicksCount = 0;
            }
        }, DEBUG_CLEANER_DELAY);
    }

    /**
     * Nothing in this screen hides the button again once it is shown.
     */
    private void showDebugButton() {
        mDebugBtn.setVisibility(View.VISIBLE);
    }
}
