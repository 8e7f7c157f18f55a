/*
 * Turns on noise suppression and automatic gain control for the given audio session id where the
 * device offers them. Each effect type keeps at most one live instance in a static field, which is
 * released and replaced when a new id is passed in.
 */
package ag.shape.groupvox.media_service.voice;

import ag.shape.groupvox.utils.Logger;

import android.annotation.TargetApi;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

@TargetApi(16)
public class AudioEffectsEngine {

    // Effects of the latest recording, kept so they stay enabled and can be released later.
    private static NoiseSuppressor sNoiseSuppressor;
    private static AutomaticGainControl sAutoGainControl;

    public static void applyAudioEffects(int audioRecId) {
        // Any Throwable from either step is only logged; a failure in the noise suppressor step
        // skips gain control for that call.
        try {
            Logger.d("applying audio effects to audio record, recId: " + audioRecId);
            applyNoiseSuppressor(audioRecId);
            applyAutoGainControl(audioRecId);
        } catch (Throwable t) {
            Logger.e("Exception while applying audio effects for rec: " + audioRecId, t);
        }
    }


    private static void applyNoiseSuppressor(int audioRecId) {
        if (NoiseSuppressor.isAvailable()) {
            // Releasing first frees the effect bound to the previous session. When the effect is
            // unavailable, any old instance stays as it is.
            if (sNoiseSuppressor != null) {
                sNoiseSuppressor.release();
                sNoiseSuppressor = null;
            }
            sNoiseSuppressor = NoiseSuppressor.create(audioRecId);
            int result = sNoiseSuppressor.setEnabled(true);
            // A failed enable is logged, but the effect is still kept in the field.
            if (result != AudioEffect.SUCCESS) {
                Logger.w("Error applying NoiseSuppressor audio effect, result: " + result);
            }
        }
    }

    private static void applyAutoGainControl(int audioRecId) {
        if (AutomaticGainControl.isAvailable()) {
            // Follows the same release-then-create order as applyNoiseSuppressor.
            if (sAutoGainControl != null) {
                sAutoGainControl.release();
                sAutoGainControl = null;
            }
            sAutoGainControl = AutomaticGainControl.create(audioRecId);
            int result = sAutoGainControl.setEnabled(true);
            if (result != AudioEffect.SUCCESS) {
                Logger.w("Error applying AutomaticGainControl audio effect, result: " + result);
            }
        }
    }


}
