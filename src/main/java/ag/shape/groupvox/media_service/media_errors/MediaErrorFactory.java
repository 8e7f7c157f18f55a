/*
 * Hands out one shared silent error instance, or a new error that is shown to the user and stops
 * autoplay.
 */
package ag.shape.groupvox.media_service.media_errors;

public class MediaErrorFactory {

    private static final MediaError NORMAL_MEDIA_ERROR = new MediaError(false, "", false);


    public static MediaError normalError() {
        return NORMAL_MEDIA_ERROR;
    }

    public static MediaError userVisibleBlockingError(String userVisibleMsg) {
        return new MediaError(true, userVisibleMsg, true);
    }


}
