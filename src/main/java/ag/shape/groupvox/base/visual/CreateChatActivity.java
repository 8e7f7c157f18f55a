/*
 * Lets the user start a chat from one screen with tabs that are built according to
 * PTTApp.isVKVersion(): friends, groups and invite in that case, and groups, events and friends
 * otherwise. A single ListView is shared by all tabs, and each tab switch swaps in that tab's
 * adapter and refreshes fast scroll, the bottom button and the empty-list text. Storage and gate
 * service callbacks fill the adapter data objects, posting view work to the UI thread. Starting a
 * group sets mCreatingGroup; the later onGroupCreated or groupContactsUpdated callback sees the
 * flag, opens ConversationActivity, returns result 1 with a "reload" extra and finishes.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactDisplayType;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.UIUtils;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatFriendsAdapter;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatFriendsAdapterData;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatGroupsAdapter;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatGroupsAdapterData;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatInviteAdapter;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatInviteAdapterData;
import ag.shape.groupvox.base.visual.base.BaseDialog;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapter;
import ag.shape.groupvox.base.visual.base.PTTBaseAdapterData;
import ag.shape.groupvox.base.visual.components.SafeToast;
import ag.shape.groupvox.base.visual.dialogs.CreatePTTGroupFromFBGroupConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.InviteWallPostConfirmDialog;
import ag.shape.groupvox.base.visual.dialogs.SendInvitePMConfirmDialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CreateChatActivity extends PTTBaseActivity implements ActionBar.TabListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key read in onCreate; when it holds INITIAL_TAB_INVITE_INTENT_PARAM_VALUE the
     * screen opens on the invite tab and asks for recent contacts.
     */
    public static final String INITIAL_TAB_NAME_INTENT_PARAM_KEY = "initial_tab_name";
    public static final String INITIAL_TAB_INVITE_INTENT_PARAM_VALUE = "invite";

    /**
     * True from the moment a create-group request is sent until a creation callback consumes it;
     * both onGroupCreated and groupContactsUpdated act only while it is set.
     */
    private boolean mCreatingGroup;
    /**
     * False until native groups arrive through onGroupsLoaded, and reset to false by
     * onGroupListChanged before a reload, so the groups tab's empty text can show a loading
     * message.
     */
    private boolean mLocalGroupsLoaded;
    /**
     * Set once any PTT group is native-based; never cleared in this class, and chooses between the
     * two "no groups" texts.
     */
    private boolean mUserHasNativePTTGroups;
    /**
     * Once set by a successful wall post, the invite tab's bottom button stays hidden.
     */
    private boolean mInvitePostedToWall;

    private TextView mEmptyListText;
    private Button mCreateConversationButton;
    private ListView mList;

    // Tabs
    private ActionBar.Tab mFriendsTab;
    /**
     * A tab field that setupTabs does not create stays null, so the tab checks below never match
     * it.
     */
    private ActionBar.Tab mGroupsTab;
    private ActionBar.Tab mEventsTab;
    private ActionBar.Tab mInviteTab;

    // Native groups and events
    private NewChatGroupsAdapterData mGroupsAdapterData = new NewChatGroupsAdapterData();
    /**
     * Each adapter is built around its own data object; callbacks refill the data and then call
     * notifyDataSetChanged on the matching adapter.
     */
    private NewChatGroupsAdapter mGroupsAdapter = new NewChatGroupsAdapter(mGroupsAdapterData, this);
    private NewChatGroupsAdapterData mEventsAdapterData = new NewChatGroupsAdapterData();
    private NewChatGroupsAdapter mEventsAdapter = new NewChatGroupsAdapter(mEventsAdapterData, this);

    // PTT Friends
    private NewChatFriendsAdapterData mFriendsAdapterData = new NewChatFriendsAdapterData();
    private NewChatFriendsAdapter mFriendsAdapter = new NewChatFriendsAdapter(mFriendsAdapterData, this);

    // Recent contacts (used for messages invite)
    private NewChatInviteAdapterData mInviteAdapterData = new NewChatInviteAdapterData();
    private NewChatInviteAdapter mInviteAdapter = new NewChatInviteAdapter(mInviteAdapterData, this);

    /**
     * volatile because these flags are touched both by UI code and by service callbacks, which
     * this class treats as running off the UI thread. The first flag means recent contacts still
     * have to be fetched from the server; the second blocks a duplicate request until
     * onRecentContactsChanged clears it.
     */
    private volatile boolean mShouldRequestRecentContacts = false;
    private volatile boolean mRequestRecentContactsInProgress = false;

    /**
     * Item ids for the groups tab context menu; onContextItemSelected returns false for any other
     * id.
     */
    private static final int CONTEXT_MENU_ITEM_CREATE = 1;
    private static final int CONTEXT_MENU_ITEM_INFO = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tabs are built before mList is assigned, so onTabSelected ignores selection events fired
        // while they are added, and the initial tab is chosen explicitly at the end of this
        // method.
        setContentView(R.layout.activity_create_chat);
        setTitle(R.string.create_chat_title);

        setupTabs();

        mLocalGroupsLoaded = false;
        mUserHasNativePTTGroups = false;
        mInvitePostedToWall = false;
        mCreatingGroup = false;

        mList = (ListView)findViewById(R.id.lstItems);
        mList.setOnItemClickListener(this);
        // Set empty list state (for case when there nothing to display)
        mList.setEmptyView(findViewById(R.id.create_chat_empty_list_view));
        registerForContextMenu(mList);

        mEmptyListText = (TextView) findViewById(R.id.create_chat_empty_chats_text);
        mCreateConversationButton = (Button) findViewById(R.id.btnCreateConversation);
        mCreateConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom button does different work per tab; on the groups and events tabs it
                // is hidden, so neither branch applies.
                if (isInviteTabSelected()) {
                    doShowInviteWallPostConfirmation(
                            getString(R.string.invite_wall_post_confirmation_text),
                            getString(R.string.invite_wall_post_confirmation_ok_btn_text),
                            getString(R.string.invite_wall_post_confirmation_cancel_btn_text),
                            "recent-contacts-wall-post-btn");
                }
                else if (isFriendsTabSelected()) {
                    // With no friends loaded, the button reads as share or invite instead of
                    // create, and this branch performs that action.
                    if (mFriendsAdapterData.getItemsCount() == 0) {
                        if (PTTApp.isVKVersion()) {
                            // "Invite" tab is not used in FB version
                            switchTabToInvite();
                        }
                        else {
                            // Open native app invite
                            doSendNativeAppInvite("create_chat-friends_tab");
                        }
                    }
                    else {
                        // Create conversation with selected friends
                        List<Contact> friends = mFriendsAdapterData.getSelectedFriends();

                        if (friends.size() > 0) {
                            // A single selected friend may already have a one-to-one group, which
                            // is opened instead of creating another one.
                            if (friends.size() == 1) {
                                // Check for existing group conversation with just one participant
                                Group grp = mBoundStorageService
                                        .getGroupWithSingleParticipant(friends.get(0).getId(), "");

                                if (grp != null) {
                                    // Chat already exists, just open it
                                    startActivityWithGroupParameter(ConversationActivity.class, grp);

                                    // Inform caller that list must be reloaded
                                    setResult(1, new Intent().putExtra("reload", true));

                                    finish();
                                    return;
                                }
                            }

                            // Create conversation on the server
                            mCreatingGroup = true;
                            Group group = Group.newGroup();
                            mBoundGateService.createGroup(group, friends);

                            // Analytics event with confirm-shown "false"; from the friends tab the
                            // chat-type is "friends".
                            sendFlurryEventChatCreated(false);

                            showProgressBar();
                        }
                        else {
                            // Reached when friends exist but none is selected.
                            SafeToast.showToastAnyThread(getString(R.string.create_chat_with_empty_contacts_warning));
                        }
                    }
                }
            }
        });

        Intent startIntent = getIntent();
        String initialTabName = null;

        if (startIntent != null) {
            initialTabName = startIntent.getStringExtra(INITIAL_TAB_NAME_INTENT_PARAM_KEY);
        }

        // StringUtils.equals accepts null, so a missing intent or extra simply falls through to
        // the default tab.
        if (StringUtils.equals(initialTabName, INITIAL_TAB_INVITE_INTENT_PARAM_VALUE)) {
            // Need to explicitly request recent contacts list (which is used to send PM to, instead of
            // chat creation) if requested by caller
            mShouldRequestRecentContacts = true;

            switchTabToInvite();
        }
        else {
            if (PTTApp.isVKVersion()) {
                switchTabToFriends();
            }
            else {
                switchTabToGroups();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.new_chat_options_menu, menu);

        // Setup Share action
        MenuItem shareItem = menu.findItem(R.id.new_chat_opts_menu_share_provider);
        // Uses the ShareActionProvider declared on the menu item, so the menu resource must define
        // that provider.
        ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
        // The provider keeps its share-target history in this file, which orders its list of
        // recently used targets.
        shareProvider.setShareHistoryFileName("share_history.xml");
        shareProvider.setShareIntent(createNativeShareIntent());
        shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                Map<String, String> flurryParams = new HashMap<String, String>(2);
                flurryParams.put("source", "create_chat-share_provider");

                // Records which app was picked, as the target component's short string, in the
                // analytics parameters.
                String shortCompStr = intent.getComponent().toShortString();
                flurryParams.put("app-to-share", shortCompStr);

                FlurryManager.logEvent("invite-native", flurryParams);

                // Do not override component which will be starting from this Share intent
                return false;
            }
        });

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only native groups on the groups tab get a menu; on other tabs or for other groups no
        // items are added and nothing appears.
        if (isGroupsTabSelected()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            Group group = mGroupsAdapterData.getItem(info.position);

            if (group != null && GroupType.isNativeGroup(group.getType())) {
                menu.setHeaderTitle(group.getDisplayTopic());
                menu.add(0, CONTEXT_MENU_ITEM_CREATE, 0, R.string.create_groups_context_menu_create);
                menu.add(0, CONTEXT_MENU_ITEM_INFO, 0, R.string.create_groups_context_menu_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Items exist only in the menu built on the groups tab, so the position is looked up in
        // the groups data.
        super.onContextItemSelected(item);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final Group group = mGroupsAdapterData.getItem(info.position);

        // A null group or an unknown item id falls through to return false, leaving the item
        // unhandled.
        if (group != null) {
            if (item.getItemId() == CONTEXT_MENU_ITEM_CREATE) {
                doCreateFromNativeGroup(group);

                return true;
            }
            else if (item.getItemId() == CONTEXT_MENU_ITEM_INFO) {
                doShowGroupInfo(group);

                return true;
            }
        }

        return false;
    }

    private void setupTabs() {
        final ActionBar actionBar = getSupportActionBar();

        // Tab order depends on isVKVersion(); fields for tabs that are not created stay null.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        if(PTTApp.isVKVersion()) {
            mFriendsTab = addNewTab(R.string.tab_friends, -1);
            mGroupsTab = addNewTab(R.string.tab_groups, -1);
            mInviteTab = addNewTab(R.string.tab_invite, -1);
        }
        else {
            mGroupsTab = addNewTab(R.string.tab_groups, R.drawable.native_group_indicator);
            mEventsTab = addNewTab(R.string.tab_events, R.drawable.native_group_indicator);
            mFriendsTab = addNewTab(R.string.tab_friends, -1);
        }
    }

    /**
     * An icoResId of -1 means no icon. Adding the tab attaches it to the action bar at once, and
     * this activity listens to its selection.
     */
    private ActionBar.Tab addNewTab(final int tabNameResId, final int icoResId) {
        final ActionBar actionBar = getSupportActionBar();
        final ActionBar.Tab tab = actionBar.newTab();

        tab.setTabListener(this);
        tab.setText(tabNameResId);

        if(icoResId != -1) {
            tab.setIcon(icoResId);
        }

        actionBar.addTab(tab);

        return tab;
    }

    private boolean isGroupsTabSelected() {
        final ActionBar actionBar = getSupportActionBar();

        // Compares against the stored tab; when mGroupsTab is null, equals(null) is false, so the
        // result is false.
        return actionBar.getSelectedTab() != null && actionBar.getSelectedTab().equals(mGroupsTab);
    }

    private boolean isEventsTabSelected() {
        final ActionBar actionBar = getSupportActionBar();

        return actionBar.getSelectedTab() != null && actionBar.getSelectedTab().equals(mEventsTab);
    }

    private boolean isFriendsTabSelected() {
        final ActionBar actionBar = getSupportActionBar();

        return actionBar.getSelectedTab() != null && actionBar.getSelectedTab().equals(mFriendsTab);
    }

    private boolean isInviteTabSelected() {
        final ActionBar actionBar = getSupportActionBar();

        return actionBar.getSelectedTab() != null && actionBar.getSelectedTab().equals(mInviteTab);
    }

    /**
     * Null-safe check used by onTabSelected to route a selected tab to its switch method.
     */
    private boolean isGroupsTab(ActionBar.Tab tab) {
        return (tab != null && tab.equals(mGroupsTab));
    }

    private boolean isEventsTab(ActionBar.Tab tab) {
        return (tab != null && tab.equals(mEventsTab));
    }

    private boolean isFriendsTab(ActionBar.Tab tab) {
        return (tab != null && tab.equals(mFriendsTab));
    }

    private boolean isInviteTab(ActionBar.Tab tab) {
        return (tab != null && tab.equals(mInviteTab));
    }

    private void switchTabToGroups() {
        Logger.v("Switch to Groups list tab");

        // Each switch method selects its tab, puts its adapter on the shared list, then refreshes
        // fast scroll, button and empty text, because all three depend on which tab is selected.
        getSupportActionBar().selectTab(mGroupsTab);

        mList.setAdapter(mGroupsAdapter);
        actualizeFastScroll(mGroupsAdapter, mGroupsAdapterData);
        actualizeBottomActionButtonTitle();
        actualizeEmptyListText();
    }

    private void switchTabToEvents() {
        Logger.v("Switch to Events list tab");

        getSupportActionBar().selectTab(mEventsTab);

        mList.setAdapter(mEventsAdapter);
        actualizeFastScroll(mEventsAdapter, mEventsAdapterData);
        actualizeBottomActionButtonTitle();
        actualizeEmptyListText();
    }

    private void switchTabToFriends() {
        Logger.v("Switch to Friends list tab");

        getSupportActionBar().selectTab(mFriendsTab);

        mList.setAdapter(mFriendsAdapter);
        actualizeFastScroll(mFriendsAdapter, mFriendsAdapterData);
        actualizeBottomActionButtonTitle();
        actualizeEmptyListText();
    }

    private void switchTabToInvite() {
        Logger.v("Switch to Invite tab");

        getSupportActionBar().selectTab(mInviteTab);

        mList.setAdapter(mInviteAdapter);
        actualizeFastScroll(mInviteAdapter, mInviteAdapterData);
        actualizeBottomActionButtonTitle();
        actualizeEmptyListText();

        // The invite tab is the only one that may trigger a server request;
        // doRequestRecentContacts still does nothing unless the flag is set and the gate service
        // is authorized.
        doRequestRecentContacts();
    }

    /**
     * Sets the text shown by the list's empty view, which appears only while the current adapter
     * has no rows.
     */
    private void actualizeEmptyListText() {
        String emptyListText;

        if (isGroupsTabSelected()) {
            int resId;

            // Groups tab text choice, for example: not loaded yet gives the loading text; loaded
            // with a native-based PTT group gives "no already not used groups"; loaded with no
            // such group gives "no groups at all".
            if (!mLocalGroupsLoaded) {
                resId = R.string.empty_groups_list_loading_in_progress;
            }
            else if (mUserHasNativePTTGroups) {
                resId = R.string.empty_groups_list_no_already_not_used_groups;
            }
            else {
                resId = R.string.empty_groups_list_no_groups_at_all;
            }

            emptyListText = getString(resId);
        }
        else if (isEventsTabSelected()) {
            emptyListText = getString(R.string.empty_events_list);
        }
        else if (isFriendsTabSelected()) {
            emptyListText = getString(R.string.empty_ptt_contacts_list);
        }
        else if (isInviteTabSelected()) {
            // The invite text embeds the button title, which itself embeds the app name, so the
            // text matches the label on the button below it.
            String likeBtnTitle = getString(R.string.empty_recent_contacts_button_title, getString(R.string.app_name));
            emptyListText = getString(R.string.empty_recent_contacts_text, likeBtnTitle);
        }
        else {
            // Fallback when no known tab matches; getSelectedTab() is dereferenced here for the
            // log message.
            Logger.w("Unknown tab - can't set empty list text, currentTab: " + getSupportActionBar().getSelectedTab().getText());
            emptyListText = "";
        }

        mEmptyListText.setText(emptyListText);
    }

    private void actualizeBottomActionButtonTitle() {
        String actionBtnTitle;
        boolean actionBtnVisible = true;

        if (isFriendsTabSelected()) {
            // For example, 0 loaded friends gives the share-or-invite title and 5 friends gives
            // create conversation, matching the click handler's branch.
            int resId = (mFriendsAdapterData.getItemsCount() > 0) ? R.string.btn_create_conversation :
                    R.string.menu_share_or_invite;

            actionBtnTitle = getString(resId);
        }
        else if (isInviteTabSelected()) {
            actionBtnTitle = getString(R.string.empty_recent_contacts_button_title, getString(R.string.app_name));

            // Once an invite has been posted to the wall, the button stays hidden on later
            // refreshes.
            if (mInvitePostedToWall) {
                actionBtnVisible = false;
            }
        }
        else {
            actionBtnTitle = "";
            actionBtnVisible = false;
        }

        mCreateConversationButton.setVisibility(actionBtnVisible ? View.VISIBLE : View.GONE);
        mCreateConversationButton.setText(actionBtnTitle);
    }

    private void actualizeFastScroll(PTTBaseAdapter adapter, PTTBaseAdapterData adapterData) {
        // Fast scroll needs section data, so it is on only when the list has rows and the adapter
        // implements SectionIndexer; an empty friends list turns it off.
        boolean fastScrollEnabled = adapterData.getItemsCount() > 0 && adapter instanceof SectionIndexer;

        mList.setFastScrollEnabled(fastScrollEnabled);

        // Applies the always-visible setting through a UIUtils helper, with the same on/off value.
        UIUtils.setFastScrollAlwaysVisibleAPI11(mList, fastScrollEnabled);
    }

    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();

        // Skips loading when the activity is already closing. Results arrive asynchronously in
        // onContactsLoaded, onGroupsLoaded and onRecentContactsLoaded.
        if (!isFinishing()) {
            mBoundStorageService.loadContacts(ContactType.PTT);
            // PTT groups are loaded on every build only so onGroupsLoaded can set
            // mUserHasNativePTTGroups for the empty-list text.
            mBoundStorageService.loadGroups(GroupType.PTT_GROUP);

            if(PTTApp.isVKVersion()) {
                mBoundStorageService.loadGroups(GroupType.VK_GROUP);
                mBoundStorageService.loadRecentContacts(ContactType.VK);
            }
            else {
                mBoundStorageService.loadGroups(GroupType.FACEBOOK_GROUP);
                mBoundStorageService.loadGroups(GroupType.FACEBOOK_EVENT);
            }
        }
    }

    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        super.onGateServiceConnected(service);

        // Asks the server for native groups of the build's type, passing true when local storage
        // holds none of that type.
        GroupType requestGroupsType = (PTTApp.isVKVersion()) ? GroupType.VK_GROUP : GroupType.FACEBOOK_GROUP;
        mBoundGateService.requestGroups(requestGroupsType,
                mBoundStorageService.getGroupsCount(requestGroupsType) == 0);

        // Covers the case where the invite tab was opened before the gate service connected and
        // the earlier request was skipped.
        doRequestRecentContacts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tab checks are not chained with else, but only one tab can be selected, so at most
        // one branch runs per click.
        if (isGroupsTabSelected()) {
            Group group = mGroupsAdapterData.getItem(position);

            doCreateFromNativeGroup(group);
        }

        if (isEventsTabSelected()) {
            Group group = mEventsAdapterData.getItem(position);
            // Events follow the same flow as groups through doCreateFromNativeGroup, except the
            // confirmation is built with isEvent true.
            String groupId = group.getId();
            String topic = group.getDisplayTopic();

            // If the user turned off the confirmation, the group is created at once and the event
            // is logged as created without a dialog.
            if (mSettings.getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION)) {
                sendFlurryEventChatCreated(false);
                doCreatePTTGroupFromNative(groupId);
            }
            else {
                doShowCreateGroupConfirmation(groupId, topic, true);
            }
        }

        if (isInviteTabSelected()) {
            Contact contact = mInviteAdapterData.getItem(position);

            // A separator row opens FriendsListActivity instead of sending a message.
            if (contact.getDisplayType() == ContactDisplayType.CONTACT_DISPLAY_TYPE_SEPARATOR) {
                Intent intent = new Intent(this, FriendsListActivity.class);
                startActivity(intent);
            }
            else {
                // Do sending of PM to selected contact
                doShowSendInvitePMConfirmation(contact);
            }
        }
    }

    /**
     * Creates the PTT group at once when the "do not show" setting is on; otherwise shows the
     * confirmation dialog, whose positive click ends in onDialogPositiveClick.
     */
    private void doCreateFromNativeGroup(Group group) {
        String groupId = group.getId();
        String topic = group.getDisplayTopic();

        if (mSettings.getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION)) {
            sendFlurryEventChatCreated(false);
            doCreatePTTGroupFromNative(groupId);
        }
        else {
            doShowCreateGroupConfirmation(groupId, topic, false);
        }
    }

    /**
     * Logs "new-chat-created" with whether a confirmation was shown and a chat type taken from the
     * selected tab. For example, a groups tab row with the confirmation skipped logs confirm-shown
     * "false" and chat-type "native-group".
     */
    private void sendFlurryEventChatCreated(boolean wasDialogShown) {
        Map<String, String> flurryParams = new HashMap<String, String>(2);

        flurryParams.put("confirm-shown", String.valueOf(wasDialogShown));

        String chatTypeStr;

        if (isGroupsTabSelected()) {
            chatTypeStr = "native-group";
        }
        else if (isEventsTabSelected()) {
            chatTypeStr = "native-event";
        }
        else {
            // Friends tab
            chatTypeStr = "friends";
        }

        flurryParams.put("chat-type", chatTypeStr);

        FlurryManager.logEvent("new-chat-created", flurryParams);
    }

    private void doShowCreateGroupConfirmation(String groupId, String groupName, boolean isEvent) {
        // The group name is placed into the event or group confirmation text, depending on
        // isEvent.
        String confirmText = (isEvent) ?
                getString(R.string.create_ptt_from_fb_event_confirm_text, groupName) :
                getString(R.string.create_ptt_from_fb_group_confirm_text, groupName);

        CreatePTTGroupFromFBGroupConfirmDialog dlg =
                new CreatePTTGroupFromFBGroupConfirmDialog(groupId, groupName, isEvent, confirmText);
        dlg.showNow(this);
    }

    private void doShowSendInvitePMConfirmation(Contact contact) {
        SendInvitePMConfirmDialog dlg = new SendInvitePMConfirmDialog(contact);
        dlg.showNow(this);
    }

    private void doShowInviteWallPostConfirmation(String message, String okBtnText, String cancelBtnText, String flurrySource) {
        // The dialog is constructed with a null first argument and true as its last one.
        InviteWallPostConfirmDialog dlg = new InviteWallPostConfirmDialog(null,
                message, okBtnText, cancelBtnText, flurrySource, true);
        dlg.showNow(this);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Null during setupTabs, when adding tabs can fire selection before onCreate has found the
        // list view.
        if (mList != null) {
            if (isGroupsTab(tab)) {
                switchTabToGroups();
            }
            else if (isEventsTab(tab)) {
                switchTabToEvents();
            }
            else if (isFriendsTab(tab)) {
                switchTabToFriends();
            }
            else if (isInviteTab(tab)) {
                switchTabToInvite();
            }
        }
    }

    /**
     * Sends the request only when a fetch is wanted, none is already running and the gate service
     * is bound and authorized; otherwise it only logs, and a later call from
     * onGateServiceConnected or switchTabToInvite can retry.
     */
    private void doRequestRecentContacts() {
        if (mShouldRequestRecentContacts) {
            if (mRequestRecentContactsInProgress) {
                Logger.d("Do not requesting recent contacts, such request is already in progress");
            }
            else if (mBoundGateService != null && mBoundGateService.isAuthorized()) {
                mBoundGateService.requestRecentContacts();
                // Set right after sending; cleared together with the want flag when
                // onRecentContactsChanged delivers the result.
                mRequestRecentContactsInProgress = true;
            }
            else {
                Logger.d("GateService is not connected yet, skipping request for recent contacts");
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Do nothing
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Do nothing
    }

    @Override
    public void onGroupsLoaded(final GroupType type, final List<Group> grps) {
        super.onGroupsLoaded(type, grps);

        // Storage callbacks may arrive off the UI thread, so adapter data and views are changed
        // only inside runInUIThread blocks.
        if (GroupType.isNativeGroup(type)) {
            // Set on the callback thread, before the posted adapter refill runs.
            mLocalGroupsLoaded = true;

            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mGroupsAdapterData.fillItems(grps);
                    mGroupsAdapter.notifyDataSetChanged();

                    // Fast scroll depends on the row count, so it is refreshed when this tab is
                    // the one shown.
                    if (isGroupsTabSelected()) {
                        actualizeFastScroll(mGroupsAdapter, mGroupsAdapterData);
                    }
                }
            });
        }
        else if (GroupType.isNativeEvent(type)) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mEventsAdapterData.fillItems(grps);
                    mEventsAdapter.notifyDataSetChanged();

                    if (isEventsTabSelected()) {
                        actualizeFastScroll(mEventsAdapter, mEventsAdapterData);
                    }
                }
            });
        }
        else if (type == GroupType.PTT_GROUP) {
            // Check if there are at least one group which was created using native group
            for (Group grp : grps) {
                if (grp.isNativeBased()) {
                    mUserHasNativePTTGroups = true;
                    break;
                }
            }
        }

        // Run in UI thread because actualizeEmptyListText() uses views
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                actualizeEmptyListText();
            }
        });
    }

    @Override
    public void onContactsLoaded(ContactType type, final List<Contact> contacts) {
        super.onContactsLoaded(type, contacts);

        // Only PTT contacts feed the friends tab; other contact types are ignored here.
        if (type == ContactType.PTT) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mFriendsAdapterData.fillItems(contacts);
                    mFriendsAdapter.notifyDataSetChanged();
                    // The button title depends on the friend count, so it is refreshed after each
                    // refill.
                    actualizeBottomActionButtonTitle();
                }
            });
        }
    }

    @Override
    public void onRecentContactsLoaded(ContactType type, final List<Contact> contacts) {
        super.onRecentContactsLoaded(type, contacts);

        // An empty local list of recent contacts triggers a server fetch, for any contact type.
        if (contacts.isEmpty()) {
            mShouldRequestRecentContacts = true;
            doRequestRecentContacts();
        }

        // Only VK recent contacts populate the invite tab.
        if (type == ContactType.VK) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInviteAdapterData.fillItems(contacts);
                    mInviteAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onRecentContactsChanged(ContactType type, final List<Contact> contacts) {
        super.onRecentContactsChanged(type, contacts);

        // The server has answered, so further fetches stop and a new one becomes possible again.
        mRequestRecentContactsInProgress = false;
        mShouldRequestRecentContacts = false;

        if (type == ContactType.VK) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mInviteAdapterData.fillItems(contacts);
                    mInviteAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onGroupCreated(Group group) {
        super.onGroupCreated(group);

        // Completes a creation started by the button or by doCreatePTTGroupFromNative, with the
        // same steps as groupContactsUpdated.
        if (mCreatingGroup) {
            startActivityWithGroupParameter(ConversationActivity.class, group);

            // Inform caller that list must be reloaded
            setResult(1, new Intent().putExtra("reload", true));

            // The progress bar is dismissed and the flag cleared after finish() is called.
            finish();

            dismissProgressBar();
            mCreatingGroup = false;
        }
    }

    @Override
    public void onGroupListChanged(GroupType type) {
        super.onGroupListChanged(type);

        // Marks native groups as not loaded, so the empty text can show loading on its next
        // refresh, then reloads; the new list comes back through onGroupsLoaded, which sets the
        // flag again.
        if (GroupType.isNativeGroup(type) && mBoundStorageService != null) {
            mLocalGroupsLoaded = false;
            mBoundStorageService.loadGroups(type);
        }
    }

    @Override
    public void onContactListChanged(ContactType type) {
        super.onContactListChanged(type);

        // Reloads PTT contacts, which come back through onContactsLoaded.
        if (type == ContactType.PTT && mBoundStorageService != null) {
            mBoundStorageService.loadContacts(type);
        }
    }

    @Override
    public void groupContactsUpdated(Group group) {
        super.groupContactsUpdated(group);

        // Same completion steps as onGroupCreated; whichever callback runs first while
        // mCreatingGroup is set opens the conversation and clears the flag.
        if (mCreatingGroup) {
            startActivityWithGroupParameter(ConversationActivity.class, group);

            // Inform caller that list must be reloaded
            setResult(1, new Intent().putExtra("reload", true));

            finish();

            dismissProgressBar();
            mCreatingGroup = false;
        }
    }

    @Override
    public void contactAvatarUpdated(final String contactId, final String hash) {
        super.contactAvatarUpdated(contactId, hash);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mFriendsAdapterData.updateAvatar(contactId, hash);
                mFriendsAdapter.notifyDataSetChanged();

                // Invite rows are refreshed only when isVKVersion() is true.
                if (PTTApp.isVKVersion()) {
                    mInviteAdapterData.updateAvatar(contactId, hash);
                    mInviteAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void groupAvatarUpdated(final String groupId, final String hash) {
        super.groupAvatarUpdated(groupId, hash);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Only the groups data is updated; events data is not touched here.
                mGroupsAdapterData.updateAvatar(groupId, hash);
                mGroupsAdapter.notifyDataSetChanged();
            }
        });
    }

    private void doCreatePTTGroupFromNative(String groupId) {
        // Set before the gate call so the creation callbacks recognise this request.
        mCreatingGroup = true;

        mBoundGateService.createGroupFromNative(groupId);

        showProgressBar();
    }

    @Override
    protected void prWallPostSuccessfullyMade(String flurrySource) {
        super.prWallPostSuccessfullyMade(flurrySource);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set on the UI thread so later button refreshes keep the button
                // hidden.
                mInvitePostedToWall = true;

                // Hides the button at once only when the invite tab is the one shown; on other
                // tabs it is already hidden.
                if (isInviteTabSelected()) {
                    mCreateConversationButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void invitePMSuccessfullySent(Contact invitedContact) {
        super.invitePMSuccessfullySent(invitedContact);

        // Record position of invited contact in recent contacts list
        String contactOrder = String.valueOf(mInviteAdapterData.indexOfItem(invitedContact));
        FlurryManager.logEvent("invite-pm", "recentOrder", contactOrder);
    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);

        // Only the create-group confirmation is handled here; other dialogs are left to the
        // superclass.
        if (dialog instanceof CreatePTTGroupFromFBGroupConfirmDialog) {
            CreatePTTGroupFromFBGroupConfirmDialog dlg = (CreatePTTGroupFromFBGroupConfirmDialog)dialog;

            // Saves the "do not show again" choice, so later taps skip the dialog in
            // doCreateFromNativeGroup and onItemClick.
            if (dlg.isDoNotShowAgainEnabled()) {
                mSettings.setBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION, true);
            }

            // Logs confirm-shown "true", with a chat type taken from the tab that is still
            // selected.
            sendFlurryEventChatCreated(true);

            doCreatePTTGroupFromNative(dlg.getFBGroupId());
        }
    }
}
