/*
 * Root screen that lists the user's PTT group chats and routes to the other screens. The list
 * adapter is only created once the storage service is available: initAdapters builds it and asks
 * storage for the groups, which come back through onGroupsLoaded. Gate and storage callbacks for
 * new groups, participant, topic and avatar changes, and incoming messages update the shared
 * adapter data and redraw on the UI thread. The options and context menus log analytics events and
 * open activities or dialogs. Confirmed dialogs come back through onDialogPositiveClick to close a
 * chat, set its topic or log out.
 */
package ag.shape.groupvox.visual;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.FlurryManager;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.storage_service.settings.keys.BooleanSettingKeys;
import ag.shape.groupvox.storage_service.settings.keys.StringSettingKeys;
import ag.shape.groupvox.utils.Logger;
import ag.shape.groupvox.utils.NotificationCenter;
import ag.shape.groupvox.visual.adapters.chats.ChatsAdapter;
import ag.shape.groupvox.visual.adapters.chats.ChatsAdapterData;
import ag.shape.groupvox.visual.base.BaseDialog;
import ag.shape.groupvox.visual.base.PTTBaseRootActivity;
import ag.shape.groupvox.visual.components.SafeToast;
import ag.shape.groupvox.visual.dialogs.CloseChatConfirmDialog;
import ag.shape.groupvox.visual.dialogs.LogoutConfirmDialog;
import ag.shape.groupvox.visual.dialogs.SetChatTopicDialog;
import ag.shape.groupvox.visual.settings.SettingsActivityAPI11;
import ag.shape.groupvox.visual.settings.SettingsActivityBelow9API;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.appsflyer.AppsFlyerLib;

import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own item-click listener and as the listener for the dialogs it shows.
 */
public class ChatsActivity extends PTTBaseRootActivity implements AdapterView.OnItemClickListener, BaseDialog.BaseDialogListener {
	/**
	 * Values sent as the "source" parameter of analytics events, telling the options menu apart
	 * from the long-press menu.
	 */
	private static final String FLURRY_SOURCE_PARAM_VALUE = "ChatsMenu";
	private static final String FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE = "ChatsContextMenu";

	private ListView mChatsList;
	private ChatsAdapter mAdapter;
	/**
	 * Null until initAdapters runs after storage is available; the mark-all handler and the
	 * close-chat runnable check for this.
	 */
	private ChatsAdapterData mAdapterData;

	/**
	 * Item ids given to the context menu in onCreateContextMenu and matched in
	 * onContextItemSelected; they must stay distinct.
	 */
	private static final int CONTEXT_MENU_ITEM_ADD_CONTACTS_TO_CHAT = 1;
	private static final int CONTEXT_MENU_ITEM_MARK_CHAT_AS_SEEN = 2;
	private static final int CONTEXT_MENU_ITEM_SET_CHAT_TOPIC = 3;
	private static final int CONTEXT_MENU_ITEM_GROUP_INFO = 4;
	private static final int CONTEXT_MENU_ITEM_CLOSE_CHAT = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sends AppsFlyer tracking with this key each time the activity is created.
		AppsFlyerLib.sendTracking(this, "YOUR_APPSFLYER_DEV_KEY");

		setContentView(R.layout.activity_chats_list);

		mChatsList = (ListView) findViewById(R.id.lstChats);

		// The empty view is shown while the list has no adapter or no items.
		mChatsList.setEmptyView(findViewById(R.id.chats_empty_view));

		mChatsList.setOnItemClickListener(this);

		// Long-pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(mChatsList);
	}

    @Override
    public void onStart() {
        super.onStart();

        // Done on every start, not only on creation, so returning to the list also asks
        // NotificationCenter to cancel all notifications.
        NotificationCenter.getInstance().cancelAllNotifications();
    }

    @Override
	public void onStorageAvailable() {
		super.onStorageAvailable();

        if (!isFinishing()) {
            // The intro screen opens on top of this one for as long as the setting is unset; this
            // code only reads the setting.
            if (!mSettings.getBooleanProperty(BooleanSettingKeys.WHAT_IS_GROUPVOX_ALREADY_SHOWN)) {
                Logger.v("Starting WhatIsGroupVox activity");
                final Intent intent = new Intent(ChatsActivity.this, WhatIsGroupVoxActivity.class);
                startActivity(intent);
            }

            // initAdapters sets the ListView's adapter, so it is posted to the UI thread.
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    initAdapters();
                }
            });
        }
	}

	@Override
	public void gateConnectionSucceeded() {
		super.gateConnectionSucceeded();
		if (mBoundGateService != null) {
			// Passes true only when storage holds no PTT groups yet.
			mBoundGateService.loadPTTGroups(mBoundStorageService.getGroupsCount(GroupType.PTT) == 0);
		}
		PTTApp.getInstance().runInUIThread(new Runnable() {
			@Override
			public void run() {
				// Forces onPrepareOptionsMenu to run again, so the new-chat and logout items
				// become enabled now that the gate is connected.
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Logger.d("+ " + this.getClass().getSimpleName() + ".onBackPressed();");
		// Sends the whole task to the background instead of finishing, so the root list survives
		// Back.
		this.moveTaskToBack(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.chats_activity_options_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean enabled = false;
		// New chat and logout are enabled only while the gate service is bound and connected; the
		// other items stay as inflated.
		if (mBoundGateService != null && mBoundGateService.isConnected()) {
			enabled = true;
		}

		menu.findItem(R.id.chats_opts_menu_new).setEnabled(enabled);
		menu.findItem(R.id.chats_opts_menu_logout).setEnabled(enabled);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.chats_opts_menu_new:
				FlurryManager.logEvent("menu-create-new-chat");
				startActivity(new Intent(this, CreateChatActivity.class));
				return true;
			case R.id.chats_opts_menu_mark_all_chats_as_seen:
				FlurryManager.logEvent("menu-mark-all-chats-as-seen");
				if (mAdapterData == null) {
					return true;
				}
				// Each group is marked read in storage right away, while its unread-counter reset
				// is posted to the UI thread as a separate runnable; with three groups, three
				// runnables each reset one counter and redraw.
				final Iterator<Group> iterator = mAdapterData.itemsIterator();
				while (iterator.hasNext()) {
					final Group group = iterator.next();
					if (group != null) {
						mBoundStorageService.setMessagesReadStatus(group.getId());
                        PTTApp.getInstance().runInUIThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapterData.resetAllUnreadCounters(group.getId());
                                mAdapter.notifyDataSetChanged();
                            }
                        });
					}
				}
				return true;
			case R.id.chats_opts_menu_invite:
				FlurryManager.logEvent("menu-invite-to-groupvox");
				doSendAppInvite();
				return true;
			case R.id.chats_opts_menu_settings:
				FlurryManager.logEvent("menu-settings");
				startSettings();
				return true;
			case R.id.chats_opts_menu_about:
				FlurryManager.logEvent("menu-about", "source", ChatsActivity.FLURRY_SOURCE_PARAM_VALUE);
				startActivity(new Intent(this, AboutActivity.class));
				return true;
			case R.id.chats_opts_menu_logout:
				FlurryManager.logEvent("menu-signout", "source", ChatsActivity.FLURRY_SOURCE_PARAM_VALUE);
				// Without connectivity only a warning toast is shown; the logout itself runs
				// later, from onDialogPositiveClick, when the dialog is confirmed.
				if (PTTApp.getInstance().isConnectivityAvailable()) {
					new LogoutConfirmDialog(mSettings.getStringProperty(StringSettingKeys.FB_ACCOUNT_NAME))
							.showNow(this.getSupportFragmentManager());
				} else {
					SafeToast.showToastAnyThread(getString(R.string.network_unavailable_warning));
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void startSettings() {
		// HONEYCOMB is API level 11; earlier devices get the older settings activity.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			startActivity(new Intent(this, SettingsActivityBelow9API.class));
		} else {
			startActivity(new Intent(this, SettingsActivityAPI11.class));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The long-pressed row's group is looked up by position in the adapter data; a null group
		// leaves the menu empty.
		Group group = mAdapterData.getItem(info.position);
		if (group != null) {
			menu.setHeaderTitle(group.getDisplayTopic());

			// Every item shares one enabled state, so all are listed but disabled while the gate
			// is not connected.
			boolean enabled = false;
			if (mBoundGateService != null && mBoundGateService.isConnected()) {
				enabled = true;
			}
			// Read-only groups get no add-contacts or set-topic items, so a read-only chat shows
			// three items.
			if (!group.isReadOnly()) {
				addContextMenuItem(menu, CONTEXT_MENU_ITEM_ADD_CONTACTS_TO_CHAT, R.string.menu_add, enabled);
			}
			addContextMenuItem(menu, CONTEXT_MENU_ITEM_MARK_CHAT_AS_SEEN, R.string.menu_mark_all_as_seen, enabled);
			if (!group.isReadOnly()) {
				addContextMenuItem(menu, CONTEXT_MENU_ITEM_SET_CHAT_TOPIC, R.string.menu_set_topic, enabled);
			}
			addContextMenuItem(menu, CONTEXT_MENU_ITEM_GROUP_INFO, R.string.menu_group_info, enabled);
			addContextMenuItem(menu, CONTEXT_MENU_ITEM_CLOSE_CHAT, R.string.menu_close, enabled);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The base result is ignored; an unknown item id or a null group returns false.
		super.onContextItemSelected(item);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		final Group chat = mAdapterData.getItem(info.position);
		if (chat != null) {
			if (item.getItemId() == CONTEXT_MENU_ITEM_ADD_CONTACTS_TO_CHAT) {
				FlurryManager.logEvent("menu-add-to-chat", "source", ChatsActivity.FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
				startActivityWithGroupParameter(AddParticipantsActivity.class, chat);
				return true;
			} else if (item.getItemId() == CONTEXT_MENU_ITEM_MARK_CHAT_AS_SEEN) {
				FlurryManager.logEvent("menu-mark-all-in-chat-as-seen", "source", ChatsActivity.FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
				mBoundStorageService.setMessagesReadStatus(chat.getId());
				PTTApp.getInstance().runInUIThread(new Runnable() {
					@Override
					public void run() {
						mAdapterData.resetAllUnreadCounters(chat.getId());
						mAdapter.notifyDataSetChanged();
					}
				});
				return true;
			} else if (item.getItemId() == CONTEXT_MENU_ITEM_GROUP_INFO) {
				FlurryManager.logEvent("menu-group-info", "source", ChatsActivity.FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
				startActivityWithGroupParameter(GroupInfoActivity.class, chat);
				return true;
			} else if (item.getItemId() == CONTEXT_MENU_ITEM_CLOSE_CHAT) {
				FlurryManager.logEvent("menu-leave-chat", "source", ChatsActivity.FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
				showCloseChatConfirmation(chat);
				return true;
			} else if (item.getItemId() == CONTEXT_MENU_ITEM_SET_CHAT_TOPIC) {
				FlurryManager.logEvent("menu-set-topic", "source", ChatsActivity.FLURRY_SOURCE_CONTEXT_MENU_PARAM_VALUE);
				showSetChatTopicDialog(chat);
				return true;
			}
		}

		return false;
	}

	private void addContextMenuItem(ContextMenu menu, int itemID, int titleResId, boolean isEnabled) {
		// Items go in with Menu.NONE as group and order, so they appear in the order they were
		// added.
		menu.add(Menu.NONE, itemID, Menu.NONE, titleResId).setEnabled(isEnabled);
	}

	private void showSetChatTopicDialog(Group mGroup) {
		new SetChatTopicDialog(mGroup).showNow(this.getSupportFragmentManager());
	}

	private void showCloseChatConfirmation(Group chat) {
		new CloseChatConfirmDialog(chat).showNow(this.getSupportFragmentManager());
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Group group = mAdapterData.getItem(position);
		if (group != null) {
			startActivityWithGroupParameter(ConversationActivity.class, group);
			Logger.v("Chat opened:" + group.getId());
		}
	}

	@Override
	public void onGroupsLoaded(GroupType type, final List<Group> groups) {
		super.onGroupsLoaded(type, groups);

		// Only PTT results are shown; other group types are ignored here.
		if (type == GroupType.PTT) {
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
	public void onGroupListChanged(GroupType type) {
		super.onGroupListChanged(type);
		if (type == GroupType.PTT) {
			if (mBoundStorageService != null) {
				// Reload results arrive through onGroupsLoaded, which refills the list.
				mBoundStorageService.loadGroups(type);
			}
		}
	}

	@Override
	public void onGroupCreated(final Group group) {
		super.onGroupCreated(group);

		PTTApp.getInstance().runInUIThread(new Runnable() {
			public void run() {
				// A newly created group is appended to the adapter data directly, not reloaded
				// from storage.
				mAdapterData.addItem(group);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void groupContactsUpdated(final Group group) {
		super.groupContactsUpdated(group);

		PTTApp.getInstance().runInUIThread(new Runnable() {
			public void run() {
				// Participant changes are applied to the shared adapter data on the UI thread,
				// because that data backs the visible list.
				mAdapterData.updateParticipants(group);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void groupTopicChanged(final Group group) {
		super.groupTopicChanged(group);

		PTTApp.getInstance().runInUIThread(new Runnable() {
			public void run() {
				mAdapterData.updateTopic(group);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void groupAvatarUpdated(final String groupId, final String hash) {
		super.groupAvatarUpdated(groupId, hash);

		PTTApp.getInstance().runInUIThread(new Runnable() {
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
			public void run() {
				// A message bumps its group's unread count and last-modified value, followed by a
				// single redraw.
				mAdapterData.increaseUnreadCount(msg.getGroupId());
				mAdapterData.updateLastModified(msg.getGroupId());
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private void initAdapters() {
		mAdapterData = new ChatsAdapterData();
		mAdapter = new ChatsAdapter(mAdapterData, this);
		mChatsList.setAdapter(mAdapter);

		// Must follow the adapter setup, since onGroupsLoaded writes the loaded groups into
		// mAdapterData.
		mBoundStorageService.loadGroups(GroupType.PTT);
	}

    @Override
    public void onDialogPositiveClick(BaseDialog dialog) {
        super.onDialogPositiveClick(dialog);

        if (dialog instanceof CloseChatConfirmDialog) {
            final CloseChatConfirmDialog dlg = (CloseChatConfirmDialog) dialog;
            // The chat is closed on the gate and removed from storage before its row is removed;
            // the null checks cover adapters that have not been created yet.
            mBoundGateService.closeGroup(dlg.getChat());
            mBoundStorageService.removeGroup(dlg.getChat());
            PTTApp.getInstance().runInUIThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapterData != null) {
                        mAdapterData.removeItem(dlg.getChat());
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else if (dialog instanceof SetChatTopicDialog) {
            final SetChatTopicDialog dlg = (SetChatTopicDialog) dialog;
            // The entered text is written into the dialog's group object, and that updated object
            // is what setTopic sends.
            String newTopic = dlg.getTopicEditText().getText().toString();
            dlg.getGroup().setTopic(newTopic);
            mBoundGateService.setTopic(dlg.getGroup());
        } else if (dialog instanceof LogoutConfirmDialog) {
            // Confirming the logout dialog opened from the options menu calls doFBLogout.
            doFBLogout();
        }
    }
}
