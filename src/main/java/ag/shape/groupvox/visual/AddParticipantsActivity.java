/*
 * Lets the user pick PTT contacts to add to an existing group, which arrives as the first element
 * of the "groups" parcelable list extra. Once the storage service is available it is asked for
 * contacts, which arrive in onContactsLoaded. The group's current participants are removed from
 * them, and the rest fill the selection list on the UI thread. The add button sends the selection
 * to the gate service and shows a progress bar, and the screen stays open until
 * groupContactsUpdated reports the same group, then closes.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.gate_service.GateServiceBinder;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.visual.adapters.new_chat.NewChatFriendsAdapter;
import ag.shape.groupvox.visual.adapters.new_chat.NewChatFriendsAdapterData;
import ag.shape.groupvox.visual.base.PTTBaseActivity;
import ag.shape.groupvox.visual.components.SafeToast;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AddParticipantsActivity extends PTTBaseActivity {
    /**
     * Holds the contact items and the selection; the adapter reads from this same object, so
     * changes show after notifyDataSetChanged.
     */
    private NewChatFriendsAdapterData mFriendsAdapterData = new NewChatFriendsAdapterData();
    private NewChatFriendsAdapter mFriendsAdapter = new NewChatFriendsAdapter(mFriendsAdapterData, this);
    private Group mGroup;

    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_participants);

        if (getIntent() != null && getIntent().getExtras() != null) {
            final ArrayList<Group> groups = getIntent().getParcelableArrayListExtra("groups");
            // Only the first group is used; with no extras or an empty list, mGroup stays null and
            // the default title is kept.
            if (groups != null && groups.size() > 0) {
                mGroup = groups.get(0);

                getSupportActionBar().setTitle(getString(R.string.add_users_to_group_activity_title, mGroup.getDisplayTopic()));
            }
        }

        final Button btn = (Button) findViewById(R.id.btnAddParticipants);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<Contact> selectedFriends = mFriendsAdapterData.getSelectedFriends();
                // An empty selection only shows a warning toast and sends nothing.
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

        // Skips the load when the activity is already closing, so no contacts are requested for a
        // finished screen.
        if (!isFinishing()) {
            mBoundStorageService.loadContacts(ContactType.PTT);
        }
    }

    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        super.onGateServiceConnected(service);

        // Passes true only when storage holds no PTT groups yet.
        mBoundGateService.loadPTTContacts(mBoundStorageService.getGroupsCount(GroupType.PTT) == 0);
    }

    @Override
    public void onContactsLoaded(ContactType type, final List<Contact> contacts) {
        super.onContactsLoaded(type, contacts);

        if (type == ContactType.PTT) {
            if (mGroup != null) {
                // Drops contacts already in the group, matched by their equals method, so only
                // non-members are offered; this changes the list that was passed in.
                contacts.removeAll(mGroup.getParticipants());
            }

            // Filling the data and notifying the adapter happen in the same posted runnable, so
            // the list never draws between the two steps.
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

        if (mBoundStorageService != null) {
            mBoundStorageService.loadContacts(ContactType.PTT);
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
            }
        });
    }

    @Override
    public void groupContactsUpdated(Group group) {
        super.groupContactsUpdated(group);

        // Only an update of this screen's group is taken as completion of the add and ends this
        // screen.
        if (mGroup == null || !mGroup.equals(group)) {
            return;
        }
        // Hides the progress bar that the add button showed before the screen closes.
        dismissProgressBar();
        finish();
    }
}
