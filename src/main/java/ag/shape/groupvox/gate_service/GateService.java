/*
 * Android bound service that owns one TransportManager for talking to the Gate server and passes
 * each protocol call to it. Sessions open only asynchronously: the service creates the transport,
 * or gives it new storage on reopen, optionally connects, and registers the caller's event
 * callback; closing a session removes that callback. Every Gate operation except isConnected first
 * checks that a transport exists, then rejects null arguments, throwing InvalidParameterException
 * in both cases. Destroy and the shutdown timer both unregister the transport from connectivity
 * events, disconnect it and drop it, so the next session builds a new one.
 */
package ag.shape.groupvox.gate_service;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.core.PTTConstants;
import ag.shape.groupvox.gate_service.transport.TransportManager;
import ag.shape.groupvox.model.Contact;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.Message;
import ag.shape.groupvox.service_base.IPTTBaseServiceEvents;
import ag.shape.groupvox.service_base.PTTBaseService;
import ag.shape.groupvox.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.utils.Logger;

import android.content.Intent;
import android.os.IBinder;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

/**
 * Gate (protocol) service
 */
public class GateService extends PTTBaseService implements IGateService {
    /**
     * Null before the first session and again after onDestroy or the shutdown timer.
     * checkServiceState relies on this to reject calls.
     */
    private TransportManager mTransport;
    /**
     * Created once per service instance, and every onBind returns this same binder.
     */
    private final IBinder mBinder = new GateServiceBinder(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("GateService > onStartCommand startRecording id " + startId + ": " + intent);
        // START_STICKY asks the system to restart the service after it is killed. The intent is
        // only logged, so a restart with a null intent does no harm here.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 60000 ms. Set after super.onCreate() so any default assigned there is replaced.
        mShutdownTimeout = PTTConstants.GATE_SHUTDOWN_DELAY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mTransport != null) {
            // The transport is removed from connectivity listeners before it is disconnected, so
            // no connectivity event reaches it during or after teardown.
            PTTApp.getInstance().removeConnectivityListener(mTransport);
            mTransport.disconnect();
            mTransport = null;
        }
    }

    @Override
    protected void onShutdownTimer() {
        // Same teardown as onDestroy. Any Gate operation after this throws until a new session is
        // opened.
        super.onShutdownTimer();
        if(mTransport != null) {
            PTTApp.getInstance().removeConnectivityListener(mTransport);
            mTransport.disconnect();
            mTransport = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.v("GateService > onBind");
        return mBinder;
    }

    @Override
    public void openServiceSessionSync(PTTBaseServiceParameters params) {
        // Always throws, so callers must use the asynchronous open.
        throw new NotImplementedException("You should call openServiceSessionAsync() method for this Service");
    }

    @Override
    public void openServiceSessionAsync(PTTBaseServiceParameters params) {
        // The base class does its session handling first. The cast then throws ClassCastException
        // if the parameters are not GateServiceParams.
        super.openServiceSessionAsync(params);
        doStartSession((GateServiceParams) params);
    }

    private void doStartSession(GateServiceParams params) {
        // On reopen the existing transport keeps its connection and its registered callbacks; only
        // its storage is replaced.
        if(mTransport == null)
            mTransport = new TransportManager(params.storage);
        else							// session was closed and then opened again
            mTransport.setStorage(params.storage);

        // With shouldConnectToGate false no connection is attempted, and an existing connection is
        // left as it is. An already connected transport is never reconnected.
        if (params.shouldConnectToGate) {
            if (!mTransport.isConnected())
                mTransport.connect2Gate();
        }

        // The callback is optional; a null one opens the session without adding a listener.
        if (params.gateCallback != null)
            mTransport.addCallback(params.gateCallback);
    }

    @Override
    public void closeServiceSession(IPTTBaseServiceEvents callback) {
        super.closeServiceSession(callback);
        // The cast requires an IGateServiceEvents or null. A null callback, or a transport that is
        // already gone, skips the release.
        IGateServiceEvents eventsHandler = (IGateServiceEvents) callback;
        if(mTransport != null && eventsHandler != null)
            mTransport.releaseCallback(eventsHandler);
    }

    /**
     * GATE
     */
    @Override
    public void logOut() {
        checkServiceState();
        Logger.d("GateService > logOut");
        mTransport.logOut();
    }

    @Override
    public void unreg() {
        checkServiceState();
        Logger.d("GateService > unreg");
        mTransport.unreg();
    }

    @Override
    public boolean isConnected() {
        // Returns false instead of throwing when no session exists, unlike the other operations.
        return (mTransport != null) && mTransport.isConnected();
    }

    @Override
    public void loadPTTGroups(boolean forceUpdate) {
        checkServiceState();
        Logger.d("GateService > loadPTTGroups forceUpdate:" + forceUpdate);
        mTransport.loadPTTGroups(forceUpdate);
    }

    @Override
    public void loadFBGroups(boolean forceUpdate) {
        checkServiceState();
        Logger.d("GateService > loadFBGroups forceUpdate:" + forceUpdate);
        mTransport.loadFBGroups(forceUpdate);
    }

    @Override
    public void loadPTTContacts(boolean forceUpdate) {
        checkServiceState();
        Logger.d("GateService > loadPTTContacts forceUpdate:" + forceUpdate);
        mTransport.loadPTTContacts(forceUpdate);
    }

    @Override
    public void createGroup(Group group, List<Contact> friendsToInvite) {
        checkServiceState();
        if(group == null)
            throw new InvalidParameterException("group is null");
        if(friendsToInvite == null)
            throw new InvalidParameterException("friendsToInvite is null");
        Logger.d("GateService > createGroup id:" + group.getId());
        mTransport.createGroup(group, friendsToInvite);
    }

    @Override
    public void createGroupFromFB(String fbGroupId) {
        checkServiceState();
        if(fbGroupId == null)
            throw new InvalidParameterException("fbGroupId is null");
        Logger.d("GateService > createGroup id:" + fbGroupId);
        mTransport.createGroupFromFB(fbGroupId);
    }

    @Override
    public void closeGroup(Group group){
        checkServiceState();
        if(group == null)
            throw new InvalidParameterException("group is null");
        Logger.d("GateService > closeGroup id:" + group.getId());
        mTransport.closeGroup(group);
    }

    @Override
    public void setTopic(Group group) {
        checkServiceState();
        if(group == null)
            throw new InvalidParameterException("group is null");
        Logger.d("GateService > setTopic id:" + group.getId());
        mTransport.setTopic(group);
    }

    @Override
    public void loadHistoryPortion(long endTimestamp, short limit, Group group) {
        checkServiceState();
        if(group == null)
            throw new InvalidParameterException("group is null");
        Logger.d("GateService > loadHistoryPortion up to " + endTimestamp + " limit " + limit + " dlgId " + group.getId());
        // The timestamp and limit are passed on unchecked; only the group is validated.
        mTransport.loadHistoryPortion(endTimestamp, limit, group);
    }

    @Override
    public void sendMessage(Message msg) {
        checkServiceState();
        if(msg == null)
            throw new InvalidParameterException("msg is null");
        Logger.d("GateService > sendMessage id:" + msg.getId());
        mTransport.sendMessage(msg);
    }

    @Override
    public void addParticipants(Group group, List<Contact> participants) {
        checkServiceState();
        if(group == null)
            throw new InvalidParameterException("group is null");
        if(participants== null)
            throw new InvalidParameterException("participants is null");
        Logger.d("GateService > addParticipants groupId:" + group.getId());
        mTransport.addParticipants(group, participants);
    }

    @Override
    public void getGroupFBContacts(Group group, int offset, int limit) {
        checkServiceState();
        if(group == null)
            throw new InvalidParameterException("group is null");
        Logger.d("GateService > getGroupFBContacts groupId:" + group.getId() + " offset:" + offset + " limit:" + limit);
        // The offset and limit go to the transport unchecked.
        mTransport.loadGroupFBContacts(group, offset, limit);
    }

    /**
     * OTHER
     */
    @Override
    public void simulateCommandFromGate(String commandStr) {
        checkServiceState();
        Logger.d("*** SIMULATING command from GATE! Next command will be NOT from Gate, it's simulated from client: " + commandStr);
        // Feeds the string straight into the transport's command handling, as if the Gate had sent
        // it.
        mTransport.onCommand(commandStr);
    }

    /**
     * Used by every operation below as a guard, throwing the same exception type as the argument
     * checks.
     */
    private void checkServiceState() {
        if(mTransport == null)
            throw new InvalidParameterException("not in connected state, use startServiceSession");
    }
}
