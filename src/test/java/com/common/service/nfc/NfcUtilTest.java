/*
 * Walks NfcUtil through a Mifare Classic session on a file standing in for the serial port. The
 * session runs version check, card selection, authentication, block write and read, wallet
 * arithmetic and closing. The calls depend on initSerial having run, and after destroySerial
 * checkVersion reports -1.
 */
package com.common.service.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.common.testing.Device;
import com.zenridex.nfc.exception.WrongParamException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcUtilTest {
    /**
     * Six 0xFF bytes, used as the sector key.
     */
    private static final byte[] KEY = {-1, -1, -1, -1, -1, -1};

    @Test
    public void readsAndWritesAMifareClassicCard() throws Exception {
        NfcUtil nfc = new NfcUtil();
        nfc.initSerial(Device.file("ttyNFC", "").getPath(), 115200);
        assertEquals(1, nfc.checkVersion());
        SelectCardReturn card = nfc.selectCard();
        assertEquals(CardTypeEnum.M1, card.getCardType());
        assertEquals("A1B2C3D4", nfc.toHexString(card.getCardNum()));

        // A different six-byte key fails authentication; only KEY opens block 4.
        assertFalse(nfc.M1_AUTHENTICATE(4, 0, new byte[6]));
        assertTrue(nfc.M1_AUTHENTICATE(4, 0, KEY));
        byte[] data = nfc.toBytes("00112233445566778899AABBCCDDEEFF");
        assertTrue(nfc.M1_WRITE_BLOCK(4, data));
        assertArrayEquals(data, nfc.M1_READ_BLOCK(4));

        assertTrue(nfc.M1_INIT_WALLET(5, 100));
        assertTrue(nfc.M1_WRITE_WALLET(5, 1, 50));
        assertTrue(nfc.M1_WRITE_WALLET(5, 2, 30));
        // 100, plus 50 with operation 1, minus 30 with operation 2, gives 120.
        assertEquals(Long.valueOf(120), nfc.M1_READ_WALLET(5));
        // Block 64 is outside the accepted range and throws WrongParamException.
        assertThrows(WrongParamException.class, () -> nfc.M1_READ_BLOCK(64));
        assertTrue(nfc.M1_CLOSE_CARD());
        nfc.destroySerial();
        assertEquals(-1, nfc.checkVersion());
    }
}
