/*
 * Core group data: the id and avatar hash sit in ObjectWithAvatar, and this class adds type,
 * participants, topic, group hash, privilege and the modification state from IModifiableObject.
 * setTopic and updateLastModified raise the modified flag, while setType, setParticipants,
 * setGroupHash and setLastModified leave it alone. getDisplayTopic falls back from the topic to
 * the participants' nicks, and then to a string resource. Privilege 0 means read-only, and that
 * also makes isFacebookBased true.
 */
package ag.shape.groupvox.model;

import ag.shape.groupvox.R;
import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.base.ObjectWithAvatar;
import ag.shape.groupvox.model.interfaces.IModifiableObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GroupBO extends ObjectWithAvatar implements IModifiableObject {

    protected long mLastModified;
    protected boolean mIsModified;
    protected String mTopic = null;
    protected String mGroupHash = null;
    protected GroupType mType;
    protected List<Contact> mParticipants = new ArrayList<Contact>();
    protected int mPrivilege;

    public GroupBO(final String groupId,
                   final GroupType type,
                   final List<Contact> participants,
                   final String topic,
                   final long lastModified,
                   final String avatarHash,
                   final String groupHash,
                   final int privilege) {

        super(groupId, avatarHash);
        mType = type;
        // The caller's list is kept as is, not copied, so setParticipants later edits that same
        // list in place.
        mParticipants = participants;
        mTopic = topic;
        mLastModified = lastModified;
        mGroupHash = groupHash;
        mPrivilege = privilege;
    }

    public void setTopic(String topic) {
        // StringUtils.equals treats two nulls as equal, so setting null over a null topic does not
        // mark the group modified.
        if (!StringUtils.equals(mTopic, topic)) {
            setModified(true);
        }

        mTopic = topic;
    }

    public String getTopic() {
        return mTopic;
    }

    public GroupType getType() {
        return mType;
    }

    public void setType(final GroupType type) {
        mType = type;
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
        // Stamps the current time and raises the modified flag together; setLastModified sets only
        // the time.
        mLastModified = System.currentTimeMillis();
        setModified(true);
    }

    public void setParticipants(final List<Contact> participants) {
        // The equality check also covers the case where the group's own list is passed back.
        // Without it, clear would empty the source before addAll copies from it.
        if (!mParticipants.equals(participants)) {
            mParticipants.clear();
            mParticipants.addAll(participants);
        }
    }

    public List<Contact> getParticipants() {
        return mParticipants;
    }

    public void setGroupHash(final String hash) {
        mGroupHash = hash;
    }

    public String getGroupHash() {
        return mGroupHash;
    }
    
	public String getDisplayTopic() {
		// Example: an empty topic with participants whose nicks are a and b gives "a,b". An empty
		// topic with no participants gives the default_chat_topic resource.
		return StringUtils.isNotEmpty(mTopic) ? mTopic 
				: mParticipants.size() > 0 ? generateDisplayTopic() : PTTApp.getInstance().getString(R.string.default_chat_topic);
	}

    public int getPrivilege() {
        return mPrivilege;
    }
    
    // privilege 0 means no write access
    public boolean isReadOnly() {
        return mPrivilege == 0;
    }

    public boolean isFacebookBased() {
        // facebook based if user has no write access to group
        return isReadOnly();
    }

	private String generateDisplayTopic() {
		final StringBuilder topic = new StringBuilder();

		for (int i = 0; i < mParticipants.size(); i++) {
			topic.append(mParticipants.get(i).getNick());

			if (i != mParticipants.size() - 1) {
				topic.append(",");
			}
		}
		
		return topic.toString();
	}

    @Override
    public String toString() {
        return getClass().getSimpleName() +
            "{groupId='" + mId +
            "', groupHash='" + mGroupHash +
            "', avatarHash='" + mAvatarHash +
            "', lastModified=" + mLastModified +
            ", topic='" + mTopic +
            "', type=" + mType +
            ", privilege=" + mPrivilege +
            "}";
    }
}
