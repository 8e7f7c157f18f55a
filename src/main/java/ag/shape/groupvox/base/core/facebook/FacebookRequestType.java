/*
 * Tags each callback event with the operation that produced it.
 */
package ag.shape.groupvox.base.core.facebook;

public enum FacebookRequestType
{
	AUTHORIZE,
	REQUEST_OWN_INFO,
	LOGOUT;
}
