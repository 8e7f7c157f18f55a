package ag.shape.groupvox.utils;

import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Packs the log file that Logger writes for sending to support.
 */
public class LogCollector {

    /**
     * Writes the gzipped log (a short header, then the current log file) into dos.
     * dos stays open, so the caller can go on writing after the gzip data.
     */
    public static void writeZippedCurrentLog(DataOutputStream dos, ISettings settings) throws IOException {
        // Closing the gzip stream frees its deflater; this wrapper keeps that close from closing dos.
        OutputStream notClosingOut = new FilterOutputStream(dos) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };

        GZIPOutputStream gzip = new GZIPOutputStream(notClosingOut);
        try {
            gzip.write(buildHeader(settings).getBytes("UTF-8"));

            // The file is only read up to the length it has now; Logger may go on appending.
            List<File> files = Logger.getLogFiles();
            for (File file : files) {
                copy(file, file.length(), gzip);
            }

            gzip.finish();
        } finally {
            gzip.close();
        }
    }

    private static String buildHeader(ISettings settings) {
        StringBuilder header = new StringBuilder();
        header.append("App version: ").append(Utils.getApplicationVersion()).append('\n');
        header.append("Device: ").append(Utils.buildDeviceStr()).append('\n');
        header.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        if (settings != null) {
            header.append("Installation: ").append(settings.getStringProperty(StringSettingKeys.INST_ID)).append('\n');
        }
        header.append('\n');
        return header.toString();
    }

    private static void copy(File file, long length, OutputStream out) throws IOException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
