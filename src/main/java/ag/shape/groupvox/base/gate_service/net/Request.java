package ag.shape.groupvox.base.gate_service.net;

/**
 * Request sent to the server.
 */
public class Request {

    /**
     * Type of request
     */
    private RequestType type;

    /**
     * Text of request
     */
    private String text;

    /**
     * Constructor
     * @param type request type
     * @param text request text
     */
    public Request(RequestType type, String text) {
        this.type = type;
        this.text = text;

        //Cant sent empty commands
        if ("".equals(text)) {
            // The keep-alive in PosterQueue relies on this replacement. Null text is kept as is.
            this.text = "Nop back(true)";
        }
    }

    /**
     * Returns the request type
     * @return request type
     */
    public RequestType getType() {
        return type;
    }

    /**
     * Returns the request text
     * @return request text
     */
    public String getText() {
        return text;
    }
}
