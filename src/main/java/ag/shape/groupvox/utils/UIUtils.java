/*
 * Formats timestamps relative to the current day and sets a window flag. The word for the previous
 * day is looked up once when the class loads, and getLastModifiedFormatted picks a time, that word
 * or a date by comparing calendar days.
 */
package ag.shape.groupvox.utils;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;

import android.text.format.DateFormat;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

public class UIUtils {
    private static String mYesterdayLocalized;

    static {
        // This runs once at class load. If the application instance or the resource lookup throws
        // anything, the English literal is used so the class still loads.
        try {
            mYesterdayLocalized = PTTApp.getInstance().getString(R.string.yesterday, "Yesterday");
        } catch (Throwable e) {
            Logger.e("Can't get localized string for Yesterday, using default (en)");
            mYesterdayLocalized = "Yesterday";
        }
    }



    public static void makeWindowKeepScreenOn(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        window.setAttributes(params);
    }

    public static String getLastModifiedFormatted(long date) {
        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(date);
        Calendar c3 = Calendar.getInstance();
        String _time = DateFormat.getTimeFormat(PTTApp.getInstance()).format(date);
        String _date = DateFormat.getDateFormat(PTTApp.getInstance()).format(date);

        // c1 is now minus one day, so a timestamp on that calendar day gives the yesterday word.
        // One on today's day keeps the time string, and any other day, earlier or later, gets the
        // locale date.
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
            _time = mYesterdayLocalized;
        } else if (!(c2.get(Calendar.YEAR) == c3.get(Calendar.YEAR)
                && c2.get(Calendar.DAY_OF_YEAR) == c3.get(Calendar.DAY_OF_YEAR))) {
            _time = _date;
        }
        return _time;
    }
}
