/*
 * Static helpers for device and app facts: storage paths and free space, package version and build
 * date, a device id fallback chain, date, age, size and duration formatting, percent-decoding and
 * intent debugging. Most of them read the shared PTTApp instance, so they need the application to
 * exist first. getPackageInfo is the one place that queries the package manager; the version and
 * app-info helpers build on its null-on-failure result.
 */
package ag.shape.groupvox.utils;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class Utils {

    /**
     * One shared generator, used only for the random suffix in composeIMEI.
     */
    private static final Random imeiRandom = new Random();

    public static String getApplicationDataDir() {
        // External storage wins only when it is both mounted and writable. Otherwise the app's
        // internal files directory is used.
        if (externalStorageAvailable()) {
            return getExternalStorageDir();
        } else {
            return PTTApp.getInstance().getFilesDir().getPath();
        }
    }

    public static boolean externalStorageAvailable() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWritable = false;
        String state = Environment.getExternalStorageState();

        // A read-only mount still counts as unavailable, because the method requires writability
        // too.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWritable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWritable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWritable;
    }

    public static String getExternalStorageDir() {
        String s = null;
        // Below API 8 the path is built by hand under the storage root. From API 8 on, the result
        // is null when the external files directory call returns null.
        if (Build.VERSION.SDK_INT < 8) {
            s = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/PTT/" + getPackageInfo().packageName;
        } else {
            File externalDir = PTTApp.getInstance().getExternalFilesDirAPI8(null);
            if (externalDir != null) {
                s = externalDir.getAbsolutePath();
            }
        }
        return s;
    }

    /**
     * Gives null when the package manager is missing or the lookup throws, so callers must check
     * for null.
     */
    private static PackageInfo getPackageInfo() {
        PackageInfo pi = null;

        PackageManager pm = PTTApp.getInstance().getPackageManager();
        if (pm == null) {
            Logger.w("Package manager is NULL");
            return null;
        }

        String packageName = "";
        try {
            packageName = PTTApp.getInstance().getPackageName();
            // 0 for no additional data to fetch
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Failed to find PackageInfo : " + packageName);
        } catch (RuntimeException re) {
            Logger.e("Package manager has died : " + packageName);
        } catch (Throwable e) {
            Logger.e("Package manager has Throwable : " + e);
        }

        return pi;
    }

    public static String formatDateOnly(long date) {
        PTTApp context = PTTApp.getInstance();
        Calendar c1 = Calendar.getInstance();
        c1.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(date);
        Calendar c3 = Calendar.getInstance();
        // Returns the locale date, replaced by the localized yesterday or today word when the
        // timestamp falls on that calendar day. Future days keep the date.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String _date = dateFormat.format(date);
        String yesterday = context.getString(R.string.yesterday, "Yesterday");
        String today = context.getString(R.string.today, "Today");

        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
            _date = yesterday;
        } else if (c2.get(Calendar.YEAR) == c3.get(Calendar.YEAR)
                && c2.get(Calendar.DAY_OF_YEAR) == c3.get(Calendar.DAY_OF_YEAR)) {
            _date = today;
        }
        return _date;
    }

    public static String composeIMEI(String imei) {
        // A non-empty argument is returned unchanged. Otherwise the fallback order is device id,
        // then the secure ANDROID_ID prefixed "aid-", then a random number prefixed "rnd-".
        if (StringUtils.isEmpty(imei)) {
            imei = TelephonyManagerAssistant.getDeviceId();
            if ("000000000000000".equals(imei) || StringUtils.isEmpty(imei)) {
                String aid = Settings.Secure.getString(PTTApp.getInstance().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // The id is rejected when it is empty or equals the setting's own key name.
                if (StringUtils.isNotEmpty(aid) && !Settings.Secure.ANDROID_ID.equalsIgnoreCase(aid)) {
                    imei = "aid-" + aid;
                } else {
                    // nextInt(999999) yields 0 to 999998. It is appended after whatever the device
                    // id was: a null id with draw 4217 gives "rnd-4217", and an all-zero id keeps
                    // its digits before the number.
                    int rnd = imeiRandom.nextInt(999999);
                    if (imei == null) {
                        imei = "";
                    }
                    imei += rnd;
                    imei = "rnd-" + imei;
                }
            }
        }
        return imei;
    }

    public static String getApplicationVersion() {
        PackageInfo pi = getPackageInfo();
        // "?" is returned when the package info is unavailable.
        String versionName = "?";
        if (pi != null) {
            versionName = pi.versionName;
        } else {
            Logger.w("Can't get application version");
        }
        return versionName;
    }

    public static int getApplicationVersionNumber() {
        int versionNumber = 0;
        String versionName = getApplicationVersion();
        // Only two-part names are converted, as major times 100 plus minor. For example "1.5"
        // gives 105 and "2.12" gives 212, while "1.5.2" or "?" give 0. A non-numeric part makes
        // Integer.valueOf throw NumberFormatException.
        String[] arrVersionName = versionName.split("\\.");
        if (arrVersionName.length == 2) {
            versionNumber = Integer.valueOf(arrVersionName[0]) * 100;
            versionNumber += Integer.valueOf(arrVersionName[1]);
        }
        return versionNumber;
    }

    public static int getAgeFromBirthdate(Date birthDate) {
        Date current = new Date();
        return getAgeFromBirthdate(birthDate, current);
    }

    public static int getAgeFromBirthdate(Date birthDate, Date current) {
        long currMs = current.getTime();
        long birthMs = birthDate.getTime();
        // A birth date after the current date returns -1 instead of a negative age.
        if (currMs < birthMs) {
            return -1;
        }
        GregorianCalendar currCal = new GregorianCalendar();
        currCal.setTimeInMillis(currMs);
        GregorianCalendar birthCal = new GregorianCalendar();
        birthCal.setTimeInMillis(birthMs);

        int age;
        int currDay = currCal.get(Calendar.DATE);
        int currMonth = currCal.get(Calendar.MONTH);
        // The 1900 offset is subtracted from both years, so it cancels out in the difference.
        int currYear = currCal.get(Calendar.YEAR) - 1900;
        int birthDay = birthCal.get(Calendar.DATE);
        int birthMonth = birthCal.get(Calendar.MONTH);
        int birthYear = birthCal.get(Calendar.YEAR) - 1900;

        age = currYear - birthYear;
        // One year is removed when the birthday has not yet come this year. For example, born 15
        // June 1990 and measured on 14 June 2020, 30 becomes 29; on 15 June it stays 30.
        if (currMonth <= birthMonth) {
            if (currMonth == birthMonth) {
                if (currDay < birthDay) {
                    age--;
                }
            } else {
                age--;
            }
        }

        return age;
    }

    public static String buildDeviceStr() {
        return Build.BRAND + "-" + Build.DEVICE + "-" + Build.MODEL;
    }

    /**
     * Replaces each "%XY" with decodeChar of hex XY and copies all other text unchanged. For
     * example "a%40b" gives "a@b". Each '%' must be followed by two characters that parse as hex,
     * otherwise substring or parseInt throws.
     */
    public static String decode(String str) {
        String ret = "";
        int ind = 0;
        int indF = str.indexOf('%');
        if (indF != -1) {
            while (indF != -1) {
                ret = ret + str.substring(ind, indF);
                String kod = str.substring(indF + 1, indF + 3);
                ret = ret + decodeChar(Integer.parseInt(kod, 16));
                // The remainder after the escape becomes the new string, so the next indexOf
                // search starts past the decoded escape.
                str = str.substring(indF + 3);
                indF = str.indexOf('%');
            }
            ret = ret + str;
            return ret;
        } else {
            return str;
        }
    }

    /**
     * Maps only the listed codes to their punctuation characters. Any other code yields an empty
     * string, so that escape is dropped from the decode output.
     */
    private static String decodeChar(int ch) {

        String ret = "";
        switch (ch) {
            case 64:
                ret = String.valueOf('@');
                break;
            case 58:
                ret = String.valueOf(':');
                break;
            case 59:
                ret = String.valueOf(';');
                break;
            case 60:
                ret = String.valueOf('<');
                break;
            case 61:
                ret = String.valueOf('=');
                break;
            case 62:
                ret = String.valueOf('>');
                break;
            case 63:
                ret = String.valueOf('?');
                break;
            case 43:
                ret = String.valueOf('+');
                break;
            case 44:
                ret = String.valueOf(',');
                break;
            case 45:
                ret = String.valueOf('-');
                break;
            case 46:
                ret = String.valueOf('.');
                break;
            case 47:
                ret = String.valueOf('/');
                break;
            case 33:
                ret = String.valueOf('!');
                break;
            case 34:
                ret = String.valueOf('\"');
                break;
            case 35:
                ret = String.valueOf('#');
                break;
            case 36:
                ret = String.valueOf('$');
                break;
            case 37:
                ret = String.valueOf('%');
                break;
            case 38:
                ret = String.valueOf('&');
                break;
            case 39:
                ret = String.valueOf('\'');
                break;
            case 40:
                ret = String.valueOf('(');
                break;
            case 41:
                ret = String.valueOf(')');
                break;
            case 42:
                ret = String.valueOf('*');
                break;
            case 91:
                ret = String.valueOf('[');
                break;
            case 92:
                ret = String.valueOf('\\');
                break;
            case 93:
                ret = String.valueOf(']');
                break;
            case 94:
                ret = String.valueOf('^');
                break;
            case 95:
                ret = String.valueOf('_');
                break;
            case 96:
                ret = String.valueOf('`');
                break;
            case 123:
                ret = String.valueOf('{');
                break;
            case 124:
                ret = String.valueOf('|');
                break;
            case 125:
                ret = String.valueOf('}');
                break;
            case 126:
                ret = String.valueOf('~');
                break;
            default:
                break;
        }
        return ret;

    }

    public static boolean isRunningUIThread() {
        // This is true only on the thread that owns the main looper.
        return Looper.myLooper() == android.os.Looper.getMainLooper();
    }

    /**
     * Produces "{key: value, ...}" for logging. A null intent gives null and an intent without
     * extras gives "{null}". Bundle.getString yields null for non-String values, so those print as
     * null.
     */
    public static String dumpAllIntentExtras(Intent pushIntent) {
        if (pushIntent == null) {
            return null;
        }
        Bundle extras = pushIntent.getExtras();
        if (extras == null) {
            return "{null}";
        }

        StringBuilder buf = new StringBuilder();
        buf.append("{");

        Iterator<String> keys = extras.keySet().iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = extras.getString(key);
            buf.append(key).append(": ").append(value).append(", ");
        }

        int end = buf.length();
        // The trailing ", " is swapped for the closing brace. An empty bundle leaves only "{",
        // which has length 1, so a brace is appended instead, giving "{}".
        if (end > 2) {
            buf.replace(end - 2, end, "}");
        } else {
            buf.append("}");
        }

        return buf.toString();
    }

    public static String generateId(String prefix) {
        // Locale.US keeps the lowercase hex digits the same in every default locale.
        return prefix + UUID.randomUUID().toString().toLowerCase(Locale.US);
    }

    public static String roundMemorySize(long memSize) {
        String s;
        if (memSize < 1024) {
            s = memSize + "b";
        } else if (memSize < 1024 * 1024) {
            int kbSize = (int) (memSize / 1024);
            s = kbSize + "Kb";
        } else if (memSize < 1024 * 1024 * 1024) {
            // Long division scales to hundredths before the divide. For example, 1,572,864 bytes
            // gives 150, and dividing by 100.0 prints "1.5Mb". Digits beyond two decimals are
            // truncated, not rounded.
            double mbSize = (100 * memSize / (1024 * 1024));
            mbSize = Math.round(mbSize) / 100.0;
            s = mbSize + "Mb";
        } else {
            // The same two-decimal scaling is applied per gigabyte, so 1,610,612,736 bytes gives
            // "1.5Gb".
            double mbSize = (100 * memSize / (1024 * 1024 * 1024));
            mbSize = Math.round(mbSize) / 100.0;
            s = mbSize + "Gb";
        }
        return s;
    }

    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Block size and count are widened to long, so the product does not overflow int on large
        // partitions.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    public static ApplicationInfo getApplicationInfo() {
        // Returns null, with a warning, when the package info cannot be read.
        PackageInfo pi = getPackageInfo();
        ApplicationInfo ai = null;
        if (pi != null) {
            ai = pi.applicationInfo;
        } else {
            Logger.w("Can't get application info");
        }
        return ai;
    }

    public static String readBuildDate() {
        String buildDateStr = "";

        InputStream ins = null;
        try {
            // Reads year, month, day, hour and minute properties from a raw resource and formats
            // them into the build_date string. Any failure returns an empty string. The stream is
            // closed in finally either way.
            ins = PTTApp.getInstance().getResources().openRawResource(R.raw.date);

            Properties dateProperty = new Properties();
            dateProperty.load(ins);

            // The deprecated Date constructor expects years since 1900 and a zero-based month,
            // hence the two offsets.
            Date _date = new Date(
                    Integer.valueOf(dateProperty.getProperty("year")) - 1900,
                    Integer.valueOf(dateProperty.getProperty("month")) - 1,
                    Integer.valueOf(dateProperty.getProperty("day")),
                    Integer.valueOf(dateProperty.getProperty("hour")),
                    Integer.valueOf(dateProperty.getProperty("minute")));

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
            buildDateStr = sdf.format(_date);
            buildDateStr = PTTApp.getInstance().getResources().getString(R.string.build_date, buildDateStr);
        } catch (Exception ex) {
            Logger.e("readBuildDate() error", ex);
            buildDateStr = "";
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException ignored) {
                }
            }
        }
        return buildDateStr;
    }

    public static String getDurationFormattedToMinutes(long durationMs) {
        String s;
        // Zero shows "0:00". Anything up to one second, including negative values, shows "0:01" so
        // a non-zero clip never reads as empty.
        if (durationMs == 0L) {
            s = "0:00";
        } else if (durationMs <= 1000) {
            s = "0:01";
        } else {
            float minutes = durationMs / 60000f;
            long minInt = (long) Math.floor(minutes);
            float seconds = (durationMs - 60 * minInt * 1000) / 1000f;
            int secRounded = Math.round(seconds);
            // Rounding can reach 60 seconds. For example, 59,600 ms gives 0 minutes and 59.6
            // seconds, which rounds to 60, so it carries into "1:00" instead of "0:60".
            if (secRounded >= 60) {
                minInt += secRounded / 60;
                secRounded = 0;
            }
            s = minInt + ":" + (secRounded < 10 ? "0" : "") + secRounded;
        }
        return s;
    }

    public static int compareLong(long lhs, long rhs) {
        // Returns -1, 0 or 1 by comparison rather than subtraction, so values far apart cannot
        // overflow the sign.
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }
}
