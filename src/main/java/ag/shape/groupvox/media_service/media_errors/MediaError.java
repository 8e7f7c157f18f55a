/*
 * Describes a media failure without offering setters: whether to show it to the user, the message,
 * and whether autoplay should stop. The package-private constructor limits creation to this
 * package, for example MediaErrorFactory.
 */
package ag.shape.groupvox.media_service.media_errors;

public class MediaError {

    private boolean mIsShowToUser;
    private String mUserVisibleErrorMessage;
    private boolean mIsStopAutoPlay;


    MediaError(boolean isShowToUser, String userVisibleErrorMessage, boolean isStopAutoPlay) {
        mIsShowToUser = isShowToUser;
        mUserVisibleErrorMessage = userVisibleErrorMessage;
        mIsStopAutoPlay = isStopAutoPlay;
    }


    public boolean isShowToUser() {
        return mIsShowToUser;
    }

    public String getUserVisibleErrorMessage() {
        return mUserVisibleErrorMessage;
    }

    public boolean isStopAutoPlay() {
        return mIsStopAutoPlay;
    }

    @Override
    public String toString() {
        // An error with neither flag set prints as a fixed label, without its message.
        return (mIsShowToUser || mIsStopAutoPlay) ? "MediaError{errorMsg: " + mUserVisibleErrorMessage + "}" : "normalMediaError";
    }
}
