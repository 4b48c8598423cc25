package com.common.pos.api.util;

/**
 * Wiegand frames read by the face terminal's Wiegand reader.
 */
public interface WiegandRdlistener {
    void onRecv(String data);
}
