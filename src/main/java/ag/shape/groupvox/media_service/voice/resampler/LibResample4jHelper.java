/*
 * Resamples float PCM from one sample rate to another with libresample4j at a fixed ratio, and one
 * Resampler keeps its filter state across calls.
 */
package ag.shape.groupvox.media_service.voice.resampler;

import com.laszlosystems.libresample4j.Resampler;

public class LibResample4jHelper
{
    private Resampler mResampler;
    private float mFactor;

    public LibResample4jHelper(float sampleRatePrev, float sampleRateTo)
    {
        // The ratio is target over source, so going from 48000 to 24000 gives 0.5.
        mFactor = sampleRateTo / sampleRatePrev;
        // Setting the minimum and maximum factors to the same ratio fixes the ratio for every
        // call.
        mResampler = new Resampler(true, mFactor, mFactor);
    }

    public ResampledData resample(float[] upSampledPcms)
    {
        // The output holds at most as many samples as the input, which is enough when the factor
        // is 1 or less.
        float[] floats2 = new float[upSampledPcms.length];

        // With lastBatch set to false, the resampler may hold back tail samples for later calls,
        // so the number of samples generated can be lower than the factor times the input length.
        Resampler.Result res = mResampler.process(mFactor,
                upSampledPcms,
                0,
                upSampledPcms.length,
                false,
                floats2,
                0,
                floats2.length);

        // Callers must read only the first len entries of data.
        return new ResampledData(floats2, res.outputSamplesGenerated);
    }

    public class ResampledData
    {
        public float[] data;
        public int len;

        public ResampledData(float[] data, int len)
        {
            this.data = data;
            this.len = len;
        }
    }
}
