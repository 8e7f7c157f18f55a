/*
 * Runs the screen for one group conversation. It shows the group's stored messages and pages in
 * older history from the gate service when the user pulls down. It records push-to-talk voice
 * messages through the media service, started by the talk button or by the volume-down key, and it
 * sends text messages. Incoming live voice messages play on their own, and each finished voice
 * message hands on to the next one. Service callbacks pass their adapter changes through
 * PTTApp.runInUIThread. Recording runs in order: onPushPressed, then doStartRecording after a
 * marker sound or a delay, then onPushReleased, which cancels both timers and clears mIsRecording.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.gate_service.GateServiceBinder;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageFactory;
import ag.shape.groupvox.model.MessageType;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.UIUtils;
import ag.shape.groupvox.visual.adapters.conversation.ConversationAdapter;
import ag.shape.groupvox.visual.adapters.conversation.ConversationAdapterData;
import ag.shape.groupvox.visual.base.BaseDialog;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.AutoScrollListView;
import ag.shape.groupvox.visual.components.SafeToast;
import ag.shape.groupvox.visual.components.TimerTextView;
import ag.shape.groupvox.visual.dialogs.CloseChatConfirmDialog;
import ag.shape.groupvox.visual.dialogs.SetChatTopicDialog;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Implements IMediaActivity so adapter rows can call play and stop, and BaseDialogListener to
 * receive the positive button from the set-topic and close-chat dialogs.
 */
public class ConversationActivity extends PTTBaseActivity implements IMediaActivity, BaseDialog.BaseDialogListener {

    /**
     * Passed as the "source" parameter of every Flurry event logged from the options menu.
     */
    private static final String FLURRY_SOURCE_PARAM_VALUE = "ConversationMenu";

    /**
     * Taken from the first element of the "groups" intent extra; most methods dereference it
     * without a null check, so the launching intent must carry a non-empty groups list.
     */
    private Group mGroup;
    private AutoScrollListView mListView;
    /**
     * The start timer delays recording when no start sound is played; the stop timer ends a
     * recording after MAX_RECORDING_TIME. onPushReleased nulls both, and each timer's queued
     * runnable checks for null before acting, so a task that fires after release does nothing.
     */
    private Timer mRecordingStartTimer;
    private Timer mRecordingStopTimer;

    /**
     * Set whenever playback is stopped on purpose (stop, onStop, onDestroy, or play replacing a
     * running message); onPlayingFinished reads it to skip auto-advancing, then clears it.
     */
    private boolean mWasPlayingStopped;
    /**
     * True from the moment a press is accepted until onPushReleased; it disables menu items and
     * guards doStartRecording against a release that happened during the start delay.
     */
    private boolean mIsRecording;
    /**
     * True while a history page is being requested; onMessagesLoaded reads it to keep the scroll
     * position and then resets it.
     */
    private boolean mIsLoadingFromHistory;
    private boolean mTextMode;
    /**
     * Set when the last history page came back empty, which stops further pull-to-refresh
     * requests.
     */
    private boolean mIsHistoryEmpty;

    /**
     * Shared by the adapter and this activity; every change to it is followed by
     * notifyDataSetChanged on the UI thread.
     */
    private final ConversationAdapterData mAdapterData = new ConversationAdapterData();
    private final ConversationAdapter mAdapter = new ConversationAdapter(this, mAdapterData, this);
    private Button mTalkBtn;
    private Button mSendTextBtn;
    private ViewGroup mRecordingPanel;
    private TimerTextView mTimerTextView;
    /**
     * Captured in onCreateOptionsMenu, so it is null until the menu exists; toggleInputMode checks
     * for that before changing the icon.
     */
    private MenuItem mVoiceTextToggleMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole conversation so it does not sleep while the user is
        // holding to talk or listening.
        UIUtils.makeWindowKeepScreenOn(getWindow());

        setContentView(R.layout.activity_conversation);

        // Without extras mGroup stays null, and the later group lookups would fail.
        if (getIntent() != null && getIntent().getExtras() != null) {
            ArrayList<Group> groups = getIntent().getParcelableArrayListExtra("groups");

            if (groups != null && groups.size() > 0) {
                mGroup = groups.get(0);
                getSupportActionBar().setTitle(mGroup.getDisplayTopic());
            }
        }

        mRecordingPanel = (ViewGroup) findViewById(R.id.pnlRecording);

        // doUpdateUIForRecording and onPushReleased use the panel without checks, so a missing
        // view fails here at once instead of later in the middle of a recording.
        if (mRecordingPanel == null) {
            throw new NullPointerException("Can't find required view with id: pnlRecording");
        }

        mListView = (AutoScrollListView) findViewById(R.id.lstConversations);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A page is requested only when the gate is connected, the list has at least one
                // item to anchor on, and the previous page was not empty. Otherwise the spinner is
                // ended at once so it does not hang.
                if (mBoundGateService != null && mBoundGateService.isConnected() && mAdapterData.getItemsCount() > 0 && !mIsHistoryEmpty) {
                    mIsLoadingFromHistory = true;

                    FlurryManager.logEvent("user-load-history", "currentItemsCount",
                            String.valueOf(mAdapterData.getItemsCount()));

                    // Uses the creation time of the top row (item 0) as the time anchor, the same
                    // role System.currentTimeMillis plays in onGateServiceConnected; the reply
                    // comes back through onHistoryLoaded.
                    mBoundGateService.loadHistoryPortion(mAdapterData.getItem(0).getCreationDateUTC(), PTTConstants.HISTORY_PORTION_LIMIT, mGroup);
                } else {
                    mListView.onRefreshComplete();
                }
            }
        });

        ListView listView = mListView.getRefreshableView();
        listView.setEmptyView(findViewById(R.id.conversation_empty_view));
        // Stacking from the bottom keeps the newest rows next to the input bar even when the list
        // is shorter than the screen.
        listView.setStackFromBottom(true);
        listView.setAdapter(mAdapter);

        mTalkBtn = (Button) findViewById(R.id.btnPushToTalk);

        mTalkBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Finger down starts a press and finger up or cancel ends it, so recording lasts
                // only while the button is held; a cancel, such as the finger sliding off, also
                // ends it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ConversationActivity.this.onPushPressed("ptt-btn");
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onPushReleased();
                        break;
                }

                // Returning false leaves the event unconsumed, so the button still runs its own
                // default touch handling.
                return false;
            }
        });

        mSendTextBtn = (Button) findViewById(R.id.btnSendText);
        mSendTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundGateService != null && v != null) {
                    EditText editText = (EditText) findViewById(R.id.txtMessage);
                    String text = editText.getText().toString();

                    FlurryManager.logEvent("send-text-btn-pressed", "text-msg-len",
                            String.valueOf(text.length()));

                    // The trimmed check rejects whitespace-only input: "   " is logged and
                    // skipped, while " hi " is sent unchanged.
                    if (!StringUtils.isEmpty(text) && !StringUtils.isEmpty(text.trim())) {
                        // The message is stored, then sent, then shown; doAddMessage posts the
                        // list update to the UI thread.
                        Message msg = MessageFactory.newTextMessage(mBoundStorageService.getMyself(), text, mGroup.getId());
                        mBoundStorageService.addMessage(msg);
                        mBoundGateService.sendMessage(msg);

                        doAddMessage(msg);
                        // The field is cleared only after a successful send, so rejected input
                        // stays in the field.
                        editText.setText("");
                    } else {
                        Logger.d("Skip sending empty message: " + text);
                    }
                }
            }
        });

        mTimerTextView = (TimerTextView) findViewById(R.id.txt_recording_time);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen ends any recording in progress and cancels its timers.
        onPushReleased();

        if (mBoundMediaService != null) {
            // Stopping here sets mWasPlayingStopped so the finished callback does not start the
            // next voice message while the activity is stopped.
            mBoundMediaService.stopPlaying();
            mWasPlayingStopped = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // When the setting is on, volume-down is consumed as the talk button. A repeat count
            // of 0 means holding the key triggers only one press, not one per auto-repeat. When
            // the setting is off, it returns false without calling super.
            if (mSettings != null && mSettings.getBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON)) {
                if (event.getRepeatCount() == 0) {
                    onPushPressed("volume-btn");
                }

                result = true;
            } else {
                result = false;
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mSettings != null && mSettings.getBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON)) {
                // Key up mirrors onKeyDown: with the setting on, releasing volume-down ends the
                // press.
                onPushReleased();

                result = true;
            } else {
                result = false;
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBoundMediaService != null) {
            mBoundMediaService.stopPlaying();
            mWasPlayingStopped = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the input mode is saved; the group itself comes back from the intent extra in
        // onCreate.
        savedInstanceState.putBoolean("TextMode", mTextMode);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved flag is read into a local. If it is true, toggleInputMode switches the freshly
        // built voice layout to text mode and sets the field to true.
        boolean mTextMode = savedInstanceState.getBoolean("TextMode");

        if (mTextMode) {
            toggleInputMode();
        }
    }

    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();

        // Skipped while finishing. The loaded messages arrive in onMessagesLoaded; text-only
        // messages are marked read because opening the chat counts as seeing them.
        if (!isFinishing()) {
            mBoundStorageService.loadMessages(mGroup.getId());
            mBoundStorageService.setTextOnlyMessagesReadStatus(mGroup.getId());
        }
    }

    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        super.onGateServiceConnected(service);

        // When storage holds nothing for this group and the gate is connected, the first history
        // page is requested, anchored at the current time. mIsLoadingFromHistory is set first so
        // onMessagesLoaded treats the result as a history load.
        if (mBoundStorageService.getMessagesCountForGroup(mGroup) == 0 && mBoundGateService.isConnected()) {
            mIsLoadingFromHistory = true;
            mBoundGateService.loadHistoryPortion(System.currentTimeMillis(), PTTConstants.HISTORY_PORTION_LIMIT, mGroup);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.conversation_activity_options_menu, menu);
        mVoiceTextToggleMenuItem = menu.findItem(R.id.conversation_opts_menu_toogle_voice_text);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isBoundConnected = mBoundGateService != null && mBoundGateService.isConnected();
        // While recording, every item is disabled. Add, set-topic and close also need a connected
        // gate service.
        menu.findItem(R.id.conversation_opts_menu_toogle_voice_text).setEnabled(!mIsRecording);

        // Read-only groups lose the add and set-topic items entirely instead of just having them
        // greyed out.
        if (!mGroup.isReadOnly()) {
            menu.findItem(R.id.conversation_opts_menu_add).setEnabled(!mIsRecording && !mGroup.isReadOnly() && isBoundConnected);
            menu.findItem(R.id.conversation_opts_menu_set_topic).setEnabled(!mIsRecording && !mGroup.isReadOnly() && isBoundConnected);
        } else {
            menu.removeItem(R.id.conversation_opts_menu_add);
            menu.removeItem(R.id.conversation_opts_menu_set_topic);
        }

        menu.findItem(R.id.conversation_opts_menu_mark_all_as_seen).setEnabled(!mIsRecording);
        menu.findItem(R.id.conversation_opts_menu_group_info).setEnabled(!mIsRecording);
        menu.findItem(R.id.conversation_opts_menu_close).setEnabled(!mIsRecording && isBoundConnected);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.conversation_opts_menu_toogle_voice_text:
                // The mode switch is ignored during a recording, matching the disabled menu item.
                // The event name records the mode being switched to.
                if (!mIsRecording) {
                    FlurryManager.logEvent(mTextMode ? "menu-to-voice" : "menu-to-keyboard");
                    toggleInputMode();
                }

                break;
            case R.id.conversation_opts_menu_add:
                FlurryManager.logEvent("menu-add-to-chat", "source", FLURRY_SOURCE_PARAM_VALUE);
                startActivityWithGroupParameter(AddParticipantsActivity.class, mGroup);
                break;
            case R.id.conversation_opts_menu_set_topic:
                FlurryManager.logEvent("menu-set-topic", "source", FLURRY_SOURCE_PARAM_VALUE);
                showSetChatTopicDialog();
                break;
            case R.id.conversation_opts_menu_mark_all_as_seen:
                FlurryManager.logEvent("menu-mark-all-in-chat-as-seen", "source", FLURRY_SOURCE_PARAM_VALUE);
                // Storage is updated first, then the unread counters are reset on the UI thread so
                // the rows redraw as seen.
                mBoundStorageService.setMessagesReadStatus(mGroup.getId());

                PTTApp.getInstance().runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapterData.resetAllUnreadCounters();
                        mAdapter.notifyDataSetChanged();
                    }
                });

                break;
            case R.id.conversation_opts_menu_group_info:
                FlurryManager.logEvent("menu-group-info", "source", FLURRY_SOURCE_PARAM_VALUE);
                startActivityWithGroupParameter(GroupInfoActivity.class, mGroup);
                break;
            case R.id.conversation_opts_menu_close:
                FlurryManager.logEvent("menu-leave-chat", "source", FLURRY_SOURCE_PARAM_VALUE);
                showCloseChatConfirmation();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Each handled item returns true; unknown ids fall through to super.
        return true;
    }

    @Override
    public void onBackPressed() {
        Logger.d("+ " + this.getClass().getSimpleName() + ".onBackPressed();");

        // Result code 1 with "reload" true, the same result doLeaveConversation sets, so the
        // caller can refresh its list.
        setResult(1, new Intent().putExtra("reload", true));
        super.onBackPressed();
    }

    @Override
    public void onMessagesLoaded(final List<Message> messages) {
        super.onMessagesLoaded(messages);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // wasEmpty is captured before filling. It scrolls to the end unless this is a
                // history load into a list that already had rows. For example, a first load of 20
                // messages scrolls down, but a pull-to-refresh on 20 shown rows keeps the
                // position.
                boolean wasEmpty = mAdapterData.getItemsCount() == 0;

                mAdapterData.fillItems(messages);
                mAdapter.notifyDataSetChanged();

                if (!mIsLoadingFromHistory || wasEmpty) {
                    mListView.scrollToEnd();
                }

                mIsLoadingFromHistory = false;

                // The group's last-modified time only moves forward. For example, with
                // lastModified 1000 and a last message created at 1500, both the field and storage
                // become 1500; a last message at 900 changes nothing.
                if (messages.size() > 0) {
                    long lastMessageCreationDate = messages.get(messages.size() - 1).getCreationDateUTC();

                    if (mGroup.getLastModified() < lastMessageCreationDate) {
                        mGroup.setLastModified(lastMessageCreationDate);
                        mBoundStorageService.updateGroupLastModified(mGroup.getId(), mGroup.getLastModified());
                    }
                }
            }
        });
    }

    @Override
    public void messageSendStatusChanged(final String messageId) {
        super.messageSendStatusChanged(messageId);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // The status is found by message id; the row redraws after the data update.
                mAdapterData.updateSendStatus(messageId);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void messageVoiceStatusChanged(final String messageId, final MessageVoiceStatus status) {
        super.messageVoiceStatusChanged(messageId, status);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.updateVoiceStatus(messageId, status);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMessage(final Message msg) {
        super.onMessage(msg);

        // Messages for other groups are only handled by super. Text messages for this chat are
        // marked read at once because they appear on the open screen.
        if (msg.getGroupId().equals(mGroup.getId())) {
            if (msg.getType() == MessageType.TEXT) {
                msg.setReadStatus(true);
                mBoundStorageService.setMessageReadStatus(msg.getId());
            }

            doAddMessage(msg);

            // Auto-play happens only for live voice messages (not wasInPush), and only when
            // nothing is playing or recording, so an incoming message never cuts into a playback
            // or a recording in progress.
            if (msg.getType() == MessageType.VOICE && !mBoundMediaService.isPlaying() && !mBoundMediaService.isRecording() && !msg.wasInPush()) {
                FlurryManager.logEvent("voice-play-started", "source", "incoming-live-msg");

                if (mSettings.getBooleanProperty(BooleanSettingKeys.PLAY_SOUND_ENABLED)) {
                    // With the play sound on, a marker sound plays first. Its completion listener
                    // frees the player, then starts the message, so the two never overlap.
                    MediaPlayer mp = MediaPlayer.create(ConversationActivity.this, R.raw.voice_marker_live_message_received);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            play(msg, 0);
                        }
                    });
                } else {
                    play(msg, 0);
                }
            }
        }
    }

    @Override
    public void onHistoryLoaded(List<Message> messages) {
        super.onHistoryLoaded(messages);

        // An empty page sets mIsHistoryEmpty, so later pulls end at once in onRefresh.
        mIsHistoryEmpty = messages.size() == 0;

        if (mBoundStorageService != null) {
            // Reloads the group from storage. The result goes through onMessagesLoaded, where
            // mIsLoadingFromHistory, still true, keeps the scroll position.
            mBoundStorageService.loadMessages(mGroup.getId());
        }

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Always ends the pull-to-refresh spinner, even when the page was empty or storage
                // is unbound.
                mListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onPlayingProgress(Message msg) {
        super.onPlayingProgress(msg);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPlayingFinished(final Message msg) {
        super.onPlayingFinished(msg);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // The finished message is marked COMPLETE before deciding what comes next.
                mAdapterData.updateVoiceStatus(msg.getId(), MessageVoiceStatus.COMPLETE);

                // Auto-advance runs only when playback ended by itself. After stop(), or after
                // play() replaced a running message, the flag is set, so this step is skipped and
                // the flag is cleared for the next playback.
                if (!mWasPlayingStopped) {
                    Message nextMsg = mAdapterData.getNextVoiceMessage(msg);

                    if (nextMsg != null) {
                        FlurryManager.logEvent("voice-play-started", "source", "next-voice-msg");
                        play(nextMsg, 0);
                    } else {
                        // No later voice message exists, so the talk button returns from its stop
                        // look to push-to-talk.
                        mTalkBtn.setBackgroundResource(R.drawable.conversation_button);
                        mTalkBtn.setText(R.string.push_to_talk_button_text);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                mWasPlayingStopped = false;
            }
        });
    }

    @Override
    public void onPlayingError(final Message msg) {
        super.onPlayingError(msg);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Unlike onPlayingFinished, this ignores mWasPlayingStopped. After clearing the
                // playing state it moves to the next voice message, or resets the talk button when
                // there is none.
                mAdapterData.clearPlayingFlagAndProgress();

                Message nextMsg = mAdapterData.getNextVoiceMessage(msg);

                if (nextMsg != null) {
                    FlurryManager.logEvent("voice-play-started", "source", "next-voice-msg-after-prev-error");
                    play(nextMsg, 0);
                } else {
                    mTalkBtn.setBackgroundResource(R.drawable.conversation_button);
                    mTalkBtn.setText(R.string.push_to_talk_button_text);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onRecordingFinished(long duration) {
        super.onRecordingFinished(duration);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Only redraws the rows, so the recorded message shows its new state.
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRecordDownloaded(long duration) {
        super.onRecordDownloaded(duration);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRecordUploaded() {
        super.onRecordUploaded();

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRecordingError() {
        super.onRecordingError();

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // A recording failure is handled like a release: the UI is restored, the timers
                // are cancelled and mIsRecording is cleared.
                onPushReleased();
            }
        });
    }

    @Override
    public void play(Message msg, int startPosition) {
        // Does nothing while the media service is unbound. The talk button becomes a stop button
        // for the length of the playback.
        if (mBoundMediaService != null) {
            Logger.v("ConversationActivity > play");
            mTalkBtn.setBackgroundResource(R.drawable.conversation_stop_button);
            mTalkBtn.setText(R.string.push_to_talk_button_text_stop);

            // A running playback is stopped first and flagged, so its finished callback does not
            // chain on to another message.
            if (mBoundMediaService.isPlaying()) {
                mBoundMediaService.stopPlaying();
                mWasPlayingStopped = true;
            }

            mBoundMediaService.startPlaying(msg, startPosition);

            // Starting playback marks the message read both in memory and in storage.
            msg.setReadStatus(true);
            mBoundStorageService.setMessageReadStatus(msg.getId());

            // Scrolls the list so the row now playing is in view.
            mListView.scrollToPosition(mAdapterData.indexOfItem(msg));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void stop(Message msg) {
        if (mBoundMediaService != null) {
            Logger.v("ConversationActivity > stop");
            mTalkBtn.setBackgroundResource(R.drawable.conversation_button);
            mTalkBtn.setText(R.string.push_to_talk_button_text);

            // msg may be null, for example when the selected row lookup in onPushPressed finds
            // nothing; only then is the per-message flag left alone.
            if (msg != null) {
                msg.setIsPlaying(false);
            }

            mBoundMediaService.stopPlaying();

            // Flagged so onPlayingFinished does not start the next message after a deliberate
            // stop.
            mWasPlayingStopped = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void contactAvatarUpdated(final String contactId, final String hash) {
        super.contactAvatarUpdated(contactId, hash);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Rows are matched by contact id and get the new avatar hash.
                mAdapterData.updateAvatar(contactId, hash);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void groupContactsUpdated(final Group group) {
        super.groupContactsUpdated(group);

        // Only updates for the open group are applied. The participants are copied into mGroup and
        // the title is reset from the group's display topic on the UI thread.
        if (mGroup.getId().equals(group.getId())) {
            mGroup.setParticipants(group.getParticipants());

            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().setTitle(group.getDisplayTopic());
                }
            });
        }
    }

    @Override
    public void groupTopicChanged(final Group group) {
        super.groupTopicChanged(group);

        if (mGroup.getId().equals(group.getId())) {
            // Copies the new topic into mGroup; this is also how a topic set through
            // onDialogPositiveClick reaches the action bar title.
            mGroup.setTopic(group.getTopic());

            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().setTitle(group.getDisplayTopic());
                }
            });
        }
    }

    private void toggleInputMode() {
        EditText editText = (EditText) findViewById(R.id.txtMessage);

        // The toggle icon always shows the other mode: the keyboard icon while in voice mode, the
        // microphone while typing. Leaving text mode hides the soft keyboard.
        if (mTextMode) {
            if (mVoiceTextToggleMenuItem != null) {
                mVoiceTextToggleMenuItem.setIcon(R.drawable.menu_icon_keyboard);
            }

            mTalkBtn.setVisibility(View.VISIBLE);
            editText.setVisibility(View.GONE);
            mSendTextBtn.setVisibility(View.GONE);
            hideKeyboard(editText);
        } else {
            if (mVoiceTextToggleMenuItem != null) {
                mVoiceTextToggleMenuItem.setIcon(R.drawable.menu_icon_microphone);
            }

            mTalkBtn.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            mSendTextBtn.setVisibility(View.VISIBLE);
            editText.requestFocus();
            showKeyboard(editText);
        }

        // Flipped last so both branches above read the mode being left.
        mTextMode = !mTextMode;
    }

    public void hideKeyboard(View afield) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(afield.getWindowToken(), 0);
    }

    /**
     * The focus request and showSoftInput run in a runnable passed to runInUIThread, not inline.
     * The manager is null-checked before use.
     */
    public void showKeyboard(final View afield) {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                afield.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                if (mgr != null) {
                    mgr.showSoftInput(afield, 0);
                }
            }
        });
    }

    private void showCloseChatConfirmation() {
        new CloseChatConfirmDialog(mGroup).showNow(getSupportFragmentManager());
    }

    private void showSetChatTopicDialog() {
        new SetChatTopicDialog(mGroup).showNow(getSupportFragmentManager());
    }

    /**
     * Closes the group on the gate, removes it from local storage, then finishes with the same
     * reload result as onBackPressed.
     */
    private void doLeaveConversation(Group chat) {
        mBoundGateService.closeGroup(chat);
        mBoundStorageService.removeGroup(chat);

        setResult(1, new Intent().putExtra("reload", true));
        finish();
    }

    /**
     * Every new message, sent or received, goes through here; the list always scrolls to the end
     * so the new row is visible.
     */
    private void doAddMessage(final Message msg) {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.addItem(msg);
                mAdapter.notifyDataSetChanged();
                mListView.scrollToEnd();
            }
        });
    }

    public Group getGroup() {
        return mGroup;
    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);

        // The new topic is written to the dialog's group and sent to the gate. The title is not
        // changed here; groupTopicChanged sets it when the change is reported back.
        if (dialog instanceof SetChatTopicDialog) {
            SetChatTopicDialog dlg = (SetChatTopicDialog) dialog;

            String newTopic = dlg.getTopicEditText().getText().toString();

            dlg.getGroup().setTopic(newTopic);
            mBoundGateService.setTopic(dlg.getGroup());
        } else if (dialog instanceof CloseChatConfirmDialog) {
            CloseChatConfirmDialog dlg = (CloseChatConfirmDialog) dialog;

            // Leaving runs only after the user confirms in the dialog.
            doLeaveConversation(dlg.getChat());
        }
    }

    private void onPushPressed(final String flurrySource) {
        Logger.v("ConversationActivity > onPushPressed");

        // A press starts recording only when nothing is playing or recording; otherwise the same
        // press acts as a stop button for playback.
        if (!mBoundMediaService.isPlaying() && !mBoundMediaService.isRecording()) {
            // Set before prepareForRecording so the menu and doStartRecording already see the
            // press.
            mIsRecording = true;
            FlurryManager.logEvent("voice-recording-started", "source", flurrySource);

            // When the recording sound is on, recording begins after the marker sound completes.
            // Otherwise it begins after START_RECORDING_DELAY. Either way the recording UI is
            // shown right away by doUpdateUIForRecording.
            if (mBoundMediaService.prepareForRecording()) {
                if (mSettings.getBooleanProperty(BooleanSettingKeys.RECORDING_SOUND_ENABLED)) {
                    MediaPlayer mp = MediaPlayer.create(ConversationActivity.this, R.raw.voice_marker_recording_started);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            doStartRecording();
                        }
                    });
                } else {
                    mRecordingStartTimer = new Timer("startRecordingTimer");
                    mRecordingStartTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            PTTApp.getInstance().runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null timer means onPushReleased ran during the delay, so
                                    // recording does not start.
                                    if (mRecordingStartTimer != null) {
                                        doStartRecording();
                                    }
                                }
                            });
                        }
                    }, PTTConstants.START_RECORDING_DELAY);
                }

                doUpdateUIForRecording();
            }
        } else {
            // Stops playback using the list's currently selected row as the message.
            stop(mAdapterData.getItem(mListView.getRefreshableView().getSelectedItemPosition()));
            FlurryManager.logEvent("voice-play-stoped", "source", flurrySource);
        }
    }

    private void doUpdateUIForRecording() {
        mTalkBtn.setText(R.string.push_to_talk_button_text_stop);

        mRecordingPanel.setVisibility(View.VISIBLE);

        mTimerTextView.clearTimer();
        // The home button stays disabled until onPushReleased re-enables it.
        disableActionBar();
    }

    private void doStartRecording() {
        // If the user let go during the start sound or delay, mIsRecording is already false and
        // nothing starts.
        if (mIsRecording) {
            mTimerTextView.startTimer();

            // Stops the recording automatically once the 60 second length limit is reached
            mRecordingStopTimer = new Timer("stopRecordingTimer");
            mRecordingStopTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PTTApp.getInstance().runInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null timer means the user already released before the limit fired.
                            if (mRecordingStopTimer != null) {
                                onPushReleased();

                                FlurryManager.logEvent("voice-len-limit-reached");

                                SafeToast.showToastAnyThread(getString(R.string.voice_message_length_limit_reached, 60));

                                MediaPlayer mp = MediaPlayer.create(ConversationActivity.this, R.raw.voice_marker_msg_length_limit_reached);
                                mp.start();
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                            }
                        }
                    });
                }
            }, PTTConstants.MAX_RECORDING_TIME);

            // A new voice message is created and recorded into, then stored and added to the list
            // while recording is still in progress.
            Message msg = MessageFactory.newVoiceMessage(mBoundStorageService.getMyself(), mGroup.getId());

            mBoundMediaService.startRecording(msg);

            mBoundStorageService.addMessage(msg);
            doAddMessage(msg);
        }
    }

    private void onPushReleased() {
        // Called from onStop, key up, touch up or cancel, recording errors and the limit timer, so
        // it runs whether or not a recording is active. UI changes happen only while the media
        // service is bound.
        if (mBoundMediaService != null) {
            mBoundMediaService.stopRecording();

            mTalkBtn.setBackgroundResource(R.drawable.conversation_button);
            mTalkBtn.setText(R.string.push_to_talk_button_text);

            mRecordingPanel.setVisibility(View.GONE);
            enableActionBar();
        }

        // Both timers are cancelled, purged and nulled. The null is what their queued runnables
        // check, so nothing starts or stops after a release.
        if (mRecordingStopTimer != null) {
            mRecordingStopTimer.cancel();
            mRecordingStopTimer.purge();
            mRecordingStopTimer = null;
        }

        if (mRecordingStartTimer != null) {
            mRecordingStartTimer.cancel();
            mRecordingStartTimer.purge();
            mRecordingStartTimer = null;
        }

        mIsRecording = false;
    }

    private void enableActionBar() {
        // Paired with disableActionBar; the two are called only by the recording start and release
        // paths.
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void disableActionBar() {
        getSupportActionBar().setHomeButtonEnabled(false);
    }
}
