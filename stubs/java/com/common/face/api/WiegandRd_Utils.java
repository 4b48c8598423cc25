/*
 * Stand-in for the TPS970 face terminal's Wiegand reader (the terminal is the device): it reads no
 * frame; listeners are kept while it is open.
 */
package com.common.face.api;

import android.content.Context;

import com.common.pos.api.util.WiegandRdlistener;

import java.util.ArrayList;
import java.util.List;

public class WiegandRd_Utils {
    private final List<WiegandRdlistener> listeners = new ArrayList<>();
    private boolean opened;

    public WiegandRd_Utils(Context context) {
    }

    public void open() {
        opened = true;
    }

    public void addListener(WiegandRdlistener listener) {
        listeners.add(listener);
    }

    public void removeListeners() {
        listeners.clear();
    }

    public void close() {
        opened = false;
    }
}
