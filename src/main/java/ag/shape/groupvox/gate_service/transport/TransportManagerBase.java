/*
 * Keeps a registry of gate-service event listeners and broadcasts transport events to them. Each
 * fire method iterates the list returned by getCopy and dereferences each weak reference. It then
 * calls the matching IGateServiceEvents method, skipping listeners whose referent has been
 * cleared. Handlers such as HistoryHandler and AvatarHandler call these protected methods after
 * updating storage, so listeners see the stored state.
 */
package ag.shape.groupvox.gate_service.transport;

import ag.shape.groupvox.gate_service.IGateServiceEvents;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.ContactType;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.GroupType;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.model.MessageVoiceStatus;
import ag.shape.groupvox.utils.CallbacksList;

import java.lang.ref.WeakReference;
import java.util.List;

public class TransportManagerBase {
	
	/**
	 * Holds listeners as weak references, so a listener that is no longer strongly held elsewhere
	 * can stop receiving events without releaseCallback.
	 */
	private final CallbacksList<IGateServiceEvents> mCallbacks = new CallbacksList<IGateServiceEvents>();

	public void addCallback(IGateServiceEvents c) {
		mCallbacks.add(c);
	}

	public void releaseCallback(IGateServiceEvents c) {
		mCallbacks.remove(c);
	}

	protected void fireConnectionSucceded() {
		// Listeners are called in the order of the returned list. There is no try/catch, so an
		// exception from one listener propagates and the rest are not called.
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			// A null referent means the listener was garbage-collected; it is skipped here, not
			// removed.
			if (m != null) {
				m.gateConnectionSucceeded();
			}
		}
	}

	protected void fireConnectionFailed(byte errorCode) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			// The byte code reaches every listener unchanged.
			if (m != null) {
				m.gateConnectionFailed(errorCode);
			}
		}
	}

	protected void fireConnecting() {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.gateConnecting();
			}
		}
	}

	protected void fireUnregAck() {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.unregAckReceive();
			}
		}
	}

	protected void fireAlert(String msg) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				// The message text is passed as-is to each live listener.
				m.alert(msg);
			}
		}
	}

	protected void fireGroupCreated(Group group) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.onGroupCreated(group);
			}
		}
	}

	protected void fireGroupContactsUpdated(Group group) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.groupContactsUpdated(group);
			}
		}
	}

	protected void fireGroupTopicChanged(Group group) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.groupTopicChanged(group);
			}
		}
	}

	/**
	 * Every listener receives the same Message instance.
	 */
	protected void fireMessage(Message msg) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.onMessage(msg);
			}
		}
	}

	/**
	 * HistoryHandler calls this after storing, possibly with an empty list. The same list instance
	 * goes to every listener, so a listener that modifies it affects those called after it.
	 */
	protected void fireHistoryLoaded(List<Message> messages) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.onHistoryLoaded(messages);
			}
		}
	}

	protected void fireFBContactsLoaded(List<Contact> contacts) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.onFBContactsLoaded(contacts);
			}
		}
	}

	protected void fireMessageSendStatusChanged(String id) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.messageSendStatusChanged(id);
			}
		}
	}

	protected void fireMessageVoiceStatusChanged(String id, MessageVoiceStatus status) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				// Both the message id and its new voice status are forwarded without checks.
				m.messageVoiceStatusChanged(id, status);
			}
		}
	}


	protected void fireContactsUpdated(ContactType type) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.onContactListChanged(type);
			}
		}
	}

	protected void fireGroupsUpdated(GroupType type) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.onGroupListChanged(type);
			}
		}
	}

	/**
	 * AvatarHandler fires this only after the avatar file is written and the group's hash is
	 * stored, so listeners can reload the image by id.
	 */
	protected void fireGroupAvatarUpdated(String id, String hash) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.groupAvatarUpdated(id, hash);
			}
		}
	}

	/**
	 * Contact counterpart of the group event; fired only after the contact's avatar file and hash
	 * are saved.
	 */
	protected void fireContactAvatarUpdated(String id, String hash) {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.contactAvatarUpdated(id, hash);
			}
		}
	}

	protected void fireOperationInProgress() {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.operationInProgress();
			}
		}
	}

	/**
	 * HistoryHandler sends this both after a successful load and when JSON parsing fails, so a
	 * listener clearing a busy state gets it in either case.
	 */
	protected void fireOperationFinished() {
		List<WeakReference<IGateServiceEvents>> l = mCallbacks.getCopy();
		for (WeakReference<IGateServiceEvents> weakReference : l) {
			IGateServiceEvents m = weakReference.get();
			if (m != null) {
				m.operationFinished();
			}
		}
	}
	
}
