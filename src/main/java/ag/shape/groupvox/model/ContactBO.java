/*
 * Plain data holder for a contact. The id and avatar hash go to ObjectWithAvatar, while the nick,
 * type, display type and friend flag are kept here. Type and display type are fixed at
 * construction. The nick can be changed through setNick, and the friend flag has no setter.
 */
package ag.shape.groupvox.model;

import ag.shape.groupvox.model.base.ObjectWithAvatar;

public class ContactBO extends ObjectWithAvatar {

    /**
     * The only field here with a setter, so any code holding the same contact instance sees a
     * changed nick.
     */
    protected String mNick;
    protected final ContactType mType;
    protected final ContactDisplayType mDisplayType;
    protected boolean mFriend;

    public ContactBO(final String contactId, final String nick, final ContactType type, final ContactDisplayType displayType,
            final String avatarHash, final boolean isFriend) {
        super(contactId, avatarHash);
        mNick = nick;
        mType = type;
        mDisplayType = displayType;
        mFriend = isFriend;
    }

    public String getNick() {
        return mNick;
    }

    public void setNick(String nick) {
        mNick = nick;
    }

    public ContactType getType() {
        return mType;
    }

    public ContactDisplayType getDisplayType() {
        return mDisplayType;
    }

    public boolean isFriend() {
        return mFriend;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{contactId='" + mId +
                "', mNick='" + mNick +
                "', mType=" + mType +
                ", mDisplayType=" + mDisplayType +
                ", avatarHash='" + mAvatarHash +
                "', isFriend='" + mFriend +
                "'}";
    }
}
