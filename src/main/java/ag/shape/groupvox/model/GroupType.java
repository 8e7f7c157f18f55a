/*
 * Group kinds. The int lookup indexes values() by declaration order, so parcelled ordinals depend
 * on that order.
 */
package ag.shape.groupvox.model;

public enum GroupType {

	PTT,
	FACEBOOK,
    FACEBOOK_EVENT;

	public static GroupType valueOf(int value) {
		return values()[value];
	}
}
