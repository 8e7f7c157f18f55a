/*
 * Holds the stored fields of a chat message. Identity, author, text, group, creation time, type
 * and direction are fixed at construction, while duration, size, the read, downloaded and sent
 * flags and the voice status can change later. getStatusImage picks an icon from the app image
 * store using direction, send state, isPending and read state. isPending compares the creation
 * time with the current clock.
 */
package ag.shape.groupvox.base.model;

import ag.shape.groupvox.base.core.PTTApp;
import ag.shape.groupvox.base.model.base.BaseObject;

import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import java.security.InvalidParameterException;

public class MessageBO extends BaseObject {

    /**
     * Creation time in epoch milliseconds; Message turns it into the Date used for display, and
     * isPending measures age from it.
     */
    protected final long mCreationDateUTC;
    protected final MessageDirection mDirection;
    protected final MessageType mType;
    protected final String mGroupId;
    protected final String mText;
    protected final Contact mAuthor;
    /**
     * Mutable, unlike the fields above, so duration and size can be set after the message is
     * created.
     */
    protected long mDuration;
    protected boolean mIsRead;
    protected boolean mIsDownloaded;
    protected boolean mIsSend;
    protected long mSize;
    protected MessageVoiceStatus mVoiceStatus;

    public MessageBO(String msgId, Contact author, String text, String groupId, long creationDateUTC, MessageType type,
                     MessageDirection direction, long duration, long size, boolean isSend, boolean isDownloaded, boolean isRead,
                     MessageVoiceStatus voiceStatus) {
        super(msgId);

        // Only the author is checked; a null author throws InvalidParameterException, and toString
        // relies on this when it reads the author id.
        if (author == null) {
            throw new InvalidParameterException("author can't be null");
        }

        mAuthor = author;
        mText = text;
        mGroupId = groupId;
        mCreationDateUTC = creationDateUTC;
        mType = type;
        mDirection = direction;
        mDuration = duration;
        mSize = size;
        mIsSend = isSend;
        mIsDownloaded = isDownloaded;
        mIsRead = isRead;
        mVoiceStatus = voiceStatus;
    }

    public Contact getAuthor() {
        return mAuthor;
    }

    public String getText() {
        return mText;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public long getCreationDateUTC() {
        return mCreationDateUTC;
    }

    public MessageType getType() {
        return mType;
    }

    public MessageDirection getDirection() {
        return mDirection;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setReadStatus(boolean isRead) {
        this.mIsRead = isRead;
    }

    public boolean isSend() {
        return mIsSend;
    }

    public void setSendStatus(boolean isSend) {
        this.mIsSend = isSend;
    }

    public boolean isDownloaded() {
        return mIsDownloaded;
    }

    public void setDownloadedStatus(boolean isDownloaded) {
        this.mIsDownloaded = isDownloaded;
    }

    /**
     * Outgoing messages show the success icon when sent, the pending icon when unsent within an
     * hour, and the error icon when older and still unsent. For example, an unsent message 30
     * minutes old is pending, and one 2 hours old is an error. Incoming unread VOICE messages show
     * the unread icon. Every other case returns null, so callers must handle having no icon.
     */
    public Drawable getStatusImage() {
        if (mDirection == MessageDirection.OUTGOING) {
            return mIsSend ? PTTApp.getInstance().getImagesStore().getMessageSuccessStatus()
                    : isPending() ? PTTApp.getInstance().getImagesStore().getMessagePendingStatus()
                    : PTTApp.getInstance().getImagesStore().getMessageErrorStatus();

        } else if (mDirection == MessageDirection.INCOMING && mType == MessageType.VOICE && !mIsRead) {
            return PTTApp.getInstance().getImagesStore().getMessageUnreadStatus();
        }
        return null;
    }

    /**
     * The limit is inclusive, so a message exactly 3,600,000 ms old still counts; the answer
     * changes over time with no field changing, and incoming or sent messages are never pending.
     */
    public boolean isPending() {
        if (mType == MessageType.TEXT) {
        }

        // an unsent outgoing message counts as pending for up to an hour
        return mDirection == MessageDirection.OUTGOING && !mIsSend && System.currentTimeMillis() - mCreationDateUTC <= DateUtils.HOUR_IN_MILLIS;
    }

    public MessageVoiceStatus getVoiceStatus() {
        return mVoiceStatus;
    }

    public void setVoiceStatus(MessageVoiceStatus voiceStatus) {
        this.mVoiceStatus = voiceStatus;
    }

    @Override
    public String toString() {
        // The message text is left out of this summary.
        return "MessageBO{" +
                "msgId=" + mId + ", " +
                "contactId=" + mAuthor.getId() + ", " +
                "mCreationDateUTC=" + mCreationDateUTC + ", " +
                "mDirection=" + mDirection + ", " +
                "mDuration=" + mDuration + ", " +
                "mGroupId='" + mGroupId + "', " +
                "mIsRead=" + mIsRead + ", " +
                "mIsDownloaded=" + mIsDownloaded + ", " +
                "mIsSend=" + mIsSend + ", " +
                "mSize=" + mSize + ", " +
                "mType=" + mType + ", " +
                "mVoiceStatus=" + mVoiceStatus + "}";
    }

}
