/*
 * Stand-in for the TPS970 face terminal's hardware API (the terminal is the device): it keeps the
 * state it is given (relays, RS485 mode, Wiegand output, GPIOs, LEDs, external inputs) and answers 0.
 */
package com.common.face.api;

import java.util.HashMap;
import java.util.Map;

public class FaceUtil {
    public static final Map<Integer, Integer> relays = new HashMap<>();
    public static final Map<String, Integer> outputs = new HashMap<>();
    public static final Map<String, Integer> inputs = new HashMap<>();
    public static int rs485Mode;
    public static int wiegandBitLength;
    public static long wiegandSent;

    public static int RelaysSet(int relay, int state) {
        relays.put(relay, state);
        return 0;
    }

    public static int RS485SetMode(int mode) {
        rs485Mode = mode;
        return 0;
    }

    public static int WiegandSetBitLength(int length) {
        wiegandBitLength = length;
        return 0;
    }

    public static int WiegandSend(long data) {
        wiegandSent = data;
        return 0;
    }

    public static int GPIOSet(String name, int value) {
        outputs.put(name, value);
        return 0;
    }

    public static int LedSet(String name, int value) {
        outputs.put(name, value);
        return 0;
    }

    public static int ExtInputGetState(String name) {
        return inputs.getOrDefault(name, 0);
    }
}
