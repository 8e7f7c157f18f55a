/*
 * Sends debug logs to support by email. The public entry point builds a subject and body and
 * starts a background task, but only if none is running; the task shows a cancelable progress
 * dialog, uploads the zipped current log as a multipart POST, and turns the server's reply, a URL
 * for the log, into a send intent offered through a chooser. State lives in static fields shared
 * by all calls: the context and settings from the latest request, the current task and the
 * progress dialog. On any upload failure an error dialog is shown instead.
 */
package ag.shape.groupvox.utils;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.storage_service.settings.ISettings;
import ag.shape.groupvox.visual.components.SafeProgressDialog;
import ag.shape.groupvox.visual.components.SafeToast;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public class FeedbackUtility {
    private static final String SUPPORT_MAIL = "support@mail.example";
    private static final String FEEDBACK_LOGS_UPLOADER_URL = "https://logs.example/en/support_device/logs_uploader.php";

    /**
     * Only one task is tracked; its status decides whether a new request may start and whether
     * cancelling the dialog has anything to stop.
     */
    private static SendLogEmailTask sendlogMailTask;

    private static SafeProgressDialog mProgressDialog;
    /**
     * Replaced only when a new task actually starts; used by the task's main-thread callbacks and
     * by both dialogs.
     */
    private static Context context;
    /**
     * Read by uploadLog on the worker thread for the log collector; unlike context, it is assigned
     * on every call, even when no task starts.
     */
    private static ISettings settings;

    /**
     * If a task is already running, this request is dropped without any message to the user.
     */
    public static void emailDebugLogsToSupport(Context c, ISettings set) {
        settings = set;
        String subj = PTTConstants.APP_NAME + " for Android v." + Utils.getApplicationVersion() + " Debug Logs";
        String body = c.getString(R.string.crash_body_message_header);

        tryStartSendLogMailTask(c, SUPPORT_MAIL, subj, body);
    }

    /**
     * AsyncTask.execute() sets RUNNING before it returns, so a second request during an upload is
     * refused; once the task is FINISHED, or cancellation has cleared the field, a new one may
     * start.
     */
    private static boolean checkRunningTasks() {
        return sendlogMailTask == null || sendlogMailTask.getStatus() != AsyncTask.Status.RUNNING;
    }

    /**
     * Synchronized on the class so two callers can't both pass the check and start two tasks.
     */
    private static synchronized void tryStartSendLogMailTask(Context c, String to, String subj, String body) {
        if (checkRunningTasks()) {
            context = c;
            sendlogMailTask = new SendLogEmailTask();
            sendlogMailTask.execute(new MailInfo(to, subj, body));
        }
    }

    /**
     * Carries the recipient, subject and body to the task; the fields are not changed after
     * construction, and a null or empty recipient throws NullPointerException.
     */
    private static class MailInfo {
        private String to;
        private String subj;
        private String mailBody;

        public MailInfo(String to, String subj, String mailBody) {
            if (StringUtils.isEmpty(to))
                throw new NullPointerException("to");

            this.to = to;
            this.subj = subj;
            this.mailBody = mailBody;
        }

        public String getTo() {
            return to;
        }

        public String getSubj() {
            return subj;
        }

        public String getMailBody() {
            return mailBody;
        }
    }

    /**
     * AsyncTask runs onPreExecute on the main thread to show the dialog, doInBackground on a
     * worker thread to upload and build the intent, and onPostExecute back on the main thread to
     * dismiss the dialog and open the chooser or the error dialog.
     */
    private static class SendLogEmailTask extends AsyncTask<MailInfo, Void, Intent> {
        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
        }

        @Override
        protected Intent doInBackground(MailInfo... mailInfoArray) {
            if (mailInfoArray == null)
                throw new NullPointerException("mailInfoArray");

            if (mailInfoArray.length != 1)
                throw new IllegalArgumentException("mailInfo");

            MailInfo mailInfo = mailInfoArray[0];
            if (mailInfo == null)
                throw new NullPointerException("mailInfo");

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailInfo.getTo() });
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailInfo.getSubj());

            sendIntent.setType("text/plain");

            // Any failure yields a null intent, which onPostExecute turns into the error dialog;
            // IOException is not logged again here because uploadLog already logged it before
            // rethrowing.
            try {
                String logFileUrl = uploadLog();
                // The body is the header text, then CRLF, then the URL returned by the server.
                sendIntent.putExtra(Intent.EXTRA_TEXT, mailInfo.getMailBody() + '\r' + '\n' + logFileUrl);
            } catch (IOException e) {
                sendIntent = null;
            } catch (Exception e) {
                Logger.e("Unable to upload the Log file", e);
                sendIntent =  null;
            }
            return sendIntent;
        }

        @Override
        protected void onPostExecute(Intent sendIntent) {
            dismissProgressDialog();

            if (sendIntent != null) {
                try {
                    // If no activity can handle the chooser, the user gets a toast instead of a
                    // crash.
                    context.startActivity(Intent.createChooser(sendIntent, "Send mail:"));
                } catch (ActivityNotFoundException e) {
                    SafeToast.showToastAnyThread(context.getString(R.string.cant_start_activity));
                    Logger.e("Activity not found:", e);
                }

                Logger.i("Crash intent was send");
            } else {
                showErrorDialog(context.getString(R.string.failed_to_upload_log_message));
            }
        }


    }

    /**
     * Builds the dialog on the static context; any Throwable while building or showing it is
     * swallowed.
     */
    private static void showErrorDialog(String errorMessage) {
        try {
            new AlertDialog.Builder(context)
                    .setTitle(PTTConstants.APP_NAME)
                    .setMessage(errorMessage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                dialog.cancel();
                            } catch (IllegalArgumentException ex) {
                                // ignored
                            }
                        }

                    })
                    .show();
        } catch (Throwable ignored) {
            // showing the dialog is best effort
        }
    }

    /**
     * The dialog is cancelable, and cancelling it, e.g. with the back key, stops the running
     * upload task through cancellRunningTasks.
     */
    private static void showProgressDialog(String message) {
        mProgressDialog = new SafeProgressDialog(context);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancellRunningTasks();
            }
        });
        mProgressDialog.show();
    }

    /**
     * Acts only while the dialog is showing; the field is cleared only if cancel() does not throw.
     */
    private static void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.cancel();
                mProgressDialog = null;
            } catch (IllegalArgumentException ex) {
                // ignored
            }
        }
    }

    /**
     * cancel(true) may interrupt the worker thread mid-upload; clearing the field lets the next
     * request start at once.
     */
    private static void cancellRunningTasks() {
        if (sendlogMailTask != null && sendlogMailTask.getStatus() == AsyncTask.Status.RUNNING) {
            sendlogMailTask.cancel(true);
            sendlogMailTask = null;
        }
    }

    /**
     * Sends one multipart/form-data part named userfile holding the zipped log, then reads the
     * whole response body as the log's URL, and an empty body counts as failure. Each IOException
     * is logged and rethrown, and the connection is disconnected on every path once it has been
     * opened.
     */
    private static String uploadLog() throws IOException {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "432473wW45234859345IM";

        Logger.i("Uploading logs to support servers...");

        try {
            URL url = new URL(FEEDBACK_LOGS_UPLOADER_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The boundary declared here must match the one that frames the part below, or the
            // server can't split the body.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            try {
                // Part layout: the opening boundary line, the part header, a blank line, the raw
                // bytes, a CRLF, and finally the closing boundary with two trailing hyphens.
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"groupvox_android_log.gz\"" + lineEnd);
                dos.writeBytes(lineEnd);

                LogCollector.writeZippedCurrentLog(dos, settings);

                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                dos.flush();
            } finally {
                // The request body is finished and closed before getInputStream() is called to
                // read the reply.
                dos.close();
            }

            Logger.i("Logs successfully uploaded");

            // the response body is the URL of the uploaded log
            InputStream inp = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            try {
                // Reads in chunks of up to 1024 bytes until read() returns -1 at the end of the
                // stream.
                while ((read = inp.read(buffer)) != -1) {
                    response.write(buffer, 0, read);
                }
            } finally {
                inp.close();
            }

            // Decoded with the platform default charset.
            String logFileUrl = new String(response.toByteArray());
            Logger.d("logFileUrl = " + logFileUrl);
            if (StringUtils.isEmpty(logFileUrl))
                throw new IOException("Unable to upload log file");

            return logFileUrl;
            } finally {
                conn.disconnect();
            }
        } catch (IOException ex) {
            Logger.e("Log Upload Error", ex);
            throw ex;
        }
    }

}
