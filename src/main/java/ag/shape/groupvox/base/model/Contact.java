/*
 * Contact that can travel in an Android Parcel. The short constructors fill in defaults (PTT type,
 * general display, empty avatar hash, not a friend) and chain to the full constructor. The Parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them.
 */
package ag.shape.groupvox.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang.StringUtils;

public class Contact extends ContactBO implements Parcelable {

    public Contact(String id) {
        this(id, "", ContactType.PTT, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", false);
    }

    public Contact(String id, String nick) {
        this(id, nick, ContactType.PTT, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", false);
    }

    public Contact(String id, String nick, boolean isFriend) {
        this(id, nick, ContactType.PTT, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", isFriend);
    }

    public Contact(String id, String nick, ContactType type) {
        this(id, nick, type, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", false);
    }

    public Contact(String id, String nick, ContactType type, boolean isFriend) {
        this(id, nick, type, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", isFriend);
    }

    /**
     * Used for separator entries, so both the id and the nick are empty.
     */
    public Contact(ContactType type, ContactDisplayType displayType) {
        this("", "", type, displayType, "", false);
    }

    public Contact(String id, String nick, ContactType type, ContactDisplayType displayType, String avatarHash, boolean isFriend) {
        super(id, nick, type, displayType, avatarHash, isFriend);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public Contact(Parcel in) {
        // Java evaluates arguments left to right, so these reads follow the write order: id, nick,
        // type ordinal, avatar hash, friend flag. The display type is not parceled, so a separator
        // contact comes back as general.
        this(in.readString(), in.readString(), ContactType.valueOf(in.readInt()),
                ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, in.readString(), in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mNick);
        // ContactType.valueOf(int) turns the ordinal back by indexing values(), so reordering that
        // enum changes what parceled data means.
        dest.writeInt(mType.ordinal());
        dest.writeString(mAvatarHash);
        dest.writeInt(mFriend ? 1 : 0);
    }

    /**
     * Android uses this Creator to rebuild contacts, including the participant lists of a parceled
     * Group.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public String getDisplayName() {
        String displayName = getNick();
        // A null or empty nick falls back to the id; for example, nick "" with id "42" displays as
        // "42".
        if (!StringUtils.isNotEmpty(displayName)) {
            displayName = getId();
        }
        return displayName;
    }

}
