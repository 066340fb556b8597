package unnamed;

import java.nio.ByteBuffer;

/**
 * Interface to manipulate buffers/draw
 */
public interface BufferSink {
    void uploadBuffer(ByteBuffer buffer);
    /**
     * Send indices
     */
    void uploadIndices(int[] indices);
    /**
     * Parameters are passed through as given; this interface places no range checks on them.
     */
    void drawRange(int cartesHandle, int xScaleHandle, int yScaleHandle,
                          int first, int count, int offset, int mode);

    interface Callback {
        void onEvent(int event, int result, int len, Object obj);
    }
}
