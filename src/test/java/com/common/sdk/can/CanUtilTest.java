/*
 * Tests the two CanUtil classes, in com.common.sdk.can and com.common.service.can, over a bus
 * whose frames are lines in can0.frames. Sent frames are appended to that file as id#data text,
 * and every line in it, the test's own sends included, is delivered to the receive callback. Each
 * test opens the bus at a bit rate, sends, receives, checks that bad arguments throw
 * WrongParamException and closes it, with getStatus at 1 while open and 0 after.
 */
package com.common.sdk.can;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.service.can.CanRecvInfo;
import com.common.testing.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Both CAN facades, over the stand-in CAN controller (stubs/bin: ip, cansend, candump). */
@RunWith(RobolectricTestRunner.class)
public class CanUtilTest {
    private final File bus = new File("can0.frames");

    @Before
    public void emptyBus() {
        // Deleting the file before each test keeps frames from an earlier test out of the received
        // counts.
        bus.delete();
    }

    @Test
    public void sdkCopySendsAndReceivesFrames() throws Exception {
        assertEquals(0, CanUtil.open(250000));
        assertEquals(1, CanUtil.getStatus());
        assertEquals(0, CanUtil.canSend(1, 0, "1AB", new byte[]{0x11, 0x22}));
        assertEquals(0, CanUtil.canSend(0, 1, "123", new byte[]{0}));
        assertEquals(0, CanUtil.canSend(1, 1, "1ABCDEF", new byte[]{0}));
        // The first argument selects extended (1) or standard format and the second remote (1) or
        // data: 1AB is written as an extended data frame padded to eight digits, 123 as a standard
        // remote frame ending in #R, and 1ABCDEF as an extended remote frame, 01ABCDEF#R.
        assertEquals("000001AB#1122\n123#R\n01ABCDEF#R", Device.read(bus.getPath()));
        List<com.common.sdk.can.CanRecvInfo> received = new CopyOnWriteArrayList<>();
        CanUtil.canRecv(received::add);
        framesArrive("00000456#AABBCC");

        assertTrue(Device.await(() -> received.size() == 4));
        // Frames come back in file order, three sent and then one arrived, so index 1 is the
        // remote frame and index 3 the arrived one; eight-digit ids read as extended and
        // three-digit ones as standard.
        com.common.sdk.can.CanRecvInfo remote = received.get(1), extended = received.get(3);
        assertEquals(CanUtil.EXTEND_FRAME_FORMAT, received.get(2).getFrameFormat());
        assertEquals(CanUtil.EXTEND_FRAME_FORMAT, received.get(0).getFrameFormat());
        assertEquals("123", remote.getRecvId());
        assertEquals(CanUtil.REMOTE_FRAME_TYPE, remote.getFrameType());
        assertEquals(CanUtil.STANDARD_FRAME_FORMAT, remote.getFrameFormat());
        assertEquals("00000456", extended.getRecvId());
        assertEquals(CanUtil.EXTEND_FRAME_FORMAT, extended.getFrameFormat());
        assertEquals(CanUtil.DATA_FRAME_TYPE, extended.getFrameType());
        assertEquals(3, extended.getRecvDataLen());
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, extended.getRecvData());

        // Each call must throw: a four-digit standard id, a nine-digit extended id, the standard
        // id 0AB, and nine data bytes, one more than a CAN frame holds.
        assertWrongParam(() -> CanUtil.canSend(0, 0, "1ABC", new byte[]{1}));
        assertWrongParam(() -> CanUtil.canSend(1, 0, "1ABCDEF01", new byte[]{1}));
        assertWrongParam(() -> CanUtil.canSend(0, 0, "0AB", new byte[]{1}));
        assertWrongParam(() -> CanUtil.canSend(0, 0, "1", new byte[9]));
        assertEquals(0, CanUtil.close());
        assertEquals(0, CanUtil.getStatus());
    }

    @Test
    public void serviceCopySendsAndReceivesFrames() throws Exception {
        com.common.service.can.CanUtil.open(500000);
        assertEquals(1, com.common.service.can.CanUtil.getStatus());
        assertEquals(0, com.common.service.can.CanUtil.canSend(0, 0, "7E0", new byte[]{0x02, 0x10}));
        List<CanRecvInfo> received = new CopyOnWriteArrayList<>();
        com.common.service.can.CanUtil.canRecv(received::add);
        // An eight-digit id is read as extended even when its value fits in 11 bits, e.g.
        // 000002C5, and 00000ABC#R comes back as an extended remote frame.
        framesArrive("000002C5#5A", "00000ABC#R", "1ABCDEF0#01");
        assertTrue(Device.await(() -> received.size() == 4));
        assertArrayEquals(new byte[]{0x02, 0x10}, received.get(0).getRecvData());
        assertEquals(CanUtil.STANDARD_FRAME_FORMAT, received.get(0).getFrameFormat());
        assertEquals("000002C5", received.get(1).getRecvId());
        assertEquals(CanUtil.EXTEND_FRAME_FORMAT, received.get(1).getFrameFormat());
        assertArrayEquals(new byte[]{0x5A}, received.get(1).getRecvData());
        assertEquals(CanUtil.REMOTE_FRAME_TYPE, received.get(2).getFrameType());
        assertEquals(CanUtil.EXTEND_FRAME_FORMAT, received.get(2).getFrameFormat());
        assertEquals(CanUtil.EXTEND_FRAME_FORMAT, received.get(3).getFrameFormat());
        // This copy refuses frame type 2 and a four-digit standard id, and writes an extended id
        // padded to eight digits.
        assertWrongParam(() -> com.common.service.can.CanUtil.canSend(0, 2, "1", new byte[]{1}));
        assertWrongParam(() -> com.common.service.can.CanUtil.canSend(0, 0, "1ABC", new byte[]{1}));
        assertEquals(0, com.common.service.can.CanUtil.canSend(1, 0, "1ABCDEF", new byte[]{1}));
        assertTrue(Device.read(bus.getPath()).endsWith("01ABCDEF#01"));
        assertEquals(0, com.common.service.can.CanUtil.close());
        assertEquals(0, com.common.service.can.CanUtil.getStatus());
    }

    private void framesArrive(String... frames) throws Exception {
        // CREATE with APPEND adds the frames after any already in the file, one per line, with a
        // trailing newline.
        Files.write(bus.toPath(), (String.join("\n", frames) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    interface Send {
        void run() throws WrongParamException;
    }

    /**
     * Passes only when the call throws WrongParamException; a normal return fails with
     * AssertionError, and any other exception propagates.
     */
    private static void assertWrongParam(Send send) {
        try {
            send.run();
        } catch (WrongParamException expected) {
            return;
        }
        throw new AssertionError("WrongParamException expected");
    }
}
