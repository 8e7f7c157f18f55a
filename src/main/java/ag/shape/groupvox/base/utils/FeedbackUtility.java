/*
 * Collects the current debug log, uploads it, and opens a mail chooser whose message contains the
 * link the server returns. emailDebugLogsToSupport stores the settings and calls
 * tryStartSendLogMailTask, which starts a SendLogEmailTask unless one is already running. That
 * task shows a progress dialog, builds an ACTION_SEND intent and calls uploadLog in the
 * background, then dismisses the dialog and shows either the chooser or an error dialog. The
 * settings, context, progress dialog and current task live in static fields shared by all these
 * steps.
 */
package ag.shape.groupvox.base.utils;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.storage_service.settings.ISettings;
import ag.shape.groupvox.base.visual.components.SafeProgressDialog;
import ag.shape.groupvox.base.visual.components.SafeToast;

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

public class FeedbackUtility
{
	private static final String SUPPORT_MAIL = "feedback@mail.example";

	private static final String FEEDBACK_LOGS_UPLOADER_URL = "https://www.vendor.example/en/support_device/logs_uploader.php";
	private static ISettings settings;

	private static Context context;
	private static SafeProgressDialog mProgressDialog;

	private static SendLogEmailTask sendlogMailTask;

	/**
	 * The static settings field must be set before the task runs, because uploadLog passes it to
	 * LogCollector. A later call replaces it.
	 */
	public static void emailDebugLogsToSupport(Context ctx, ISettings appSettings)
	{
		settings = appSettings;
		String subj = PTTConstants.APP_NAME + " for Android v." + Utils.getApplicationVersion() + " Debug Logs";
		String body = ctx.getString(R.string.crash_body_message_header);
		FeedbackUtility.tryStartSendLogMailTask(ctx, SUPPORT_MAIL, subj, body);
	}

	/**
	 * True when no task was ever created or the last one isn't RUNNING, for example when it is
	 * FINISHED.
	 */
	private static boolean checkRunningTasks()
	{
		return (sendlogMailTask == null || sendlogMailTask.getStatus() != AsyncTask.Status.RUNNING);
	}

	//Creates and executes a SendLogEmailTask instance unless one is already running.
	private static synchronized void tryStartSendLogMailTask(Context ctx, String to, String subj, String bodyHeader)
	{
		// The method is synchronized on the class, so two callers can't both pass this check and
		// start two tasks. A call made while a task runs is dropped without notice and keeps the
		// earlier context.
		if (checkRunningTasks())
		{
			context = ctx;
			sendlogMailTask = new SendLogEmailTask();
			// The MailInfo constructor throws on an empty recipient here, on the caller's thread,
			// before anything executes.
			sendlogMailTask.execute(new MailInfo(to, subj, bodyHeader));
		}
	}

	/**
	 * Any Throwable while building or showing the dialog is swallowed, so on failure the user
	 * simply sees no dialog.
	 */
	private static void showErrorDialog(String errorMessage)
	{
		try
		{
			new AlertDialog.Builder(context).setTitle(PTTConstants.APP_NAME).setMessage(errorMessage).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					try
					{
						dialog.cancel();
					}
					catch (IllegalArgumentException e)
					{
						// this is ok
					}
				}
			}
			).show();
		} catch (Throwable ignored)
		{
			// nothing to do
		}
	}

	/**
	 * The dialog is cancelable; cancelling it, for example with Back, cancels the running upload
	 * task through cancellRunningTasks.
	 */
	private static void showProgressDialog(String message)
	{
		mProgressDialog = new SafeProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				cancellRunningTasks();
			}
		});

		mProgressDialog.show();
	}

	/**
	 * The field is cleared only when cancel() succeeds, and nothing happens if the dialog isn't
	 * showing.
	 */
	private static void dismissProgressDialog()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			try
			{
				mProgressDialog.cancel();
				mProgressDialog = null;
			}
			catch (IllegalArgumentException e)
			{
				// this is ok
			}
		}
	}

	/**
	 * cancel(true) may interrupt the background thread. Nulling the field lets checkRunningTasks
	 * allow a new task at once.
	 */
	private static void cancellRunningTasks()
	{
		if (sendlogMailTask != null && sendlogMailTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			sendlogMailTask.cancel(true);
			sendlogMailTask = null;
		}
	}

	private static class MailInfo
	{
		private String to;
		private String subj;
		private String mailBody;

		public MailInfo(String to, String subj, String mailBody)
		{
			// StringUtils.isEmpty treats both null and "" as empty, and both throw
			// NullPointerException.
			if (StringUtils.isEmpty(to))
			{
				throw new NullPointerException("to");
			}

			this.to = to;
			this.subj = subj;
			this.mailBody = mailBody;
		}

		public String getTo()
		{
			return to;
		}

		public String getSubj()
		{
			return subj;
		}

		public String getMailBody()
		{
			return mailBody;
		}
	}

	private static class SendLogEmailTask extends AsyncTask<MailInfo, Void, Intent>
	{
		/**
		 * Runs on the UI thread before the background work and relies on the static context set by
		 * tryStartSendLogMailTask.
		 */
		protected void onPreExecute()
		{
			showProgressDialog(context.getString(R.string.acquiring_log_progress_dialog_message));
		}

		protected Intent doInBackground(MailInfo... mailInfoArray)
		{
			if (mailInfoArray == null)
			{
				throw new NullPointerException("mailInfoArray");
			}

			// Exactly one MailInfo is expected per execution.
			if (mailInfoArray.length != 1)
			{
				throw new IllegalArgumentException("mailInfo");
			}

			MailInfo mailInfo = mailInfoArray[0];

			if (mailInfo == null)
			{
				throw new NullPointerException("mailInfo");
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailInfo.getTo()}); //Sets destination email

			sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailInfo.getSubj()); //Sets subject

			sendIntent.setType("text/plain");
			// Any upload failure turns the result into null, which onPostExecute reports with an
			// error dialog. IOException isn't logged again here because uploadLog already logs it.
			try
			{
				String logFileUrl = uploadLog();
				// Body layout is the header, then CRLF, then the URL text returned by the upload
				// server.
				sendIntent.putExtra(Intent.EXTRA_TEXT, mailInfo.getMailBody() + "\r\n" + logFileUrl);
			} catch (IOException ioex)
			{
				sendIntent = null;
			}
			catch (Exception e)
			{
				Logger.e("Unable to upload the Log file", e);
				sendIntent = null;
			}
			return sendIntent;
		}

		/**
		 * Runs on the UI thread and always dismisses the progress dialog first, whether or not an
		 * intent was built.
		 */
		protected void onPostExecute(Intent sendIntent)
		{
			dismissProgressDialog();

			if (sendIntent != null)
			{
				try
				{
					// The chooser lets the user pick a mail app; if none can handle it, a toast is
					// shown and the error logged.
					FeedbackUtility.context.startActivity(Intent.createChooser(sendIntent, "Send mail:"));
				}
				catch (ActivityNotFoundException anfe)
				{
					SafeToast.showToastAnyThread(context.getString(R.string.cant_start_activity));
					Logger.e("Activity not found:", anfe);
				}
				// This is logged even when starting the activity failed.
				Logger.i("Crash intent was send");
			}
			else
			{
				showErrorDialog(FeedbackUtility.context.getString(R.string.failed_to_upload_log_message));
			}
		}
	}

	/**
	 * Sends one multipart/form-data POST with a single "userfile" part. The body is the boundary
	 * line, the disposition header, a blank line, the gzip bytes written by LogCollector, CRLF,
	 * then the closing boundary ending in "--". The whole response body is read and returned as
	 * the log URL, and an empty response raises IOException.
	 */
	private static String uploadLog() throws IOException
	{
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		InputStream inp = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "432473wW45234859345IM";

		Logger.i("Uploading logs to support servers...");
		try
		{
			URL url = new URL(FEEDBACK_LOGS_UPLOADER_URL);
			// Open a HTTP connection to the URL
			conn = (HttpURLConnection) url.openConnection();
			// Allow Inputs
			conn.setDoInput(true);
			// Allow Outputs
			conn.setDoOutput(true);
			// Don't use a cached copy.
			conn.setUseCaches(false);
			// Use a post method.
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary declared here must match the one written at the start and end of the
			// body.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			dos = new DataOutputStream( conn.getOutputStream() );

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"userfile\"; filename=\"groupvox_android_log.gz\"" + lineEnd);
			dos.writeBytes(lineEnd);
			LogCollector.writeZippedCurrentLog(dos, settings);

			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// close streams
			dos.flush();
			// Closing the output finishes the request body before the response is read through
			// getInputStream.
			dos.close();

			Logger.i("Logs successfully uploaded");

			inp = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = inp.read(chunk)) != -1)
			{
				buf.write(chunk, 0, n);
			}
			// The response bytes are decoded with the platform default charset.
			String logFileUrl = new String(buf.toByteArray());
			Logger.d("logFileUrl = " + logFileUrl);

			if (StringUtils.isEmpty(logFileUrl))
			{
				throw new IOException("Unable to upload log file");
			}

			return logFileUrl;
		} catch (IOException ex)
		{
			Logger.e("Log Upload Error", ex);
			throw ex;
		}
		finally
		{
			// The finally block closes each stream independently and ignores close errors, then
			// disconnect releases the connection on both success and failure.
			if (dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException ignored)
				{
					// nothing to do
				}
			}
			if (inp != null)
			{
				try
				{
					inp.close();
				}
				catch (IOException ignored)
				{
					// nothing to do
				}
			}
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
