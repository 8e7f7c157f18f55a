package ag.shape.groupvox.base.gate_service.net;

/**
 * Type of request send to the server.
 */
public enum RequestType {

    /**
     * Regular request
     */
    STANDARD,

    /**
     *  Compressed request (packed)
     */
    COMPRESSED
}
