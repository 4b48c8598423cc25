/*
 * Stand-in for the T20B's PSAM slot switch (the switch is the device): it keeps the slot selected
 * on each of its two PSAM lines and answers 0.
 */
package com.zenridex.tps550.api.psamcard;

import com.zenridex.tps550.api.ZenridexException;

public class PsamCard {
    private int psam1;
    private int psam2;

    public int psam1slot(int slot) throws ZenridexException {
        psam1 = slot;
        return 0;
    }

    public int psam2slot(int slot) throws ZenridexException {
        psam2 = slot;
        return 0;
    }
}
