/*
 * Android contact model that can be passed between components as a Parcel. Every constructor fills
 * defaults (PTT type, general display, empty avatar hash, friend) and ends in the six-argument
 * constructor, which hands all fields to ContactBO. writeToParcel and the Parcel constructor must
 * use the same fields in the same order. The display type is not written, so a restored contact is
 * always general.
 */
package ag.shape.groupvox.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact extends ContactBO implements Parcelable{

	public Contact(final String contactId) {
		this(contactId, contactId, ContactType.PTT, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", true);
	}

	public Contact(final String contactId, final String nick) {
		this(contactId, nick, ContactType.PTT, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", true);
	}

	public Contact(final String contactId, final String nick, boolean isFriend) {
		this(contactId, nick, ContactType.PTT, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "", isFriend);
	}

	public Contact(final String contactId, final String nick, final ContactType type) {
		this(contactId, nick, type, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "",true);
	}

	public Contact(final String contactId, final String nick, final ContactType type, boolean isFriend) {
		this(contactId, nick, type, ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, "",isFriend);
	}

	// used to create user type separator
	public Contact(final ContactType type, final ContactDisplayType displayType) {
		this("", "", type, displayType, "",true);
	}

	public Contact(final String contactId, 
                      final String nick, 
                      final ContactType type, 
                      final ContactDisplayType displayType, 
                      final String avatarHash,
                      final boolean isFriend) {

		super(contactId, nick, type, displayType, avatarHash, isFriend);
	}

    public Contact(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the write order: id, nick,
        // type ordinal, avatar hash, friend flag.
        this(in.readString(), in.readString(), ContactType.valueOf(in.readInt()), ContactDisplayType.CONTACT_DISPLAY_TYPE_GENERAL, in.readString(), in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mNick);
        // The ordinal depends on ContactType's declaration order, which ContactType.valueOf
        // reverses on read.
        dest.writeInt(this.mType.ordinal());
        dest.writeString(mAvatarHash);
        dest.writeInt(this.mFriend ? 1 : 0);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
