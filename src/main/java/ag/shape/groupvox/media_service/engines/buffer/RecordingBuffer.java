/*
 * Collects 16-bit PCM samples and passes them to the callback in chunks of exactly chunkSize. Any
 * remainder is kept at the start of the buffer for the next putData call.
 */
package ag.shape.groupvox.media_service.engines.buffer;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class RecordingBuffer
{
    private ShortBuffer mDataBuffer;
    private IRecordingBufferCallback mCallback;
    private int mChunkSize;

    public RecordingBuffer(int size, int chunkSize, IRecordingBufferCallback callback)
    {
        // The capacity is fixed, so the leftover samples plus each new array must fit within size,
        // or put throws BufferOverflowException.
        mDataBuffer = ShortBuffer.allocate(size);
        mChunkSize = chunkSize;
        mCallback = callback;
    }

    public void putData(short[] data, boolean isFinal)
    {
        mDataBuffer.put(data);
        int bufferSize = mDataBuffer.position();
        ((Buffer) mDataBuffer).rewind();

        while ((bufferSize - mDataBuffer.position()) >= mChunkSize)
        {
            short[] data2Return = new short[mChunkSize];
            mDataBuffer = mDataBuffer.get(data2Return, 0, mChunkSize);

            // Marks only the last whole chunk of a final put. For example, with chunkSize 320 and
            // 700 samples, chunks end at 320 (380 left, not the end) and 640 (60 left, the end).
            // The 60 leftover samples are never sent. A final put with fewer than 320 samples
            // sends no chunk at all.
            boolean thatsEnd = (isFinal && (bufferSize - mDataBuffer.position()) < mChunkSize);
            mCallback.onDataChunk(data2Return, thatsEnd);
        }

        int restDataSize = bufferSize - mDataBuffer.position();

        // Moves the remainder to index 0 so the next put appends right after it.
        if (restDataSize > 0)
        {
            short[] restData = new short[restDataSize];
            mDataBuffer = mDataBuffer.get(restData, 0, restDataSize);
            ((Buffer) mDataBuffer).clear();
            mDataBuffer.put(restData);
        }
        else
        {
            // Everything was handed out; start the next call from an empty buffer
            ((Buffer) mDataBuffer).clear();
        }
    }

    public void clear()
    {
        ((Buffer) mDataBuffer).clear();
    }
}
