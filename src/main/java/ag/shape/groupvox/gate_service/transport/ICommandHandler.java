/*
 * Receives parsed gate commands, connection error codes and redirect requests.
 */
package ag.shape.groupvox.gate_service.transport;

public interface ICommandHandler {
	void onCommand(String command);
	void onError(byte errCode);
	void redirect();
}
