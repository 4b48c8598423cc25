package com.zenridex.tps550.api.reader;

import android.content.Context;

/**
 * The ISO 7816 contact card reader for the ICC and PSAM slots, with SmartCardReader2's API.
 */
public class SmartCardReader extends SmartCardReader2 {
    public SmartCardReader(Context context, int slot) {
        // The slot passes unchanged to SmartCardReader2.
        super(context, slot);
    }

    public SmartCardReader(Context context) {
        super(context);
    }

    public SmartCardReader(Context context, int mainUartboard, int fixedUartboard) {
        // Boards pass through; the slot is derived in SmartCardReader2.
        super(context, mainUartboard, fixedUartboard);
    }
}
