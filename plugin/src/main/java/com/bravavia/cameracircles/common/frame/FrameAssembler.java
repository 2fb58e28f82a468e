/*
 * Rebuilds one JPEG frame at a time from a header followed by numbered chunks, with every call
 * under one lock so calls from different threads do not interleave. beginFrame records the
 * expected chunk count and byte total and replaces any partly received frame. acceptChunk stores
 * each chunk and returns the joined bytes once every slot is filled and the byte total matches
 * exactly. Any mismatch discards the frame, and its chunks are then ignored until the next
 * beginFrame. Registry gives out one assembler per key and creates it on first use.
 */
package com.bravavia.cameracircles.common.frame;

import com.bravavia.cameracircles.common.Protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public final class FrameAssembler {

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * -1 together with a null currentChunks means no frame is in progress.
     */
    private int currentFrameId = -1;
    private int currentTotalChunks;
    private int currentTotalBytes;
    private long currentTimestampMs;

    private byte[][] currentChunks;
    private int chunksReceived;
    private long bytesReceived;

    public void beginFrame(int frameId, int totalChunks, int totalBytes, long timestampMs) {
        lock.lock();
        try {
            if (!isValidFrameHeader(totalChunks, totalBytes)) {
                currentFrameId = -1;
                currentChunks = null;
                return;
            }
            currentFrameId = frameId;
            currentTotalChunks = totalChunks;
            currentTotalBytes = totalBytes;
            currentTimestampMs = timestampMs;
            // The header check bounds this length, so a small totalBytes cannot allocate a huge
            // chunk table.
            currentChunks = new byte[totalChunks][];
            chunksReceived = 0;
            bytesReceived = 0;
        } finally {
            lock.unlock();
        }
    }

    private static boolean isValidFrameHeader(int totalChunks, int totalBytes) {
        if (totalChunks < 0 || totalBytes < 0) return false;
        // This is ceiling division. For 50000 bytes and chunk size 24576, maxChunks is 3, so a
        // header that claims 4 chunks is rejected. Math.max still lets a zero-byte frame announce
        // one chunk.
        long maxChunks = ((long) totalBytes + Protocol.CHUNK_SIZE_BYTES - 1) / Protocol.CHUNK_SIZE_BYTES;
        return totalChunks <= Math.max(1L, maxChunks);
    }

    // Returns completed frame bytes if complete, else null.
    public AssembledFrame acceptChunk(int frameId, int chunkIndex, byte[] payload) {
        lock.lock();
        try {
            // Chunks for an older or discarded frame id are dropped silently.
            if (frameId != currentFrameId || currentChunks == null) return null;
            if (chunkIndex < 0 || chunkIndex >= currentTotalChunks) return null;
            if (currentChunks[chunkIndex] != null) return null; // duplicate
            if (payload == null) return null;

            // The check runs before storing, so bytesReceived never passes the announced total.
            // The long sum cannot overflow here.
            if (bytesReceived + payload.length > currentTotalBytes) {
                // Chunks exceed the announced frame size; drop this frame.
                currentFrameId = -1;
                currentChunks = null;
                return null;
            }

            currentChunks[chunkIndex] = payload;
            chunksReceived++;
            bytesReceived += payload.length;

            if (chunksReceived != currentTotalChunks) return null;

            // Every slot is filled but the byte total is short, so the frame is discarded rather
            // than returned truncated.
            if (bytesReceived != currentTotalBytes) {
                currentFrameId = -1;
                currentChunks = null;
                return null;
            }

            // Assemble
            byte[] full = new byte[currentTotalBytes];
            int offset = 0;
            // Chunks are joined in index order, whatever order they arrived in. Each slot is
            // non-null here because chunksReceived counts only distinct slots.
            for (int i = 0; i < currentTotalChunks; i++) {
                byte[] c = currentChunks[i];
                System.arraycopy(c, 0, full, offset, c.length);
                offset += c.length;
            }

            AssembledFrame result = new AssembledFrame(currentFrameId, currentTimestampMs, full);

            // Reset for next
            currentChunks = null;
            return result;
        } finally {
            lock.unlock();
        }
    }

    public void reset() {
        lock.lock();
        try {
            currentFrameId = -1;
            currentChunks = null;
        } finally {
            lock.unlock();
        }
    }

    public record AssembledFrame(int frameId, long timestampMs, byte[] jpegBytes) {}

    /**
     * Shared registry of assemblers keyed by an arbitrary ID.
     */
    public static final class Registry<K> {
        /**
         * Guarded by the synchronized methods. Each assembler then uses its own lock for frame
         * state.
         */
        private final Map<K, FrameAssembler> assemblers = new HashMap<>();

        public synchronized FrameAssembler get(K key) {
            return assemblers.computeIfAbsent(key, k -> new FrameAssembler());
        }

        public synchronized void remove(K key) {
            assemblers.remove(key);
        }

        public synchronized void clear() {
            assemblers.clear();
        }
    }
}
