/*
 * Holds one shared constant, DEFAULT_PASSIVE_POLLING, equal to 150000.
 */
package ag.shape.groupvox.gate_service.net;

public class Poller {

	public static final int DEFAULT_PASSIVE_POLLING = 150 * 1000;
}
