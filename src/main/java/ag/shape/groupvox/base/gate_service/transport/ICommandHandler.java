/*
 * Receives gate commands, connection, error and redirect events from GateListener.
 */
package ag.shape.groupvox.base.gate_service.transport;

public interface ICommandHandler {

    void onCommand(String command);
    void onConnected();
    void onError(byte error);
    void redirect();

}
