/*
 * Round-trips each packet record through encode and decode and checks that damaged bodies throw an
 * unchecked exception rather than decoding. Records without array fields are compared whole with
 * assertEquals; the two chunk packets are checked field by field with assertArrayEquals for the
 * payload, because record equality compares array components by reference and two equal arrays
 * would not match.
 */
package com.bravavia.cameracircles.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bravavia.cameracircles.common.net.packet.FrameChunkC2S;
import com.bravavia.cameracircles.common.net.packet.FrameMetaC2S;
import com.bravavia.cameracircles.common.net.packet.HelloC2S;
import com.bravavia.cameracircles.common.net.packet.RelayFrameChunkS2C;
import com.bravavia.cameracircles.common.net.packet.RelayFrameMetaS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStartS2C;
import com.bravavia.cameracircles.common.net.packet.RelayStreamStopS2C;
import com.bravavia.cameracircles.common.net.packet.SettingsSyncS2C;
import com.bravavia.cameracircles.common.net.packet.StreamStartC2S;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketCodecTest {
    /**
     * A random id per test class load, so the encoders must carry any UUID through both 64-bit
     * halves, not one fixed value.
     */
    private static final UUID ID = UUID.randomUUID();

    @Test
    void everyPacketDecodesToWhatWasEncoded() {
        assertEquals(new HelloC2S(1), HelloC2S.decode(new HelloC2S(1).encode()));
        assertEquals(new StreamStartC2S(320, 240, 10), StreamStartC2S.decode(new StreamStartC2S(320, 240, 10).encode()));
        assertEquals(new FrameMetaC2S(7, 3, 50000, 123L), FrameMetaC2S.decode(new FrameMetaC2S(7, 3, 50000, 123L).encode()));
        assertEquals(new SettingsSyncS2C(640, 480, 15, 800, false),
                SettingsSyncS2C.decode(new SettingsSyncS2C(640, 480, 15, 800, false).encode()));
        assertEquals(new RelayStreamStartS2C(ID, 1, 2, 3), RelayStreamStartS2C.decode(new RelayStreamStartS2C(ID, 1, 2, 3).encode()));
        assertEquals(new RelayStreamStopS2C(ID), RelayStreamStopS2C.decode(new RelayStreamStopS2C(ID).encode()));
        assertEquals(new RelayFrameMetaS2C(ID, 7, 3, 50000, 9L), RelayFrameMetaS2C.decode(new RelayFrameMetaS2C(ID, 7, 3, 50000, 9L).encode()));

        // The -1 entry checks that a byte with its sign bit set survives encoding unchanged.
        byte[] payload = {1, 2, 3, -1};
        FrameChunkC2S chunk = FrameChunkC2S.decode(new FrameChunkC2S(7, 2, payload).encode());
        assertEquals(2, chunk.chunkIndex());
        assertArrayEquals(payload, chunk.payload());
        RelayFrameChunkS2C relay = RelayFrameChunkS2C.decode(new RelayFrameChunkS2C(ID, 7, 2, payload).encode());
        assertEquals(ID, relay.senderId());
        assertArrayEquals(payload, relay.payload());
    }

    @Test
    void truncatedOrLyingBodiesFailUnchecked() {
        byte[] meta = new FrameMetaC2S(1, 1, 1, 1L).encode();
        // Cutting the last byte leaves the final field short, and assertThrows on RuntimeException
        // also accepts subclasses such as UncheckedIOException.
        assertThrows(RuntimeException.class, () -> FrameMetaC2S.decode(Arrays.copyOf(meta, meta.length - 1)));
        byte[] chunk = new FrameChunkC2S(1, 0, new byte[10]).encode();
        // Here the missing byte is at the end of the payload, so the declared length of 10 exceeds
        // the bytes that remain.
        assertThrows(RuntimeException.class, () -> FrameChunkC2S.decode(Arrays.copyOf(chunk, chunk.length - 1)));
        // A length field of Integer.MAX_VALUE must not try to allocate it.
        chunk[8] = 0x7F;
        // Only the length field is altered; decode must refuse it on the size check before
        // allocating an array of that length.
        assertThrows(RuntimeException.class, () -> FrameChunkC2S.decode(chunk));
    }
}
