// Stand-in for the libresample4j class com.laszlosystems.libresample4j.Resampler (not served): windowed-sinc rate converter, state kept across calls.
package com.laszlosystems.libresample4j;

/**
 * Converts a stream of samples by a rate factor (output rate / input rate) with a Blackman-windowed
 * sinc low-pass filter. Input is fed in batches; samples that the filter still needs are kept between
 * calls, so with lastBatch false the newest output is held back until later input arrives, and
 * lastBatch true flushes the rest as if the stream were followed by silence.
 */
public class Resampler {

    /** Table points per unit of the kernel argument (in zero crossings). */
    private static final int TABLE_RESOLUTION = 256;

    private final double mMinFactor;
    private final double mMaxFactor;

    /** Zero crossings of the kernel on each side. */
    private final int mZeroCrossings;

    /** Kernel sinc(x) * window(x / zeroCrossings) for x in [0, zeroCrossings], sampled TABLE_RESOLUTION times per unit. */
    private final float[] mKernel;

    /** Input samples that may still be needed, preceded at the start by silence. */
    private float[] mBuf;
    private int mBufLen;

    /** Position of the next output sample, in input samples from the start of mBuf. */
    private double mTime;

    /** Silence put before the first input sample: the widest filter half-width for the allowed factors. */
    private final int mLeadIn;

    public Resampler(boolean highQuality, double minFactor, double maxFactor) {
        if (minFactor <= 0 || maxFactor < minFactor) {
            throw new IllegalArgumentException("Bad factor range: " + minFactor + " .. " + maxFactor);
        }
        mMinFactor = minFactor;
        mMaxFactor = maxFactor;
        mZeroCrossings = highQuality ? 16 : 8;

        int tableLen = mZeroCrossings * TABLE_RESOLUTION + 1;
        mKernel = new float[tableLen + 1];                      // one extra zero for interpolation at the end
        for (int i = 0; i < tableLen; i++) {
            double x = (double) i / TABLE_RESOLUTION;
            double sinc = i == 0 ? 1.0 : Math.sin(Math.PI * x) / (Math.PI * x);
            double u = x / mZeroCrossings;                          // 0..1
            double window = 0.42 + 0.5 * Math.cos(Math.PI * u) + 0.08 * Math.cos(2 * Math.PI * u);
            mKernel[i] = (float) (sinc * window);
        }

        mLeadIn = (int) Math.ceil(mZeroCrossings / Math.min(1.0, minFactor)) + 1;
        mBuf = new float[mLeadIn + 4096];
        mBufLen = mLeadIn;                                          // leading silence
        mTime = mLeadIn;                                            // first output lines up with the first input sample
    }

    /**
     * Takes all inLen samples from inBuffer and writes as many output samples as are ready, up to
     * outBufferLen.
     *
     * @return the number of samples written to outBuffer
     */
    public Result process(double factor, float[] inBuffer, int inBufferOffset, int inBufferLen, boolean lastBatch,
                          float[] outBuffer, int outBufferOffset, int outBufferLen) {
        factor = Math.max(mMinFactor, Math.min(mMaxFactor, factor));

        append(inBuffer, inBufferOffset, inBufferLen);

        double scale = Math.min(1.0, factor);                       // low-pass cutoff relative to the input Nyquist rate
        double halfWidth = mZeroCrossings / scale;                  // filter half-width in input samples
        double step = 1.0 / factor;                                 // input samples per output sample

        int generated = 0;
        while (generated < outBufferLen) {
            if (lastBatch) {
                if (mTime >= mBufLen) {
                    break;                                          // past the last input sample
                }
            } else if (mTime + halfWidth >= mBufLen - 1) {
                break;                                              // the filter needs input that has not arrived yet
            }
            outBuffer[outBufferOffset + generated] = filterAt(mTime, scale, halfWidth);
            generated++;
            mTime += step;
        }

        discardUsedInput();

        return new Result(generated);
    }

    private float filterAt(double time, double scale, double halfWidth) {
        int first = Math.max(0, (int) Math.ceil(time - halfWidth));
        int last = Math.min(mBufLen - 1, (int) Math.floor(time + halfWidth));
        double tablePerSample = scale * TABLE_RESOLUTION;
        int tableLast = mZeroCrossings * TABLE_RESOLUTION;

        double sum = 0;
        for (int j = first; j <= last; j++) {
            double pos = Math.abs(time - j) * tablePerSample;
            int idx = (int) pos;
            if (idx >= tableLast) {
                continue;
            }
            double frac = pos - idx;
            double k = mKernel[idx] + (mKernel[idx + 1] - mKernel[idx]) * frac;
            sum += mBuf[j] * k;
        }
        return (float) (sum * scale);
    }

    private void append(float[] in, int offset, int len) {
        if (mBufLen + len > mBuf.length) {
            float[] bigger = new float[Math.max(mBuf.length * 2, mBufLen + len)];
            System.arraycopy(mBuf, 0, bigger, 0, mBufLen);
            mBuf = bigger;
        }
        System.arraycopy(in, offset, mBuf, mBufLen, len);
        mBufLen += len;
    }

    /** Drops samples that lie wholly before the filter window of the next output sample. */
    private void discardUsedInput() {
        int drop = (int) Math.floor(mTime) - mLeadIn;
        if (drop <= 0) {
            return;
        }
        drop = Math.min(drop, mBufLen);
        System.arraycopy(mBuf, drop, mBuf, 0, mBufLen - drop);
        mBufLen -= drop;
        mTime -= drop;
    }

    public static class Result {
        public final int outputSamplesGenerated;

        Result(int outputSamplesGenerated) {
            this.outputSamplesGenerated = outputSamplesGenerated;
        }
    }
}
