/*
 * Shows the about screen: a title, a version label, Twitter and Facebook logos that open their
 * pages through an ACTION_VIEW intent, and a hidden debug entry. The debug button appears after
 * the logo is tapped and then the version label is tapped three times. Each of these taps restarts
 * a three-second timer whose task clears the logo flag and the tap count, so the gesture only
 * works if no gap between taps reaches three seconds. Tapping the now visible debug button opens
 * DebugActivity and logs an analytics event.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.Utils;
import ag.shape.groupvox.visual.base.PTTBaseActivity;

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

    private static final String TWITTER_URL = "http://www.twitter.com/groupvox";
    private static final String FACEBOOK_URL = "http://www.facebook.com/GroupVox";
    /**
     * Gap in milliseconds after the last logo or version tap before the unlock progress is
     * cleared; 3 * 1000 is three seconds.
     */
    private static final long DEBUG_CLEANER_DELAY = 3 * 1000;

    /**
     * Set by a logo tap and cleared by the timer task; version taps only count while it is true.
     */
    private boolean mWasAppNameClicked = false;
    private int mVersionClicksCount = 0;
    private Button mDebugBtn;
    private Timer mDebugCleanerTimer;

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
                mWasAppNameClicked = true;
                // A logo tap restarts the count, so tapping the logo again partway through means
                // three fresh version taps are needed.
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
                if (mWasAppNameClicked) {
                    mVersionClicksCount++;
                    // Example: logo tap, then version taps raise the count to 1, 2 and 3; the
                    // third shows the button, and later taps keep calling showDebugButton with
                    // counts 4, 5 and so on.
                    if (mVersionClicksCount >= 3) {
                        showDebugButton();
                    }
                }

                // Runs even when the logo was not tapped, so any version tap also extends the
                // three-second window.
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
                // A failure while starting the viewer, such as no activity able to handle the
                // link, is caught and logged, so the tap does nothing instead of crashing; the
                // analytics event is logged only after startActivity returns.
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FACEBOOK_URL));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    FlurryManager.logEvent("about-fb-click");
                } catch (Exception e) {
                    Logger.e("About activity FB click exception", e);
                }
            }
        });

        ImageView twitterLogo = (ImageView) findViewById(R.id.about_twitter_logo);
        twitterLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_URL));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    FlurryManager.logEvent("about-tw-click");
                } catch (Exception e) {
                    Logger.e("About activity Twitter click exception", e);
                }
            }
        });
    }

    /**
     * Replaces any pending reset with a new one, so the reset fires three seconds after the most
     * recent tap; a new Timer is made each time because a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    private void setupCleanerTimer() {
        if (mDebugCleanerTimer != null) {
            mDebugCleanerTimer.cancel();
            mDebugCleanerTimer.purge();
            mDebugCleanerTimer = null;
        }

        mDebugCleanerTimer = new Timer("about-debug-cleanup");
        mDebugCleanerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the UI thread.
                Logger.v("AboutActivity > DebugCleanerTask mWasAppNameClicked=" + mWasAppNameClicked + ", mVersionClicksCount=" + mVersionClicksCount);

                mWasAppNameClicked = false;
                mVersionClicksCount = 0;
            }
        }, DEBUG_CLEANER_DELAY);
    }

    private void showDebugButton() {
        mDebugBtn.setVisibility(View.VISIBLE);
    }
}
