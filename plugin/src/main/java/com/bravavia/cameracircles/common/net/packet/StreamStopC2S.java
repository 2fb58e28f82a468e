/*
 * Carries no data: encode writes an empty body and decode ignores its input.
 */
package com.bravavia.cameracircles.common.net.packet;

import com.bravavia.cameracircles.common.net.Codec;

public record StreamStopC2S() {
    public byte[] encode() {
        return Codec.writeBytes(out -> {});
    }

    public static StreamStopC2S decode(byte[] bytes) {
        return new StreamStopC2S();
    }
}
