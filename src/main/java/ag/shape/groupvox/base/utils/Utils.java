/*
 * Static helpers reached mostly through the PTTApp singleton, so the application must be
 * initialized before they are called. They cover storage location and size, package metadata,
 * relative date and duration text, age, percent-decoding, device id selection, size formatting and
 * intent dumps. getPackageInfo is the shared lookup behind the version and application-info
 * helpers. It returns null on any failure, and each of those callers turns null into a fallback
 * value. The only shared state is the Random used by composeIMEI.
 */
package ag.shape.groupvox.base.utils;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;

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
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class Utils {

    /**
     * Shared generator for the random fallback id in composeIMEI.
     */
    private static final Random imeiRandom = new Random();

    /**
     * @return application data folder: external storage dir when it is writable, internal files dir otherwise.
     */
    public static String getApplicationDataDir() {
        // On API 8 and later, getExternalStorageDir returns null when no external files directory
        // is available, and that null is passed on unchanged.
        if (externalStorageAvailable()) {
            return getExternalStorageDir();
        } else {
            return PTTApp.getInstance().getFilesDir().getPath();
        }
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only mount still gives false because writable stays
     * false.
     */
    public static boolean externalStorageAvailable() {
        boolean readable = false;
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            readable = true;
            writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            readable = true;
            writable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither
            // read nor write
            readable = false;
            writable = false;
        }

        return readable && writable;
    }

    public static String getExternalStorageDir() {
        String path = null;
        // Below API 8 the path is built by hand from the storage root, a fixed PTT folder and the
        // package name.
        if (Build.VERSION.SDK_INT < 8) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PTT/" + getPackageInfo().packageName;
        } else {
            File dir = PTTApp.getInstance().getExternalFilesDirAPI8(null);
            if (dir != null) {
                path = dir.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * Looks up this app's own PackageInfo with no flags. Every failure, including a missing
     * package manager, is logged and gives null.
     */
    private static PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        PackageManager pm = PTTApp.getInstance().getPackageManager();
        if (pm == null) {
            Logger.w("Package manager is NULL");
        } else {
            String packageName = "";
            try {
                packageName = PTTApp.getInstance().getPackageName();
                pi = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e("Failed to find PackageInfo : " + packageName);
            } catch (RuntimeException e) {
                Logger.e("Package manager has died : " + packageName);
            } catch (Throwable t) {
                Logger.e("Package manager has Throwable : " + t);
            }
        }
        return pi;
    }

    /**
     * Returns the localized yesterday label, the localized today label, or the locale's short
     * date. _out starts as the yesterday label and is replaced only when the date is not
     * yesterday. Days are compared by YEAR plus DAY_OF_YEAR.
     */
    @SuppressWarnings("deprecation")
    public static String formatDateOnly(long date) {
        final PTTApp context = PTTApp.getInstance();
        // Create dates and get current date & time
        Calendar yesterday = Calendar.getInstance();
        // add() rolls over month and year boundaries, so on 1 January this yields 31 December of
        // the previous year and the comparison below still matches.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(date);
        Calendar now = Calendar.getInstance();
        // Init results
        final String _date = android.text.format.DateFormat.getDateFormat(context).format(date);
        String _out = context.getString(R.string.yesterday, "Yesterday");
        final String today = context.getString(R.string.today, "Today");

        // Check the date of message and produce either today/yesterday/long date time out put
        if (yesterday.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR)
                || yesterday.get(Calendar.DAY_OF_YEAR) != dateCal.get(Calendar.DAY_OF_YEAR)) {
            if (dateCal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                _out = today;
            else
                _out = _date;
        }

        return _out;
    }

    /**
     * A non-empty proposedIMEI is returned as is. Otherwise it tries the telephony device id, then
     * ANDROID_ID prefixed "aid-", then a random number prefixed "rnd-".
     */
    public static String composeIMEI(String proposedIMEI) {
        String imeiToUse = proposedIMEI;
        if (StringUtils.isEmpty(imeiToUse)) {
            // Try to get the IMEI via Telephony service
            imeiToUse = TelephonyManagerAssistant.getDeviceId();
            // Some devices return 000000000000000 as IMEI, which is not a unique system id
            final boolean brokenIMEI = "000000000000000".equals(imeiToUse);
            if (brokenIMEI || StringUtils.isEmpty(imeiToUse)) {
                // The last chance - get Android ID
                final String AID = Settings.Secure.getString(PTTApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                // An ANDROID_ID that is empty, or equal to the literal key name "android_id"
                // ignoring case, is not used.
                if (StringUtils.isNotEmpty(AID) && !Settings.Secure.ANDROID_ID.equalsIgnoreCase(AID)) {
                    imeiToUse = "aid-" + AID;
                } else {
                    // Add some random identification (e.g. IMEI = "rnd-1234512345" )
                    final int randomID = imeiRandom.nextInt(999999);
                    final String imeiPrefix = imeiToUse == null ? "" : imeiToUse;
                    imeiToUse = imeiPrefix + randomID;
                    imeiToUse = "rnd-" + imeiToUse;
                }
            }
        }
        return imeiToUse;
    }

    /**
     * Returns "?" when package lookup fails; getApplicationVersionNumber turns that into 0.
     */
    public static String getApplicationVersion() {
        final PackageInfo pi = getPackageInfo();
        String version;
        if (pi != null) {
            version = pi.versionName;
        } else {
            Logger.w("Can't get application version");
            version = "?";
        }
        return version;
    }

    /**
     * Maps a two-part version name to major*100+minor: "2.15" gives 215 and "1.3" gives 103. Any
     * other number of parts gives 0, and a non-numeric part throws NumberFormatException.
     */
    public static int getApplicationVersionNumber() {
        int resultVersion = 0;
        String[] versions = getApplicationVersion().split("\\.");
        if (versions.length == 2) {
            final String versionMajor = versions[0];
            final String versionMinor = versions[1];
            final int major = Integer.valueOf(versionMajor) * 100;
            final int minor = Integer.valueOf(versionMinor);
            resultVersion = major + minor;
        }
        return resultVersion;
    }

    /**
     * Returns the package versionCode, or 0 when package info is unavailable.
     */
    public static int getCodeVersionNumber() {
        final PackageInfo pi = getPackageInfo();
        int versionCode;
        if (pi != null) {
            versionCode = pi.versionCode;
        } else {
            Logger.w("Can't get code version");
            versionCode = 0;
        }
        return versionCode;
    }

    public static int getAgeFromBirthdate(Date birthdate) {
        Date currentDate = new Date();
        int age = getAgeFromBirthdate(birthdate, currentDate);
        return age;
    }

    /**
     * Whole years between the dates in the default time zone, or -1 when currentDate is before
     * birthdate; the 1900 offsets cancel out. One is subtracted until the birthday month and day
     * are reached. Example: born 20 May 2000, on 19 May 2020 the months are equal and 19 < 20, so
     * the result is 19; on 20 May it is 20.
     */
    @SuppressWarnings("deprecation")
    public static int getAgeFromBirthdate(Date birthdate, Date currentDate) {
        int age = -1;
        long currentTimeMS = currentDate.getTime();
        long birthTimeMS = birthdate.getTime();
        if (currentTimeMS >= birthTimeMS) {
            GregorianCalendar now = new GregorianCalendar();
            now.setTimeInMillis(currentTimeMS);
            GregorianCalendar birthday = new GregorianCalendar();
            birthday.setTimeInMillis(birthTimeMS);
            final int currentYear = now.get(GregorianCalendar.YEAR) - 1900;
            final int month = now.get(GregorianCalendar.MONTH);
            final int day = now.get(GregorianCalendar.DATE);
            final int birthYear = birthday.get(GregorianCalendar.YEAR) - 1900;
            final int birthMonth = birthday.get(GregorianCalendar.MONTH);
            final int birthDay = birthday.get(GregorianCalendar.DATE);
            if ((month <= birthMonth) && !(month == birthMonth && day >= birthDay)) {
                age = currentYear - birthYear - 1;
            } else {
                age = currentYear - birthYear;
            }
        }
        return age;
    }

    /**
     * Same ordering contract as Long.compare: -1, 0 or 1.
     */
    public static int compareLong(long lhs, long rhs) {
        int result = 0;
        if (lhs < rhs) {
            result = -1;
        } else if (lhs == rhs) {
            result = 0;
        } else {
            result = 1;
        }
        return result;
    }

    public static String buildDeviceStr() {
        return Build.BRAND + "-" + Build.DEVICE + "-" + Build.MODEL;
    }

    /**
     * Replaces each "%" plus two hex digits with the character decodeChar maps it to; unmapped
     * codes are dropped. Example: "a%2Fb%41" gives "a/b". Each search runs on the text after the
     * last escape, so a decoded "%" from %25 is not decoded again. A "%" followed by fewer than
     * two characters makes substring throw.
     */
    public static String decode(String s) {
        String ret = "";
        int firsti = s.indexOf('%');

        if (firsti == -1) {
            return s;
        } else {
            while (firsti != -1) {
                ret += s.substring(0, firsti);
                String c = s.substring(firsti + 1, firsti + 3);
                int converted = Integer.parseInt(c, 0x10);
                ret += decodeChar(converted);
                s = s.substring(firsti + 3);
                firsti = s.indexOf('%');
            }
            ret += s;
            return ret;
        }
    }

    /**
     * Returns only the listed punctuation and reserved characters; every other code, letters and
     * digits included, gives an empty string.
     */
    private static String decodeChar(int s) {
        switch (s) {
            case 0x23:
                return String.valueOf('#');
            case 0x24:
                return String.valueOf('$');
            case 0x26:
                return String.valueOf('&');
            case 0x2B:
                return String.valueOf('+');
            case 0x2C:
                return String.valueOf(',');
            case 0x2F:
                return String.valueOf('/');
            case 0x3A:
                return String.valueOf(':');
            case 0x3B:
                return String.valueOf(';');
            case 0x3D:
                return String.valueOf('=');
            case 0x3F:
                return String.valueOf('?');
            case 0x40:
                return String.valueOf('@');
            case 0x22:
                return String.valueOf('"');
            case 0x3C:
                return String.valueOf('<');
            case 0x3E:
                return String.valueOf('>');
            case 0x25:
                return String.valueOf('%');
            case 0x7B:
                return String.valueOf('{');
            case 0x7D:
                return String.valueOf('}');
            case 0x7C:
                return String.valueOf('|');
            case 0x5C:
                return String.valueOf('\\');
            case 0x5E:
                return String.valueOf('^');
            case 0x7E:
                return String.valueOf('~');
            case 0x5B:
                return String.valueOf('[');
            case 0x5D:
                return String.valueOf(']');
            case 0x60:
                return String.valueOf('`');
            case 0x21:
                return String.valueOf('!');
            case 0x29:
                return String.valueOf(')');
            case 0x28:
                return String.valueOf('(');
            case 0x2A:
                return String.valueOf('*');
            case 0x2D:
                return String.valueOf('-');
            case 0x2E:
                return String.valueOf('.');
            case 0x5F:
                return String.valueOf('_');
            case 0x27:
                return String.valueOf('\'');
            default:
                return "";
        }
    }

    /**
     * Compares the calling thread's Looper with the main one; a thread without a Looper gives null
     * and so false.
     */
    public static boolean isRunningUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Builds "{key: value, ...}" for logging, with values read through getString, so non-String
     * extras print as null. A null intent gives null, a missing bundle "{null}". The trailing ", "
     * is swapped for "}" only when the buffer is longer than 2, so an empty bundle gives "{".
     * Example: one extra a=b gives "{a: b}".
     */
    public static String dumpAllIntentExtras(Intent pushIntent) {
        if (pushIntent == null) {
            return null;
        }
        final Bundle extras = pushIntent.getExtras();
        if (extras == null) {
            return "{null}";
        }
        final Set<String> keys = extras.keySet();
        final StringBuilder buf = new StringBuilder();
        buf.append("{");
        for (final String key : keys) {
            final String value = extras.getString(key);
            buf.append(key).append(": ").append(value).append(", ");
        }
        int end = buf.length();
        if (end > 2) {
            buf.replace(end - 2, end, "}");
        }
        return buf.toString();
    }

    /**
     * The prefix is joined with no separator; the UUID is lowercased with a fixed locale.
     */
    public static String generateId(String prefix) {
        return prefix + UUID.randomUUID().toString().toLowerCase(Locale.US);
    }

    /**
     * Thresholds are powers of 1024. Kb truncates: 1536 gives "1Kb". For Mb, 1,572,864 scales to
     * 150 hundredths and prints "1.5Mb"; Math.round receives a value that is already whole.
     */
    public static String roundMemorySize(long value) {
        final String result;
        if (value < 1024) {
            result = value + "b";
        } else if (value < 1024 * 1024) {
            // Kb
            int output = (int) (value / 1024);
            result = output + "Kb";
        } else if (value < 1024 * 1024 * 1024) {
            // Mb (hundredths truncated by integer division)
            double dOutput = (value * 100) / (1024 * 1024);
            dOutput = Math.round(dOutput) / 100d;
            result = dOutput + "Mb";
        } else {
            // Gb (hundredths truncated by integer division)
            double dOutput = (value * 100) / (1024 * 1024 * 1024);
            dOutput = Math.round(dOutput) / 100d;
            result = dOutput + "Gb";
        }
        return result;
    }

    /**
     * Same scheme in powers of 1000 with no unit below 1000. Example: 999 gives "999", 1500 gives
     * "1K", and 2,345,678 gives "2.34M" because hundredths are cut, not rounded.
     */
    public static String roundUsersSize(long value) {
        final String result;
        if (value < 1000) {
            result = String.valueOf(value);
        } else if (value < 1000 * 1000) {
            int output = (int) (value / 1000);
            result = output + "K";
        } else {
            double dOutput = (value * 100) / (1000 * 1000);
            dOutput = Math.round(dOutput) / 100d;
            result = dOutput + "M";
        }
        return result;
    }

    /**
     * Free bytes on the data partition: the available block count times the block size, multiplied
     * as long so the product does not overflow int.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Total bytes on the data partition, computed the same way from the total block count.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Returns null when package info cannot be read.
     */
    public static ApplicationInfo getApplicationInfo() {
        final PackageInfo pi = getPackageInfo();
        ApplicationInfo applicationInfo;
        if (pi != null) {
            applicationInfo = pi.applicationInfo;
        } else {
            Logger.w("Can't get application info");
            applicationInfo = null;
        }
        return applicationInfo;
    }

    /**
     * Reads year, month, day, hour and minute from a properties raw resource and puts them into
     * the build_date string as "dd/MM/yyyy HH:mm". Any failure, such as a missing key making
     * Integer.valueOf throw, is logged and gives an empty string.
     */
    public static String readBuildDate() {
        final String bDate;
        try {
            final InputStream ins = PTTApp.getInstance().getResources().openRawResource(R.raw.date);
            final Properties dateProperty = new Properties();
            try {
                dateProperty.load(ins);
            } finally {
                try {
                    ins.close();
                } catch (Exception closeEx) {
                    Logger.w("readBuildDate() close error");
                }
            }

            // The Date constructor takes years since 1900 and a zero-based month, hence both
            // offsets; the result is in the default time zone.
            final Date _date = new Date(Integer.valueOf(dateProperty.getProperty("year")) - 1900, Integer
                    .valueOf(dateProperty.getProperty("month")) - 1, Integer.valueOf(dateProperty.getProperty("day")), Integer.valueOf(dateProperty
                    .getProperty("hour")), Integer.valueOf(dateProperty.getProperty("minute")));

            final String buildDateStr = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(_date);
            bDate = PTTApp.getInstance().getResources().getString(R.string.build_date, buildDateStr);
        } catch (Exception ex) {
            Logger.e("readBuildDate() error", ex);
            return "";
        }
        return bDate;
    }

    /**
     * Formats as m:ss. Exactly 0 gives "0:00", and anything up to 1000 ms, negatives included,
     * gives "0:01". Otherwise minutes are floored and the remaining seconds rounded. Example:
     * 61,500 ms is 1 minute plus 1.5 s, rounded to 2, so "1:02". For 119,600 ms, 59.6 s rounds to
     * 60 and carries over, giving "2:00".
     */
    public static String getDurationFormattedToMinutes(long durationMS) {
        final String result;
        if (durationMS == 0) {
            result = "0:00";
        } else if (durationMS <= 1000) {
            result = "0:01";
        } else {
            final float minutes = durationMS / 60000.0f;
            long minutesRounded = (long) Math.floor(minutes);
            final float seconds = (durationMS - (minutesRounded * 60) * 1000) / 1000.0f;
            int secondsRounded = Math.round(seconds);

            if (secondsRounded >= 60) {
                minutesRounded = minutesRounded + secondsRounded / 60;
                secondsRounded = 0;
            }

            final StringBuilder resultBuilder = new StringBuilder();
            resultBuilder.append(minutesRounded).append(":");
            if (secondsRounded < 10) {
                resultBuilder.append("0");
            }
            resultBuilder.append(secondsRounded);
            result = resultBuilder.toString();
        }
        return result;
    }
}
