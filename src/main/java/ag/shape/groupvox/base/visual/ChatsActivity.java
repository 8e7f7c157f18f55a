package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupFactory;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageType;
import ag.shape.groupvox.base.storage_service.settings.Settings;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.NotificationCenter;
import ag.shape.groupvox.base.utils.UIUtils;
import ag.shape.groupvox.base.visual.adapters.chats.ChatsAdapter;
import ag.shape.groupvox.base.visual.adapters.chats.ChatsAdapterData;
import ag.shape.groupvox.base.visual.base.BaseDialog;
import ag.shape.groupvox.base.visual.base.PTTBaseRootActivity;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.dialogs.CloseChatConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.CloseInviteBarConfirmation;
import ag.shape.groupvox.base.visual.dialogs.CloseRecommendedGroupsItemConfirmation;
import ag.shape.groupvox.base.visual.dialogs.LogoutConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.RestartAppDialog;
import ag.shape.groupvox.base.visual.dialogs.SetChatTopicDialog;
import ag.shape.groupvox.base.visual.settings.SettingsActivityAPI11;
import ag.shape.groupvox.base.visual.settings.SettingsActivityBelow9API;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatsActivity extends PTTBaseRootActivity implements
        AdapterView.OnItemClickListener, BaseDialog.BaseDialogListener
{
    //-------------------------------------------------------------------------
    // constants
    //-------------------------------------------------------------------------

    private static final int 	CONTEXT_MENU_ITEM_ADD_CONTACTS_TO_CHAT 	= 1;
    private static final int 	CONTEXT_MENU_ITEM_MARK_CHAT_AS_SEEN 	= 2;
    private static final int 	CONTEXT_MENU_ITEM_SET_CHAT_TOPIC 		= 3;
    private static final int 	CONTEXT_MENU_ITEM_GROUP_INFO 			= 4;
    private static final int 	CONTEXT_MENU_ITEM_CLOSE_CHAT 			= 5;
    private static final int 	CONTEXT_MENU_ITEM_MUTE 					= 6;

    private static final String FLURRY_SOURCE_PARAM_VALUE = "ChatsMenu";
    private static final String FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE = "ChatsContextMenu";

    //-------------------------------------------------------------------------
    // static vars
    //-------------------------------------------------------------------------

    private static final ChatsAdapterData 	mAdapterData		= new ChatsAdapterData();

    //-------------------------------------------------------------------------
    // vars
    //-------------------------------------------------------------------------

    private final ChatsAdapter 			mAdapter 		= new ChatsAdapter(mAdapterData, this);
    //--
    private ViewGroup mInviteBar;
    //--
    private boolean mRestartDialogIsNeeded = false;

    //-------------------------------------------------------------------------
    //
    // ACTIVITY LIFE CYCLE
    //
    //-------------------------------------------------------------------------

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppsFlyer installations counting stuff
        AppsFlyerLib.sendTracking(this, PTTConstants.getAppsFlyerSdkKey());

        setContentView(R.layout.activity_chats_list);

        getSupportActionBar().setTitle(getString(R.string.app_name));

        final View.OnClickListener inviteBarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                processInviteClick("chats_invite_bar");
            }
        };

        mInviteBar = (ViewGroup) findViewById(R.id.chatsListInviteBar);
        mInviteBar.setOnClickListener(inviteBarClickListener);
        //
        final TextView inviteBarTextView = (TextView) findViewById(R.id.chatsListInviteBarTextview);
        inviteBarTextView.setOnClickListener(inviteBarClickListener);
        //
        findViewById(R.id.chatsListInviteBarCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new CloseInviteBarConfirmation().showNow(ChatsActivity.this);
            }
        });

        // initialize list view
        // and it's context menu as well
        final ListView mChatsList = (ListView) findViewById(R.id.lstChats);
        mChatsList.setEmptyView(findViewById(R.id.chats_empty_view));
        mChatsList.setAdapter(mAdapter);
        mChatsList.setOnItemClickListener(this);
        registerForContextMenu(mChatsList);
    }

    @Override
    public void onStart() {
        super.onStart();
        // remove all status bar notifications
        NotificationCenter.getInstance().cancelAllNotifications();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (mRestartDialogIsNeeded) {
            showRestartAppDialog();
        }
    }

    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();
        if (!isFinishing()) {
            // show "WhatIsGroupVox" if it hasn't been shown yet
            if (!mSettings.getBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN)) {
                Logger.v("Starting WhatIsGroupVox activity");
                final Intent intent = new Intent(this, WhatIsGroupVoxActivity.class);
                startActivity(intent);
            }

            // OK, now we can set media volume recommended value
            if (!mSettings.getBooleanProperty(BooleanSettingKeys.RECOMMENDED_MEDIA_VOLUME_LEVEL_ALREADY_SET)) {
                setRecommendedMediaVolumeLevel();
                mSettings.setBooleanProperty(BooleanSettingKeys.RECOMMENDED_MEDIA_VOLUME_LEVEL_ALREADY_SET, true);
            }

            mBoundStorageService.loadGroups(GroupType.PTT_GROUP);
            // init closable views
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    initClosableBars();
                }
            });
        }
    }

    private void setRecommendedMediaVolumeLevel() {
        // set music stream volume to its maximum and notify the user with a toast
        if (audioManager != null) {
            final int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Logger.d("recommended media volume level are set to: " + streamMaxVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, AudioManager.FLAG_PLAY_SOUND);
            SafeToast.showToastAnyThread(getString(R.string.media_volume_set_to_maximum_toast));
        } else {
            Logger.w("audioManager is NULL, can't set recommended media volume level");
        }
    }


    //-------------------------------------------------------------------------
    //
    // GATE
    //
    //-------------------------------------------------------------------------

    @Override
    public void gateConnectionSucceeded() {
        super.gateConnectionSucceeded();
        if (mBoundGateService != null) {
            mBoundGateService.requestGroups(
                    GroupType.PTT_GROUP,
                    mBoundStorageService.getGroupsCount(GroupType.PTT_GROUP) == 0);
        }

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    //-------------------------------------------------------------------------
    //
    // ONCLICK HANDLERS
    //
    //-------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        Logger.d("+ " + this.getClass().getSimpleName() + ".onBackPressed();");
        this.moveTaskToBack(true);
    }

    //-------------------------------------------------------------------------
    //
    // MENU
    //
    //-------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.chats_activity_options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean connected = false;
        if (mBoundGateService != null && mBoundGateService.isAuthorized()) {
            connected = true;
        }

        // enable menu items only when authorized
        menu.findItem(R.id.chats_opts_menu_new).setEnabled(connected);
        //
        if (PTTApp.isVKVersion()) {
            menu.findItem(R.id.chats_opts_menu_recommended_groups).setEnabled(connected);
        } else {
            // hide menu item entirely for non-VK versions
            menu.findItem(R.id.chats_opts_menu_recommended_groups).setEnabled(false).setVisible(false);
        }
        //
        menu.findItem(R.id.chats_opts_menu_logout).setEnabled(connected);


        return true;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.chats_opts_menu_new) {
            FlurryManager.logEvent("menu-create-new-chat");
            // create new chat menu item
            startActivity(new Intent(this, CreateChatActivity.class));

        } else if (itemId == R.id.chats_opts_menu_invite) {
            // invite FB/VK friends to app
            processInviteClick("chats_menu_item-invite");

        } else if (itemId == R.id.chats_opts_menu_recommended_groups) {
            // show recommended groups
            launchRecommendedGroupsActivity("chats_menu_item-recommended");

        } else if (itemId == R.id.chats_opts_menu_logout) {
            // logout
            FlurryManager.logEvent("menu-signout", "source", FLURRY_SOURCE_PARAM_VALUE);
            // check connectivity - if it's not available - show message
            // "please restore network connectivity to sign out"
            if (!PTTApp.getInstance().isConnectivityAvailable()) {
                SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
            } else {
                final String accountName = mSettings.getStringProperty(PTTApp.isVKVersion() ? StringSettingKeys.VK_ACCOUNT_NAME : StringSettingKeys.FB_ACCOUNT_NAME);
                new LogoutConfirmDialog(accountName).showNow(this);
            }

        } else if (itemId == R.id.chats_opts_menu_settings) {
            FlurryManager.logEvent("menu-settings");
            startSettings();

        } else if (itemId == R.id.chats_opts_menu_about) {
            FlurryManager.logEvent("menu-about", "source", FLURRY_SOURCE_PARAM_VALUE);
            startActivity(new Intent(this, AboutActivity.class));

            // mark all chats as seen
        } else if (itemId == R.id.chats_opts_menu_mark_all_chats_as_seen) {
            FlurryManager.logEvent("menu-mark-all-chats-as-seen");
            Iterator<Group> iterator = mAdapterData.itemsIterator();
            while (iterator.hasNext()) {
                Group group = iterator.next();
                if (group != null) {
                    mBoundStorageService.setMessagesReadStatus(group.getId());

                    final Group final_group = group;
                    PTTApp.getInstance().runInUIThread(new Runnable()
                    {
                        public void run() {
                            mAdapterData.resetAllUnreadCounters(final_group.getId());

                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            NotificationCenter.getInstance().cancelAllNotifications();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void launchRecommendedGroupsActivity(final String flurrySource) {
        if (PTTApp.isVKVersion()) {
            startActivity(new Intent(ChatsActivity.this, RecommendedGroupsActivity.class));

            FlurryManager.logEvent("recommended-groups-shown", "source", flurrySource);
        }
    }

    private void processInviteClick(final String flurrySource) {
        if (PTTApp.isVKVersion()) {
            FlurryManager.logEvent("menu-invite-friends", "source", flurrySource);

            final Intent newChatsIntent = new Intent(ChatsActivity.this, CreateChatActivity.class);
            newChatsIntent.putExtra("initial_tab_name", "invite");
            startActivity(newChatsIntent);
        } else {
            doSendNativeAppInvite(flurrySource);
        }
    }

    private void startSettings() {
        if (PTTApp.isVKVersion()) {
            if (android.os.Build.VERSION.SDK_INT < 11) {
                startActivityForResult(
                        new Intent(this, SettingsActivityBelow9API.class),
                        54321);
            } else {
                startActivityForResult(
                        new Intent(ChatsActivity.this, SettingsActivityAPI11.class),
                        54321);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT < 11) {
                startActivity(new Intent(this, SettingsActivityBelow9API.class));
            } else {
                startActivity(new Intent(ChatsActivity.this, SettingsActivityAPI11.class));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // if returned from "settings" activity, and AppLang has been changed
        // then show "please restart app" dialog on resume
        if (PTTApp.isVKVersion() && requestCode == 54321 && data != null && data.getBooleanExtra("appLang", false)) {
            Logger.d("Returned from Settings and AppLang has been changed");
            mRestartDialogIsNeeded = true;
        } else {
            Logger.d("Returned from somewhere else, requestCode: " + requestCode + ", data: " + data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //-------------------------------------------------------------------------
    //
    // CONTEXT MENU
    //
    //-------------------------------------------------------------------------

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final Group group = mAdapterData.getItem(info.position);
        if (group != null && group.getType() != GroupType.VK_RECOMMENDED) { // skip recommended groups item ("Recommended chats [icon]")
            menu.setHeaderTitle(group.getDisplayTopic());

            boolean connected = false;
            if (mBoundGateService != null && mBoundGateService.isAuthorized()) {
                connected = true;
            }

            addContextMenuItem(menu, CONTEXT_MENU_ITEM_MUTE, group.isMute() ? R.string.menu_unmute : R.string.menu_mute, connected);
            if (!group.isReadOnly()) {
                addContextMenuItem(menu, CONTEXT_MENU_ITEM_ADD_CONTACTS_TO_CHAT, R.string.menu_add , connected);
            }
            addContextMenuItem(menu, CONTEXT_MENU_ITEM_MARK_CHAT_AS_SEEN	, R.string.menu_mark_all_as_seen	, connected);
            if (!group.isReadOnly()) {
                addContextMenuItem(menu, CONTEXT_MENU_ITEM_SET_CHAT_TOPIC	, R.string.menu_set_topic	, connected);
            }
            addContextMenuItem(menu, CONTEXT_MENU_ITEM_GROUP_INFO		, R.string.menu_group_info		, connected);
            addContextMenuItem(menu, CONTEXT_MENU_ITEM_CLOSE_CHAT		, R.string.menu_close			, connected);
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        super.onContextItemSelected(item);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Group chat = mAdapterData.getItem(info.position);
        if (chat != null) {
            if (item.getItemId() == CONTEXT_MENU_ITEM_ADD_CONTACTS_TO_CHAT) {
                FlurryManager.logEvent("menu-add-to-chat", "source", FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
                startActivityWithGroupParameter(AddParticipantsActivity.class, chat);
                return true;

            } else if (item.getItemId() == CONTEXT_MENU_ITEM_MARK_CHAT_AS_SEEN) {
                FlurryManager.logEvent("menu-mark-all-in-chat-as-seen", "source", FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
                mBoundStorageService.setMessagesReadStatus(chat.getId());

                PTTApp.getInstance().runInUIThread(new Runnable() {
                    public void run() {
                        mAdapterData.resetAllUnreadCounters(chat.getId());

                        mAdapter.notifyDataSetChanged();
                    }
                });
                return true;

            } else if (item.getItemId() == CONTEXT_MENU_ITEM_GROUP_INFO) {
                FlurryManager.logEvent("menu-group-info", "source", FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
                startActivityWithGroupParameter(ParticipantsActivity.class, chat);
                return true;

            } else if (item.getItemId() == CONTEXT_MENU_ITEM_CLOSE_CHAT) {
                FlurryManager.logEvent("menu-leave-chat", "source", FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
                showCloseChatConfirmation(chat);
                return true;

            } else if (item.getItemId() == CONTEXT_MENU_ITEM_SET_CHAT_TOPIC) {
                FlurryManager.logEvent("menu-set-topic", "source", FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
                showSetChatTopicDialog(chat);

            } else if (item.getItemId() == CONTEXT_MENU_ITEM_MUTE) {
                chat.setMute(!chat.isMute());
                mBoundStorageService.updateGroupMuteFlag(chat.getId(), chat.isMute());
                mBoundGateService.sendMuteGroupsList(mBoundStorageService.getMuteGroups());
                mAdapterData.updateMuteFlag(chat);
                mAdapter.notifyDataSetChanged();

                final Map<String, String> params = new HashMap<>(2);
                params.put("source", FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
                params.put("mute", String.valueOf(chat.isMute()));
                FlurryManager.logEvent(
                        "menu-group-mute",
                        params);
            }
        }
        return false;
    }

    private void addContextMenuItem(final ContextMenu menu, final int itemID, final int titleResId,
                                    final boolean isEnabled) {
        menu.add(0, itemID, 0, titleResId).setEnabled(isEnabled);
    }

    //-------------------------------------------------------------------------
    //
    // DIALOGS
    //
    //-------------------------------------------------------------------------

    private void showSetChatTopicDialog(final Group mGroup) {
        new SetChatTopicDialog(mGroup).showNow(this);
    }

    private void showCloseChatConfirmation(final Group chat) {
        new CloseChatConfirmDialog(chat).showNow(this);
    }

    private void showRestartAppDialog() {
        new RestartAppDialog().showNow(this);
        mRestartDialogIsNeeded = false;
    }

    //-------------------------------------------------------------------------
    //
    // MESSAGES LISTENER
    //
    //-------------------------------------------------------------------------

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
        Logger.v(getClass().getSimpleName() + ".onItemClick(), pos: " + pos + ", id: " + id);
        final Group group = mAdapterData.getItem(pos);
        if (group != null) {
            if (GroupFactory.isRecommendedGroup(group)) {
                launchRecommendedGroupsActivity("recommended-list-item");
                Logger.v("Recommended chats opened");
            } else {
                startActivityWithGroupParameter(ConversationActivity.class, group);
                Logger.v("Chat opened:" + group.getId());
            }
        }
    }

    @Override
    public void onGroupsLoaded(final GroupType type, final List<Group> groups) {
        super.onGroupsLoaded(type, groups);

        for (final Group gr : groups) {
            gr.setUnreadMessagesCount(mAdapterData.getUnreadCounter(gr.getId()));
            mBoundStorageService.loadGroupUnreadCounter(gr.getId());
        }

        if (type == GroupType.PTT_GROUP) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mAdapterData.fillItems(groups);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onGroupUnreadCounterLoaded(final String groupId, final int count) {
        super.onGroupUnreadCounterLoaded(groupId, count);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.setUnreadCounter(groupId, count);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onGroupListChanged(final GroupType type) {
        super.onGroupListChanged(type);
        if (type == GroupType.PTT_GROUP && mBoundStorageService != null) {
            mBoundStorageService.loadGroups(type);
        }
    }

    @Override
    public void onGroupCreated(final Group group) {
        // because it is overridden, apply changes to base listener too
        super.onGroupCreated(group);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.addItem(group);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void groupContactsUpdated(final Group group) {
        super.groupContactsUpdated(group);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.updateParticipants(group);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void groupTopicChanged(final Group group) {
        super.groupTopicChanged(group);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.updateTopic(group);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void groupAvatarUpdated(final String groupId, final String hash) {
        // because it's overridden, apply changes to base too
        super.groupAvatarUpdated(groupId, hash);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapterData.updateAvatar(groupId, hash);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMessage(final Message msg) {
        super.onMessage(msg);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (msg.getType() != MessageType.SYSTEM) {
                    mAdapterData.increaseUnreadCount(msg.getGroupId());
                }
                mAdapterData.updateLastModified(msg.getGroupId());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    //-------------------------------------------------------------------------
    //
    // CLOSABLE SUBVIEWS STUFF
    //
    //-------------------------------------------------------------------------

    // init closable views:
    // - invite view
    // - recommended groups item (VK only)
    private void initClosableBars() {
        boolean showInviteHeader = true;

        // if storage settings available
        if (mSettings.isValid()) {
            // show invite bar if appropriate settings value assigned to setter
            showInviteHeader = mSettings.getBooleanProperty(BooleanSettingKeys.SHOW_INVITE_BAR_IN_CHATS_LIST);
        } else {
            // otherwise use the default value
            showInviteHeader = Settings.defaultBooleanValue(BooleanSettingKeys.SHOW_INVITE_BAR_IN_CHATS_LIST);
        }

        mInviteBar.setVisibility(showInviteHeader ? View.VISIBLE : View.GONE);

        if (PTTApp.isVKVersion()) {
            boolean showRecommendedGroupsItem;
            if (mSettings.isValid()) {
                showRecommendedGroupsItem = mSettings.getBooleanProperty(BooleanSettingKeys.SHOW_RECOMMENDED_GROUPS_IN_CHATS_LIST);
            } else {
                showRecommendedGroupsItem = Settings.defaultBooleanValue(BooleanSettingKeys.SHOW_RECOMMENDED_GROUPS_IN_CHATS_LIST);
            }
            final Group lastItem = mAdapterData.getLastItem();
            if (showRecommendedGroupsItem && !GroupFactory.isRecommendedGroup(lastItem)) {
                mAdapterData.addRecommendedGroupsItem();
            } else if (!showRecommendedGroupsItem && GroupFactory.isRecommendedGroup(lastItem)) {
                mAdapterData.removeItem(lastItem);
            }
        }
    }

    //-------------------------------------------------------------------------
    //
    // DIALOGS LISTENER
    //
    //-------------------------------------------------------------------------

    @Override
    public void onDialogPositiveClick(final BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);

        if (dialog instanceof CloseChatConfirmDialog) {
            final CloseChatConfirmDialog dlg = (CloseChatConfirmDialog)dialog;
            mBoundGateService.closeGroup(dlg.getChat());
            mBoundStorageService.removeGroup(dlg.getChat());

            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mAdapterData.removeItem(dlg.getChat());
                    mAdapter.notifyDataSetChanged();
                }
            });

        } else if (dialog instanceof SetChatTopicDialog) {
            final SetChatTopicDialog dlg = (SetChatTopicDialog)dialog;
            final String newTopic = dlg.getTopicEditText().getText().toString();
            dlg.getGroup().setTopic(newTopic);
            mBoundGateService.setTopic(dlg.getGroup());

        } else if (dialog instanceof LogoutConfirmDialog) {
            doLogout();

        } else if (dialog instanceof RestartAppDialog) {
            PTTApp.getInstance().runInUIThread(new Runnable()
            {
                public void run() {
                    Logger.d("Finishing current activity");
                    finish();
                    Logger.d("Killing PTT app safely");
                    UIUtils.killApp(true);
                }
            });
        } else if (dialog instanceof CloseInviteBarConfirmation) {
            mSettings.setBooleanProperty(BooleanSettingKeys.SHOW_INVITE_BAR_IN_CHATS_LIST, false);
            FlurryManager.logEvent("chats-invite-bar-close", "source", "invite_bar_close_btn");
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInviteBar.setVisibility(View.GONE);
                }
            });
        } else if (dialog instanceof CloseRecommendedGroupsItemConfirmation) {
            mSettings.setBooleanProperty(BooleanSettingKeys.SHOW_RECOMMENDED_GROUPS_IN_CHATS_LIST, false);
            FlurryManager.logEvent("chats-recommended-groups-item-close", "source", "recommended_groups_close_btn");
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    final Group lastGroup = (Group)mAdapterData.getLastItem();
                    if (GroupFactory.isRecommendedGroup(lastGroup)) {
                        mAdapterData.removeItem(lastGroup);
                        mAdapter.notifyDataSetChanged();
                    } else { // this is just protection, will never happen
                        Logger.w("Strange: last group in list is not recommended after clicked on close recommended groups item");
                    }
                }
            });
        }
    }

    //-------------------------------------------------------------------------
    //
    // CALLBACKS
    //
    //-------------------------------------------------------------------------

    public void onCloseRecommendedGroupsItemClick() {
        new CloseRecommendedGroupsItemConfirmation().showNow(this);
    }
}
