/*
 * Contract for objects that carry an avatar hash and produce an avatar bitmap.
 */
package ag.shape.groupvox.base.model.interfaces;

import android.graphics.Bitmap;

public interface IObjectWithAvatar {
	void setAvatarHash(String avatarHash);

	String getAvatarHash();

	boolean hasAvatar();

	Bitmap getAvatar();
}
