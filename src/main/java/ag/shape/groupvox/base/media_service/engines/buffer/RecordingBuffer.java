/*
 * Splits a stream of 16-bit samples into fixed-size chunks. Each putData call appends to one
 * reusable buffer, passes every complete chunk to the callback in order, and moves any remainder
 * to the front to wait for the next call. clear drops that remainder.
 */
package ag.shape.groupvox.base.media_service.engines.buffer;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class RecordingBuffer {

    private ShortBuffer mDataBuffer;
    private int mChunkSize;
    private IRecordingBufferCallback mCallback;


    public RecordingBuffer(int bufSize, int chunkSize, IRecordingBufferCallback callback) {
        mDataBuffer = ShortBuffer.allocate(bufSize);
        mChunkSize = chunkSize;
        mCallback = callback;
    }

    public void putData(short[] data, boolean isLastData) {
        // The buffer must hold the carried-over remainder plus the new data, otherwise put throws
        // BufferOverflowException.
        mDataBuffer.put(data);

        int bufSize = mDataBuffer.position();
        ((Buffer) mDataBuffer).rewind();

        int leftBufSize;
        // Example with chunk size 320: 100 samples left over plus 400 new ones gives 500, so one
        // chunk of 320 goes out and 180 samples remain.
        while (((leftBufSize = bufSize - mDataBuffer.position()) >= mChunkSize)) {
            short[] outChunk = new short[mChunkSize];
            mDataBuffer = mDataBuffer.get(outChunk, 0, mChunkSize);

            // The flag is set only on the full chunk after which fewer than a chunk's worth
            // remain. In the example it is true for the single chunk when isLastData is set, and
            // the 180 leftover samples stay buffered.
            boolean isLastChunk = isLastData && (bufSize - mDataBuffer.position()) < mChunkSize;

            mCallback.onDataChunk(outChunk, isLastChunk);
        }


        // leftBufSize keeps the value from the loop's failed check, which is the count after the
        // last full chunk. Copying those samples out and back puts them at position 0 for the next
        // call.
        if (leftBufSize > 0) {
            short[] leftBuffer = new short[leftBufSize];
            mDataBuffer = mDataBuffer.get(leftBuffer, 0, leftBufSize);
            ((Buffer) mDataBuffer).clear();
            mDataBuffer.put(leftBuffer);
        } else {
            ((Buffer) mDataBuffer).clear();
        }
    }

    public void clear() {
        ((Buffer) mDataBuffer).clear();
    }
}
