/*
 * Receives the fixed-size PCM chunks that RecordingBuffer cuts, with isFinal set on the last
 * chunk.
 */
package ag.shape.groupvox.media_service.engines.buffer;

public interface IRecordingBufferCallback
{
    public void onDataChunk(short[] data, boolean isFinal);
}
