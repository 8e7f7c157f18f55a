/*
 * Parcelable group that adds an unread-message counter to GroupBO. newGroup builds a fresh
 * writable PTT group with a generated id, the current time and no participants. writeToParcel and
 * the Parcel constructor exchange the fields in one fixed order. The unread count is not part of
 * that order, so a restored group starts at zero.
 */
package ag.shape.groupvox.model;

import ag.shape.groupvox.utils.Utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Group extends GroupBO implements Parcelable {

	protected int mUnreadMessagesCount;
	
	private static final String GROUP_ID_PREFIX = "ag_";
	
	public Group(final String groupId, 
				 final GroupType type,
				 final List<Contact> participants,
				 final String topic,
				 final long lastModified, 
				 final String avatarHash, 
				 final String groupHash,
                 final int privilege,
				 final int unreadMessagesCount) {
		
		super(groupId, type, participants, topic, lastModified, avatarHash, groupHash, privilege);		
		mUnreadMessagesCount = unreadMessagesCount;	
	}
	
	public Group(final Parcel in) {
		// Starts from the same defaults as newGroup so that the participant list exists before it
		// is filled; the generated id is then overwritten by the parcelled one.
		this(Utils.generateId(GROUP_ID_PREFIX), GroupType.PTT, new ArrayList<Contact>(), "", System.currentTimeMillis(), "", "", 1,0);
		// The reads must match writeToParcel exactly: id, type ordinal, modified flag,
		// last-modified time, topic, group hash, avatar hash, privilege, participants.
		this.mId = in.readString();
		this.mType = GroupType.valueOf(in.readInt());
		this.mIsModified = in.readInt() == 1;
		this.mLastModified = in.readLong();
        this.mTopic = in.readString();
        this.mGroupHash = in.readString();
        this.mAvatarHash = in.readString();
        this.mPrivilege = in.readInt();
        // Appends the parcelled contacts to the empty list created by the default constructor call
        // above.
        in.readTypedList(this.mParticipants, Contact.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mId);
		dest.writeInt(this.mType.ordinal());
		dest.writeInt(this.mIsModified ? 1 : 0);
		dest.writeLong(this.mLastModified);
        dest.writeString(this.mTopic);
        dest.writeString(this.mGroupHash);
        dest.writeString(this.mAvatarHash);
        dest.writeInt(this.mPrivilege);
        dest.writeTypedList(this.mParticipants);
	}
	
	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    
    public static Group newGroup() {
    	// Privilege 1 makes the group writable, since isReadOnly is true only for 0.
    	return new Group(Utils.generateId(GROUP_ID_PREFIX), GroupType.PTT, new ArrayList<Contact>(), "", System.currentTimeMillis(), "", "", 1, 0);
    }

	public int getUnreadMessagesCount() {
		return mUnreadMessagesCount;
	}

	public void setUnreadMessagesCount(final int unreadMessagesCount) {
		this.mUnreadMessagesCount = unreadMessagesCount;
	}
	
	@Override
    public String toString() {
		return this.getClass().getSimpleName() 
				+ "{"
				+ ", unreadMsgCount="
				+ mUnreadMessagesCount +
				", " +
				super.toString() +
				"}";
    }
}
