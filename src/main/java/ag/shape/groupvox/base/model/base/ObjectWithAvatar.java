/*
 * Adds avatar handling to id-keyed model objects. The avatar hash is only stored here, while the
 * image is looked up by object id in the app's image store, with a placeholder bitmap when no file
 * exists.
 */
package ag.shape.groupvox.base.model.base;

import ag.shape.groupvox.base.core.ImagesStore;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.model.Group;
import ag.shape.groupvox.base.model.interfaces.IObjectWithAvatar;

import android.graphics.Bitmap;

public abstract class ObjectWithAvatar extends BaseObject implements IObjectWithAvatar {
	protected String mAvatarHash;

	public ObjectWithAvatar(String id, String hash) {
		super(id);
		this.mAvatarHash = hash;
	}

	@Override
	public void setAvatarHash(String avatarHash) {
		this.mAvatarHash = avatarHash;
	}

	@Override
	public String getAvatarHash() {
		return mAvatarHash;
	}

	@Override
	public boolean hasAvatar() {
		// Whether an avatar exists is decided by a file on disk for this id, independent of
		// mAvatarHash.
		return ImagesStore.getAvatarFile(getId()).exists();
	}

	@Override
	public Bitmap getAvatar() {
		return hasAvatar() ? getAvatarBitmap() : getNoAvatarBitmap();
	}

	private Bitmap getAvatarBitmap() {
		return PTTApp.getInstance().getImagesStore().getAvatar(getId());
	}

	private Bitmap getNoAvatarBitmap() {
		// Groups get the group placeholder, and every other subclass gets the contact placeholder.
		return this instanceof Group
			   ? PTTApp.getInstance().getImagesStore().getNoAvatarGroupBitmap()
			   : PTTApp.getInstance().getImagesStore().getNoAvatarContactBitmap();
	}
}
