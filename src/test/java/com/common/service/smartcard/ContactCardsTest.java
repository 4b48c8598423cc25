/*
 * Tests the contact-card readers against CcidReader, a CCID reader played on the USB peripheral,
 * with the model set to TPS980P and the reader type to 3 before each test. Opening waits for a USB
 * permission broadcast: answered starts a thread that waits until a receiver for that action is
 * registered and then sends the answer, while the test thread blocks in open. The tests check
 * permission denial, card status and ATR, the escape commands the readers send, SLE4428 and
 * SLE4442 memory access that depends on PSC verification, and APDU exchange with protocol
 * reporting, all by reading and setting the fields of reader.
 */
package com.common.service.smartcard;

import static com.common.testing.CcidReader.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.common.testing.CcidReader;
import com.common.testing.Pty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Contact cards on TPS980P's USB CCID reader (slot 0, reader type 3). */
@RunWith(RobolectricTestRunner.class)
public class ContactCardsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One reader per test: its fields shape the card and record what the code sent.
     */
    private final CcidReader reader = new CcidReader();
    private UsbDevice device;

    @Before
    public void tps980p() throws Exception {
        ShadowSystemProperties.override("ro.internal.model", "TPS980P");
        ShadowSystemProperties.override("ro.icc.reader.type", "3");
        // attach plugs the reader in and writes its sysfs entries, so the readers can find it by
        // vendor and product.
        device = reader.attach();
    }

    /** Opens as an app does: the reader waits for the USB permission broadcast, which the user grants. */
    private boolean open(BooleanSupplier open) {
        return answered(open, new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /** Opens while the system answers the permission request with the given broadcast. */
    private boolean answered(BooleanSupplier open, Intent answer) {
        // An ordinary broadcast sent before the receiver is registered would be lost, so the
        // thread polls every 20 ms for up to 5 seconds and then sends the answer either way.
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && shadowOf(app).getRegisteredReceivers().stream()
                    .noneMatch(r -> r.getIntentFilter().hasAction("com.android.example.USB_PERMISSION"))) {
                Pty.sleep(20);
            }
            app.sendBroadcast(answer);
        });
        user.start();
        // Runs on the test thread and blocks until the permission answer arrives or open gives up.
        return open.getAsBoolean();
    }

    @Test
    public void aDeniedPermissionLeavesTheReaderClosed() {
        com.zenridex.tps550.api.reader.CardReader2 cards = new com.zenridex.tps550.api.reader.CardReader2(app);
        long start = System.currentTimeMillis();
        // The denial comes without the device, as from a pending intent the system could not fill.
        assertFalse(answered(cards::open, new Intent("com.android.example.USB_PERMISSION")));
        // The denial must end open well before any long wait, within 10 seconds.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(CardReader.SLOT_STATUS_ICC_ABSENT, cards.getICCStatus());
        assertFalse(cards.isICCPresent());
        shadowOf((UsbManager) app.getSystemService(android.content.Context.USB_SERVICE)).removeUsbDevice(device);
        // With the device removed, getAT88SC153Device returns null.
        assertNull(cards.getAT88SC153Device());
    }

    private boolean escaped(int... command) {
        // True if any escape payload the reader recorded equals the given bytes.
        return reader.escapes.stream().anyMatch(e -> Arrays.equals(e, bytes(command)));
    }

    @Test
    public void readsTheAtrAndStatusOfTheCard() {
        CardReader cards = new CardReader(app);
        assertTrue(open(cards::open));
        // iccStatus starts at 1, so before powerOn the card is present but inactive.
        assertEquals(CardReader.SLOT_STATUS_ICC_INACTIVE, cards.getCardStatus());
        assertTrue(cards.isCardPresent());
        assertTrue(cards.powerOn());
        // Power-on sets the reader's iccStatus to 0 and returns the ATR, so the card reads as
        // active.
        assertEquals(CardReader.SLOT_STATUS_ICC_ACTIVE, cards.getCardStatus());
        assertEquals("3B04A2131091", cards.getATRString().replace(" ", ""));
        // The card type follows from the ATR given in reader.atr.
        assertEquals(CardReader.CARD_TYPE_SLE4442, cards.getCardType());
        cards.switchHighSpeedMode();
        assertTrue(escaped(0x40, 0x57, 0x02, 0x00, 0x13, 0x00, 0x00, 0x00));
        assertTrue(escaped(0x40, 0x66, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00));
        assertTrue(cards.powerOff());
        // Status 2 makes the reader report no card.
        reader.iccStatus = 2;
        assertFalse(cards.isCardPresent());
        assertTrue(cards.close());
    }

    @Test
    public void anAbsentReaderDoesNotOpen() {
        // Without idProduct in sysfs the reader cannot be found, so open fails.
        new java.io.File("/sys/bus/usb/devices/1-1/idProduct").delete();
        assertFalse(new CardReader(app).open());
    }

    @Test
    public void readsAndWritesSle4428Cards() {
        for (int i = 0; i < 1021; i++) {
            reader.memory[i] = (byte) i;
        }
        // 0x3FD is the one byte the reader lets the code write without verification.
        reader.memory[0x3FD] = (byte) 0xFF;
        SLE4428Reader card = new SLE4428Reader(app);
        assertTrue(open(card::open));
        assertArrayEquals(Arrays.copyOf(reader.memory, 300), card.readMainMemory(0, 300));
        // Before verification the reader refuses the write, so the update fails; with the wrong
        // PSC 12 34 verification fails too, and FF FF matches psc4428.
        assertFalse(card.updateMainMemory(10, bytes(0xAA, 0xBB)));
        assertFalse(card.pscVerify(bytes(0x12, 0x34)));
        assertTrue(card.pscVerify(bytes(0xFF, 0xFF)));
        assertTrue(card.updateMainMemory(10, bytes(0xAA, 0xBB)));
        assertArrayEquals(bytes(0xAA, 0xBB), Arrays.copyOfRange(reader.memory, 10, 12));
        // Address 0x3FD is not writable through updateMainMemory and throws
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> card.updateMainMemory(0x3FD, bytes(1)));
        // The user code is the 6 bytes at addresses 21 to 26.
        assertArrayEquals(Arrays.copyOfRange(reader.memory, 21, 27), card.getUserCode());

        // TPS320 hands the card to its own reader, the same one for every SLE4428Reader2.
        ShadowSystemProperties.override("ro.internal.model", "TPS320");
        SLE4428Reader2 writer = new SLE4428Reader2(app), other = new SLE4428Reader2(app);
        assertTrue(writer.open());
        assertEquals(CardReader.CARD_TYPE_SLE4428, writer.getCardType());
        assertTrue(writer.pscVerify(bytes(0xFF, 0xFF)));
        assertTrue(writer.updateMainMemory(10, bytes(0xAA, 0xBB)));
        assertTrue(other.open());
        // Data written through one SLE4428Reader2 reads back through the other.
        assertArrayEquals(bytes(0xAA, 0xBB), other.readMainMemory(10, 2));
    }

    @Test
    public void readsAndWritesSle4442Cards() {
        for (int i = 0; i < 256; i++) {
            reader.memory[i] = (byte) (255 - i);
        }
        // Clears protection bit 0, so byte 0 stays write-protected even after verification.
        reader.protection[0] = (byte) 0xFE;
        SLE4442Reader card = new SLE4442Reader(app);
        assertTrue(open(card::open));
        // Opening sends this escape command to the reader.
        assertTrue(escaped(0x40, 0x50, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00));
        assertArrayEquals(Arrays.copyOf(reader.memory, 200), card.readMainMemory(0, 200));
        assertTrue(card.pscVerify(bytes(0xFF, 0xFF, 0xFF)));
        // Address 40 is above 31, so its protection bit does not apply and the write lands.
        assertTrue(card.updateMainMemory(40, bytes(0x01, 0x02)));
        assertArrayEquals(bytes(0x01, 0x02), Arrays.copyOfRange(reader.memory, 40, 42));
        // Address 0 is protected by the cleared bit, so the update fails.
        assertFalse(card.updateMainMemory(0, bytes(0x00)));
        assertArrayEquals(bytes(0xFE, 0xFF, 0xFF, 0xFF), card.readProtectionMemory());
    }

    @Test
    public void exchangesApdusWithTheCard() {
        // The card answers a SELECT (instruction 0xA4) with 6F 00 90 00 and any other instruction
        // with 6D 00.
        reader.card = apdu -> apdu[1] == (byte) 0xA4 ? bytes(0x6F, 0x00, 0x90, 0x00) : bytes(0x6D, 0x00);
        // T20B selects its PSAM slots through its PSAM switch.
        ShadowSystemProperties.override("ro.internal.model", "T20B");
        SmartCardReader2 smartCard = new SmartCardReader2(app, SmartCardReader2.SLOT_ICC);
        assertTrue(open(smartCard::open));
        assertTrue(smartCard.powerOn());
        assertArrayEquals(bytes(0x6F, 0x00, 0x90, 0x00), smartCard.transmit(bytes(0x00, 0xA4, 0x04, 0x00, 0x00)));
        assertArrayEquals(bytes(0x00, 0xA4, 0x04, 0x00, 0x00), reader.apdus.get(0));
        // The reader's Parameters reply carries protocol 1, reported as T=1; with protocol 0 it
        // reports T=0.
        assertEquals(SmartCardReader2.PROTOCOL_T1, smartCard.getProtocol());
        reader.protocol = 0;
        assertEquals(SmartCardReader2.PROTOCOL_T0, smartCard.getProtocol());
        // The second argument picks a PSAM slot; the card answers 6D 00 to this instruction.
        assertArrayEquals(bytes(0x6D, 0x00), smartCard.transmit(bytes(0x00, 0x84, 0x00, 0x00, 0x08), SmartCardReader2.SLOT_PSAM1));
        assertEquals(SmartCardReader2.PROTOCOL_T0, smartCard.getProtocol(SmartCardReader2.SLOT_PSAM3));
        smartCard.powerOff();
        // After powerOff, transmit returns null.
        assertNull(smartCard.transmit(bytes(0x00, 0xB0, 0x00, 0x00, 0x02)));
        smartCard.close();
    }
}
