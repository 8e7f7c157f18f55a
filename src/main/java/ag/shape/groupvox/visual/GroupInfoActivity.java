/*
 * Shows the participants of one group, taken as the first entry of the 'groups' parcelable list in
 * the launching intent. For a read-only group, the list starts with a PTT separator. Pulling from
 * the end of that list pages in FB contacts through the bound gate service. The service replies
 * through onFBContactsLoaded, which appends the page, advances mPersonsOffset and ends the
 * refresh. Avatar updates change the same adapter data, and every list change is posted to the UI
 * thread.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.visual.adapters.group_info.GroupInfoAdapter;
import ag.shape.groupvox.visual.adapters.group_info.GroupInfoAdapterData;
import ag.shape.groupvox.visual.base.PTTBaseActivity;

import android.os.Bundle;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoActivity extends PTTBaseActivity {

    private Group mGroup;
    private PullToRefreshListView mList;
    /**
     * Declared before the adapter so the adapter's initializer gets a data object that already
     * exists.
     */
    private final GroupInfoAdapterData mGroupInfoAdapterData = new GroupInfoAdapterData();
    private final GroupInfoAdapter mGroupInfoAdapter = new GroupInfoAdapter(mGroupInfoAdapterData, this);

    /**
     * Number of FB contacts loaded so far; it is the offset of the next page request and shows
     * whether a page is the first one.
     */
    private int mPersonsOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        if (getIntent() != null && getIntent().getExtras() != null) {
            final ArrayList<Group> groups = getIntent()
                    .getParcelableArrayListExtra("groups");
            if (groups != null && groups.size() > 0) {
                mGroup = groups.get(0);
                getSupportActionBar().setTitle(
                        getString(R.string.group_info_activity_title, mGroup.getDisplayTopic()));
            }
        }

        // Without a group the list view is never looked up, so mList stays null;
        // onFBContactsLoaded checks for that.
        if (mGroup == null) {
            Logger.e(getClass().getSimpleName() + " group is NULL");
        } else {
            if (mGroup.isReadOnly()) {
                mGroupInfoAdapterData.addDisplayTypeSeparator(ContactType.PTT);
            }
            mGroupInfoAdapterData.addItems(mGroup.getParticipants());

            mList = (PullToRefreshListView) findViewById(R.id.groupInfoListParticipants);

            if (mGroup.isReadOnly()) {
                mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            final PullToRefreshBase<ListView> refreshView) {
                        // Loading needs a connected service and a non-empty list; otherwise the
                        // pull indicator is released at once instead of waiting for a reply.
                        if (mBoundGateService != null
                                && mBoundGateService.isConnected()
                                && mGroupInfoAdapterData.getItemsCount() > 0) {
                            if (mGroup == null) {
                                Logger.e(getClass().getSimpleName() + " group is NULL");
                            } else {
                                // The reply arrives later in onFBContactsLoaded, which calls
                                // onRefreshComplete.
                                mBoundGateService.getGroupFBContacts(mGroup, mPersonsOffset, PTTConstants.GROUP_INFO_LOADING_PORTION);
                            }
                        } else {
                            mList.onRefreshComplete();
                        }
                    }
                });
            } else {
                // Groups that are not read-only show only their participants, with no paging.
                mList.setMode(PullToRefreshBase.Mode.DISABLED);
            }

            mList.setAdapter(mGroupInfoAdapter);
        }
    }

    @Override
    public void onFBContactsLoaded(final List<Contact> contacts) {
        super.onFBContactsLoaded(contacts);

        PTTApp.getInstance().runInUIThread(new Runnable() {
            @Override
            public void run() {
                // Example with a portion size of 20: a first page of 20 adds the FACEBOOK
                // separator, sets the offset to 20 and keeps paging on. A next page of 7 moves the
                // offset to 27 and turns paging off. An empty page only ends the refresh and
                // leaves the mode as it was.
                if (contacts.size() > 0) {
                    if (mPersonsOffset == 0) {
                        mGroupInfoAdapterData.addDisplayTypeSeparator(ContactType.FACEBOOK);
                    }
                    mPersonsOffset += contacts.size();
                    mGroupInfoAdapterData.addItems(contacts);
                    mGroupInfoAdapter.notifyDataSetChanged();
                }
                if (mList != null) {
                    mList.onRefreshComplete();
                    if (!contacts.isEmpty() && contacts.size() < PTTConstants.GROUP_INFO_LOADING_PORTION) {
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
                // Posted to the UI thread because the adapter data backs the visible list.
                mGroupInfoAdapterData.updateAvatar(contactId, hash);
                mGroupInfoAdapter.notifyDataSetChanged();
            }
        });
    }
}
