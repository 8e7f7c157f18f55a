package ag.shape.groupvox.gate_service.net;

/**
 * Poster calls gateConnected, gateConnectionFailed and receiveResponse from its own thread;
 * failure codes are 22 and 23.
 */
public interface PosterListener {

    /**
     * Poster received sid from gate.
     *
     * @param sid - session ID
     */
    void sidReceived(String sid);

    /**
     * Notify that connection to the gate has failed.
     */
    void gateConnectionFailed(byte errorMessage);

    /**
     * Notify that Poster was successfully connected to the gate.
     */
    void gateConnected();

    /**
     * Poster received response from gate.
     *
     * @param receivedXML - received response
     */
    void receiveResponse(String receivedXML);

    boolean handleError(String errorXML);
}
