/*
 * Holds one shared constant, DEFAULT_PASSIVE_POLLING, set to 150000.
 */
package ag.shape.groupvox.base.gate_service.net;

public class Poller {

	public static final int DEFAULT_PASSIVE_POLLING = 150000;
}
