/*
 * Stored message data. Author, text, group, type, direction and creation time are fixed at
 * construction; duration, size, voice status and the sent, read and downloaded flags can change
 * later. The constructor rejects a null author, so toString can read the author id without a null
 * check. getStatusImage and isPending together choose the status icon from direction, sent state,
 * age and read state.
 */
package ag.shape.groupvox.model;

import ag.shape.groupvox.core.PTTApp;
import ag.shape.groupvox.model.base.BaseObject;

import android.graphics.drawable.Drawable;

import java.security.InvalidParameterException;

public class MessageBO extends BaseObject {

	protected final Contact mAuthor;
	protected final String mText;
    protected final String mGroupId;
    protected final MessageType mType;
    protected final MessageDirection mDirection;
    /**
     * Milliseconds since the epoch; isPending compares it with System.currentTimeMillis().
     */
    protected final long mCreationDateUTC;
    protected long mDuration;
	/**
	 * Message.isLive treats only STARTED as live.
	 */
	protected MessageVoiceStatus mVoiceStatus;
	protected long mSize;
	/**
	 * True once the message has been sent; getStatusImage and isPending read it only for outgoing
	 * messages.
	 */
	protected boolean mIsSend;
	protected boolean mIsRead;
	protected boolean mIsDownloaded;

	public MessageBO(final String msgId, 
			         final Contact author,
                     final String text, 
			         final String groupId, 
			         final long creationDateUTC, 
			         final MessageType type, 
			         final MessageDirection direction,
			         final long duration, 
			         final long size, 
			         final boolean isSend, 
			         final boolean isDownloaded, 
			         final boolean isRead, 
			         final MessageVoiceStatus voiceStatus) {
		super(msgId);
		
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
        this.mIsDownloaded = isDownloaded;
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

    public void setDuration(final long duration) {
        this.mDuration = duration;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(final long size) {
        this.mSize = size;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setReadStatus(boolean readStatus) {
        mIsRead = readStatus;
    }

	public boolean isSend() {
        return mIsSend;
    }

	public void setSendStatus(boolean sendStatus) {
        this.mIsSend = sendStatus;
    }

	public boolean isDownloaded() {
        return this.mIsDownloaded;
    }

	public void setDownloadedStatus(boolean downloadedStatus) {
        this.mIsDownloaded = downloadedStatus;
    }

	public Drawable getStatusImage() {
		// Outgoing messages get the success icon when sent, the pending icon while unsent and
		// pending, and the error icon otherwise. An incoming unread voice message gets the unread
		// icon. Every other case, such as incoming text, returns null.
		return mDirection == MessageDirection.OUTGOING ? 
			   isSend() ?
					   PTTApp.getInstance().getImagesStore().getMessageSuccessStatus() :
				   (isPending() ?
						   PTTApp.getInstance().getImagesStore().getMessagePendingStatus() :
						   PTTApp.getInstance().getImagesStore().getMessageErrorStatus()
				   )
			   : mDirection == MessageDirection.INCOMING && mType == MessageType.VOICE && !isRead() ?
						   PTTApp.getInstance().getImagesStore().getMessageUnreadStatus(): null;
	}

	public boolean isPending() {
		if (mType == MessageType.TEXT) {
		}
		
		// Pending means outgoing, not yet sent, and created at most 3,600,000 ms ago. Example: an
		// unsent message created 30 minutes ago is pending; at 61 minutes it is not, and
		// getStatusImage switches to the error icon.
		return mDirection == MessageDirection.OUTGOING && !mIsSend && 
				(System.currentTimeMillis() - mCreationDateUTC) <= (60 * 1000 * 60); // less than one hour
	}

	public MessageVoiceStatus getVoiceStatus() {
		return mVoiceStatus;
	}

	public void setVoiceStatus(final MessageVoiceStatus voiceStatus) {
		this.mVoiceStatus = voiceStatus;
	}

	@Override
	public String toString() {
		return "MessageBO{" +
    			"msgId=" + mId +
    			", contactId=" + mAuthor.getId() +
    			", mCreationDateUTC=" + mCreationDateUTC +
    			", mDirection=" + mDirection +
    			", mDuration=" + mDuration +
    			", mGroupId='" + mGroupId +
    			"', mIsRead=" + mIsRead +
    			", mIsDownloaded=" + mIsDownloaded +
    			", mIsSend=" + mIsSend +
    			", mSize=" + mSize +
    			", mType=" + mType +
    			", mVoiceStatus=" + mVoiceStatus +
    			'}';
	}
}
