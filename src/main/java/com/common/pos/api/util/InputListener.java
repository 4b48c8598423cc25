package com.common.pos.api.util;

/**
 * Input events: Wiegand frames, physical switches (door, key) and inputs by number or name.
 */
public interface InputListener {
    void wiegandInput(byte[] data);

    void physical(int which, int type);

    void input(int which, int type);

    void input(String which, int type);
}
