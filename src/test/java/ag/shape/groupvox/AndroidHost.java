package ag.shape.groupvox;

import static org.robolectric.Shadows.shadowOf;

import ag.shape.groupvox.gate_service.GateService;
import ag.shape.groupvox.media_service.MediaService;
import ag.shape.groupvox.storage_service.StorageService;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out. Bound services are created and handed to their
 * connections by Robolectric itself (robolectric.bindRealServices, set in the pom); the intents
 * the app starts services with are only recorded, so they are delivered here, as Android does.
 */
public final class AndroidHost {

    /** Bound only; Robolectric also records bind intents among the started ones. */
    private static final List<String> BOUND_ONLY = Arrays.asList(StorageService.class.getName(),
            GateService.class.getName(), MediaService.class.getName());

    private final Map<String, Service> mStartedServices = new HashMap<String, Service>();

    /** Delivers the intents the app started services with, creating each service once. */
    @SuppressWarnings("unchecked")
    public void deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (BOUND_ONLY.contains(name)) {
                continue;
            }
            Service service = mStartedServices.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) Class.forName(name)).create().get();
                    mStartedServices.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper and started services until the condition holds, or fails after the timeout. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
