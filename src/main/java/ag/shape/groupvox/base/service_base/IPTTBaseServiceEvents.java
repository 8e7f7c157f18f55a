package ag.shape.groupvox.base.service_base;

/**
 * Interface of base events that could be received from a service.
 */
public interface IPTTBaseServiceEvents {

}
