/*
 * Receives fixed-size sample chunks from RecordingBuffer, with a flag marking the chunk that ends
 * the final input.
 */
package ag.shape.groupvox.base.media_service.engines.buffer;

public interface IRecordingBufferCallback {

    void onDataChunk(short[] data, boolean isLastChunk);

}
