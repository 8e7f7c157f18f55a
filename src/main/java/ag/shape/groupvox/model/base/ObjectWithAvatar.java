/*
 * Gives identified model objects an avatar: a stored hash plus an image file keyed by the object's
 * id. getAvatar returns the stored bitmap when both are present and otherwise falls back to a
 * placeholder that depends on whether the object is a Group.
 */
package ag.shape.groupvox.model.base;

import ag.shape.groupvox.core.ImagesStore;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.Group;
import ag.shape.groupvox.model.interfaces.IObjectWithAvatar;

import android.graphics.Bitmap;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the object with avatar.
 */
public abstract class ObjectWithAvatar extends BaseObject implements IObjectWithAvatar
{

    protected String mAvatarHash;

    public ObjectWithAvatar (String id, String avatarHash)
    {
        super(id);
        mAvatarHash = avatarHash;
    }
    
    public void setAvatarHash (String avatarHash)
    {
        mAvatarHash = avatarHash;
    }
    public String getAvatarHash()
    {
        return mAvatarHash;
    }

    public boolean hasAvatar()
    {
        // Both conditions are required: a null or empty hash returns false before the file is
        // checked, and a non-empty hash still needs the avatar file for this id to exist.
        return StringUtils.isNotEmpty(mAvatarHash) && ImagesStore.getAvatarFile(getId()).exists();
    }

    public Bitmap getAvatar ()
    {
        return hasAvatar() ? getAvatarBitmap() : getNoAvatarBitmap();
    }
    
    private Bitmap getAvatarBitmap ()
    {
        return PTTApp.getInstance().getImagesStore().getAvatar(getId());
    }
    
    private Bitmap getNoAvatarBitmap()
    {
        // Groups get the group placeholder, and every other subclass gets the contact placeholder.
        return this instanceof Group ?
                PTTApp.getInstance().getImagesStore().getNoAvatarGroupBitmap() :
                PTTApp.getInstance().getImagesStore().getNoAvatarContactBitmap();
    }
}
