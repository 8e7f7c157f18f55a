/*
 * Callbacks through which Poster reports the session id, each decoded gate response, and
 * connection success or failure codes.
 */
package ag.shape.groupvox.base.gate_service.net;

public interface PosterListener {
	public void sidReceived(String sid);
	public void receiveResponse(String str);
	public boolean handleError(String error);
	public void gateConnected();
    public void gateConnectionFailed(byte code);
}
