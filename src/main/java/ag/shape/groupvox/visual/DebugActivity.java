/*
 * A debug screen for editing connection and logging settings and for triggering test actions
 * through the bound services. The gate spinner is filled in onCreate, but every setting-backed
 * view and button listener is wired in onStorageAvailable, on the UI thread, because it needs
 * mSettings and the bound services. saveSettings writes the views back to mSettings on pause, when
 * state is saved and on Back. If Back changed the stored CONNECT_VIA index, a dialog tells the
 * user to restart the app, and its positive click finishes the activity.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.gate_service.net.URLProvider;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.IntSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.base.BaseDialog;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.SafeToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.crittercism.app.Crittercism;

public class DebugActivity extends PTTBaseActivity implements BaseDialog.BaseDialogListener {

    /**
     * sslBox, showMessageIdCheckbox and mTxtMediaServerAddress stay null until onStorageAvailable
     * assigns them, which is what saveSettings checks before writing.
     */
    private CheckBox sslBox;
    private CheckBox showMessageIdCheckbox;
    private Spinner gates;
    private String[] choices;
    private EditText mTxtMediaServerAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);
        getSupportActionBar().setTitle("Debug");

        gates = (Spinner) findViewById(R.id.servers);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        gates.setAdapter(adapter);
        // Spinner position i shows label i, so the position stored as CONNECT_VIA selects the same
        // label when the screen opens again.
        choices = URLProvider.URL_CHOICE_LABELS;
        for (String s : choices) {
            adapter.add(s);
        }
    }

    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();

        if (!isFinishing()) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    // The stored CONNECT_VIA value is used directly as a spinner position, so it
                    // has to fall within the label count.
                    gates.setSelection(mSettings.getIntProperty(IntSettingKeys.CONNECT_VIA));
                    sslBox = (CheckBox) findViewById(R.id.useSSL);
                    sslBox.setChecked(mSettings.getBooleanProperty(BooleanSettingKeys.SSL_CONNECTION));

                    showMessageIdCheckbox = (CheckBox) findViewById(R.id.show_message_id);
                    showMessageIdCheckbox.setChecked(mSettings.getBooleanProperty(BooleanSettingKeys.SHOW_MESSAGE_ID));

                    // This checkbox is looked up with a null check, here and in saveSettings, so
                    // the screen also works with a layout that lacks it.
                    CheckBox showVerbosCheckbox = (CheckBox) findViewById(R.id.verbose_debug_id);
                    if (showVerbosCheckbox != null) {
                        showVerbosCheckbox.setChecked(mSettings.getBooleanProperty(BooleanSettingKeys.VERBOSE_LOG));
                    }

                    findViewById(R.id.btnClearPTTCleHash).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d("DebugActivity > btnClearPTTCleHash > onClick");
                            // Each of the four clear buttons writes an empty string to one stored
                            // hash setting and resets nothing else.
                            mSettings.setStringProperty(StringSettingKeys.PTT_CONTACTS_HASH, "");
                        }
                    });

                    findViewById(R.id.btnClearFBCleHash).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d("DebugActivity > btnClearFBCleHash > onClick");
                            mSettings.setStringProperty(StringSettingKeys.FB_CONTACTS_HASH, "");
                        }
                    });

                    findViewById(R.id.btnClearPTTGroupHash).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d("DebugActivity > btnClearPTTGroupHash > onClick");
                            mSettings.setStringProperty(StringSettingKeys.PTT_GROUPS_HASH, "");
                        }
                    });

                    findViewById(R.id.btnClearFBGroupHash).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d("DebugActivity > btnClearFBGroupHash > onClick");
                            mSettings.setStringProperty(StringSettingKeys.FB_GROUPS_HASH, "");
                        }
                    });

                    findViewById(R.id.btnSimulateFBTokenExpired).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d("DebugActivity > btnSimulateFBTokenExpired > onClick");
                            // A fixed command string is handed to the gate service, which handles
                            // it as if the gate had sent it.
                            final String cmd = "Fail tr(0) lgn(probably_not_important) code(19)";
                            mBoundGateService.simulateCommandFromGate(cmd);
                        }
                    });

                    findViewById(R.id.btnGenerateGroupsAndMessages).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d("DebugActivity > btnGenerateGroupsAndMessages > onClick");
                            // The progress bar stays up until onStubDataGenerated reports that
                            // generation finished.
                            showProgressBar();
                            mBoundStorageService.generateALotOfGroupsAndMessages();
                        }
                    });

                    findViewById(R.id.btnSetCrittercismName).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.d("DebugActivity > btnSetCrittercismName > onClick");
                            // The stored account name is passed to Crittercism as the username and
                            // echoed in a toast and in the log.
                            final String username = mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_NAME);
                            Logger.d("Crittercism name set: " + username);
                            SafeToast.showToastAnyThread("Crittercism name set: " + username);
                            Crittercism.setUsername(username);
                        }
                    });

                    mTxtMediaServerAddress = (EditText) findViewById(R.id.txtMediaServerAddress);
                    mTxtMediaServerAddress.setText(mSettings.getStringProperty(StringSettingKeys.CUSTOM_MEDIA_SERVER));
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveSettings();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The index is read before saving so a change can be detected. For example, stored 0
            // with the spinner at 2: saving writes 2, the values differ, and the restart dialog is
            // shown.
            final int wasBeforeSavingSettings = mSettings.getIntProperty(IntSettingKeys.CONNECT_VIA);
            if (!saveSettings()) {
                return false;
            }
            if (wasBeforeSavingSettings != mSettings.getIntProperty(IntSettingKeys.CONNECT_VIA)) {
                // The dialog is tagged "debug-restart-app-alert" when shown and has a single
                // default positive button.
                BaseDialog dialog = new BaseDialog() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.must_restart_app_dialog_text);

                        setupDefaultPositiveClickListener(builder);

                        return builder.create();
                    }

                    @Override
                    public void showNow(FragmentManager fragmentManager) {
                        show(fragmentManager, "debug-restart-app-alert");
                    }
                };
                dialog.showNow(getSupportFragmentManager());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing until onStorageAvailable has run, because sslBox, showMessageIdCheckbox and
     * mTxtMediaServerAddress are assigned there. Always returns true.
     */
    private boolean saveSettings() {
        if (sslBox == null || showMessageIdCheckbox == null || mTxtMediaServerAddress == null) {
            return true;
        }
        // CONNECT_VIA is stored before getConnectUrl is called with mSettings, so the saved gate
        // server is computed after the new index is in place. The saved port is then reset to 0.
        mSettings.setIntProperty(IntSettingKeys.CONNECT_VIA, gates.getSelectedItemPosition());
        mSettings.setStringProperty(StringSettingKeys.LAST_GATE_SERVER,
                URLProvider.getConnectUrl(mSettings));
        mSettings.setIntProperty(IntSettingKeys.LAST_GATE_PORT, 0);
        mSettings.setBooleanProperty(BooleanSettingKeys.SSL_CONNECTION, sslBox.isChecked());

        mSettings.setBooleanProperty(BooleanSettingKeys.SHOW_MESSAGE_ID, showMessageIdCheckbox.isChecked());

        final CheckBox showVerbosCheckbox = (CheckBox) findViewById(R.id.verbose_debug_id);
        if (showVerbosCheckbox != null) {
            mSettings.setBooleanProperty(BooleanSettingKeys.VERBOSE_LOG, showVerbosCheckbox.isChecked());
            // Verbose logging is switched on or off in Logger right away, not only stored.
            Logger.enableVerboseLog(showVerbosCheckbox.isChecked());
        }

        // The text is stored as typed, so an empty field stores an empty string.
        final String mediaServerIP = mTxtMediaServerAddress.getText().toString();
        mSettings.setStringProperty(StringSettingKeys.CUSTOM_MEDIA_SERVER, mediaServerIP);

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Settings are also saved here, next to onPause.
        saveSettings();
    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);

        // Any positive dialog click, including the restart alert's, closes this screen.
        finish();
    }

    @Override
    public void onStubDataGenerated(int groupsCount, int messagesPerGroupCount) {
        super.onStubDataGenerated(groupsCount, messagesPerGroupCount);

        // Closes the progress bar opened by the generate-groups-and-messages button.
        dismissProgressBar();
    }
}
