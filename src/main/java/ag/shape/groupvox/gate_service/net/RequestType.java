/*
 * Chooses the data-type byte that Poster.writeRequest writes: STANDARD writes 1 with UTF-8 text,
 * and COMPRESSED writes 2.
 */
package ag.shape.groupvox.gate_service.net;

public enum RequestType {

    STANDARD,

    COMPRESSED
}
