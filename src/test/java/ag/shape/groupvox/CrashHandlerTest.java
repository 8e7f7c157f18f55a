/*
 * Checks that the installed uncaught-exception handler writes a crash report to the app's log file
 * and then hands the same throwable to whichever handler was the default before it. The test signs
 * in and opens the about screen so the report can name a current activity. It then puts a
 * recording lambda under a new handler, crashes a named worker thread and reads the log file back.
 */
package ag.shape.groupvox;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ag.shape.groupvox.core.TopExceptionHandler;
import ag.shape.groupvox.visual.AboutActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private final AndroidHost host = new AndroidHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void uncaughtExceptionIsLoggedThenPassedToThePreviousHandler() throws Exception {
        host.signIn("100001", "Alice Smith");
        host.start(AboutActivity.class);
        // Kept so the finally block can put the app's own handler back; otherwise the recording
        // lambda would stay the default for later tests.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof TopExceptionHandler);

        final Throwable[] passedOn = new Throwable[1];
        try {
            // The app puts its handler over whichever one was the default, as PTTApp does at start.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
            // The order matters: the handler is made once the lambda is the default, and the
            // lambda is where the crash must arrive.
            Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());
            final IllegalStateException crash = new IllegalStateException("boom", new RuntimeException("the root cause"));
            Thread worker = new Thread(() -> {
                throw crash;
            }, "crashing-worker");
            worker.start();
            // join makes the handler's work finish before the asserts read passedOn and the log
            // file.
            worker.join();

            assertSame(crash, passedOn[0]);
            String log = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "groupvox.log").toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(log, log.contains("uncaughtException, current activity: " + AboutActivity.class.getName()));
            // (?s) lets .* cross the report's line breaks, and the uptime may be any whole number
            // of seconds.
            assertTrue(log, log.matches("(?s).*upTime: \\d+ s,  appVer: 1\\.1.*"));
            assertTrue(log, log.contains("exception thread: Thread[crashing-worker"));
            // The cause chain must be written too, under its separator line, not only the top
            // exception's message.
            assertTrue(log, log.contains("--------- Cause ---------") && log.contains("the root cause"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
