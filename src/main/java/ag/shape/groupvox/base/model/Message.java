/*
 * Extends the base message with view state for a chat list: a playback flag and progress, a
 * display layout, a pushed flag, and time, date and duration strings built on demand. The
 * constructors chain into the full one, which hands the data to MessageBO and then derives the
 * display layout from the message type. Layouts can later be switched between compact and full
 * forms. isLive combines type, direction, voice status and age to tell whether an incoming voice
 * message is still recent.
 */
package ag.shape.groupvox.base.model;

import ag.shape.groupvox.base.utils.Utils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This is Message object with text, voice messages
 */

public class Message extends MessageBO {
    /**
     * Both formatters are static and shared by every Message; because they are created without a
     * time zone, they print in the device's default zone rather than UTC.
     */
    private static final SimpleDateFormat ddMMyyyy_SDF = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private static final SimpleDateFormat Hmm_SDF = new SimpleDateFormat("HH:mm", Locale.US);

    protected boolean mIsPlaying;
    protected int mPlayingProgress;

    protected String mTimeFormatted;
    protected String mYMDDateFormatted;
    protected String mDurationFormatted;
    protected Date mCreationDateUTCObj;
    protected boolean mWasPushed;
    protected MessageDisplayType mDisplayType;

    /**
     * The shorter constructors fill in zero duration and size, unsent, not downloaded, unread,
     * STARTED voice status and not pushed; this one also assumes INCOMING.
     */
    public Message(String msgId, Contact author, String text, String groupId, long creationDateUTC, MessageType type) {
        this(msgId, author, text, groupId, creationDateUTC, type, MessageDirection.INCOMING, 0, 0, false, false, false, MessageVoiceStatus.STARTED, false);
    }

    public Message(String msgId, Contact author, String text, String groupId, long creationDateUTC, MessageType type, MessageDirection direction) {
        this(msgId, author, text, groupId, creationDateUTC, type, direction, 0, 0, false, false, false, MessageVoiceStatus.STARTED, false);
    }

    public Message(String msgId, Contact author, String text, String groupId, long creationDateUTC, MessageType type, MessageDirection direction, boolean wasInPush) {
        this(msgId, author, text, groupId, creationDateUTC, type, direction, 0, 0, false, false, false, MessageVoiceStatus.STARTED, wasInPush);
    }

    public Message(String msgId, Contact author, String text, String groupId, long creationDateUTC, MessageType type,
                   MessageDirection direction, long duration, long size, boolean isSend, boolean isDownloaded, boolean isRead,
                   MessageVoiceStatus voiceStatus, boolean wasPushed) {
        super(msgId, author, text, groupId, creationDateUTC, type, direction, duration, size, isSend, isDownloaded, isRead, voiceStatus);

        // Built once from the creation time, so every formatted string below reads the same
        // instant.
        mCreationDateUTCObj = new Date(mCreationDateUTC);
        // VOICE gives DISPLAY_VOICE_FULL, SYSTEM gives DISPLAY_SYSTEM and anything else gives
        // DISPLAY_TEXT_FULL; callers such as the factory may overwrite it afterwards.
        mDisplayType = MessageDisplayType.valueOf(mType);
        mWasPushed = wasPushed;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    public int getPlayingProgress() {
        return mPlayingProgress;
    }

    public void setPlayingProgress(int progress) {
        mPlayingProgress = progress;
    }

    public MessageDisplayType getDisplayType() {
        return mDisplayType;
    }

    public void setDisplayType(MessageDisplayType displayType) {
        mDisplayType = displayType;
    }

    /**
     * Formatted on the first call and cached; toString shows null for this and the duration text
     * until their getters have run.
     */
    public String getTimeFormatted() {
        if (mTimeFormatted == null) {
            mTimeFormatted = Hmm_SDF.format(mCreationDateUTCObj);
        }
        return mTimeFormatted;
    }

    public String getYMDFormatted() {
        if (mYMDDateFormatted == null) {
            mYMDDateFormatted = ddMMyyyy_SDF.format(mCreationDateUTCObj);
        }
        return mYMDDateFormatted;
    }

    /**
     * The cached text is kept, so a setDuration after the first call does not change what this
     * returns.
     */
    public String getDurationFormatted() {
        if (mDurationFormatted == null) {
            mDurationFormatted = Utils.getDurationFormattedToMinutes(getDuration());
        }
        return mDurationFormatted;
    }

    public boolean wasInPush() {
        return mWasPushed;
    }

    /**
     * Uses the current clock: an incoming, unpushed VOICE message with STARTED status created
     * 30,000 ms ago is live, but at 60,001 ms it no longer is.
     */
    public boolean isLive() {
        return mType == MessageType.VOICE && !mWasPushed && mDirection == MessageDirection.INCOMING
                && mVoiceStatus.isLive() && mCreationDateUTC > System.currentTimeMillis() - 60000;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "isPlaying=" + mIsPlaying + ", " +
                "playingProgress=" + mPlayingProgress + ", " +
                "mTimeFormatted=" + mTimeFormatted + ", " +
                "mDurationFormatted=" + mDurationFormatted + ", " +
                "displayType=" + mDisplayType + ", " +
                "wasInPush=" + mWasPushed + ", " +
                super.toString() + "}";
    }

    /**
     * Gives only the MessageBO fields, without the view state added here.
     */
    public String toBaseString() {
        return super.toString();
    }

    /**
     * SYSTEM messages keep their layout; every other type, including a TEXT-typed date separator,
     * is switched to a compact voice or text layout.
     */
    public void madeDisplayTypeCompact() {
        if (mType == MessageType.SYSTEM) return;

        if (mType == MessageType.VOICE) {
            mDisplayType = MessageDisplayType.DISPLAY_VOICE_COMPACT;
        } else {
            mDisplayType = MessageDisplayType.DISPLAY_TEXT_COMPACT;
        }
    }

    /**
     * Only the two compact layouts change; full, date separator and system layouts are left as
     * they are.
     */
    public void madeDisplayTypeFull() {
        if (mDisplayType == MessageDisplayType.DISPLAY_TEXT_COMPACT) {
            mDisplayType = MessageDisplayType.DISPLAY_TEXT_FULL;
        } else if (mDisplayType == MessageDisplayType.DISPLAY_VOICE_COMPACT) {
            mDisplayType = MessageDisplayType.DISPLAY_VOICE_FULL;
        }
    }

}
