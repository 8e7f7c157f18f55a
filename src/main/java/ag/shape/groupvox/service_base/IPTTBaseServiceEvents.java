package ag.shape.groupvox.service_base;

/**
 * Interface of service events.
 */
public interface IPTTBaseServiceEvents
{
    // Do nothing. This is marker interface.
}
