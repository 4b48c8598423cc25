package com.common.service.power;

import com.common.callback.IUpdateCallBack;
import com.common.testing.BoardFrame;
import com.common.testing.Device;
import com.common.testing.UsbPeripheral;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/** The USB power/IO board (AA AA AA 88 frames) as the tests' peripheral. */
final class Board {
    /** Pin byte the board reports for get-pin-status. */
    static int pins;

    static byte[] frame(int... body) {
        return BoardFrame.of(body);
    }

    /** Answers the version (1.05), pin status, pin settings and UART pass-through ("OK"). */
    static byte[] answer(byte[] out) {
        // Bytes 6 and 7, right after the 6-byte header, select the command.
        int head0 = out[6], head1 = out[7];
        if (head0 == 0x11 && head1 == 0x00) {
            return frame(0x11, 0x00, 0x05, 0x01);
        } else if (head0 == 0x11 && head1 == 0x01) {
            return frame(0x11, 0x01, pins);
        } else if (head0 == 0x12) {
            return frame(0x12, head1, 'O', 'K');
        }
        // All other commands get status 0.
        return frame(head0, head1, 0x00);
    }

    /** Plugs the board in (0x0483:0x5750) and forgets the managers' earlier instances. */
    static void attach() {
        // The managers keep a static instance. Clearing it makes the next use build one against
        // the board attached now.
        forget(PowerManager.class);
        forget(PowerManager_K107.class);
        forget(PowerManager_K108.class);
        UsbPeripheral.attach(0x0483, 0x5750, 0xFF, Board::answer);
    }

    /** Plugs in the board's updater (0x28E9:0x0289) and runs a manager's moduleUpdate on the firmware. */
    static boolean update(byte[] firmware, UsbPeripheral.Responder updater,
            BiConsumer<String, IUpdateCallBack> moduleUpdate) throws Exception {
        File file = Device.file("board.bin", "");
        Files.write(file.toPath(), firmware);
        UsbPeripheral.attach(0x28E9, 0x0289, 0xFF, updater);
        AtomicReference<Boolean> result = new AtomicReference<>();
        moduleUpdate.accept(file.getPath(), result::set);
        // The result is read as soon as moduleUpdate returns, so the callback must already have
        // run. A null result would fail unboxing with NullPointerException.
        return result.get();
    }

    static void forget(Class<?> singleton) {
        try {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing instance field fails the test instead of silently keeping an old
            // singleton.
            throw new AssertionError(e);
        }
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so values such as 0xAA can be written unsigned.
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
