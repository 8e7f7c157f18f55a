/*
 * Contract for model objects that carry an avatar hash and can report and return their avatar
 * bitmap.
 */
package ag.shape.groupvox.model.interfaces;

import android.graphics.Bitmap;

/**
 * The object with avatar.
 */
public interface IObjectWithAvatar
{
    
    public void setAvatarHash (String avatarHash);
    public String getAvatarHash();

    public boolean hasAvatar ();

    public Bitmap getAvatar ();
}
