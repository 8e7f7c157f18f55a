/*
 * Runs one group chat screen: it lists the group's messages, sends typed text, records voice
 * messages through a push-to-talk or hands-free button, and plays incoming voice messages one
 * after another. Messages come in pages, first from local storage and then, once storage has none,
 * from the server's history. Pull-to-refresh asks for the next page from whichever source is
 * active. Storage, gate and media service callbacks arrive through overridden base-activity hooks,
 * which push their UI work through PTTApp.runInUIThread onto a shared ConversationAdapterData
 * behind the list adapter. Recording is driven by a small state machine of flags and timers:
 * press, an optional start sound or delay, recording, then release by the user, a 60-second limit
 * or an error.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.core.priority_settings.BooleanPrioritySettingKeys;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.media_service.media_errors.MediaError;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageFactory;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.LongSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NotificationCenter;
import ag.shape.groupvox.base.utils.UIUtils;
import ag.shape.groupvox.base.visual.adapters.conversation.ConversationAdapter;
import ag.shape.groupvox.base.visual.adapters.conversation.ConversationAdapterData;
import ag.shape.groupvox.base.visual.base.BaseDialog;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.components.AutoScrollListView;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.components.TimerTextView;
import ag.shape.groupvox.base.visual.dialogs.ChatWebLinkConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.CloseChatConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.InviteWallPostConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.SetChatTopicDialog;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class ConversationActivity extends PTTBaseActivity implements IMediaActivity, BaseDialog.BaseDialogListener {
    private final static String FLURRY_SOURCE_PARAM_VALUE = "ConversationMenu";

    /**
     * Shared by the adapter and by every callback below; each change to it is followed by
     * notifyDataSetChanged so the list redraws.
     */
    private final ConversationAdapterData mAdapterData = new ConversationAdapterData();
    private final ConversationAdapter mAdapter = new ConversationAdapter(this, mAdapterData, this);

    /**
     * Pending timer that shows the wall-post suggestion dialog after a user-released recording;
     * null when none is scheduled.
     */
    private Timer mSuggestWallPostTimer;

    // UI
    private AutoScrollListView mListView;
    private Group mGroup;
    /**
     * True while the text field and send button replace the talk button; flipped only by
     * toggleInputMode and saved across recreation under "TextMode".
     */
    private boolean mTextMode;
    private TextView mEmptyText;

    private MenuItem mVoiceTextToggleMenuItem;
    private MenuItem mMuteMenuItem;
    /**
     * Read once in onCreate from a priority setting. It decides which button layout is shown and
     * whether the talk button records while held or toggles on each click.
     */
    private boolean mIsTalkBtnInPttMode;
    private Button mTalkBtn;
    /**
     * Hands-free mode only: true between the click that starts recording and the click or
     * volume-key release that ends it.
     */
    private boolean mHandsFreeModeBtnPressed;
    private ImageButton mSendTextBtn;
    private ViewGroup mRecordingPanel;
    private TimerTextView mTimerTextView;
    /**
     * True from the moment a press starts recording until onTalkBtnReleased. doStartRecording
     * checks it, so a release during the start delay cancels the recording.
     */
    private boolean mIsRecording;
    /**
     * Non-null only while the 500 ms delay before recording is pending; its delayed task does
     * nothing once this has been cleared.
     */
    private Timer mRecordingStartTimer;

    private MediaPlayer mLiveMsgReceivedMP;
    private MediaPlayer mRecordingStartedMP;
    /**
     * Non-null while a recording runs under its 60-second limit; the limit task checks it so that
     * a recording released earlier is not stopped a second time.
     */
    private Timer mRecordingStopTimer;
    private MediaPlayer mVoiceLenLimitReachedMP;

    /**
     * Random per-instance id passed to storage loads, so onMessagesLoaded can drop results that
     * were requested by other activity instances.
     */
    private String mActivityId;
    /**
     * Chooses the pull-to-refresh source: false pages from local storage, true pages from the
     * server history. It switches to true once storage is exhausted or empty and is never switched
     * back.
     */
    private boolean mIsLoadingFromHistory = false;
    /**
     * Set when a server history page comes back empty; after that, pull-to-refresh stops asking
     * the server.
     */
    private boolean mIsHistoryEmpty;
    /**
     * Guards against a second storage request while one is outstanding; set by
     * loadMessagesPortionFromStorage and cleared when its result is applied.
     */
    private boolean mLoadingFromStorage;

    // when play is paused by starting record or other play, we don't want to auto play next message
    private boolean mWasPlayingStopped;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new UUID per creation, so a recreated activity ignores message loads requested by its
        // predecessor.
        mActivityId = UUID.randomUUID().toString();
        UIUtils.makeWindowKeepScreenOn(getWindow());

        // The intent must carry a non-empty "groups" list; only its first group is shown. mGroup
        // is still null here, so the equality check always assigns it.
        final ArrayList<Group> groups = getIntent().getParcelableArrayListExtra("groups");
        final Group group = groups.get(0);
        if (!group.equals(mGroup)) {
            mGroup = group;
        }

        setContentView(R.layout.activity_conversation);
        getSupportActionBar().setTitle(mGroup.getDisplayTopic());

        mRecordingPanel = (ViewGroup) findViewById(R.id.pnlRecording);

        mListView = (AutoScrollListView) findViewById(R.id.lstConversations);
        // Pull-to-refresh loads older messages. Every branch that does not start a load completes
        // the refresh at once, otherwise the spinner would never stop.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (mIsLoadingFromHistory) {
                    // A server page is requested only when authorized, at least one message is
                    // shown (its date is the anchor) and the server has not already returned an
                    // empty page.
                    if (mBoundGateService != null && mBoundGateService.isAuthorized() && mAdapterData.getItemsCount() > 0 && !mIsHistoryEmpty) {
                        FlurryManager.logEvent("user-load-history", "currentItemsCount", String.valueOf(mAdapterData.getItemsCount()));
                        // Asks for up to 50 messages older than the oldest shown item (index 0,
                        // since the list is sorted oldest first); onHistoryLoaded receives them.
                        mBoundGateService.loadHistoryPortion(mAdapterData.getItem(0).getCreationDateUTC(), (short) 50, mGroup);
                    } else {
                        mListView.onRefreshComplete();
                    }
                } else if (mBoundStorageService != null && !mLoadingFromStorage) {
                    loadMessagesPortionFromStorage();
                } else {
                    mListView.onRefreshComplete();
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // mark visible text messages as read
                for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount - 1/*without last 'loading...' in view*/; i++) {
                    Message msg = mAdapterData.getItem(i);
                    // Only unread TEXT messages are marked here; voice messages become read when
                    // played. getItem may return null for rows outside the data, which the null
                    // check skips.
                    if (msg != null && msg.getType() == MessageType.TEXT && !msg.isRead()) {
                        msg.setReadStatus(true);
                        // The in-memory flag is set first, so later scroll events skip the message
                        // and the storage call is not repeated for it.
                        mBoundStorageService.setMessageReadStatus(msg.getId());
                    }
                }
            }
        });

        ListView listView = mListView.getRefreshableView();

        // Show loading view while the list is loading
        listView.setEmptyView(findViewById(R.id.conversation_empty_view));

        // Stacking from the bottom keeps the newest messages, which are at the end of the data, in
        // view.
        listView.setStackFromBottom(true);
        listView.setAdapter(mAdapter);

        mEmptyText = (TextView) findViewById(R.id.conversation_empty_text);
        mIsTalkBtnInPttMode = PTTApp.getInstance().getPrioritySetting().getBooleanPrioritySetting(BooleanPrioritySettingKeys.USE_TALK_BUTTON_AS_PTT);

        // Exactly one of the two talk buttons is visible, matching the mode read above.
        findViewById(R.id.talkBtnInPTTMode).setVisibility(mIsTalkBtnInPttMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.talkBtnHandsFreeMode).setVisibility(mIsTalkBtnInPttMode ? View.GONE : View.VISIBLE);

        mTalkBtn = (Button) findViewById(mIsTalkBtnInPttMode ? R.id.talkBtnInPTTMode : R.id.talkBtnHandsFreeMode);
        if (mIsTalkBtnInPttMode) {
            // PTT mode: holding the button records and lifting it releases. Returning false lets
            // the button's own touch handling still run.
            mTalkBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            onTalkBtnPressed("ptt-btn");
                            break;
                        case MotionEvent.ACTION_UP:
                            // Any other action, such as ACTION_CANCEL, is ignored, so only a real
                            // finger lift ends the recording.
                            onTalkBtnReleased(true);
                            break;
                    }
                    return false;
                }
            });
        } else {
            // Hands-free mode: each click toggles between starting and ending a recording, tracked
            // by mHandsFreeModeBtnPressed.
            mTalkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mHandsFreeModeBtnPressed) {
                        onTalkBtnPressed("hands-free-btn");
                    } else {
                        onTalkBtnReleased(true);
                    }
                }
            });
        }

        mHandsFreeModeBtnPressed = false;
        // Puts the button into its idle text and background before any service is bound.
        doUpdateTalkButtonUI(mHandsFreeModeBtnPressed);

        mSendTextBtn = (ImageButton) findViewById(R.id.btnSendText);
        mSendTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent until the gate service is bound; the typed text is then left in
                // place.
                if (mBoundGateService != null && view != null) {
                    final EditText editText = (EditText) findViewById(R.id.txtMessage);
                    final String text = editText.getText().toString();

                    FlurryManager.logEvent("send-text-btn-pressed", "text-msg-len", String.valueOf(text.length()));

                    // it's forbidden to send empty text messages (like just spaces or tabs) to server
                    if (!StringUtils.isEmpty(text) && !StringUtils.isEmpty(text.trim())/*check after trim*/) {
                        // The order is store locally, send to the server, then show in the list
                        // scrolled to the end; the send status shown in the list is later updated
                        // by messageSendStatusChanged.
                        Message msg = MessageFactory.newTextMessage(mBoundStorageService.getMyself(), text, mGroup.getId());
                        mBoundStorageService.addMessage(msg);
                        mBoundGateService.sendMessage(msg);
                        doAddMessage(msg, true);
                        editText.setText("");
                    } else {
                        Logger.d("Skip sending empty message: " + text);
                    }
                }
            }
        });

        mTimerTextView = (TimerTextView) findViewById(R.id.txt_recording_time);
    }

    /**
     * Requests up to 100 stored messages, passing the current count minus one as the position;
     * with an empty list that is -1. Results return asynchronously through onMessagesLoaded,
     * tagged with mActivityId.
     */
    private void loadMessagesPortionFromStorage() {
        mBoundStorageService.loadMessages(mActivityId, mGroup.getId(), mAdapterData.getItemsCount() - 1, 100);
        // Stays true until onMessagesLoaded applies a matching result; while it is true,
        // pull-to-refresh does not issue another storage load.
        mLoadingFromStorage = true;
    }

    /**
     * Creates the three marker sound players for the visible period. MediaPlayer.create returns
     * null on failure, which is why every use checks for null.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The warnings flag a player left over from a start without a matching onStop; the old
        // player is simply overwritten.
        if (mLiveMsgReceivedMP != null) Logger.w("WARN - mLiveMsgReceivedMP is NOT null before creating new one, in onStart() method");
        mLiveMsgReceivedMP = MediaPlayer.create(this, R.raw.voice_marker_live_message_received);

        if (mRecordingStartedMP != null) Logger.w("WARN - mRecordingStartedMP is NOT null before creating new one, in onStart() method");
        mRecordingStartedMP = MediaPlayer.create(this, R.raw.voice_marker_recording_started);

        if (mVoiceLenLimitReachedMP != null) Logger.w("WARN - mVoiceLenLimitReachedMP is NOT null before creating new one, in onStart() method");
        mVoiceLenLimitReachedMP = MediaPlayer.create(this, R.raw.voice_marker_msg_length_limit_reached);
    }

    /**
     * Leaving the screen ends any recording and playback and frees the marker players that onStart
     * created.
     */
    @Override
    public void onStop() {
        super.onStop();

        // releasing only record button
        onTalkBtnReleased(false);
        stopSuggestWallPostTimer();

        if (mBoundMediaService != null) {
            mBoundMediaService.stopPlaying();
            // Flagging the stop makes the next onPlayingFinished skip auto-playing the following
            // voice message.
            mWasPlayingStopped = true;
        }

        releaseAudioPlayer(mLiveMsgReceivedMP);
        mLiveMsgReceivedMP = null;

        releaseAudioPlayer(mRecordingStartedMP);
        mRecordingStartedMP = null;

        releaseAudioPlayer(mVoiceLenLimitReachedMP);
        mVoiceLenLimitReachedMP = null;
    }

    /**
     * Each player is released inside its own try, so one failing release does not prevent the
     * others.
     */
    private void releaseAudioPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ex) {
                Logger.e("Can't release media player", ex);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed;
        // With the setting on, the volume-down key acts as the talk button and its event is always
        // consumed, so it no longer changes the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mSettings != null && mSettings.getBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON)) {
            // Only the first key-down event counts; the repeats sent while the key is held are
            // ignored. In hands-free mode key-down does nothing and the key-up handler does the
            // toggling.
            if (event.getRepeatCount() == 0) {
                if (mIsTalkBtnInPttMode) {
                    onTalkBtnPressed("volume-btn");
                }
            }
            eventConsumed = true;
        } else {
            eventConsumed = super.onKeyDown(keyCode, event);
        }
        return eventConsumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventConsumed;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mSettings != null && mSettings.getBooleanProperty(BooleanSettingKeys.USE_VOLUME_DOWN_AS_PTT_BUTTON)) {
            if (mIsTalkBtnInPttMode) {
                onTalkBtnReleased(true);
            } else {
                if (mHandsFreeModeBtnPressed) {
                    onTalkBtnReleased(true);
                } else {
                    onTalkBtnPressed("volume-btn-hands-free");
                }
            }
            eventConsumed = true;
        } else {
            eventConsumed = super.onKeyUp(keyCode, event);
        }
        return eventConsumed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Playback is stopped again here, in case a callback started it after onStop.
        if (mBoundMediaService != null) {
            mBoundMediaService.stopPlaying();
            mWasPlayingStopped = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("TextMode", mTextMode);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // onCreate leaves mTextMode false, so a single toggle restores text mode, while voice mode
        // needs nothing.
        boolean textMode = state.getBoolean("TextMode");
        if (textMode) toggleInputMode();
    }

    /**
     * Runs when local storage is bound; the first page is loaded only if the list is still empty,
     * so a repeated call does not load the same messages twice.
     */
    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();

        if (!isFinishing()) {
            if (mAdapterData.getItemsCount() == 0) {
                loadMessagesPortionFromStorage();
            }

            // finding users first satisfying conditions for making prWallPost
            if (!mSettings.getBooleanProperty(BooleanSettingKeys.USER_SATISFY_CONDITIONS_TO_MAKE_PR_WALL_POST)) {
                boolean newCondition = mBoundStorageService.isSatisfyConditionsToMakePRWallPost();
                if (newCondition) {
                    Logger.v("Users firstly satisfy conditions for prWallPost, saving that state");
                    mSettings.setBooleanProperty(BooleanSettingKeys.USER_SATISFY_CONDITIONS_TO_MAKE_PR_WALL_POST, true);
                }
            }
        }
    }

    /**
     * When storage holds no messages for this group, it switches straight to server history and
     * asks for the 50 newest messages. It does this only if the gate is authorized; otherwise the
     * storage path stays in charge.
     */
    @Override
    public void onGateServiceConnected(GateServiceBinder binder) {
        super.onGateServiceConnected(binder);

        // initial history load - if storage is empty
        if (mBoundStorageService.getMessagesCountForGroup(mGroup.getId()) == 0) {
            if (mBoundGateService.isAuthorized()) {
                mIsLoadingFromHistory = true;
                mBoundGateService.loadHistoryPortion(System.currentTimeMillis(), (short) 50, mGroup);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.conversation_activity_options_menu, menu);

        mVoiceTextToggleMenuItem = menu.findItem(R.id.conversation_opts_menu_toogle_voice_text);
        mMuteMenuItem = menu.findItem(R.id.conversation_opts_menu_mute);
        return true;
    }

    /**
     * Runs each time the menu opens. Every item is disabled while recording, and items that need
     * the server also need an authorized gate.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean connected = mBoundGateService != null && mBoundGateService.isAuthorized();

        // VOICE_TEXT_TOGGLE
        // It's not possible to switch mode while recording
        menu.findItem(R.id.conversation_opts_menu_toogle_voice_text).setEnabled(!mIsRecording);

        // INVITE_CONTACTS
        // It's not possible to invite or set a topic to closed chat
        if (!mGroup.isReadOnly()) {
            menu.findItem(R.id.conversation_opts_menu_add).setEnabled(!mIsRecording && !mGroup.isReadOnly() && connected);
            menu.findItem(R.id.conversation_opts_menu_set_topic).setEnabled(!mIsRecording && !mGroup.isReadOnly() && connected);
        } else {
            menu.removeItem(R.id.conversation_opts_menu_add);
            menu.removeItem(R.id.conversation_opts_menu_set_topic);
        }

        // MARK_ALL_AS_SEEN
        menu.findItem(R.id.conversation_opts_menu_mark_all_as_seen).setEnabled(!mIsRecording);

        // GROUP_INFO
        menu.findItem(R.id.conversation_opts_menu_group_info).setEnabled(!mIsRecording);

        // CLOSE
        menu.findItem(R.id.conversation_opts_menu_close).setEnabled(!mIsRecording && connected);

        // MUTE
        menu.findItem(R.id.conversation_opts_menu_mute).setTitle(mGroup.isMute() ? R.string.menu_unmute : R.string.menu_mute).setEnabled(!mIsRecording);

        // WEB_LINK
        menu.findItem(R.id.conversation_opts_menu_web_link).setEnabled(!mIsRecording);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventConsumed = true;
        int itemId = item.getItemId();
        if (itemId == R.id.conversation_opts_menu_toogle_voice_text) {
            if (!mIsRecording) {
                FlurryManager.logEvent(mTextMode ? "menu-to-voice" : "menu-to-keyboard");
                toggleInputMode();
            }
        } else if (itemId == R.id.conversation_opts_menu_add) {
            FlurryManager.logEvent("menu-add-to-chat", "source", FLURRY_SOURCE_PARAM_VALUE);
            startActivityWithGroupParameter(AddParticipantsActivity.class, mGroup);
        } else if (itemId == R.id.conversation_opts_menu_set_topic) {
            FlurryManager.logEvent("menu-set-topic", "source", FLURRY_SOURCE_PARAM_VALUE);
            showSetChatTopicDialog();
        } else if (itemId == R.id.conversation_opts_menu_mark_all_as_seen) {
            FlurryManager.logEvent("menu-mark-all-in-chat-as-seen", "source", FLURRY_SOURCE_PARAM_VALUE);
            mBoundStorageService.setMessagesReadStatus(mGroup.getId());
            // The storage update is made first; the unread counters shown in the list are then
            // reset on the UI thread.
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mAdapterData.resetAllUnreadCounters();
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else if (itemId == R.id.conversation_opts_menu_group_info) {
            FlurryManager.logEvent("menu-group-info", "source", FLURRY_SOURCE_PARAM_VALUE);
            startActivityWithGroupParameter(ParticipantsActivity.class, mGroup);
        } else if (itemId == R.id.conversation_opts_menu_close) {
            FlurryManager.logEvent("menu-leave-chat", "source", FLURRY_SOURCE_PARAM_VALUE);
            showCloseChatConfirmation();
        } else if (itemId == R.id.conversation_opts_menu_mute) {
            // Mute is toggled on the shared group object, saved to storage, and then the whole
            // list of muted groups is sent to the server, not just this one.
            mGroup.setMute(!mGroup.isMute());
            mBoundStorageService.updateGroupMuteFlag(mGroup.getId(), mGroup.isMute());
            mBoundGateService.sendMuteGroupsList(mBoundStorageService.getMuteGroups());

            // The cached menu item is retitled directly because the menu is not rebuilt after this
            // click.
            mMuteMenuItem.setTitle(mGroup.isMute() ? R.string.menu_unmute : R.string.menu_mute);
            SafeToast.showToastAnyThread(mGroup.isMute() ? getString(R.string.chat_muted_toast) : getString(R.string.chat_unmuted_toast));

            Map<String, String> params = new HashMap<String, String>(2);
            params.put("source", FLURRY_SOURCE_PARAM_VALUE);
            params.put("mute", String.valueOf(mGroup.isMute()));
            FlurryManager.logEvent("menu-group-mute", params);
        } else if (itemId == R.id.conversation_opts_menu_web_link) {
            new ChatWebLinkConfirmDialog(mGroup).showNow(this);
        } else {
            eventConsumed = super.onOptionsItemSelected(item);
        }

        return eventConsumed;
    }

    @Override
    public void onBackPressed() {
        Logger.d("+ " + getClass().getSimpleName() + ".onBackPressed();");
        // Result code 1 with "reload" tells the calling screen to refresh its chat list;
        // doLeaveConversation returns the same result.
        setResult(1, new Intent().putExtra("reload", true));
        super.onBackPressed();
    }

    @Override
    public void onMessagesLoaded(String activityId, String groupId, final List<Message> messages) {
        super.onMessagesLoaded(activityId, groupId, messages);

        // Loads requested by another activity instance or for another group reach this callback
        // too; both ids must match before anything changes.
        if (!StringUtils.equals(activityId, mActivityId)) {
            Logger.d("skipping loaded messages - requestId does not match, mActivityId of this conversation: " + mActivityId);
        } else if (!StringUtils.equals(groupId, mGroup.getId())) {
            Logger.d("skipping loaded messages - groupId does not match, groupId of this conversation: " + mGroup.getId());
        } else {
            // An empty storage page while authorized means storage is exhausted, so paging
            // switches to the server. The anchor is the oldest shown message, or the current time
            // when nothing is shown. When not authorized, the empty page goes to the UI branch and
            // shows the empty-conversation text.
            if (messages.isEmpty() && mBoundGateService != null && mBoundGateService.isAuthorized()) {
                mIsLoadingFromHistory = true;
                long startDate = mAdapterData.getItemsCount() == 0 ? System.currentTimeMillis() : mAdapterData.getItem(0).getCreationDateUTC();
                mBoundGateService.loadHistoryPortion(startDate, (short) 50, mGroup);
            } else {
                PTTApp.getInstance().runInUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messages.isEmpty()) {
                            mEmptyText.setText(R.string.empty_conversation_text);
                        }

                        // Captured before the page is added, so that the refresh-completion check
                        // below sees the state the pull started from.
                        final boolean hadItems = mAdapterData.getItemsCount() != 0;

                        mAdapterData.addMessagesPortion(messages);
                        mAdapter.notifyDataSetChanged();

                        // A negative index means there is nothing unread. Otherwise the list jumps
                        // to the first unread message instead of staying at the bottom.
                        int firstUnreadIndex = mAdapterData.getFirstUnreadMsgPosition();
                        if (firstUnreadIndex >= 0) { //got unread
                            mListView.scrollToPosition(firstUnreadIndex);
                        }

                        if (mAdapterData.getItemsCount() > 0) {
                            // Moves the group's last-modified time forward to the newest message
                            // and never backward. Example: stored 1000 and newest message 1500
                            // gives 1500, saved to storage; newest 900 leaves 1000.
                            long lastMessageCreationDate = mAdapterData.getLastItem().getCreationDateUTC();
                            if (mGroup.getLastModified() < lastMessageCreationDate) {
                                mGroup.setLastModified(lastMessageCreationDate);
                                mBoundStorageService.updateGroupLastModified(mGroup.getId(), mGroup.getLastModified());
                            }
                        }

                        // When unread messages were found, all text messages of the group are
                        // marked read in storage, while the list still shows them as unread.
                        if (firstUnreadIndex >= 0) {
                            mBoundStorageService.setTextOnlyMessagesReadStatus(mGroup.getId());
                        }

                        // Only a pull to refresh needs to be completed, also one on an empty
                        // list; the first load was not started by a pull.
                        if (hadItems || mListView.isRefreshing()) {
                            mListView.onRefreshComplete();
                        }
                        // Cleared last, so that a new pull-to-refresh can start the next storage
                        // page.
                        mLoadingFromStorage = false;
                    }
                });
            }
        }
    }

    @Override
    public void messageSendStatusChanged(final String messageId) {
        super.messageSendStatusChanged(messageId);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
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
        // Messages arrive for every group; only this chat's group is handled here.
        if (msg.getGroupId().equals(mGroup.getId())) {
            // Whether unread messages are already pending decides the rest: if so, the list keeps
            // its scroll position, a notification is posted, and the message is neither marked
            // read nor auto-played.
            final boolean hasUnreadMessages = mAdapterData.hasUnreadMessages();

            doAddMessage(msg, !hasUnreadMessages);

            if (hasUnreadMessages) {
                int unreadCounter = mBoundStorageService.getTotalUnreadCounter();
                NotificationCenter.getInstance().createNewMessageNotification(unreadCounter, msg, mGroup, mSettings);
            }

            if (msg.getType() == MessageType.TEXT) {
                if (!hasUnreadMessages) { // mark read only when there are no unread messages
                    msg.setReadStatus(true);
                    mBoundStorageService.setMessageReadStatus(msg.getId());
                }
            }

            // A live voice message auto-plays only when nothing is playing or recording, it was
            // not already delivered by push, and nothing is unread, so it never cuts into other
            // audio.
            if (msg.getType() == MessageType.VOICE && !mBoundMediaService.isPlaying() && !mBoundMediaService.isRecording() && !msg.wasInPush() && !hasUnreadMessages) {
                FlurryManager.logEvent("voice-play-started", "source", "incoming-live-msg");

                if (mSettings.getBooleanProperty(BooleanSettingKeys.PLAY_SOUND_ENABLED) && mLiveMsgReceivedMP != null) {
                    // Rewinds a marker that is still sounding so it plays from the start. Playback
                    // of the message then waits for the marker's completion callback.
                    if (mLiveMsgReceivedMP.isPlaying()) {
                        mLiveMsgReceivedMP.pause();
                        mLiveMsgReceivedMP.seekTo(0);
                    }
                    mLiveMsgReceivedMP.start();
                    mLiveMsgReceivedMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            play(msg, 0); // play only once sound completed
                        }
                    });
                } else {
                    play(msg, 0);
                }
            }
        }
    }

    @Override
    public void onHistoryLoaded(String groupId, final List<Message> messages) {
        super.onHistoryLoaded(groupId, messages);
        if (groupId.equals(mGroup.getId())) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    boolean wasEmpty = mAdapterData.getItemsCount() == 0;

                    // An empty page marks the server history as exhausted and stops further
                    // history pulls.
                    mIsHistoryEmpty = messages.size() == 0;

                    if (!mIsHistoryEmpty) {
                        mAdapterData.addMessagesPortion(messages);
                        mAdapter.notifyDataSetChanged();

                        // Only the first page scrolls to the newest message; later pages are older
                        // messages, and the scroll position is left alone.
                        if (wasEmpty) {
                            mListView.scrollToEnd();
                        }
                    }

                    // Completed in every case, including an empty page, so the spinner always
                    // stops.
                    mListView.onRefreshComplete();
                }
            });
        }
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
                // The finished message is marked COMPLETE whether or not playback goes on to the
                // next message.
                mAdapterData.updateVoiceStatus(msg.getId(), MessageVoiceStatus.COMPLETE);

                // Auto-advance runs only when playback ended on its own. A stop from play, stop,
                // onStop or onDestroy sets the flag, which suppresses one advance. Example: A is
                // playing when the talk button is pressed, so stop() sets the flag, A's finish
                // skips playing B, and the flag is cleared.
                if (!mWasPlayingStopped) {
                    final Message nextMsg = mAdapterData.getNextVoiceMessage(msg);
                    if (nextMsg != null) {
                        FlurryManager.logEvent("voice-play-started", "source", "next-voice-msg");
                        play(nextMsg, 0);
                    } else {
                        doUpdateTalkButtonUI(false);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                // Reset after every finish, so a stop suppresses at most one auto-advance.
                mWasPlayingStopped = false;
            }
        });
    }

    @Override
    public void onPlayingError(final Message msg, final MediaError mediaError) {
        super.onPlayingError(msg, mediaError);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Unlike a normal finish, an error ignores mWasPlayingStopped; only the error's
                // own stop-auto-play flag prevents moving on to the next voice message.
                if (mediaError.isShowToUser()) {
                    SafeToast.showToastAnyThread(mediaError.getUserVisibleErrorMessage());
                }

                mAdapterData.clearPlayingFlagAndProgress();

                final Message nextMsg = mAdapterData.getNextVoiceMessage(msg);
                if (nextMsg != null && !mediaError.isStopAutoPlay()) {
                    FlurryManager.logEvent("voice-play-started", "source", "next-voice-msg-after-prev-error");
                    play(nextMsg, 0);
                } else {
                    doUpdateTalkButtonUI(false);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onRecordingFinished(long recordLength) {
        super.onRecordingFinished(recordLength);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRecordDownloaded(long recordLength) {
        super.onRecordDownloaded(recordLength);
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
                // A recording error releases the talk button as not made by the user, so no
                // wall-post suggestion follows.
                onTalkBtnReleased(false);
            }
        });
    }

    @Override
    public void play(Message msg, int offset) {
        if (mBoundMediaService != null) {
            Logger.v("ConversationActivity > play");

            // The talk button switches to its active "stop" look, so pressing it now stops
            // playback instead of recording.
            doUpdateTalkButtonUI(true);
            if (mBoundMediaService.isPlaying()) {
                mBoundMediaService.stopPlaying();
                // Stopping the current message sets the flag, so its finish callback does not
                // start yet another message after this one.
                mWasPlayingStopped = true;
            }

            mBoundMediaService.startPlaying(msg, offset);
            // Playing counts as reading: the message is marked read in memory and in storage.
            msg.setReadStatus(true);
            mBoundStorageService.setMessageReadStatus(msg.getId());

            // Scrolls to the message as it starts playing; in the auto-play chain each next
            // message comes into view this way.
            mListView.smoothScrollToPosition(mAdapterData.indexOfItem(msg));
            mAdapter.notifyDataSetChanged(); // In order to show voice-play progress
        }
    }

    @Override
    public void stop(Message msg) {
        if (mBoundMediaService != null) {
            Logger.v("ConversationActivity > stop, for msg: " + msg);

            doUpdateTalkButtonUI(false);
            // msg may be null, since onTalkBtnPressed passes getCurrentlyPlayingMessage() while
            // recording as well as while playing.
            if (msg != null) {
                msg.setIsPlaying(false);
                msg.setPlayingProgress(0);
            }
            mBoundMediaService.stopPlaying();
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
                mAdapterData.updateAvatar(contactId, hash);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void groupContactsUpdated(final Group group) {
        super.groupContactsUpdated(group);
        // Only participant changes for this chat are applied; the shared mGroup is updated in
        // place and the title is refreshed on the UI thread.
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
        // Same pattern for topic changes: the topic is copied into mGroup and the title is taken
        // from the incoming group.
        if (mGroup.getId().equals(group.getId())) {
            mGroup.setTopic(group.getTopic());
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    getSupportActionBar().setTitle(group.getDisplayTopic());
                }
            });
        }
    }

    /**
     * Flips between voice input (talk button) and text input (field and send button). The menu
     * icon shows the mode the user can switch to.
     */
    private void toggleInputMode() {
        final EditText editText = (EditText) findViewById(R.id.txtMessage);

        if (mTextMode) {
            // The menu item is null until onCreateOptionsMenu runs, which can come after
            // onRestoreInstanceState calls this method.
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
            UIUtils.safeRequestFocus(editText);
            showKeyboard(editText);
        }


        // Flipped last because both branches above test the old value.
        mTextMode = !mTextMode;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focus is requested again inside the UI-thread runnable before asking for the soft keyboard;
     * a null InputMethodManager is tolerated.
     */
    public void showKeyboard(final View view) {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {

                UIUtils.safeRequestFocus(view);

                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.showSoftInput(view, 0);
                }
            }
        });
    }

    private void showCloseChatConfirmation() {
        new CloseChatConfirmDialog(mGroup).showNow(this);
    }

    private void showSetChatTopicDialog() {
        new SetChatTopicDialog(mGroup).showNow(this);
    }

    /**
     * Closes the group on the server, removes it locally, then finishes with the same "reload"
     * result as the back button.
     */
    private void doLeaveConversation(final Group chat) {
        mBoundGateService.closeGroup(chat);
        mBoundStorageService.removeGroup(chat);
        setResult(1, new Intent().putExtra("reload", true));
        finish();
    }

    private void doShareChatWebLink(final Group chat) {
        // Shares the chat's web link through the platform chooser as plain text, with the group's
        // display topic in the subject.
        final Intent share = new Intent(Intent.ACTION_SEND);

        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, PTTConstants.getChatWebLink(chat));
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.chat_web_link_native_intent_subject, chat.getDisplayTopic()));
        startActivity(Intent.createChooser(share, getString(R.string.chat_web_link_native_intent_chooser_title)));

        FlurryManager.logEvent("chat-web-link-shared", "source", "conversation-confirm-dialog");
    }

    /**
     * Every message appended to the list goes through here on the UI thread. Passing false keeps
     * the scroll position so unread messages above stay in view.
     */
    private void doAddMessage(final Message msg, final boolean scrollToEnd) {
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.addItem(msg);
                mAdapter.notifyDataSetChanged();

                if (!scrollToEnd) {
                    Logger.v("Do not scroll to the end - still has unread messages");
                } else {
                    mListView.scrollToEnd();
                }
            }
        });
    }

    public Group getGroup() {
        return mGroup;
    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);
        if (dialog instanceof SetChatTopicDialog) {
            SetChatTopicDialog dlg = (SetChatTopicDialog) dialog;
            String newTopic = dlg.getTopicEditText().getText().toString();
            // The new topic is written into the dialog's group object and then sent through the
            // gate; mGroup changes only if that object is the same instance.
            dlg.getGroup().setTopic(newTopic);
            mBoundGateService.setTopic(dlg.getGroup());
        } else if (dialog instanceof CloseChatConfirmDialog) {
            CloseChatConfirmDialog dlg = (CloseChatConfirmDialog) dialog;
            doLeaveConversation(dlg.getChat());
        } else if (dialog instanceof ChatWebLinkConfirmDialog) {
            ChatWebLinkConfirmDialog dlg = (ChatWebLinkConfirmDialog) dialog;
            doShareChatWebLink(dlg.getChat());
        }
    }

    /**
     * Shared by the on-screen button and the volume key. If audio is playing or recording, the
     * press acts as stop; otherwise it begins the start sequence for a new recording.
     */
    private void onTalkBtnPressed(final String flurrySource) {
        if (mBoundMediaService == null) {
            Logger.w("MediaService is NULL, ignoring click");
            return;
        }

        Logger.d("ConversationActivity > onTalkBtnPressed, source: " + flurrySource);
        // With recording active in PTT mode a second press cannot normally happen, but in
        // hands-free mode this path also catches a press during playback and turns it into a stop.
        if (mBoundMediaService.isPlaying() || mBoundMediaService.isRecording()) {
            stop(mBoundMediaService.getCurrentlyPlayingMessage());
            FlurryManager.logEvent("voice-play-stoped", "source", flurrySource);
        } else {
            if (!mIsTalkBtnInPttMode) {
                mHandsFreeModeBtnPressed = true;
            }
            // Set before preparing, so that a release arriving during the start sound or the delay
            // makes doStartRecording skip the recording.
            mIsRecording = true;

            // When preparation fails, no recording UI is shown and no recording starts.
            if (mBoundMediaService.prepareForRecording()) {
                // With the start sound enabled and loaded, recording begins only after the sound
                // ends, so the sound is not recorded; otherwise a fixed 500 ms delay is used.
                if (mSettings.getBooleanProperty(BooleanSettingKeys.RECORDING_SOUND_ENABLED) && mRecordingStartedMP != null) {
                    if (mRecordingStartedMP.isPlaying()) {
                        mRecordingStartedMP.pause();
                        mRecordingStartedMP.seekTo(0);
                    }

                    mRecordingStartedMP.start();
                    mRecordingStartedMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            // start recording only after sound completed
                            doStartRecording(flurrySource);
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
                                    // Release nulls the timer field, so a delayed task that was
                                    // already queued does nothing.
                                    if (mRecordingStartTimer != null) { // ignoring if cancelled already
                                        doStartRecording(flurrySource);
                                    }
                                }
                            });
                        }
                    }, 500L);
                }

                // The recording UI appears at once, before the delay or sound has finished.
                doUpdateTalkButtonUI(true);
                doUpdateUIForRecording();
            }
        }
    }

    /**
     * Ends or cancels recording from any state; it is also called when no recording is running,
     * for example from onStop. releasedByUser is true only for button or key releases and controls
     * the wall-post suggestion.
     */
    private void onTalkBtnReleased(boolean releasedByUser) {
        Logger.d("ConversationActivity > onTalkBtnReleased, releasedByUser: " + releasedByUser);
        if (!mIsTalkBtnInPttMode) {
            mHandsFreeModeBtnPressed = false;
        }

        if (mBoundMediaService != null) {
            // The recording is stopped, the recording panel hidden and the home button restored
            // only when the media service is bound.
            mBoundMediaService.stopRecording();
            mRecordingPanel.setVisibility(View.GONE);
            enableActionBar();
        }

        // Cancelling and nulling both timers makes their pending tasks do nothing, since each task
        // checks its own field.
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

        // Stop then start, so at most one suggestion timer is pending after repeated releases.
        if (releasedByUser && canShowSuggestWallPostDlg()) {
            stopSuggestWallPostTimer();
            startSuggestWallPostTimer();
        }

        mTimerTextView.clearTimer();
        // Cleared after the timers, so a start step already queued on the UI thread sees false and
        // does not record.
        mIsRecording = false;
        doUpdateTalkButtonUI(false);
    }

    private void doUpdateUIForRecording() {
        mRecordingPanel.setVisibility(View.VISIBLE);
        mTimerTextView.clearTimer();
        disableActionBar();
    }

    /**
     * Sets the talk button's text and background from the mode and the active state; the idle
     * background differs between PTT and hands-free.
     */
    private void doUpdateTalkButtonUI(boolean talkBtnInActiveState) {
        if (mIsTalkBtnInPttMode) {
            if (talkBtnInActiveState) {
                mTalkBtn.setText(R.string.push_to_talk_button_title_stop_in_ptt_mode);
                mTalkBtn.setBackgroundResource(R.drawable.conversation_button_state_pressed);
            } else {
                mTalkBtn.setText(R.string.push_to_talk_button_title_in_ptt_mode);
                mTalkBtn.setBackgroundResource(R.drawable.conversation_button);
            }
        } else {
            if (talkBtnInActiveState) {
                mTalkBtn.setText(R.string.push_to_talk_button_title_stop_hands_free_mode);
                mTalkBtn.setBackgroundResource(R.drawable.conversation_button_state_pressed);
            } else {
                mTalkBtn.setText(R.string.push_to_talk_button_title_hands_free_mode);
                mTalkBtn.setBackgroundResource(R.drawable.conversation_button_state_default);
            }
        }
    }

    private void doStartRecording(String flurrySource) {
        // Recording may have been released while the start marker sound or the 500 ms delay was
        // running; in that case mIsRecording is already false and nothing is recorded. This runs
        // on the UI thread, posted from the timer task or from the MediaPlayer completion
        // callback, so a release cannot interleave with it.
        if (mIsRecording) { // ignoring if finish recording already
            Map<String, String> params = new HashMap<String, String>(2);
            params.put("source", flurrySource);
            params.put("chat-type", mGroup.getType().toString());
            FlurryManager.logEvent("voice-recording-started", params);

            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mTimerTextView.startTimer();
                }
            });

            // 1 min to speak
            mRecordingStopTimer = new Timer("stopRecordingTimer");
            mRecordingStopTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            PTTApp.getInstance().runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mRecordingStopTimer != null) { // don't show if already finished recording
                                        // Hitting the limit counts as a release not made by the
                                        // user, so no suggestion is scheduled; the toast and
                                        // marker sound then tell the user why recording stopped.
                                        onTalkBtnReleased(false);
                                        FlurryManager.logEvent("voice-len-limit-reached");
                                        SafeToast.showToastAnyThread(getString(R.string.voice_message_length_limit_reached, 60));
                                        if (mVoiceLenLimitReachedMP != null) {
                                            if (mVoiceLenLimitReachedMP.isPlaying()) {
                                                mVoiceLenLimitReachedMP.pause();
                                                mVoiceLenLimitReachedMP.seekTo(0);
                                            }
                                            mVoiceLenLimitReachedMP.start();
                                        }
                                    }
                                }
                            });
                        }
                    },
                    60000L
            );

            // A new voice message is created, recording starts into it, and it is stored and
            // appended to the list scrolled to the end.
            Message msg = MessageFactory.newVoiceMessage(mBoundStorageService.getMyself(), mGroup.getId());
            mBoundMediaService.startRecording(msg);
            mBoundStorageService.addMessage(msg);
            doAddMessage(msg, true);
        }
    }

    /**
     * Three checks in order: wall posting is still suggested, the user meets the conditions, and
     * the last suggestion is past the cooldown. Example: suggested two days ago gives timeDiff
     * 172800000, which is below 432000000, so it logs 259200000 ms remaining and returns false.
     */
    private boolean canShowSuggestWallPostDlg() {
        boolean canShow = false;
        if (PTTApp.isVKVersion() && mSettings != null) {
            if (!mSettings.getBooleanProperty(BooleanSettingKeys.SUGGEST_USER_TO_MAKE_PR_WALL_POST)) {
                Logger.v("Will not suggest WALL_POST: already posted");
            } else if (!mSettings.getBooleanProperty(BooleanSettingKeys.USER_SATISFY_CONDITIONS_TO_MAKE_PR_WALL_POST)) {
                Logger.v("Will not suggest WALL_POST: do not satisfy conditions");
            } else {
                long lastTimeSuggested = mSettings.getLongProperty(LongSettingKeys.LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST);
                long timeDiff = System.currentTimeMillis() - lastTimeSuggested;
                // cooldown of 5 days between suggestions
                if (timeDiff < 432000000L) {
                    Logger.v("Will not suggest WALL_POST: cooldown period, remaining " + (432000000L - timeDiff) + " ms");
                } else {
                    canShow = true;
                }
            }
        }
        return canShow;
    }

    /**
     * synchronized together with stopSuggestWallPostTimer, which guards mSuggestWallPostTimer
     * against being replaced while it is being cancelled.
     */
    private synchronized void startSuggestWallPostTimer() {
        if (PTTApp.isVKVersion()) {
            mSuggestWallPostTimer = new Timer("suggestWallPostTimer");
            mSuggestWallPostTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            PTTApp.getInstance().runInUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is skipped if the activity is finishing when the
                                    // 2000 ms delay ends, and no timestamp is saved.
                                    if (isFinishing()) {
                                        Logger.v("Ignoring SuggestWallPost timer - activity is finishing");
                                    } else {
                                        String messageTitle = getString(R.string.suggest_wall_post_alert_title);
                                        String messageText = getString(R.string.suggest_wall_post_alert_text);
                                        String okBtnText = getString(R.string.suggest_wall_post_alert_ok_btn_text);
                                        String cancelBtnText = getString(R.string.suggest_wall_post_alert_cancel_btn_text);
                                        new InviteWallPostConfirmDialog(
                                                messageTitle,
                                                messageText,
                                                okBtnText,
                                                cancelBtnText,
                                                "suggest-wall-post-from-conversation",
                                                false
                                        ).showNow(ConversationActivity.this);
                                        // The time is saved only after the dialog is shown, which
                                        // starts the cooldown checked by
                                        // canShowSuggestWallPostDlg.
                                        mSettings.setLongProperty(LongSettingKeys.LAST_TIME_SUGGEST_USER_TO_MAKE_PR_WALL_POST, System.currentTimeMillis());
                                    }
                                }
                            });
                        }
                    },
                    2000L
            );
        }
    }

    private synchronized void stopSuggestWallPostTimer() {
        if (mSuggestWallPostTimer != null) {
            mSuggestWallPostTimer.cancel();
            mSuggestWallPostTimer.purge();
            mSuggestWallPostTimer = null;
        }
    }

    @Override
    protected void prWallPostSuccessfullyMade(String flurrySource) {
        super.prWallPostSuccessfullyMade(flurrySource);
        stopSuggestWallPostTimer();
    }

    /**
     * The home button is turned off while the recording panel is shown and turned back on in
     * onTalkBtnReleased.
     */
    private void enableActionBar() {
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void disableActionBar() {
        getSupportActionBar().setHomeButtonEnabled(false);
    }
}
