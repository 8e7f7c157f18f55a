/*
 * Provides a debug screen that edits connection and diagnostic settings and offers buttons for
 * one-off maintenance actions. onCreate builds the views and fills the server spinner from
 * URLProvider's labels. The stored values and click handlers are only applied once
 * onStorageAvailable fires, because they read and write mSettings. saveSettings copies the view
 * state back into mSettings on pause, on instance-state save and on Back, and a changed connection
 * choice on Back shows a restart dialog whose positive answer finishes the activity and kills the
 * app. A translation check loads every string resource under each supported locale and logs
 * missing, stub or identical values between each pair of languages.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.priority_settings.StringPrioritySettingKeys;
import ag.shape.groupvox.base.gate_service.net.URLProvider;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.UIUtils;
import ag.shape.groupvox.base.utils.Utils;
import ag.shape.groupvox.base.visual.base.BaseDialog;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.dialogs.RestartAppDialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.crittercism.app.Crittercism;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DebugActivity extends PTTBaseActivity {

	/**
	 * The selected position of this spinner is stored directly as the CONNECT_VIA index and
	 * restored with setSelection, so its item order must stay the order of
	 * URLProvider.URL_CHOICE_LABELS.
	 */
	private Spinner gates;
	private EditText mTxtMediaServerAddress;
	private CheckBox sslBox, showMessageIdCheckbox;

	{
		// Runs during construction, so both inherited flags are already false before any lifecycle
		// callback, including the base class's onCreate.
		mShouldConnectToGate = false;
		mShouldCheckToken = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_debug);

		getSupportActionBar().setTitle("Debug");

		((TextView) findViewById(R.id.debug_activity_build_date_textview)).setText(Utils.readBuildDate());

		gates = (Spinner) findViewById(R.id.servers);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		gates.setAdapter(adapter);

		final String[] choices = URLProvider.URL_CHOICE_LABELS;

		// Labels are added in array order, so adapter position i is label i and matches a stored
		// CONNECT_VIA value of i.
		for (String s : choices) {
			adapter.add(s);
		}

		sslBox = (CheckBox) findViewById(R.id.useSSL);
		showMessageIdCheckbox = (CheckBox) findViewById(R.id.show_message_id);
		mTxtMediaServerAddress = (EditText) findViewById(R.id.txtMediaServerAddress);
	}

	@Override
	public void onStorageAvailable() {
		super.onStorageAvailable();

		// Nothing is filled in or wired up if the activity is already finishing. The widget work
		// is posted through runInUIThread because it touches views.
		if (!isFinishing()) {
			PTTApp.getInstance().runInUIThread(new Runnable() {

				@Override
				public void run() {
					gates.setSelection(mSettings.getIntProperty(IntSettingKeys.CONNECT_VIA));

					sslBox.setChecked(mSettings.getBooleanProperty(BooleanSettingKeys.SSL_CONNECTION));

					// Without focusable-in-touch-mode, a focus request on the checkbox would not
					// take effect while the device is in touch mode.
					sslBox.setFocusableInTouchMode(true);

					UIUtils.safeRequestFocus(sslBox);

					showMessageIdCheckbox.setChecked(mSettings.getBooleanProperty(BooleanSettingKeys.SHOW_MESSAGE_ID));

					final CheckBox checkBox = (CheckBox) findViewById(R.id.verbose_debug_id);
					// The verbose-log checkbox may be absent from the layout, so it is looked up
					// and null-checked here and again in saveSettings.
					if (checkBox != null) {
						checkBox.setChecked(mSettings.getBooleanProperty(BooleanSettingKeys.VERBOSE_LOG));
					}

					findViewById(R.id.btnClearPTTCleHash).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnClearPTTCleHash > onClick");
							mSettings.setStringProperty(StringSettingKeys.PTT_CONTACTS_HASH, "");
						}
					});

					findViewById(R.id.btnClearCleHash).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnClearCleHash > onClick");
							// The VK build and the other build keep separate contact hashes, and
							// only the one for the running build is cleared.
							if (PTTApp.isVKVersion()) {
								mSettings.setStringProperty(StringSettingKeys.VK_CONTACTS_HASH, "");
							} else {
								mSettings.setStringProperty(StringSettingKeys.FB_CONTACTS_HASH, "");
							}
						}
					});

					findViewById(R.id.btnClearPTTGroupHash).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnClearPTTGroupHash > onClick");
							mSettings.setStringProperty(StringSettingKeys.PTT_GROUPS_HASH, "");
						}
					});

					findViewById(R.id.btnClearGroupHash).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnClearGroupHash > onClick");
							// In the VK build the recommended-groups hash is cleared along with
							// the groups hash. The other build has only its groups hash.
							if (PTTApp.isVKVersion()) {
								mSettings.setStringProperty(StringSettingKeys.VK_GROUPS_HASH, "");
								mSettings.setStringProperty(StringSettingKeys.VK_RECOMMENDED_HASH, "");
							} else {
								mSettings.setStringProperty(StringSettingKeys.FB_GROUPS_HASH, "");
							}
						}
					});

					findViewById(R.id.btnSimulateGateCommand).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnSimulateGateCommand > onClick");
							// Injects a fixed GoTo command into the gate service as if the gate
							// had sent it, to exercise the command handling path without a server.
							mBoundGateService.simulateCommandFromGate("GoTo " +
									"url(http://gatetest.example/gate/ptt/vk/vkCaptchaInput?sid=9351-75427&" +
									"captchaSid=381051999515&" +
									"captchaUrl=http://api.vk.com/captcha.php?sid=381051999515&login=100000001)");
						}
					});

					findViewById(R.id.btnGenerateGroupsAndMessages).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnGenerateGroupsAndMessages > onClick");
							// The progress bar stays visible until onStubDataGenerated reports the
							// generated data and dismisses it.
							showProgressBar();
							mBoundStorageService.generateALotOfGroupsAndMessages();
						}
					});

					findViewById(R.id.btnSetCrittercismName).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnSetCrittercismName > onClick");
							// Picks the stored account name for the running build (VK or Facebook)
							// and passes it to Crittercism as the user name.
							String username = mSettings.getStringProperty(
									PTTApp.isVKVersion() ? StringSettingKeys.VK_ACCOUNT_NAME
											: StringSettingKeys.FB_ACCOUNT_NAME);

							Crittercism.setUsername(username);

							SafeToast.showToastAnyThread("Crittercism name set: " + username);
						}
					});

					findViewById(R.id.btnRunCustomTranslationChecks).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnRunCustomTranslationChecks > onClick");
							// Runs off the UI thread on a named thread because the checks switch
							// locales and read every string resource once per language; the
							// completion toast uses showToastAnyThread for that reason.
							new Thread(new Runnable() {
								@Override
								public void run() {
									runTranslationChecks();
								}
							}, "translationChecks").start();
						}
					});

					findViewById(R.id.btnResetPRWallPostConditions).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnResetPRWallPostConditions > onClick");
							// Returns the three wall-post suggestion values to their starting
							// state: last-suggestion time 0, suggestion enabled, and conditions
							// not yet satisfied.
							mSettings.setLongProperty(LongSettingKeys.LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST, 0L);
							mSettings.setBooleanProperty(BooleanSettingKeys.SUGGEST_USER_TO_MAKE_PR_WALL_POST, true);
							mSettings.setBooleanProperty(BooleanSettingKeys.USER_SATISFY_CONDITIONS_TO_MAKE_PR_WALL_POST, false);
							SafeToast.showToastAnyThread("Suggestion conditions are reset to initial state");
						}
					});

					findViewById(R.id.btnEnableClosablePanelsInChats).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Logger.d("DebugActivity > btnEnableClosablePanelsInChats > onClick");
							mSettings.setBooleanProperty(BooleanSettingKeys.SHOW_INVITE_BAR_IN_CHATS_LIST, true);
							mSettings.setBooleanProperty(BooleanSettingKeys.SHOW_RECOMMENDED_GROUPS_IN_CHATS_LIST, true);
							SafeToast.showToastAnyThread("All closable panels in Chats now opened");
						}
					});

					// Filled in here rather than in onCreate because the stored value is only
					// readable once storage is available.
					mTxtMediaServerAddress.setText(mSettings.getStringProperty(StringSettingKeys.CUSTOM_MEDIA_SERVER));
				}
			});
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps edits even when the screen is left without the Back key.
		saveSettings();
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Captured before saving so a change of server can be detected. For example, with 0
			// stored and the spinner at position 2, saveSettings writes 2, the values differ, and
			// the restart dialog is shown.
			final int wasBeforeSavingSettings = mSettings.getIntProperty(IntSettingKeys.CONNECT_VIA);

			if (!saveSettings()) {
				// Returning false skips super.onKeyDown, so Back is not handled while the settings
				// fail to save.
				return false;
			}

			if (wasBeforeSavingSettings != mSettings.getIntProperty(IntSettingKeys.CONNECT_VIA)) {
				// The restart itself happens only when the dialog's positive button reaches
				// onDialogPositiveClick.
				new RestartAppDialog().showNow(this);
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @return true if all settings were valid and was saved.
	 */
	private boolean saveSettings() {
		// The new CONNECT_VIA is written before getConnectUrl is handed mSettings, so any value it
		// reads there is already the spinner's current position. The last gate port is reset to 0
		// alongside the new server.
		mSettings.setIntProperty(IntSettingKeys.CONNECT_VIA, gates.getSelectedItemPosition());
		mSettings.setStringProperty(StringSettingKeys.LAST_GATE_SERVER, URLProvider.getConnectUrl(mSettings));
		mSettings.setIntProperty(IntSettingKeys.LAST_GATE_PORT, 0);
		mSettings.setBooleanProperty(BooleanSettingKeys.SSL_CONNECTION, sslBox.isChecked());
		mSettings.setBooleanProperty(BooleanSettingKeys.SHOW_MESSAGE_ID, showMessageIdCheckbox.isChecked());

		final CheckBox checkBox = (CheckBox) findViewById(R.id.verbose_debug_id);
		if (checkBox != null) {
			mSettings.setBooleanProperty(BooleanSettingKeys.VERBOSE_LOG, checkBox.isChecked());
			// Besides persisting the flag, verbose logging is switched on or off in Logger at
			// once.
			Logger.enableVerboseLog(checkBox.isChecked());
		}

		final String mediaServer = mTxtMediaServerAddress.getText().toString();
		mSettings.setStringProperty(StringSettingKeys.CUSTOM_MEDIA_SERVER, mediaServer);

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Settings are also saved when the system asks for instance state, which covers the case
		// where the activity is destroyed without the Back key.
		saveSettings();
	}

	@Override
	public void onDialogPositiveClick(BaseDialog dialog) {
		super.onDialogPositiveClick(dialog);
		// Only the restart dialog is handled here. The activity is finished first and then the
		// whole app is killed, both from the UI thread.
		if (dialog instanceof RestartAppDialog) {
			PTTApp.getInstance().runInUIThread(new Runnable() {
				@Override
				public void run() {
					PTTApp.getInstance().runInUIThread(new Runnable() {
						@Override
						public void run() {
							Logger.d("Finishing DEBUG activity");
							DebugActivity.this.finish();
							Logger.d("Killing PTT app safely");
							UIUtils.killApp(true);
						}
					});
				}
			});
		}
	}

	@Override
	public void onStubDataGenerated(final int groupsCount, final int messagesPerGroupCount) {
		super.onStubDataGenerated(groupsCount, messagesPerGroupCount);
		// Closes the progress bar shown by the generate-groups-and-messages button.
		dismissProgressBar();
	}

	/**
	 * Builds one key-to-text map per supported language by switching the app's resource locale and
	 * reading every R.string field. It then compares every ordered pair of distinct languages key
	 * by key: with three languages that is 3×2 = 6 comparisons per key, so each pair is checked in
	 * both directions. The language from CUSTOM_APP_LANGUAGE is applied again at the end.
	 */
	private void runTranslationChecks() {
		Logger.d("Starting translation checks...");
		final Field[] stringResourceFields = R.string.class.getFields();

		final String currentLang = PTTApp.getInstance().getPrioritySetting()
				.getStringPrioritySetting(StringPrioritySettingKeys.CUSTOM_APP_LANGUAGE);

		// supported language IDs
		final String[] langIDs = PTTApp.getInstance().getResources()
				.getStringArray(R.array.preferences_general_app_language_ids);
		final List<Map<String, String>> strMaps = new ArrayList<Map<String, String>>(langIDs.length);

		for (final String langID : langIDs) {
			// Each map is read right after its locale is applied, so strMaps index i always
			// belongs to langIDs[i], which the comparison loop relies on.
			PTTApp.getInstance().applyResourceLocale(langID);
			strMaps.add(getListOfAllStringsValue(stringResourceFields));
		}

		for (int i = 0; i < strMaps.size(); i++) {
			final Set<Map.Entry<String, String>> sourceEntrySet = strMaps.get(i).entrySet();

			for (int j = 0; j < strMaps.size(); j++) {
				if (j == i) {
					continue;
				}

				final Map<String, String> targetMap = strMaps.get(j);

				for (final Map.Entry<String, String> sourceEntry : sourceEntrySet) {
					final String sourceValue = sourceEntry.getValue();
					// Null when the target language's map has no entry for this key, which
					// runLangChecks reports as a missing translation.
					final String targetValue = targetMap.get(sourceEntry.getKey());
					runLangChecks(langIDs[i],
							langIDs[j],
							sourceEntry.getKey(),
							sourceValue,
							targetValue);
				}
			}
		}

		PTTApp.getInstance().applyResourceLocale(currentLang);

		SafeToast.showToastAnyThread("Translation checks completed");
	}

	/**
	 * @return <code>true</code> if no mistakes were found in languages. <code>false</code> if mistake
	 * was found.
	 */
	private boolean runLangChecks(final String srcLangID, final String targetLangID, final String strKey,
			final String sourceValue, final String targetValue) {
		// The checks run in order: missing, library stub, then identical text. The first one that
		// fails logs a warning and returns false.
		if (sourceValue == null || targetValue == null) {
			// Names the target language when its value is missing, otherwise the source language.
			Logger.w("Missing translation! lang: " + (targetValue == null ? targetLangID : srcLangID) + ", key: " + strKey);
			return false;
		}

		if (isLibraryStringStub(sourceValue) || isLibraryStringStub(targetValue)) {
			Logger.w("Library string stub! lang: " + srcLangID + ", key: " + strKey);
			return false;
		}

		// Identical text in two languages counts as a mistake. Because pairs are compared both
		// ways, each such case is logged twice, once per direction.
		if (sourceValue.equals(targetValue)) {
			Logger.w(
					"Equal string in different langs! lang1: " + srcLangID
					+ ", lang2: " + targetLangID
					+ ", key: " + strKey + ", value: " + sourceValue);
			return false;
		}

		return true;
	}

	private boolean isLibraryStringStub(final String sourceValue) {
		// Leading whitespace is ignored, so "  ##text" counts as a stub as well as "##text".
		return sourceValue.trim().startsWith("##");
	}

	/**
	 * Reads each field as a static int resource ID with getInt(null) and resolves it with
	 * getString. A field that fails either step is logged and left out of the map; when that
	 * language is later the target, the key is reported as a missing translation.
	 */
	private Map<String, String> getListOfAllStringsValue(final Field[] stringResourceFields) {
		final Map<String, String> result = new HashMap<String, String>(stringResourceFields.length);

		for (final Field field : stringResourceFields) {
			try {
				final int strResId = field.getInt(null);
				result.put(field.getName(), getString(strResId));
			} catch (final Throwable e) {
				Logger.e("Can't get int value of a field: " + field.getName());
			}
		}

		return result;
	}
}
