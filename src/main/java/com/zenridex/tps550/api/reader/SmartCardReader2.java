package com.zenridex.tps550.api.reader;

import android.content.Context;

import java.util.Arrays;

/**
 * APDU exchange with the card in the ICC slot (0) or a PSAM slot (1 to 8): over the USB CCID reader,
 * or through the native send_apdu on the serial readers.
 */
public class SmartCardReader2 extends CardReader2 {
    private static final int PROTOCOL_T0 = 0, PROTOCOL_T1 = 1, PROTOCOL_NA = 2;

    public SmartCardReader2(Context context, int slot) {
        super(context);
        mSlot = slot;
        // mSlot and psamSlotOver4 are always set together.
        psamSlotOver4 = slot;
    }

    public SmartCardReader2(Context context) {
        this(context, 0);
    }

    /** The slot on the fixed UART board (0 to 2) of the main UART board (0 to 3). */
    public SmartCardReader2(Context context, int mainUartboard, int fixedUartboard) {
        this(context, 0);
        // Three fixed slots per main board: main 2 with fixed 1 gives 7, and calSlot ranges from 0
        // to 11.
        calSlot = mainUartboard * 3 + fixedUartboard;
    }

    /** Sends the APDU to the activated card; its answer, null on failure. */
    public byte[] transmit(byte[] apdu) {
        if (reader_type == 0 || reader_type == 1 || reader_type == 2) {
            // Serial answers must fit in 512 bytes; a negative length means failure.
            byte[] response = new byte[512];
            int length = send_apdu(apdu, response);
            return length < 0 ? null : Arrays.copyOf(response, length);
        }
        if (reader == null) {
            return null;
        }
        // CCID answers may take up to 4096 bytes.
        byte[] response = new byte[4096];
        int[] length = {0};
        return reader.transmit(apdu, apdu.length, response, length) == 0 ? Arrays.copyOf(response, length[0]) : null;
    }

    public byte[] transmit(byte[] apdu, int slot) {
        selectSlot(slot);
        return transmit(apdu);
    }

    /** 0 for T=0, 1 for T=1, 2 when none is known. */
    public int getProtocol() {
        if (reader_type == 0 || reader_type == 1 || reader_type == 2) {
            // TD1, when the ATR has one, names the first protocol offered.
            if (mATR == null || mATR.length < 2 || (mATR[1] & 0x80) == 0) {
                // A null ATR gives NA; an ATR with no TD1 counts as T=0.
                return mATR == null ? PROTOCOL_NA : PROTOCOL_T0;
            }
            // The high nibble of T0 flags TA1 to TD1, and TD1 follows the bytes that are present.
            // For T0 0xB0 (TB1 and TD1), TD1 sits at index 3.
            int td1 = 2 + Integer.bitCount(mATR[1] & 0x70) - 1;
            return td1 < mATR.length && (mATR[td1] & 0x0F) == 1 ? PROTOCOL_T1 : PROTOCOL_T0;
        }
        byte[] protocol = new byte[1];
        if (reader == null || reader.getProtocol(protocol) != 0) {
            return PROTOCOL_NA;
        }
        return protocol[0] == brisato.ccid.Reader.CCID_PROTOCOL_T0 ? PROTOCOL_T0
                : protocol[0] == brisato.ccid.Reader.CCID_PROTOCOL_T1 ? PROTOCOL_T1 : PROTOCOL_NA;
    }

    public int getProtocol(int slot) {
        selectSlot(slot);
        return getProtocol();
    }

    /** switch_mode on the slot. */
    public int set_mode(int slot, int mode) {
        selectSlot(slot);
        return switch_mode(mode);
    }

    /** set_pps on the slot, after set_mode. */
    public int set_pps(int slot, int pps) {
        selectSlot(slot);
        return set_pps(pps);
    }

    private void selectSlot(int slot) {
        // Every slot-taking call sets both slot fields and switches the PSAM before its command.
        mSlot = slot;
        psamSlotOver4 = slot;
        switchPsam();
    }
}
