package ag.shape.groupvox.gate_service;

/**
 * Used to retrieve internal GateService binder
 */
public interface IGateServiceConnection {
    /**
     * Hands over the binder; call getService() on it to get the IGateService.
     */
    void onGateServiceConnected(GateServiceBinder binder);
    void onGateServiceDisconnected();
}
