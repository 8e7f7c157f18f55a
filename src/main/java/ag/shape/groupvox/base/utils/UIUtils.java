package ag.shape.groupvox.base.utils;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.Calendar;

/**
 * Small UI helpers. All are static, and some rely on PTTApp.getInstance() being ready.
 */
public class UIUtils {

    private static String mYesterdayLocalized;

    static {
        try {
            // Runs on first use of the class. The catch covers the app instance or resources not
            // being available yet, falling back to the English text.
            mYesterdayLocalized = PTTApp.getInstance().getString(R.string.yesterday, "Yesterday");
        } catch (Throwable e) {
            Logger.e("Can't get localized string for Yesterday, using default (en)");
            mYesterdayLocalized = "Yesterday";
        }
    }

    /**
     * Make window keep screen always on by setting FLAG_KEEP_SCREEN_ON.
     *
     * @param window Window that will keep screen on.
     */
    public static void makeWindowKeepScreenOn(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setAttributes(params);
    }

    /**
     * Returns the yesterday label, the time for today, or the short date for anything else,
     * including future dates.
     */
    @SuppressWarnings("deprecation")
    public static String getLastModifiedFormatted(long date) {
        // Create dates and get current date & time
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls the year, so on 1 January this yields 31 December of the previous
        // year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);
        Calendar now = Calendar.getInstance();
        // Init results
        final String _time;
        final String _date;
        final String _out;
        _time = DateFormat.getTimeFormat(PTTApp.getInstance()).format(date);
        _date = DateFormat.getDateFormat(PTTApp.getInstance()).format(date);

        // Check the date of message and produce either today/yesterday/long date time out put
        if (yesterday.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
            _out = mYesterdayLocalized;
        }
        else if (dateCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            _out = _time;
        }
        else {
            _out = _date;
        }

        return _out;
    }

    public static void safeRequestFocus(View view) {
        if (view != null) {
            try {
                view.requestFocus();
            } catch (Exception ex) {
                Logger.w("Can't request focus for view: " + view);
            }
        }
    }

    /**
     * true exits the VM through System.exit(0) after requesting finalizers. false kills this
     * process directly.
     */
    public static void killApp(boolean killSafely) {
        if (killSafely) {
            /*
            * Ask the runtime to run finalizers of all objects on exit.
            */
            System.runFinalizersOnExit(true);

            /*
            * Terminate the running virtual machine.
            */
            System.exit(0);
        } else {
            /*
            * Alternatively the process that runs the application can be killed
            * directly.
            */
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Rebinds the first visible row whose item equals the given one, reusing its existing child
     * view. Returns false for a null item or when no visible row matches.
     */
    public static boolean redrawSpecificListViewItem(ListView listView, Object item) {
        if (item == null) {
            return false;
        }
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        for (int wantedPosition = first; wantedPosition <= last; wantedPosition++) {
            if (!item.equals(listView.getItemAtPosition(wantedPosition))) {
                continue;
            }

            int wantedChild = wantedPosition - first;
            // Say, first visible position is 8, you want position 10, wantedChild will now be 2
            // So that means your view is child element 2 in the currently visible views
            View wantedView = listView.getChildAt(wantedChild);
            // Passing the current child as convertView lets the adapter update that view in place.
            listView.getAdapter().getView(wantedPosition, wantedView, listView);
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setFastScrollAlwaysVisibleAPI11(ListView listView, boolean fastScrollAlwaysVisible) {
        if (listView == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            listView.setFastScrollAlwaysVisible(fastScrollAlwaysVisible);
        }
    }
}
