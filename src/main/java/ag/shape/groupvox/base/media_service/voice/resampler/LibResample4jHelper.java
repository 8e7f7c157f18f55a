package ag.shape.groupvox.base.media_service.voice.resampler;

import com.laszlosystems.libresample4j.Resampler;

/**
 * LibResample4j wrapper
 */
public class LibResample4jHelper {

    private float mFactor;
    private Resampler mResampler;

    public class ResampledData {

        public float[] data;
        public int len;


        public ResampledData(float[] data, int len) {
            this.data = data;
            this.len = len;
        }
    }

    public LibResample4jHelper(float fromSampleRate, float toSampleRate) {
        // Example: 16000 Hz to 8000 Hz gives a factor of 0.5.
        mFactor = toSampleRate / fromSampleRate;
        // Uses high-quality mode, with the fixed factor as both the minimum and maximum rate.
        mResampler = new Resampler(true, mFactor, mFactor);
    }

    public ResampledData resample(float[] data) {
        // Output capacity is the input length, or the input length scaled by the factor when that is larger.
        // Factor 0.5 on 320 samples yields about 160, and len reports that count.
        float[] out = new float[Math.max(data.length, (int) Math.ceil(data.length * mFactor))];

        // Each call is marked as not the last batch, so the resampler carries its state into the
        // next call.
        Resampler.Result res = mResampler.process(
                mFactor,
                data,
                0,
                data.length,
                false,
                out,
                0,
                out.length
        );

        return new ResampledData(out, res.outputSamplesGenerated);
    }

}
