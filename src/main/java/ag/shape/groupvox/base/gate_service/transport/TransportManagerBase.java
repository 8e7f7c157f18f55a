/*
 * Keeps a list of IGateServiceEvents listeners and broadcasts gate events to them. Listeners
 * register with addCallback and leave with releaseCallback. Each protected fire method takes the
 * list from getCopy, calls one listener method on every entry whose referent is still reachable,
 * and skips cleared references. Calls run synchronously on the caller's thread in list order, so a
 * listener that throws stops delivery to those after it. Handlers in this package, such as
 * AvatarHandler and HistoryHandler, call these methods after updating storage.
 */
package ag.shape.groupvox.base.gate_service.transport;

import ag.shape.groupvox.base.gate_service.IGateServiceEvents;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.ContactType;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.model.MessageVoiceStatus;
import ag.shape.groupvox.base.utils.CallbacksList;

import java.lang.ref.WeakReference;
import java.util.List;

public class TransportManagerBase {

    /**
     * Entries come back as WeakReference objects, so being registered does not keep a listener
     * alive; one reclaimed by garbage collection shows up as a null referent and is skipped.
     */
    private final CallbacksList<IGateServiceEvents> mCallbacks = new CallbacksList<IGateServiceEvents>();

    /**
     * Registers a listener for later fire calls; how duplicates are handled is up to
     * CallbacksList.
     */
    public void addCallback(IGateServiceEvents listener) {
        mCallbacks.add(listener);
    }

    /**
     * Removes a listener so later fire calls no longer reach it.
     */
    public void releaseCallback(IGateServiceEvents listener) {
        mCallbacks.remove(listener);
    }

    /**
     * Each fire method reads the entries at call time, so a listener registered between two events
     * receives the second one.
     */
    protected void fireConnectionSucceded() {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.gateConnectionSucceeded();
            }
        }
    }

    /**
     * Forwards the byte code unchanged to each listener's gateConnectionFailed.
     */
    protected void fireConnectionFailed(byte errorCode) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.gateConnectionFailed(errorCode);
            }
        }
    }

    protected void fireConnecting() {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.gateConnecting();
            }
        }
    }

    protected void fireUnregAck() {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.unregAckReceive();
            }
        }
    }

    protected void fireAlert(String msg) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.alert(msg);
            }
        }
    }

    /**
     * The same Group object goes to every listener, so changes one listener makes to it are seen
     * by those called later.
     */
    protected void fireGroupCreated(Group group) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.onGroupCreated(group);
            }
        }
    }

    protected void fireGroupContactsUpdated(Group group) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.groupContactsUpdated(group);
            }
        }
    }

    protected void fireGroupTopicChanged(Group group) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.groupTopicChanged(group);
            }
        }
    }

    /**
     * Delivers one Message per call; HistoryHandler sends history batches through
     * fireHistoryLoaded.
     */
    protected void fireMessage(Message msg) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.onMessage(msg);
            }
        }
    }

    /**
     * HistoryHandler calls this with the group id it was built with and the parsed list, which may
     * be empty, and then calls fireOperationFinished. The same list object reaches every listener.
     */
    protected void fireHistoryLoaded(String groupId, List<Message> messages) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.onHistoryLoaded(groupId, messages);
            }
        }
    }

    protected void fireNativeContactsLoaded(List<Contact> contacts) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.onNativeContactsLoaded(contacts);
            }
        }
    }

    protected void fireMessageSendStatusChanged(String msgId) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.messageSendStatusChanged(msgId);
            }
        }
    }

    /**
     * Carries both the id and the new MessageVoiceStatus, while fireMessageSendStatusChanged sends
     * the id alone.
     */
    protected void fireMessageVoiceStatusChanged(String msgId, MessageVoiceStatus status) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.messageVoiceStatusChanged(msgId, status);
            }
        }
    }

    protected void fireContactsUpdated(ContactType type) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.onContactListChanged(type);
            }
        }
    }

    protected void fireRecentContactsChanged(ContactType type, List<Contact> recentContacts) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.onRecentContactsChanged(type, recentContacts);
            }
        }
    }

    protected void fireGroupsUpdated(GroupType type) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.onGroupListChanged(type);
            }
        }
    }

    /**
     * AvatarHandler calls this only after the image file is written and the new hash is stored for
     * a group id; contact avatars go through fireContactAvatarUpdated in the same order.
     */
    protected void fireGroupAvatarUpdated(String id, String hash) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.groupAvatarUpdated(id, hash);
            }
        }
    }

    protected void fireContactAvatarUpdated(String id, String hash) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.contactAvatarUpdated(id, hash);
            }
        }
    }

    /**
     * Paired with fireOperationFinished; HistoryHandler sends the finish event only after a
     * history parses, so a failed parse sends no finish event on that path.
     */
    protected void fireOperationInProgress() {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.operationInProgress();
            }
        }
    }

    protected void fireOperationFinished() {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.operationFinished();
            }
        }
    }

    /**
     * Forwards the url string unchanged to each listener's goTo.
     */
    protected void fireGoTo(String url) {
        List<WeakReference<IGateServiceEvents>> callbacks = mCallbacks.getCopy();
        for (WeakReference<IGateServiceEvents> callback : callbacks) {
            IGateServiceEvents client = callback.get();
            if (client != null) {
                client.goTo(url);
            }
        }
    }

}
