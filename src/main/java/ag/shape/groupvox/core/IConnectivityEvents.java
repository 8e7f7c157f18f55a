package ag.shape.groupvox.core;

public interface IConnectivityEvents {
    /**
     * isActive carries the new connectivity state.
     */
    void onConnectivityChanged(boolean isActive);
}
