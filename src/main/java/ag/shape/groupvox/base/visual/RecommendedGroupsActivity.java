/*
 * Lists VK recommended groups and lets the user join one or view its info. Groups are first loaded
 * from storage when it becomes available, and are requested once from the gate when it connects
 * authorized or reconnects. Each storage load is delivered to onGroupsLoaded, which refreshes the
 * list on the UI thread; a change to the recommended list triggers a fresh storage load. Joining
 * goes through a confirmation dialog, then a background thread joins the VK group, asks the gate
 * to create a matching group and waits; groupContactsUpdated then opens the conversation and
 * closes this screen.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.core.vk.VKApiHelper;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatGroupsAdapter;
import ag.shape.groupvox.base.visual.adapters.new_chat.NewChatGroupsAdapterData;
import ag.shape.groupvox.base.visual.base.BaseDialog;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.dialogs.JoinRecommendedConfirmDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The activity which shows list of VK recommended groups.
 *
 */
public class RecommendedGroupsActivity extends PTTBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Menu item ids that onContextItemSelected matches against.
     */
    private static final int CONTEXT_MENU_ITEM_JOIN = 1;
    private static final int CONTEXT_MENU_ITEM_INFO = 2;

    private TextView mDescription;
    private ListView mList;
    /**
     * Set once the gate has been asked for groups, so each activity instance asks only once; it is
     * also read on the UI thread in onGroupsLoaded.
     */
    private volatile boolean mAreGroupsRequested;
    /**
     * True between a successful VK join and the next groupContactsUpdated callback, which then
     * opens the conversation.
     */
    private boolean mCreatingGroup;
    private final NewChatGroupsAdapterData mAdapterData = new NewChatGroupsAdapterData();
    private final NewChatGroupsAdapter mAdapter = new NewChatGroupsAdapter(mAdapterData, this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recommended_groups);
        getSupportActionBar().setTitle(getString(R.string.recommended_groups_activity_title));

        mDescription = (TextView)findViewById(R.id.recommended_groups_description);

        mList = (ListView)findViewById(R.id.recommended_groups_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(mList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Group group = mAdapterData.getItem(info.position);
        // Only recommended groups get menu items; both items are disabled while the gate service
        // is unbound or unauthorized.
        if (group != null && group.getType() == GroupType.VK_RECOMMENDED) {
            menu.setHeaderTitle(group.getDisplayTopic());
            boolean enableItems = mBoundGateService != null && mBoundGateService.isAuthorized();
            menu.add(Menu.NONE, CONTEXT_MENU_ITEM_JOIN, Menu.NONE, R.string.recommended_groups_context_menu_join).setEnabled(enableItems);
            menu.add(Menu.NONE, CONTEXT_MENU_ITEM_INFO, Menu.NONE, R.string.recommended_groups_context_menu_info).setEnabled(enableItems);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Looks up by the long-pressed row's position; returns false when no group is found or the
        // item id is neither join nor info.
        Group group = mAdapterData.getItem(info.position);
        if (group != null) {
            if (item.getItemId() == CONTEXT_MENU_ITEM_JOIN) {
                doJoinTheGroup(group, info.position, "context");
                return true;
            }
            if (item.getItemId() == CONTEXT_MENU_ITEM_INFO) {
                doShowGroupInfo(group);
                Map<String, String> params = new Hashtable<String, String>();
                params.put("index", String.valueOf(info.position));
                params.put("name", group.getDisplayTopic());
                // Analytics event carrying the row index and group name.
                FlurryManager.logEvent("recommended-groups-info", params);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStorageAvailable() {
        super.onStorageAvailable();
        // Shows the cached recommended groups before any gate reply arrives.
        mBoundStorageService.loadGroups(GroupType.VK_RECOMMENDED);
    }

    @Override
    public void onGateServiceConnected(GateServiceBinder service) {
        super.onGateServiceConnected(service);
        if (mBoundGateService.isAuthorized()) {
            // An unauthorized connection waits for gateConnectionSucceeded instead.
            doRequestGroupsFromGate();
        }
    }

    @Override
    public void gateConnectionSucceeded() {
        super.gateConnectionSucceeded();
        doRequestGroupsFromGate();
    }

    @Override
    public void onGroupsLoaded(GroupType type, final List<Group> groups) {
        super.onGroupsLoaded(type, groups);
        if (type == GroupType.VK_RECOMMENDED) {
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    // The "no groups" text appears only after the gate has been asked, so an empty
                    // storage load before that keeps the normal description.
                    if (mAreGroupsRequested && groups.size() == 0) {
                        mDescription.setText(R.string.recommended_groups_activity_description_no_groups);
                    } else {
                        mDescription.setText(R.string.recommended_groups_activity_description);
                    }
                    mAdapterData.fillItems(groups);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onGroupListChanged(GroupType type) {
        super.onGroupListChanged(type);
        if (type == GroupType.VK_RECOMMENDED) {
            if (mBoundStorageService != null) {
                // Reloading from storage leads back to onGroupsLoaded, which refreshes the list.
                mBoundStorageService.loadGroups(type);
            }
        }
    }

    @Override
    public void groupAvatarUpdated(final String groupId, final String hash) {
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
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Group group = mAdapterData.getItem(position);
        if (group != null) {
            doJoinTheGroup(group, position, "click");
        }
    }

    private void doRequestGroupsFromGate() {
        if (!mAreGroupsRequested) {
            mBoundGateService.requestGroups(GroupType.VK_RECOMMENDED, true);
            mAreGroupsRequested = true;
        }
    }

    /**
     * Only shows the confirmation dialog; the join itself starts in onDialogPositiveClick. The
     * position and source ("click" or "context") are kept in the dialog for the analytics event.
     */
    private void doJoinTheGroup(Group group, int position, String source) {
        (new JoinRecommendedConfirmDialog(group, position, source)).showNow(this);
    }

    @Override
    public void onDialogPositiveClick(final BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);
        if (dialog instanceof JoinRecommendedConfirmDialog) {
            // The VK join call and the gate request run on a separate thread, off the UI thread.
            new Thread("joinVKGroup") {
                @Override
                public void run() {
                    JoinRecommendedConfirmDialog recommendedConfirmDialog = (JoinRecommendedConfirmDialog)dialog;
                    Group group = recommendedConfirmDialog.getGroup();
                    // The gate is asked to create the group only if the VK join reported no
                    // exception; the analytics event below is logged either way.
                    if (doJoinVKGroup(group.getId())) {
                        mCreatingGroup = true;
                        mBoundGateService.createGroupFromNative(group.getId());
                        showProgressBar();
                    }
                    Map<String, String> params = new Hashtable<String, String>();
                    params.put("source", String.valueOf(recommendedConfirmDialog.getCallSource()));
                    params.put("index", String.valueOf(recommendedConfirmDialog.getPosition()));
                    params.put("name", group.getDisplayTopic());
                    FlurryManager.logEvent("recommended-groups-join", params);
                }
            }.start();
        }
    }

    @Override
    public void groupContactsUpdated(Group group) {
        super.groupContactsUpdated(group);
        // Reacts to the first update after a successful join, whatever group it carries, then
        // clears the flag so later updates are ignored.
        if (mCreatingGroup) {
            startActivityWithGroupParameter(ConversationActivity.class, group);
            // Result code 1 with "reload" set to true is handed back to the caller.
            setResult(1, new Intent().putExtra("reload", true));
            finish();
            dismissProgressBar();
            mCreatingGroup = false;
        }
    }

    /**
     * Joins the VK group with the stored VK access token; any exception is logged and turned into
     * false, so callers only see success or failure.
     */
    private boolean doJoinVKGroup(String groupId) {
        boolean result;
        try {
            VKApiHelper api = new VKApiHelper(mSettings.getStringProperty(StringSettingKeys.VK_ACCOUNT_ACCESS_TOKEN), "YOUR_VK_APP_ID");
            api.joinGroup(groupId);
            result = true;
        } catch (Exception e) {
            Logger.e("can't join VK group", e);
            result = false;
        }
        return result;
    }

}
