package com.bravavia.cameracircles.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bravavia.cameracircles.common.frame.FrameAssembler;

import org.junit.jupiter.api.Test;

class FrameAssemblerTest {

    @Test
    void chunksInAnyOrderRebuildTheFrameOnce() {
        FrameAssembler a = new FrameAssembler();
        a.beginFrame(5, 3, 7, 1L);
        assertNull(a.acceptChunk(5, 2, new byte[] {7}));
        assertNull(a.acceptChunk(5, 0, new byte[] {1, 2, 3}));
        assertNull(a.acceptChunk(5, 0, new byte[] {1, 2, 3}), "duplicate");
        assertNull(a.acceptChunk(4, 1, new byte[] {4, 5, 6}), "other frame");
        FrameAssembler.AssembledFrame f = a.acceptChunk(5, 1, new byte[] {4, 5, 6});
        assertNotNull(f);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, f.jpegBytes());
        assertNull(a.acceptChunk(5, 1, new byte[] {4, 5, 6}), "completed frame takes no more chunks");
    }

    @Test
    void framesWhoseChunksDisagreeWithTheHeaderAreDropped() {
        FrameAssembler a = new FrameAssembler();
        a.beginFrame(1, 2, 4, 0L);
        assertNull(a.acceptChunk(1, 0, new byte[5]), "over the announced size");
        assertNull(a.acceptChunk(1, 1, new byte[1]), "frame was dropped");

        a.beginFrame(2, 2, 4, 0L);
        a.acceptChunk(2, 0, new byte[1]);
        assertNull(a.acceptChunk(2, 1, new byte[1]), "all chunks but short of the total");

        // More chunks than the byte count can need: 24577 bytes fit in 2 chunks, not 3.
        a.beginFrame(3, 3, 24577, 0L);
        assertNull(a.acceptChunk(3, 0, new byte[1]));
        a.beginFrame(4, -1, 10, 0L);
        assertNull(a.acceptChunk(4, 0, new byte[10]));

        // A new header discards the partial frame before it.
        a.beginFrame(5, 2, 2, 0L);
        a.acceptChunk(5, 0, new byte[1]);
        a.beginFrame(6, 1, 1, 0L);
        assertNull(a.acceptChunk(5, 1, new byte[1]));
        assertNotNull(a.acceptChunk(6, 0, new byte[1]));
    }
}
