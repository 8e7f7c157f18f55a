/*
 * The group as the app uses it: it adds an unread-message count and Parcel support to the shared
 * group data and derives a display topic. New groups start with a generated id and these defaults:
 * PTT type, no participants, empty topic and hashes, privilege 1 (so not read-only), unmuted. The
 * Parcel constructor first builds those defaults and then overwrites each parceled field in the
 * order writeToParcel writes it.
 */
package ag.shape.groupvox.base.model;

import ag.shape.groupvox.base.R;
import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.utils.Utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Group extends GroupBO implements Parcelable {

    /**
     * Prefix passed to Utils.generateId for the ids of new groups.
     */
    private final static String GROUP_ID_PREFIX = "ag_";
    protected int mUnreadMessagesCount;





    public Group(String id, GroupType type,
                 List<Contact> participants, String topic,
                 long lastModified, String avatarHash, String groupHash,
                 int privilege, int unreadCount, boolean isMute,
                 int usersCount, String description) {
        super(id, type, participants, topic, lastModified, avatarHash, groupHash, privilege, isMute, usersCount, description);
        mUnreadMessagesCount = unreadCount;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public Group(Parcel in) {
        // The defaults are built first so that mParticipants is a fresh empty list for
        // readTypedList to fill; the generated id is overwritten on the next line.
        this(Utils.generateId(GROUP_ID_PREFIX), GroupType.PTT_GROUP, new ArrayList<Contact>(), "",
             System.currentTimeMillis(), "", "", 1, 0, false, 0, "");
        // Each read must match writeToParcel's order exactly. The unread count is not parceled, so
        // it is 0 after unparceling.
        mId = in.readString();
        mType = GroupType.valueOf(in.readInt());
        mIsModified = in.readInt() == 1;
        mLastModified = in.readLong();
        mTopic = in.readString();
        mGroupHash = in.readString();
        mAvatarHash = in.readString();
        mPrivilege = in.readInt();
        in.readTypedList(mParticipants, Contact.CREATOR);

        mMute = in.readInt() != 0;
        mUsersCount = in.readInt();
        mDescription = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mIsModified ? 1 : 0);
        dest.writeLong(mLastModified);
        dest.writeString(mTopic);
        dest.writeString(mGroupHash);
        dest.writeString(mAvatarHash);
        dest.writeInt(mPrivilege);
        // Participants are written with Contact.writeToParcel, so their display types are not
        // kept.
        dest.writeTypedList(mParticipants);
        dest.writeInt(mMute ? 1 : 0);
        dest.writeInt(mUsersCount);
        dest.writeString(mDescription);
    }

    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public static Group newGroup() {
        return new Group(Utils.generateId(GROUP_ID_PREFIX), GroupType.PTT_GROUP, new ArrayList<Contact>(), "", System.currentTimeMillis(),
                "", "", 1, 0, false, 0, "");
    }

    public int getUnreadMessagesCount() {
        return mUnreadMessagesCount;
    }

    public void setUnreadMessagesCount(int value) {
        mUnreadMessagesCount = value;
    }

    public String getDisplayTopic() {
        String displayTopic = getTopic();
        // The fallback order is: the topic if non-empty, else the participants' nicks, else the
        // default chat topic string resource.
        if (!StringUtils.isNotEmpty(displayTopic)) {
            if (mParticipants.size() > 0) {
                displayTopic = generateDisplayTopic();
            }
            else {
                displayTopic = PTTApp.getInstance().getString(R.string.default_chat_topic);
            }
        }
        return displayTopic;
    }

    private String generateDisplayTopic() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mParticipants.size(); i++) {
            Contact contact = mParticipants.get(i);
            String contactName = contact.getNick();
            builder.append(contactName);
            // Nicks are joined with a bare comma and no space, e.g. "Ann,Bob"; an empty nick
            // leaves an empty slot, as in ",Bob".
            if (i != mParticipants.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                ", unreadMsgCount=" + mUnreadMessagesCount +
                ", " + super.toString() +
                "}";
    }
}
