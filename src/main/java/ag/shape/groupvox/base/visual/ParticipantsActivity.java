/*
 * Shows the participants of one group passed in the launching intent, filling the list first with
 * the group's own users and then, for native-based groups, with further native contacts fetched in
 * pages of 300 from the gate service. Paging starts once the gate service connects and continues
 * each time the user pulls from the end of the list. Results arrive through callbacks that post
 * back to the UI thread, where the adapter data is extended and mNativeContactsOffset advances.
 * Tapping a general contact opens its profile page in FullScreenWebViewActivity.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.PTTConstants;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactDisplayType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.visual.adapters.group_info.ParticipantsAdapter;
import ag.shape.groupvox.base.visual.adapters.group_info.ParticipantsAdapterData;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsActivity extends PTTBaseActivity implements AdapterView.OnItemClickListener {

    private final ParticipantsAdapterData mParticipantsAdapterData = new ParticipantsAdapterData();
    private final ParticipantsAdapter mParticipantsAdapter = new ParticipantsAdapter(mParticipantsAdapterData, this);
    private PullToRefreshListView mList;
    private Group mGroup;
    /**
     * Number of native contacts received so far; it is the offset of the next page request, and 0
     * means no page has arrived yet.
     */
    private int mNativeContactsOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_info);

        //The group should be passed through intent
        if (getIntent() != null && getIntent().getExtras() != null) {
            // Only the first group in the "groups" list is used; any others are ignored.
            ArrayList<Group> groups = getIntent().getParcelableArrayListExtra("groups");
            if (groups != null && groups.size() > 0) {
                mGroup = groups.get(0);
                getSupportActionBar().setTitle(getString(R.string.group_info_activity_title, mGroup.getDisplayTopic()));
            }
        }
        // Without a group nothing else here can work, so the activity closes before any view is
        // set up.
        if (mGroup == null) {
            Logger.e(getClass().getSimpleName() + " group is NULL");
            finish();
            return;
        }
        mList = (PullToRefreshListView) findViewById(R.id.groupInfoListParticipants);
        // Only native-based groups can page in more contacts, so pulling from the end is enabled
        // for them alone.
        if (mGroup.isNativeBased()) {
            mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    requestNextPortionOfNativeContacts();
                }
            });
        } else {
            mList.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        mList.setAdapter(mParticipantsAdapter);
        mList.setOnItemClickListener(this);
        // The group's own users are filled in here, which makes the item count non-zero;
        // requestNextPortionOfNativeContacts checks that count before it asks for native contacts.
        mParticipantsAdapterData.fillPTTUsers(mGroup);
        mParticipantsAdapter.notifyDataSetChanged();
        mList.getRefreshableView().setFastScrollEnabled(true);
    }

    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        super.onGateServiceConnected(service);
        doProcessAvatarsForContacts(mGroup.getParticipants());
        // Requests the first page only while nothing has been received, so a reconnect after
        // paging has started does not load page one again.
        if (mNativeContactsOffset == 0) {
            requestNextPortionOfNativeContacts();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The contact is looked up by the adapter item id cast to int, not by the list position.
        Contact contact = mParticipantsAdapterData.getItem((int)id);
        // Only contacts of the general display type have a profile page to open; other rows ignore
        // the tap.
        if (contact != null && contact.getDisplayType() == ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL) {
            String userProfileURL = PTTConstants.getNativeUserProfileURL(contact.getId());
            Intent intent = new Intent(this, FullScreenWebViewActivity.class);
            intent.putExtra(FullScreenWebViewActivity.URL_TO_LOAD_INTENT_KEY, userProfileURL);
            intent.putExtra(FullScreenWebViewActivity.ACTIVITY_TITLE_INTENT_KEY, contact.getNick());
            startActivity(intent);
        }
    }

    @Override
    public void onNativeContactsLoaded(final List<Contact> contacts) {
        super.onNativeContactsLoaded(contacts);
        // The adapter must be changed on the UI thread, so the update is posted there.
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                if (contacts.size() > 0) {
                    // For example, a first page of 300 moves the offset to 300 and a second page
                    // of 120 moves it to 420.
                    mNativeContactsOffset += contacts.size();
                    mParticipantsAdapterData.addNativeUsersPortion(contacts);
                    mParticipantsAdapter.notifyDataSetChanged();
                }

                if (mList != null) {
                    // The pull indicator is reset on every reply, including an empty one.
                    mList.onRefreshComplete();
                    // A non-empty page smaller than 300 is taken as the last one, so pulling is
                    // turned off; an empty reply leaves the mode unchanged.
                    if (!contacts.isEmpty() && contacts.size() < 300) {
                        mList.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                }
            }
        });
    }

    @Override
    public void contactAvatarUpdated(final String contactId, final String hash) {
        super.contactAvatarUpdated(contactId, hash);
        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                mParticipantsAdapterData.updateAvatar(contactId, hash);
                mParticipantsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks for the next 300 native contacts starting at mNativeContactsOffset, only when the gate
     * service is bound and authorized, the list already holds users and the group is native-based;
     * otherwise nothing happens.
     */
    private void requestNextPortionOfNativeContacts() {
        if (mBoundGateService != null && mBoundGateService.isAuthorized()
                && mParticipantsAdapterData.getItemsCount() > 0 && mGroup.isNativeBased()) {
            mBoundGateService.requestGroupNativeParticipants(mGroup, mNativeContactsOffset, 300);
        }
    }
}
