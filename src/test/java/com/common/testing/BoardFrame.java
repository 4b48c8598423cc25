package com.common.testing;

import java.util.Arrays;

/** The frames of the device's control boards: AA AA AA 88, little-endian length, body, sum. */
public final class BoardFrame {
    public static byte[] of(int... body) {
        byte[] frame = Arrays.copyOf(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x88}, 7 + body.length);
        frame[4] = (byte) body.length;
        // The sum starts at the length, so body 10 00 05 00 gives 4 + 0x10 + 0x05 = 0x19. Only the
        // low byte is kept.
        int sum = body.length;
        for (int i = 0; i < body.length; i++) {
            frame[6 + i] = (byte) body[i];
            sum += body[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
