/*
 * Shows the user's friends from the network that matches the build (VK or Facebook) and opens an
 * invite confirmation for a tapped friend. Contacts are first loaded from storage. If that list is
 * empty and no fresh list has arrived, three volatile flags drive a single request to the gate for
 * all native contacts, sent once the empty result has been seen and the gate service is bound.
 * When the gate reports the list changed, contacts are reloaded, and an empty result then shows
 * the no-friends text instead of requesting again. List and avatar changes are posted to the UI
 * thread, and share picks and sent invites are logged to Flurry.
 */
package ag.shape.groupvox.base.visual;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.FlurryManager;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.gate_service.GateServiceBinder;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.utils.Logger;
import ag.shape.groupvox.base.utils.UIUtils;
import ag.shape.groupvox.base.visual.adapters.friends_list.FriendsListAdapter;
import ag.shape.groupvox.base.visual.adapters.friends_list.FriendsListAdapterData;
import ag.shape.groupvox.base.visual.base.PTTBaseActivity;
import ag.shape.groupvox.base.visual.dialogs.SendInvitePMConfirmDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsListActivity extends PTTBaseActivity implements AdapterView.OnItemClickListener {

	private final FriendsListAdapterData mFriendsAdapterData = new FriendsListAdapterData();
	/**
	 * The adapter reads from mFriendsAdapterData, so updates fill or change that object first and
	 * then call notifyDataSetChanged.
	 */
	private final FriendsListAdapter mFriendsAdapter = new FriendsListAdapter(mFriendsAdapterData, this);

	private ListView mList;
	private TextView mEmptyTextview;

	private ContactType mTargetContactType;

	/**
	 * mShouldRequestNativeContacts is set by an empty storage result, and
	 * mIsNativeContactsRequested limits the gate request to one per activity instance.
	 * mIsNativeContactsReceived marks that the gate reported a changed list for
	 * mTargetContactType.
	 */
	private volatile boolean mIsNativeContactsRequested;
	private volatile boolean mShouldRequestNativeContacts;
	private volatile boolean mIsNativeContactsReceived;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friends_list);

		// Reset on each creation so every new instance can request native contacts once.
		mIsNativeContactsRequested = false;
		mShouldRequestNativeContacts = false;
		mIsNativeContactsReceived = false;

		mTargetContactType = PTTApp.isVKVersion() ? ContactType.VK : ContactType.FACEBOOK;

		getSupportActionBar().setTitle(getString(R.string.friends_list_activity_title));

		mList = (ListView) findViewById(R.id.all_friends_list);
		mList.setAdapter(mFriendsAdapter);
		mList.setEmptyView(findViewById(R.id.friends_list_empty_list_view));
		mList.setOnItemClickListener(this);

		mEmptyTextview = (TextView) findViewById(R.id.friends_list_empty_list_textview);
	}

	@Override
	public void onStorageAvailable() {
		super.onStorageAvailable();
		// The first load comes from storage. The gate is only asked if this load returns nothing.
		mBoundStorageService.loadContacts(mTargetContactType);
	}

	@Override
	public void onGateServiceConnected(final GateServiceBinder service) {
		super.onGateServiceConnected(service);
		if (mBoundGateService.isAuthorized()) {
			doRequestNativeContacts();
		}
	}

	private void doRequestNativeContacts() {
		// All three conditions must hold, so the request is sent by whichever call comes last: the
		// empty storage result, the gate service binding while authorized, or a successful gate
		// connection. Later calls do nothing.
		if (!mIsNativeContactsRequested && mShouldRequestNativeContacts && mBoundGateService != null) {
			mBoundGateService.requestAllNativeContacts(true);
			mIsNativeContactsRequested = true;
		}
	}

	@Override
	public void gateConnectionSucceeded() {
		super.gateConnectionSucceeded();
		doRequestNativeContacts();
	}

	@Override
	public void onContactListChanged(final ContactType type) {
		super.onContactListChanged(type);

		if (type == mTargetContactType) {
			// Marked before reloading so that an empty reload shows the no-friends text instead of
			// requesting native contacts again.
			mIsNativeContactsReceived = true;
			if (mBoundStorageService != null) {
				mBoundStorageService.loadContacts(type);
			}
		}
	}

	@Override
	public void onContactsLoaded(final ContactType type, final List<Contact> contacts) {
		super.onContactsLoaded(type, contacts);

		if (type == mTargetContactType) {
			// An empty list either means the gate already delivered nothing, giving the final
			// empty message, or that storage has nothing yet, which triggers the native-contacts
			// request.
			if (contacts.isEmpty()) {
				if (mIsNativeContactsReceived) {
					PTTApp.getInstance().runInUIThread(new Runnable() {
						@Override
						public void run() {
							mEmptyTextview.setText(getString(R.string.friends_list_activity_empty_list_no_friends_at_all));
						}
					});
				} else {
					mShouldRequestNativeContacts = true;
					doRequestNativeContacts();
				}
			} else {
				PTTApp.getInstance().runInUIThread(new Runnable() {
					@Override
					public void run() {
						mFriendsAdapterData.fillItems(contacts);
						mFriendsAdapter.notifyDataSetChanged();
						mList.setFastScrollEnabled(contacts.size() > 0);
						UIUtils.setFastScrollAlwaysVisibleAPI11(mList, mList.isFastScrollEnabled());
					}
				});
			}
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
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		// getItem may return null for a position, in which case only a warning is logged.
		final Contact contact = mFriendsAdapterData.getItem(position);
		if (contact != null) {
			new SendInvitePMConfirmDialog(contact).showNow(this);
		} else {
			Logger.w("Will not show invite PM dialog for list position: " + position
					+ ", because corresponding contact is null");
		}
	}

	@Override
	protected void invitePMSuccessfullySent(final Contact contact) {
		super.invitePMSuccessfullySent(contact);

		// The friend's position in the list is sent to Flurry as a string with the invite event.
		final String orderStr = String.valueOf(mFriendsAdapterData.indexOfItem(contact));
		FlurryManager.logEvent("invite-pm", "friendsListOrder", orderStr);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getSupportMenuInflater().inflate(R.menu.friends_list_activity_options_menu, menu);

		final MenuItem actionItem = menu.findItem(R.id.friends_list_menu_share_provider);
		final ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
		actionProvider.setShareHistoryFileName("share_history.xml");
		actionProvider.setShareIntent(createNativeShareIntent());
		actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			@Override
			public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
				// Records which app the user picked for sharing, as its component's short string,
				// together with a fixed source label.
				final Map<String, String> params = new HashMap<String, String>(2);
				params.put("source", "friends_list-share_provider");
				final String componentStr = intent.getComponent().toShortString();
				params.put("app-to-share", componentStr);
				FlurryManager.logEvent("invite-native", params);
				return false;
			}
		});

		return true;
	}
}
