package ag.shape.groupvox.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static app log. Every line goes to logcat under one tag and, once initLogger has run, is also
 * appended to a log file in the app's files dir (LogCollector zips that file). Verbose and debug
 * lines are dropped unless verbose logging is enabled.
 */
public class Logger {

    private static final String TAG = "GroupVox";

    static final String LOG_FILE_NAME = "groupvox.log";

    /**
     * Nothing in the app sets this, so private data (tokens, message texts) stays out of the log.
     */
    public static boolean loggingWithPrivateDataEnabled = false;

    private static volatile boolean mVerboseEnabled = false;

    private static File mLogFile = null;
    private static Writer mWriter = null;

    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Opens (appends to) the log file in context.getFilesDir(). Lines logged before this call go to
     * logcat only.
     */
    public static void initLogger(Context context, boolean verbose) {
        mVerboseEnabled = verbose;

        synchronized (Logger.class) {
            closeWriter();

            File dir = context.getFilesDir();
            if (dir != null) {
                mLogFile = new File(dir, LOG_FILE_NAME);
                openWriter();
            }
        }
    }

    public static void enableVerboseLog(boolean enable) {
        mVerboseEnabled = enable;
    }

    public static void v(String msg) {
        if (mVerboseEnabled) {
            Log.v(TAG, msg);
            writeToFile('V', msg, null);
        }
    }

    public static void v(String msg, Throwable tr) {
        if (mVerboseEnabled) {
            Log.v(TAG, msg, tr);
            writeToFile('V', msg, tr);
        }
    }

    /**
     * The second argument is appended to the message.
     */
    public static void v(String msg, Object obj) {
        v(msg + obj);
    }

    public static void d(String msg) {
        if (mVerboseEnabled) {
            Log.d(TAG, msg);
            writeToFile('D', msg, null);
        }
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
        writeToFile('I', msg, null);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
        writeToFile('W', msg, null);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
        writeToFile('W', msg, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        writeToFile('E', msg, null);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
        writeToFile('E', msg, tr);
    }

    /**
     * The second argument is appended to the message.
     */
    public static void e(String msg, Object obj) {
        e(msg + obj);
    }

    /**
     * Life cycle of an Android component (activity, service): logs the object itself, e.g. from its
     * constructor.
     */
    public static void alc(Object obj) {
        d("ALC: " + obj + " created");
    }

    /**
     * Life cycle of an Android component: the object followed by the step, e.g. ".onCreate()".
     */
    public static void alc(Object obj, String msg) {
        d("ALC: " + obj + msg);
    }

    /**
     * Life cycle of the app's own parts (service sessions, bindings): the object followed by the step.
     */
    public static void plc(Object obj, String msg) {
        d("PLC: " + obj + msg);
    }

    /**
     * Flushes the log file and returns it, if it exists. Used by LogCollector.
     */
    static synchronized List<File> getLogFiles() {
        List<File> files = new ArrayList<File>();

        if (mWriter != null) {
            try {
                mWriter.flush();
            } catch (IOException e) {
                Log.w(TAG, "Can't flush log file", e);
            }
        }

        if (mLogFile != null && mLogFile.exists()) {
            files.add(mLogFile);
        }

        return files;
    }

    private static synchronized void writeToFile(char level, String msg, Throwable tr) {
        if (mWriter == null) {
            return;
        }

        try {
            StringBuilder line = new StringBuilder(msg == null ? 64 : msg.length() + 64);
            line.append(mDateFormat.format(new Date()))
                    .append(' ').append(level)
                    .append(" [").append(Thread.currentThread().getName()).append("] ")
                    .append(msg).append('\n');
            if (tr != null) {
                line.append(Log.getStackTraceString(tr)).append('\n');
            }

            mWriter.write(line.toString());
            mWriter.flush();
        } catch (IOException e) {
            // The file log is given up, logcat goes on.
            Log.e(TAG, "Can't write log file, file logging is stopped", e);
            closeWriter();
        }
    }

    private static void openWriter() {
        try {
            mWriter = new FileWriter(mLogFile, true);
        } catch (IOException e) {
            Log.e(TAG, "Can't open log file: " + mLogFile, e);
            mWriter = null;
        }
    }

    private static void closeWriter() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
            mWriter = null;
        }
    }
}
