/*
 * Callbacks telling a client that its gate service binding opened or closed.
 */
package ag.shape.groupvox.base.gate_service;

public interface IGateServiceConnection
{
	public void onGateServiceConnected(GateServiceBinder aServiceBinderObj);
	public void onGateServiceDisconnected();
}
