/*
 * Lets the user pick contacts to add to an existing group, taken as the first entry of the
 * "groups" list passed in the intent. Once storage is available it loads contacts, drops those
 * already in the group and fills the list. The gate connection requests a contact refresh, and
 * contact-list changes trigger a reload. The add button sends the selection through the gate
 * service and shows progress, and the screen closes when an update for this same group arrives.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatFriendsAdapter;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatFriendsAdapterData;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.components.SafeToast;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AddParticipantsActivity extends PTTBaseActivity {

    /**
     * Shared selection model: the adapter reads it while the activity fills it and reads the
     * selected contacts, so both must keep using this same instance.
     */
    private NewChatFriendsAdapterData mFriendsAdapterData = new NewChatFriendsAdapterData();
    private NewChatFriendsAdapter mFriendsAdapter;
    private ListView mList;
    private Group mGroup;

    public AddParticipantsActivity() {
        mFriendsAdapter = new NewChatFriendsAdapter(mFriendsAdapterData, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_participants);

        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            ArrayList<Group> groups = getIntent().getParcelableArrayListExtra("groups");

            // With no extras or an empty list, mGroup stays null and the title is left unchanged.
            if ((groups != null) && (groups.size() > 0)) {
                mGroup = groups.get(0);
                getSupportActionBar().setTitle(getString(R.string.add_users_to_group_activity_title, mGroup.getDisplayTopic()));
            }
        }

        Button btn = (Button) findViewById(R.id.btnAddParticipants);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Contact> selectedFriends = mFriendsAdapterData.getSelectedFriends();

                // An empty selection only shows a warning and sends nothing.
                if (selectedFriends.size() > 0) {
                    mBoundGateService.addParticipants(mGroup, selectedFriends);
                    showProgressBar();

                } else {
                    SafeToast.showToastAnyThread(getString(R.string.create_chat_with_empty_contacts_warning));
                }
            }
        });

        mList = (ListView) findViewById(R.id.lstParticipants);
        mList.setAdapter(mFriendsAdapter);
    }

    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();

        // Skips loading when the screen is already closing.
        if (!isFinishing()) {
            mBoundStorageService.loadContacts(ContactType.PTT);
        }
    }

    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        super.onGateServiceConnected(service);

        // Passes true only when storage holds no PTT groups.
        mBoundGateService.requestPTTContacts(mBoundStorageService.getGroupsCount(GroupType.PTT_GROUP) == 0);
    }

    @Override
    public void onContactsLoaded(ContactType type, final List<Contact> contacts) {
        super.onContactsLoaded(type, contacts);
        if (type == ContactType.PTT) {
            // Removes, by equality, contacts already in the group from the delivered list itself,
            // so only non-members are offered.
            contacts.removeAll(mGroup.getParticipants());

            // The adapter fill and notify are posted to the UI thread because the list view
            // observes this data.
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
    public void onContactListChanged(ContactType type) {
        super.onContactListChanged(type);

        // Before storage is bound the reload is skipped; onStorageAvailable loads the contacts
        // then.
        if (mBoundStorageService != null) {
            mBoundStorageService.loadContacts(ContactType.PTT);
        }
    }

    @Override
    public void contactAvatarUpdated(final String contactId, final String hash) {
        super.contactAvatarUpdated(contactId, hash);

        // Patches the avatar hash for one contact in place instead of reloading all contacts.
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mFriendsAdapterData.updateAvatar(contactId, hash);
                mFriendsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void groupContactsUpdated(Group group) {
        super.groupContactsUpdated(group);

        // Only an update of mGroup closes the screen.
        if ((mGroup == null) || !mGroup.equals(group)) {
            return;
        }
        // The matching update is taken as completion of the add request started by the button.
        dismissProgressBar();
        
        finish();
    }
}
