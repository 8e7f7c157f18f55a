/*
 * Core contact data with getters and setters. Contacts sort by nick, or by id when the nick is
 * null or empty, using case-sensitive String order.
 */
package ag.shape.groupvox.base.model;

import ag.shape.groupvox.base.model.base.ObjectWithAvatar;

import org.apache.commons.lang.StringUtils;

public class ContactBO extends ObjectWithAvatar implements Comparable<ContactBO> {
    protected String mNick;
    protected ContactType mType;
    /**
     * Set only by the constructor; no setter changes it.
     */
    protected ContactDisplayType mDisplayType;
    protected boolean mFriend;

    public ContactBO(String id, String nick, ContactType type, ContactDisplayType displayType, String avatarHash, boolean isFriend) {
        super(id, avatarHash);
        mNick = nick;
        mType = type;
        mDisplayType = displayType;
        mFriend = isFriend;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String value) {
        mNick = value;
    }

    public ContactType getType() {
        return mType;
    }

    public void setType(ContactType type) {
        mType = type;
    }


    public ContactDisplayType getDisplayType() {
        return mDisplayType;
    }

    public boolean isFriend(){
        return mFriend;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "{" + "contactId='" + mId + '\'' +
                ", mNick='" + mNick + '\'' +
                ", mType=" + mType +
                ", mDisplayType=" + mDisplayType +
                ", avatarHash='" + mAvatarHash + '\'' +
                ", isFriend='" + mFriend + '\'' +
                '}';

    }

    private String getNickOrId() {
        return StringUtils.isEmpty(mNick) ? mId : mNick;
    }

    @Override
    public int compareTo(ContactBO another) {
        // Example: nick "" with id "bob" against nick "Alice" compares "bob" with "Alice". Since
        // 'b' is above 'A', Alice sorts first, and any uppercase initial sorts before lowercase
        // ones.
        return getNickOrId().compareTo(another.getNickOrId());
    }

}
