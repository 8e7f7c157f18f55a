/*
 * Shared group state: identity and avatar hash from the superclass, plus topic, participants,
 * type, privilege, mute flag, user count and description, with the modified flag and timestamp of
 * IModifiableObject. setTopic and updateLastModified raise the modified flag, and nothing in this
 * class clears it except setModified. Privilege 0 means read-only.
 */
package ag.shape.groupvox.base.model;

import ag.shape.groupvox.base.model.base.ObjectWithAvatar;
import ag.shape.groupvox.base.model.interfaces.IModifiableObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupBO extends ObjectWithAvatar implements IModifiableObject {

    protected boolean mIsModified;
    protected String mTopic = null;
    protected String mGroupHash = null;
    protected String mDescription = null;
    /**
     * The constructor replaces this list with the one passed in, storing that reference rather
     * than a copy.
     */
    protected List<Contact> mParticipants = new ArrayList<>();
    protected GroupType mType;
    protected long mLastModified;
    protected int mPrivilege;
    protected boolean mMute;
    protected int mUsersCount;





    public GroupBO(String id, GroupType type,
                   List<Contact> participants, String topic,
                   long lastModified, String avatarHash, String groupHash,
                   int privilege, boolean isMute, int usersCount, String description) {
        super(id, avatarHash);
        mType = type;
        // Later setParticipants calls clear and refill this same list, so the caller's list
        // changes too, and getParticipants returns it live.
        mParticipants = participants;
        mTopic = topic;
        mLastModified = lastModified;
        mGroupHash = groupHash;
        mPrivilege = privilege;
        mMute = isMute;
        mUsersCount = usersCount;
        mDescription = description;
    }

    public void setTopic(String newTopic) {
        String oldTopic = mTopic;
        // StringUtils.equals is null-safe, so a change from null to "" counts as a change while
        // null to null does not; the new topic is stored either way.
        if (!StringUtils.equals(oldTopic, newTopic)) {
            setModified(true);
        }
        mTopic = newTopic;
    }

    public String getTopic() {
        return mTopic;
    }

    public GroupType getType() {
        return mType;
    }

    public void setType(GroupType value) {
        mType = value;
    }

    @Override
    public boolean isModified() {
        return mIsModified;
    }

    @Override
    public void setModified(boolean modified) {
        mIsModified = modified;
    }

    @Override
    public long getLastModified() {
        return mLastModified;
    }

    @Override
    public void setLastModified(long value) {
        mLastModified = value;
    }

    @Override
    public void updateLastModified() {
        mLastModified = System.currentTimeMillis();
        setModified(true);
    }

    public void setParticipants(List<Contact> newParticipants) {
        List<Contact> oldParticipants = mParticipants;
        // Lists that are equal element by element leave this list untouched. Unlike setTopic, this
        // method does not raise the modified flag.
        if (!oldParticipants.equals(newParticipants)) {
            mParticipants.clear();
            mParticipants.addAll(newParticipants);
        }
    }

    public List<Contact> getParticipants() {
        return mParticipants;
    }

    public void setGroupHash(String groupHash) {
        mGroupHash = groupHash;
    }

    public String getGroupHash() {
        return mGroupHash;
    }

    public int getPrivilege() {
        return mPrivilege;
    }

    public boolean isReadOnly() {
        // Example: GroupFactory's recommended group has privilege 0 and is read-only, while
        // newGroup uses 1; isNativeBased reports the same test.
        return mPrivilege == 0;
    }

    public boolean isNativeBased() {
        return isReadOnly();
    }

    public void setMute(boolean muted) {
        mMute = muted;
    }

    public boolean isMute() {
        return mMute;
    }

    public void setUsersCount(int usersCount) {
        mUsersCount = usersCount;
    }

    public int getUsersCount() {
        return mUsersCount;
    }


    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "groupId='" + mId + '\'' +
                ", groupHash='" + mGroupHash + '\'' +
                ", avatarHash='" + mAvatarHash + '\'' +
                ", lastModified=" + mLastModified +
                ", topic='" + mTopic + '\'' +
                ", type=" + mType +
                ", privilege=" + mPrivilege +
                '}';
    }
}
