/*
 * Pairs a frame type with its text; empty text becomes "Nop back(true)", the keep-alive that
 * PosterQueue sends when idle.
 */
package ag.shape.groupvox.gate_service.net;

public class Request {

    private RequestType type;

    private String text;

    public Request(RequestType type, String text) {
        this.type = type;
        this.text = text;

        if ("".equals(text)) {
            this.text = "Nop back(true)";
        }
    }

    public RequestType getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
