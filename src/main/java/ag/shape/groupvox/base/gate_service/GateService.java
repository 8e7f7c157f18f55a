/*
 * Runs as a sticky Android service that holds one TransportManager and forwards client requests to
 * it. openServiceSessionAsync starts a session: it creates the transport or gives it new storage,
 * connects to the gate if asked, and registers the caller's events callback. closeServiceSession
 * removes that callback again. Every request method except isConnected and isAuthorized first
 * checks that a transport exists, then logs and delegates. onDestroy and the base shutdown timer
 * both unregister the transport from connectivity updates, disconnect it and drop it, so later
 * requests throw until a new session opens.
 */
package ag.shape.groupvox.base.gate_service;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.gate_service.transport.TransportManager;
import ag.shape.groupvox.base.model.Contact;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.GroupType;
import ag.shape.groupvox.base.model.Message;
import ag.shape.groupvox.base.service_base.IPTTBaseServiceEvents;
import ag.shape.groupvox.base.service_base.PTTBaseService;
import ag.shape.groupvox.base.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.base.utils.Logger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;

public class GateService extends PTTBaseService implements IGateService
{
	/**
	 * Created once with the service and returned by every onBind call, so all bound clients share
	 * it.
	 */
	private final IBinder mBinder = new GateServiceBinder( this);
	/**
	 * Null until the first session opens and again after teardown; checkServiceState relies on
	 * this.
	 */
	private TransportManager mTransport;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.d("GateService > onStartCommand startRecording id " + startId + ": " + intent);
		// START_STICKY asks Android to recreate the service after its process is killed; the
		// intent may then be null.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set after super.onCreate() so that it replaces any timeout the base class set there.
		mShutdownTimeout = 60000;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters from connectivity events before disconnecting, then nulls the field so that
		// later requests fail in checkServiceState and the next session builds a fresh transport.
		if(mTransport!=null)
		{
			PTTApp.getInstance().removeConnectivityListener(mTransport);
			mTransport.disconnect();
			mTransport=null;
		}
	}

	@Override
	protected void onShutdownTimer()
	{
		super.onShutdownTimer();
		// Same teardown as onDestroy, run when the base shutdown timer fires.
		if(mTransport!=null)
		{
			PTTApp.getInstance().removeConnectivityListener(mTransport);
			mTransport.disconnect();
			mTransport=null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.v("GateService > onBind");
		return mBinder;
	}

	//Async version for GateService
	@Override
	public void openServiceSessionAsync(PTTBaseServiceParameters aParamsObj)
	{
		super.openServiceSessionAsync(aParamsObj);

		// The cast throws ClassCastException unless the caller passed GateServiceParams.
		GateServiceParams params = (GateServiceParams) aParamsObj;
		doStartSession(params);
	}
	
	// Sync version is not implemented for GateService
	@Override
	public void openServiceSessionSync(PTTBaseServiceParameters aParamsObj)
	{
		throw new NotImplementedException("You should call openServiceSessionAsync() method for this Service");
	}

	private void doStartSession(GateServiceParams params)
	{
		// Reuses an existing transport across sessions and gives it the new storage instead of
		// building another, so the service keeps a single transport.
		if ( mTransport == null)
		{
			mTransport = new TransportManager( params.storage);
		}
		else
		{
			mTransport.setStorage( params.storage);
		}

		// Connects only when requested and not already connected; with shouldConnectToGate false,
		// an existing transport is left as it is.
		if(params.shouldConnectToGate && !mTransport.isConnected())
		{
			mTransport.connect2Gate();
		}

		// A null callback is allowed; the session then opens without registering for events.
		if (params.gateCallback != null)
		{
			mTransport.addCallback(params.gateCallback);
		}
	}

	@Override
	public void closeServiceSession(IPTTBaseServiceEvents aServiceEventsObj)
	{
		super.closeServiceSession(aServiceEventsObj);
		// A handler that is not an IGateServiceEvents causes a ClassCastException; a null handler
		// or a missing transport skips the release.
		IGateServiceEvents eventsHandler = (IGateServiceEvents) aServiceEventsObj;
		if ( mTransport != null && eventsHandler != null)
		{
			mTransport.releaseCallback(eventsHandler);
		}
	}

	@Override
	public void logOut()
	{
		checkServiceState();
		Logger.d("GateService > logOut");
		mTransport.logOut();
	}

	@Override
	public void unreg()
	{
		checkServiceState();
		Logger.d("GateService > unreg");
		mTransport.unreg();
	}

	@Override
	public boolean isConnected()
	{
		// Connection and authorization queries answer false without a transport instead of
		// throwing, so they can be polled before a session opens.
		return mTransport != null && mTransport.isConnected();
	}

	@Override
	public boolean isAuthorized()
	{
		return mTransport != null && mTransport.isAuthorized();
	}

	@Override
	public void requestGroups(GroupType type, boolean forceUpdate)
	{
		checkServiceState();
		Logger.d("GateService > requestGroups, type = " + type + " forceUpdate:" + forceUpdate);
		mTransport.requestGroups(type, forceUpdate);
	}

	@Override
	public void requestPTTContacts(boolean forceUpdate)
	{
		checkServiceState();
		Logger.d("GateService > requestPTTContacts, forceUpdate:" + forceUpdate);
		mTransport.requestPTTContacts(forceUpdate);
	}

	@Override
	public void requestAllNativeContacts(boolean forceUpdate)
	{

		checkServiceState();
		Logger.d("GateService > requestAllNativeContacts, forceUpdate:" + forceUpdate);
		mTransport.requestAllNativeContacts(forceUpdate);
	}

	@Override
	public void requestRecentContacts()
	{
		checkServiceState();
		Logger.d("GateService > requestRecentContacts");
		mTransport.requestRecentContacts();
	}

	@Override
	public void createGroup(Group group, List<Contact> friendsToInvite)
	{
		checkServiceState();
		// Null arguments are rejected with InvalidParameterException before anything reaches the
		// transport; the same pattern guards the other group, message and participant calls.
		if (group == null) throw new InvalidParameterException("group is null");
		if (friendsToInvite == null) throw new InvalidParameterException("friendsToInvite is null");
		Logger.d("GateService > createGroup id:" + group.getId());
		mTransport.createGroup(group, friendsToInvite);
	}

	@Override
	public void createGroupFromNative(String nativeGroupId)
	{
		checkServiceState();
		if(nativeGroupId == null) throw new InvalidParameterException("nativeGroupId is null");

		Logger.d("GateService > createGroupFromNative id:" + nativeGroupId);
		mTransport.createGroupFromNative(nativeGroupId);
	}

	@Override
	public void closeGroup(Group group)
	{
		checkServiceState();
		if (group == null) throw new InvalidParameterException("group is null");
		Logger.d("GateService > closeGroup id:" + group.getId());
		mTransport.closeGroup(group);
	}

	@Override
	public void setTopic(Group group)
	{
		checkServiceState();
		if ( group == null)
		{
			throw new InvalidParameterException("group is null");
		}
		Logger.d("GateService > setTopic id:" + group.getId());
		mTransport.setTopic(group);
	}

	@Override
	public void loadHistoryPortion(long endTimestamp, short limit, Group group)
	{
		checkServiceState();
		if ( group == null)
		{
			throw new InvalidParameterException("group is null");
		}
		Logger.d("GateService > loadHistoryPortion up to " + endTimestamp + " limit " + limit + " dlgId " + group.getId());
		mTransport.loadHistoryPortion(endTimestamp, limit, group);
	}

	@Override
	public void sendPushToken(String pushToken)
	{
		checkServiceState();
		// Logs only whether a token was given, not its value; null is passed on to the transport
		// unchanged.
		Logger.d("GateService > sendPushToken token set=" + (pushToken != null));
		mTransport.sendPushToken(pushToken);
	}

	@Override
	public void sendMuteGroupsList(List<String> groupIds)
	{
		checkServiceState();
		// groupIds must not be null, because its size is read for the log before delegating.
		Logger.d("GateService > sendMuteGroupsList count=" + groupIds.size());
		mTransport.sendMuteGroupsList(groupIds);
	}

	@Override
	public void sendPushOnlyFirstMessage(boolean firstOnly)
	{
		checkServiceState();
		Logger.d("GateService > sendPushOnlyFirstMessage firstOnly=" + firstOnly);
		mTransport.sendPushOnlyFirstMessage(firstOnly);
	}

	@Override
	public void sendMessage(Message msg)
	{
		checkServiceState();
		if(msg == null) throw new InvalidParameterException("msg is null");
		Logger.d("GateService > sendMessage id:" + msg.getId());
		mTransport.sendMessage(msg);
	}

	@Override
	public void addParticipants(Group group, List<Contact> participants)
	{
		checkServiceState();
		if ( group == null)
		{
			throw new InvalidParameterException("group is null");
		}
		if ( participants == null)
		{
			throw new InvalidParameterException("participants is null");
		}
		Logger.d("GateService > addParticipants groupId:" + group.getId());
		mTransport.addParticipants(group, participants);
	}

	@Override
	public void requestGroupNativeParticipants(Group group, int offset, int limit)
	{
		checkServiceState();
		if ( group == null)
		{
			throw new InvalidParameterException("group is null");
		}
		// offset and limit reach the transport without range checks.
		Logger.d("GateService > requestGroupNativeParticipants, groupId:" + group.getId() + ", offset:" + offset + ", limit:" + limit + ", grpType: " + group.getType());
		mTransport.requestGroupNativeParticipants(group, offset, limit);
	}


	@Override
	public void requestContactAvatar(String contactId)
	{
		checkServiceState();
		Logger.d("GateService > requestContactAvatar contactId:" + contactId);
		mTransport.requestContactAvatar(contactId);
	}

	// Feeds a command to the transport as if it came from the gate
	@Override
	public void simulateCommandFromGate(String commandStr)
	{
		checkServiceState();
		Logger.d("*** SIMULATING command from GATE! Next command will be NOT from Gate, it's simulated from client: " + commandStr);

		// The string goes straight to the transport's onCommand handler; the check above means a
		// session must already be open.
		mTransport.onCommand(commandStr);
	}
	
	/**
	 * Guard for the request methods. With no transport, either before the first
	 * openServiceSessionAsync or after teardown, it throws InvalidParameterException before
	 * mTransport can be dereferenced.
	 */
	private void checkServiceState()
	{
		if (  mTransport == null)
		{
			throw new InvalidParameterException("not in connected state, use startServiceSession");
		}
	}

}
