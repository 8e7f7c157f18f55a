package ag.shape.groupvox;

import static org.robolectric.Shadows.shadowOf;

import gate.GateServer;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.gate_service.GateService;
import ag.shape.groupvox.media_service.MediaService;
import ag.shape.groupvox.model.ContactsFactory;
import ag.shape.groupvox.storage_service.IStorageService;
import ag.shape.groupvox.storage_service.IStorageServiceConnection;
import ag.shape.groupvox.storage_service.StorageService;
import ag.shape.groupvox.storage_service.StorageServiceBinder;
import ag.shape.groupvox.storage_service.StorageServiceConnectionProxy;
import ag.shape.groupvox.storage_service.StorageServiceParams;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.NotificationCenter;
import ag.shape.groupvox.visual.base.PTTBaseActivity;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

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
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<ActivityController<? extends Activity>>();
    private GateServer mGate;

    /**
     * Each test is a new run of the app: what the app keeps in statics starts afresh, as in a new
     * process (the notification centre and its manager).
     */
    public AndroidHost() {
        setField(NotificationCenter.class, null, "mInstance", null);
    }

    /** The value of a field the app keeps to itself, such as a screen's bound service. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Class<?> owner, Object object, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setField(Class<?> owner, Object object, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the gate stand-in on this machine, with the data file the run names. */
    public void startGate() {
        try {
            mGate = GateServer.start(new File(System.getProperty("groupvox.gate.users")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts an activity as Android does: created, started, resumed and shown. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mActivities.add(controller);
        return controller.get();
    }

    public <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Turns the device: Android saves the activity's state, destroys it and builds it again, dialogs included. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T rotate(T activity) {
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get() == activity) {
                controller.recreate();
                shadowOf(Looper.getMainLooper()).idle();
                return (T) controller.get();
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** Waits for the next activity the app starts, and starts it. */
    public Activity startNext() {
        final Intent[] next = new Intent[1];
        waitFor("next activity", 10000,
                () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            return start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the started activities that have called finish, as Android does once they leave the screen. */
    public void closeFinished() {
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the started activities (which unbinds and so ends the services) and stops the gate. */
    public void close() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = mActivities.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (mGate != null) {
            mGate.stop();
        }
    }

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

    /** Binds the app's storage as a component of the app would and opens a session on it. */
    public IStorageService storage() {
        final StorageServiceBinder[] binder = new StorageServiceBinder[1];
        PTTApp.getInstance().bindStorageService(RuntimeEnvironment.getApplication(),
                new StorageServiceConnectionProxy(new IStorageServiceConnection() {
                    @Override
                    public void onStorageServiceConnected(StorageServiceBinder service) {
                        binder[0] = service;
                    }

                    @Override
                    public void onStorageServiceDisconnected() {
                    }
                }));
        waitFor("storage service", 10000, () -> binder[0] != null);
        IStorageService storage = binder[0].getService();
        storage.openServiceSessionSync(new StorageServiceParams(null));
        return storage;
    }

    /** Stores a signed-in account, as SignInActivity does after Facebook sign-in. */
    public ISettings signIn(String userId, String name) {
        IStorageService storage = storage();
        storage.addContact(ContactsFactory.createMyselfContact(userId, name));
        storage.addContact(ContactsFactory.SYSTEM_CONTACT);
        ISettings settings = storage.getSettings();
        settings.setStringProperty(StringSettingKeys.FB_APP_ID, "app");
        settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ACCESS_TOKEN, "token-" + userId);
        settings.setLongProperty(LongSettingKeys.FB_ACCESS_TOKEN_EXPIRES, System.currentTimeMillis() + 86400000L);
        settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_ID, userId);
        settings.setStringProperty(StringSettingKeys.FB_ACCOUNT_NAME, name);
        return settings;
    }

    /** The settings an activity got when its storage became available, or null before that. */
    public static ISettings settingsOf(Object activity) {
        return field(PTTBaseActivity.class, activity, "mSettings");
    }

    /** The activity's options menu as the window builds and prepares it when the user opens it. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Opens the options menu and selects an item, as the user does. */
    public static void clickMenuItem(Activity activity, int itemId) {
        MenuItem item = optionsMenu(activity).findItem(itemId);
        if (!item.isEnabled()) {
            throw new AssertionError("menu item is disabled: " + item.getTitle());
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the device's network on or off and broadcasts the change, as Android does. */
    public void setNetwork(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and started services while the time passes. */
    public void pause(long ms) {
        final long end = System.currentTimeMillis() + ms;
        waitFor(ms + " ms", ms + 1000, () -> System.currentTimeMillis() >= end);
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
