/*
 * Message as the UI uses it: MessageBO's stored data plus playback state, a display type, and
 * lazily formatted time, date and duration strings. The full constructor derives the display type
 * from the message type, and factories may replace it afterwards with setDisplayType. Each
 * formatted string is computed on first request and then cached, so it reflects the values at that
 * moment.
 */
package ag.shape.groupvox.model;

import ag.shape.groupvox.utils.Utils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Message extends MessageBO {

	protected Date mCreationDateUTCObj;
	protected MessageDisplayType mDisplayType;
	protected boolean mIsPlaying;
	protected int mPlayingProgress;
	protected boolean mWasPushed;
	protected String mTimeFormatted;
	protected String mDurationFormatted;
	protected String mYMDdateFormatted;

	/**
	 * Neither formatter sets a time zone, so times are shown in the device's default zone, not
	 * UTC.
	 */
	static private final SimpleDateFormat Hmm_SDF = new SimpleDateFormat("HH:mm", Locale.US);
	static private final SimpleDateFormat ddMMyyyy_SDF = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

	public Message(final String msgId, 
				   final Contact author, 
				   final String text, 
				   final String groupId, 
				   final long creationDateUTC, 
				   final MessageType type) {
		
		// The short constructors default to incoming, zero duration and size, not sent, downloaded
		// or read, and status STARTED. The message is not pushed unless a flag is given.
		this(msgId, author, text, groupId, creationDateUTC, type, MessageDirection.INCOMING, 0, 0, false, false, false, MessageVoiceStatus.STARTED, false);
	}

	public Message(final String msgId, 
				   final Contact author, 
				   final String text, 
				   final String groupId, 
				   final long creationDateUTC, 
				   final MessageType type, 
				   final MessageDirection direction) {
		
		this(msgId, author, text, groupId, creationDateUTC, type, direction, 0, 0, false, false, false, MessageVoiceStatus.STARTED, false);
	}

	public Message(final String msgId, 
				   final Contact author, 
				   final String text, 
				   final String groupId, 
				   final long creationDateUTC, 
				   final MessageType type, 
				   final MessageDirection direction,
				   final boolean wasInPush) {
		
		this(msgId, author, text, groupId, creationDateUTC, type, direction, 0, 0, false, false, false, MessageVoiceStatus.STARTED, wasInPush);
	}

	public Message(final String msgId, 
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
			       final MessageVoiceStatus voiceStatus, 
			       final boolean wasPushed) {
		
		super(msgId, author, text, groupId, creationDateUTC, type, direction,  duration, size, isSend, isDownloaded, isRead, voiceStatus);
		// Creation time is in epoch milliseconds; this Date copy feeds the formatters.
		mCreationDateUTCObj = new Date(mCreationDateUTC);
		// Voice maps to voice full, system to system, and anything else to text full.
		mDisplayType = MessageDisplayType.valueOf(mType);
		mWasPushed = wasPushed;
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		this.mIsPlaying = isPlaying;
	}

	public int getPlayingProgress() {
		return mPlayingProgress;
	}

	public void setPlayingProgress(int playingProgress) {
		this.mPlayingProgress = playingProgress;
	}

	public MessageDisplayType getDisplayType() {
		return mDisplayType;
	}

	public void setDisplayType(final MessageDisplayType displayType) {
		mDisplayType = displayType;
	}

	public String getTimeFormatted() {
		if (mTimeFormatted == null) {
			// Example: a creation time of 14:05 local time gives "14:05"; getYMDFormatted gives
			// the same instant as day/month/year.
			mTimeFormatted = Hmm_SDF.format(this.mCreationDateUTCObj);
		}
		return mTimeFormatted;
	}

	public String getYMDFormatted() {
		if (mYMDdateFormatted == null) {
			mYMDdateFormatted = ddMMyyyy_SDF.format(this.mCreationDateUTCObj);
		}
		return mYMDdateFormatted;
	}

	public String getDurationFormatted() {
		if (mDurationFormatted == null) {
			// Cached after the first call, so a later setDuration does not change the returned
			// text.
			mDurationFormatted = Utils.getDurationFormattedToMinutes(this.getDuration());
		}
		return mDurationFormatted;
	}

	public boolean wasInPush() {
		return mWasPushed;
	}

    public boolean isLive() {
		// True only for an incoming voice message that did not arrive through a push and whose
		// voice status is still STARTED.
		return mType == MessageType.VOICE && !mWasPushed && mDirection == MessageDirection.INCOMING && mVoiceStatus.isLive();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() 
				+ "{"
				+ "isPlaying=" + mIsPlaying
				+ ", playingProgress=" + mPlayingProgress
				+ ", mTimeFormatted=" + mTimeFormatted
				+ ", mDurationFormatted=" + mDurationFormatted
				+ ", displayType=" + mDisplayType
				+ ", wasInPush=" + mWasPushed
				+ ", " 
				+ super.toString()
				+ "}";
	}
}
