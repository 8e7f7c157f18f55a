/*
 * Launches the chats activity under Robolectric once the host has started the gate. It then
 * follows each activity that screen or a later one asks to start, until three seconds pass with no
 * new one. Finally it prints the last screen's visible buttons and texts and renders its window to
 * target/screen.png. The host is made first, the gate starts before any activity exists, and the
 * host is closed only after the image is written.
 */
package ag.shape.groupvox;

import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.visual.ChatsActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as its users do: the gate stand-in, the app from its manifest, its launcher
 * activity, and each
 * screen that one opens, until the screen settles; then prints that screen and saves it as a PNG.
 * Run: mvn -q test -Dtest=StartApp (the PNG goes to target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException, ClassNotFoundException {
        AndroidHost host = new AndroidHost();
        host.startGate();
        Activity screen = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        // Each newly started activity moves this deadline three seconds on, so the loop ends only
        // after three quiet seconds.
        long settleUntil = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settleUntil) {
            host.waitFor("the screen", 1000, () -> true);
            // Robolectric records started intents instead of launching them, and reading one
            // removes it from the queue, so each is built here once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Loaded without running static initialisers; asSubclass throws ClassCastException
                // if the component is not an activity.
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName(), false,
                        getClass().getClassLoader()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                settleUntil = System.currentTimeMillis() + 3000;
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        View root = screen.getWindow().getDecorView();
        print(root);
        // The size is that of the laid-out decor view; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        host.close();
    }

    /**
     * Walks the tree depth first and skips any view that is not visible, together with its
     * children. Button is tested before TextView because a button is also a text view, and text
     * views with empty text print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("  [" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
