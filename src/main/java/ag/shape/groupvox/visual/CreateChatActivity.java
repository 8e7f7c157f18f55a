/*
 * Lets the user start a conversation from one of three tab lists: groups of the FACEBOOK type,
 * groups of the FACEBOOK_EVENT type, and PTT contacts. onStorageAvailable asks the storage service
 * to load each list, and the loaded callbacks fill the matching adapter data on the UI thread,
 * while onTabSelected swaps which adapter the single ListView shows. Picking a group or event row
 * asks the gate service to create a group from it, after a confirmation dialog unless the user
 * turned that off. On the friends tab, the button reuses or creates a group from the checked
 * contacts. mCreatingGroup is set before each creation request, and the first of onGroupCreated or
 * groupContactsUpdated that sees it opens ConversationActivity, returns result 1 with "reload" and
 * finishes.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.gate_service.GateServiceBinder;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.adapters.new_chat.NewChatFriendsAdapter;
import ag.shape.groupvox.visual.adapters.new_chat.NewChatFriendsAdapterData;
import ag.shape.groupvox.visual.adapters.new_chat.NewChatGroupsAdapter;
import ag.shape.groupvox.visual.adapters.new_chat.NewChatGroupsAdapterData;
import ag.shape.groupvox.visual.base.BaseDialog;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.SafeToast;
import ag.shape.groupvox.visual.dialogs.CreatePTTGroupFromFBGroupConfirmDialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CreateChatActivity extends PTTBaseActivity implements ActionBar.TabListener,
        AdapterView.OnItemClickListener, BaseDialog.BaseDialogListener {
    private ListView mList;
    private Button mCreateConversationButton;
    private TextView mEmptyListText;

    /**
     * Each adapter is built at field initialisation around its own data holder, so list content
     * changes by refilling the holder and calling notifyDataSetChanged on the paired adapter. The
     * events list reuses the groups adapter classes with a separate holder.
     */
    private NewChatGroupsAdapterData mGroupsAdapterData = new NewChatGroupsAdapterData();
    private NewChatGroupsAdapter mGroupsAdapter = new NewChatGroupsAdapter(mGroupsAdapterData,
            this);

    private NewChatGroupsAdapterData mEventsAdapterData = new NewChatGroupsAdapterData();
    private NewChatGroupsAdapter mEventsAdapter = new NewChatGroupsAdapter(mEventsAdapterData,
            this);

    private NewChatFriendsAdapterData mFriendsAdapterData = new NewChatFriendsAdapterData();
    private NewChatFriendsAdapter mFriendsAdapter = new NewChatFriendsAdapter(mFriendsAdapterData,
            this);

    /**
     * True from the moment a create request is sent until a callback opens the conversation. While
     * it is false, onGroupCreated and groupContactsUpdated leave the screen open.
     */
    private boolean mCreatingGroup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_chat);
        setTitle(R.string.create_chat_title);

        // Tabs are added before mList is assigned, so any onTabSelected fired while adding them
        // skips its body through the mList null check. The groups adapter is therefore set
        // explicitly below.
        setupTabs();

        mList = (ListView) findViewById(R.id.lstItems);
        mList.setOnItemClickListener(this);
        // The empty view appears whenever the current adapter has no rows; onTabSelected changes
        // its text per tab.
        mList.setEmptyView(findViewById(R.id.create_chat_empty_list_view));
        mList.setAdapter(mGroupsAdapter);

        mCreateConversationButton = (Button) findViewById(R.id.btnCreateConversation);
        mCreateConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With zero PTT contacts loaded, the button works as an invite link, matching the
                // invite label onTabSelected gives it. Otherwise it starts a chat with the checked
                // friends.
                if (mFriendsAdapterData.getItemsCount() == 0) {
                    // Show dialog with invitation sending
                    FlurryManager.logEvent("menu-invite-to-groupvox");
                    doSendAppInvite();
                } else {
                    List<Contact> selectedFriends = mFriendsAdapterData.getSelectedFriends();
                    if (selectedFriends.size() > 0) {
                        // Create group.
                        // probably first look for single-user group created
                        if (selectedFriends.size() == 1) {
                            Group group = mBoundStorageService.getGroupWithSingleParticipant(
                                    selectedFriends.get(0).getId(), "");

                            if (group != null) {
                                startActivityWithGroupParameter(ConversationActivity.class, group);
                                // Result code 1 with a "reload" extra is what every path that
                                // opens a conversation from here hands back to the caller.
                                setResult(1,
                                        new Intent().putExtra("reload", true));
                                finish();
                                return;
                            }
                        }

                        // create a new group
                        mCreatingGroup = true;

                        // The created group is not known yet. It arrives later through
                        // onGroupCreated or groupContactsUpdated, which close the progress bar
                        // shown below and finish this screen.
                        Group group = Group.newGroup(); // group will be changed on callback via onGroupCreated
                        mBoundGateService.createGroup(group, selectedFriends);

                        showProgressBar();
                    } else {
                        // No friend checked: only a warning toast is shown, and nothing is created
                        // or flagged.
                        SafeToast.showToastAnyThread(getString(
                                R.string.create_chat_with_empty_contacts_warning));
                    }
                }

            }
        });
        mEmptyListText = (TextView) findViewById(R.id.create_chat_empty_chats_text);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Whether the groups tab is active is saved, together with the index of the selected tab.
        // On restore any other tab comes back at its saved index.
        savedInstanceState.putBoolean("isGroupsTabSelected", isGroupsTabSelected());
        savedInstanceState.putInt("selectedTabIndex",
                getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as false. When the groups tab was active nothing is changed, because
        // setupTabs in onCreate already left tab 0 first. Otherwise the saved index is reselected,
        // with 1 as the fallback; for example, a saved 2 selects the friends tab and onTabSelected
        // swaps in the friends adapter.
        boolean isGroupsTabSelected = savedInstanceState.getBoolean("isGroupsTabSelected");
        if (!isGroupsTabSelected) {
            getSupportActionBar().setSelectedNavigationItem(
                    savedInstanceState.getInt("selectedTabIndex", 1));
        }
    }

    /**
     * Tab order is fixed: 0 groups, 1 events, 2 friends. onRestoreInstanceState selects by the
     * saved index. Tabs are told apart by their label text, so the three labels must stay distinct.
     */
    private void setupTabs() {
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText(R.string.tab_groups);
        tab.setTabListener(this);
        tab.setIcon(R.drawable.facebook_onl);

        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText(R.string.tab_events);
        tab.setTabListener(this);
        tab.setIcon(R.drawable.facebook_onl);

        getSupportActionBar().addTab(tab);

        tab = getSupportActionBar().newTab();
        tab.setText(R.string.tab_friends);
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
    }

    private boolean isGroupsTabSelected() {
        return isGroupsTab(getSupportActionBar().getSelectedTab());
    }

    private boolean isEventsTabSelected() {
        return isEventsTab(getSupportActionBar().getSelectedTab());
    }

    /**
     * Compares the tab label case-insensitively with the current string resource; a null tab gives
     * false.
     */
    private boolean isGroupsTab(ActionBar.Tab tab) {
        return (tab != null) &&
                StringUtils.equalsIgnoreCase(tab.getText().toString(), getString(R.string.tab_groups));
    }

    private boolean isEventsTab(ActionBar.Tab tab) {
        return (tab != null) &&
                StringUtils.equalsIgnoreCase(tab.getText().toString(), getString(R.string.tab_events));
    }

    private boolean isFriendsTab(ActionBar.Tab tab) {
        return (tab != null) && StringUtils.equalsIgnoreCase(tab.getText().toString(),
                getString(R.string.tab_friends));
    }

    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();

        // Loading is skipped while finishing. The results come back through onContactsLoaded and
        // onGroupsLoaded, which fill the lists.
        if (!isFinishing()) {
            mBoundStorageService.loadContacts(ContactType.PTT);
            mBoundStorageService.loadGroups(GroupType.FACEBOOK);
            mBoundStorageService.loadGroups(GroupType.FACEBOOK_EVENT);
        }
    }

    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        super.onGateServiceConnected(service);

        // The argument is true only when storage holds zero groups of the FACEBOOK type.
        mBoundGateService.loadFBGroups(mBoundStorageService.getGroupsCount(GroupType.FACEBOOK) == 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only one tab is selected at a time, so at most one of the two branches runs. The click
        // position indexes the data of the visible list, which matches because onTabSelected swaps
        // adapters together with tabs.
        if (isGroupsTabSelected()) {
            Group group = mGroupsAdapterData.getItem(position);
            String fbGroupId = group.getId();
            String fbGroupName = group.getDisplayTopic();

            // Once the user has ticked the do-not-show-again option, which onDialogPositiveClick
            // stores, creation starts at once. The analytics event then records confirm-shown as
            // false.
            if (mSettings.getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION)) {
                sendFlurryEventChatCreated(false);
                doCreatePTTGroupFromFBGroup(fbGroupId);
            } else {
                // The last argument picks the event or group wording. The dialog's positive button
                // leads to onDialogPositiveClick.
                doShowCreateGroupConfirmation(fbGroupId, fbGroupName, false);
            }
        }

        if (isEventsTabSelected()) {
            Group group = mEventsAdapterData.getItem(position);
            String fbGroupId = group.getId();
            String fbGroupName = group.getDisplayTopic();

            if (mSettings.getBooleanProperty(BooleanSettingKeys.DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION)) {
                sendFlurryEventChatCreated(false);
                doCreatePTTGroupFromFBGroup(fbGroupId);
            } else {
                doShowCreateGroupConfirmation(fbGroupId, fbGroupName, true);
            }
        }
    }

    /**
     * chat-type follows the tab selected at the moment of the call: the groups tab gives
     * "fb-group", and any other tab gives "fb-event". The map is sized for its two entries.
     */
    private void sendFlurryEventChatCreated(boolean isConfirmationShown) {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("confirm-shown", String.valueOf(isConfirmationShown));
        params.put("chat-type", isGroupsTabSelected() ? "fb-group" : "fb-event");
        FlurryManager.logEvent("new-chat-created", params);
    }

    private void doShowCreateGroupConfirmation(final String fbGroupId, final String fbGroupName,
                                               final boolean isEvent) {
        final String s = isEvent ?
                getString(R.string.create_ptt_from_fb_event_confirm_text, fbGroupName) :
        getString(R.string.create_ptt_from_fb_group_confirm_text, fbGroupName);
        new CreatePTTGroupFromFBGroupConfirmDialog(fbGroupId, fbGroupName, isEvent, s)
                .showNow(getSupportFragmentManager());
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // mList is still null while setupTabs adds tabs during onCreate, so those early selections
        // change nothing.
        if (mList != null) {
            if (isGroupsTab(tab)) {
                Logger.v("Switch to Groups list");
                mList.setAdapter(mGroupsAdapter);
                mCreateConversationButton.setVisibility(View.GONE);
                mEmptyListText.setText(getString(R.string.empty_fb_groups_list));
            } else if (isEventsTab(tab)) {
                Logger.v("Switch to Events list");
                mList.setAdapter(mEventsAdapter);
                mCreateConversationButton.setVisibility(View.GONE);
                mEmptyListText.setText(getString(R.string.empty_fb_events_list));
            } else if (isFriendsTab(tab)) {
                Logger.v("Switch to Friends list");
                mList.setAdapter(mFriendsAdapter);
                mCreateConversationButton.setVisibility(View.VISIBLE);
                // The label reflects the contact count at the moment the tab is selected. Zero
                // contacts gives the invite text, matching the invite branch of the click handler.
                mCreateConversationButton.setText(getString(mFriendsAdapterData.getItemsCount() > 0 ?
                        R.string.btn_create_conversation : R.string.empty_ptt_contacts_list_invite_link)
                );
                mEmptyListText.setText(getString(R.string.empty_ptt_contacts_list));
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onGroupsLoaded(final GroupType type, final List<Group> groups) {
        super.onGroupsLoaded(type, groups);

        // Only the two group types shown here are handled, and any other type is ignored. The list
        // update is posted with runInUIThread so the adapter and its data change on the UI thread.
        if (type == GroupType.FACEBOOK) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mGroupsAdapterData.fillItems(groups);
                    mGroupsAdapter.notifyDataSetChanged();
                }
            });
        } else if (type == GroupType.FACEBOOK_EVENT) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mEventsAdapterData.fillItems(groups);
                    mEventsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onContactsLoaded(final ContactType type, final List<Contact> contacts) {
        super.onContactsLoaded(type, contacts);

        // Only PTT contacts fill the friends list; other contact types are ignored.
        if (type == ContactType.PTT) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    mFriendsAdapterData.fillItems(contacts);
                    mFriendsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onGroupCreated(Group group) {
        super.onGroupCreated(group);

        // This runs the same finish sequence as groupContactsUpdated. Whichever arrives first with
        // the flag set opens the conversation, and clearing the flag makes the other one do
        // nothing.
        if (mCreatingGroup) {
            startActivityWithGroupParameter(ConversationActivity.class, group);
            setResult(1,
                    new Intent().putExtra("reload", true));
            finish();
            dismissProgressBar();
            mCreatingGroup = false;
        }
    }

    @Override
    public void onGroupListChanged(GroupType type) {
        super.onGroupListChanged(type);

        // Events come in the Facebook groups' stream, so a Facebook change reloads both lists.
        if (type == GroupType.FACEBOOK && mBoundStorageService != null) {
            mBoundStorageService.loadGroups(type);
            mBoundStorageService.loadGroups(GroupType.FACEBOOK_EVENT);
        }
    }

    @Override
    public void onContactListChanged(ContactType type) {
        super.onContactListChanged(type);

        // Reloads only for PTT contacts and only while the storage service is bound. The result
        // arrives again through onContactsLoaded.
        if (type == ContactType.PTT && mBoundStorageService != null) {
            mBoundStorageService.loadContacts(type);
        }
    }

    @Override
    public void groupContactsUpdated(Group group) {
        super.groupContactsUpdated(group);

        if (mCreatingGroup) {
            startActivityWithGroupParameter(ConversationActivity.class, group);
            setResult(1,
                    new Intent().putExtra("reload", true));
            finish();
            dismissProgressBar();
            mCreatingGroup = false;
        }
    }

    @Override
    public void contactAvatarUpdated(final String contactId, final String hash) {
        super.contactAvatarUpdated(contactId, hash);

        // Avatar changes are applied to the friends data only; the groups and events lists are not
        // touched here.
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mFriendsAdapterData.updateAvatar(contactId, hash);
                mFriendsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void groupAvatarUpdated(final String groupId, final String hash) {
        super.groupAvatarUpdated(groupId, hash);

        // Only the groups tab's data gets the new avatar hash; the events data is left unchanged.
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mGroupsAdapterData.updateAvatar(groupId, hash);
                mGroupsAdapter.notifyDataSetChanged();
            }
        });
    }

    private void doCreatePTTGroupFromFBGroup(String fbGroupId) {
        // The flag must be set before the request, so that the completion callback recognises the
        // group as this screen's and finishes.
        mCreatingGroup = true;

        mBoundGateService.createGroupFromFB(fbGroupId);
        showProgressBar();
    }

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);

        // Other dialog types get only the base handling. The preference is stored before creation
        // so that later row clicks skip the dialog, and the analytics event records confirm-shown
        // as true.
        if (dialog instanceof CreatePTTGroupFromFBGroupConfirmDialog) {
            final CreatePTTGroupFromFBGroupConfirmDialog dlg =
                    (CreatePTTGroupFromFBGroupConfirmDialog) dialog;

            if (dlg.isDoNotShowAgainEnabled()) {
                mSettings.setBooleanProperty(
                        BooleanSettingKeys.DO_NOT_SHOW_FB2PTT_CREATE_GROUP_CONFIRMATION, true);
            }

            sendFlurryEventChatCreated(true);

            doCreatePTTGroupFromFBGroup(dlg.getFBGroupId());
        }
    }
}
