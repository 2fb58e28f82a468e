/*
 * Drives FrameAssembler by announcing a frame with beginFrame and then feeding chunks to
 * acceptChunk, which returns null until the announced frame is complete and then an AssembledFrame
 * with the bytes placed by chunk index. The first test covers out-of-order, duplicate and foreign
 * chunks, and a completed frame; the second covers headers that the chunks contradict and a newer
 * header replacing an unfinished one.
 */
package com.bravavia.cameracircles.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bravavia.cameracircles.common.frame.FrameAssembler;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FrameAssemblerTest {

    @Test
    void chunksInAnyOrderRebuildTheFrameOnce() {
        int size = Protocol.CHUNK_SIZE_BYTES;
        byte[] first = filled(size, 1);
        byte[] second = filled(size, 2);
        FrameAssembler a = new FrameAssembler();
        // Frame 5 announces three chunks and 2*size+1 bytes, so two full-size chunks plus a
        // one-byte tail complete it.
        a.beginFrame(5, 3, 2 * size + 1, 1L);
        // The tail chunk arrives first; it must still land at offset 2*size once the other two
        // arrive.
        assertNull(a.acceptChunk(5, 2, new byte[] {3}));
        assertNull(a.acceptChunk(5, 0, first));
        assertNull(a.acceptChunk(5, 0, first), "duplicate");
        assertNull(a.acceptChunk(4, 1, second), "other frame");
        FrameAssembler.AssembledFrame f = a.acceptChunk(5, 1, second);
        assertNotNull(f);
        // Index size-1 is the last byte of chunk 0 and index size the first of chunk 1, so these
        // assertions check the seams between chunks as well as the tail at 2*size.
        assertEquals(1, f.jpegBytes()[size - 1]);
        assertEquals(2, f.jpegBytes()[size]);
        assertEquals(3, f.jpegBytes()[2 * size]);
        assertNull(a.acceptChunk(5, 1, second), "completed frame takes no more chunks");
    }

    private static byte[] filled(int n, int value) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }

    @Test
    void framesWhoseChunksDisagreeWithTheHeaderAreDropped() {
        FrameAssembler a = new FrameAssembler();
        a.beginFrame(1, 2, 4, 0L);
        // A single 5-byte chunk already exceeds the 4 announced bytes, so the whole frame is
        // discarded and its later chunk completes nothing.
        assertNull(a.acceptChunk(1, 0, new byte[5]), "over the announced size");
        assertNull(a.acceptChunk(1, 1, new byte[1]), "frame was dropped");

        a.beginFrame(2, 2, 4, 0L);
        a.acceptChunk(2, 0, new byte[1]);
        // Both announced chunks arrive but hold only 2 of the 4 announced bytes, so no frame is
        // produced.
        assertNull(a.acceptChunk(2, 1, new byte[1]), "all chunks but short of the total");

        // More chunks than the byte count can need: 24577 bytes fit in 2 chunks, not 3.
        a.beginFrame(3, 3, 24577, 0L);
        assertNull(a.acceptChunk(3, 0, new byte[1]));
        // A negative chunk count is likewise refused, so even a chunk matching the byte count
        // yields nothing.
        a.beginFrame(4, -1, 10, 0L);
        assertNull(a.acceptChunk(4, 0, new byte[10]));

        // A new header discards the partial frame before it.
        a.beginFrame(5, 2, 2, 0L);
        a.acceptChunk(5, 0, new byte[1]);
        a.beginFrame(6, 1, 1, 0L);
        // Frame 5's second chunk arrives after frame 6 was announced, so it is ignored, while
        // frame 6's only chunk completes that frame.
        assertNull(a.acceptChunk(5, 1, new byte[1]));
        assertNotNull(a.acceptChunk(6, 0, new byte[1]));
    }
}
