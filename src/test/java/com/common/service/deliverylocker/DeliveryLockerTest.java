/*
 * Tests DeliveryLocker against a fake locker board thread on a pty. The thread frames each request
 * and replies through a function that the test can change while it runs, using the static status
 * field or a silence flag. Covers box opening, version reads, error codes for a bad status and for
 * no reply, and the three-request firmware update path.
 */
package com.common.service.deliverylocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.common.testing.BoardFrame;
import com.common.testing.Device;
import com.common.testing.Pty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class DeliveryLockerTest {
    private static byte[] frame(int... body) {
        return BoardFrame.of(body);
    }

    /** Plays the locker board: reads each request frame and answers what the function gives. */
    private static List<byte[]> board(Pty pty, Function<byte[], byte[]> answer) {
        List<byte[]> requests = new CopyOnWriteArrayList<>();
        Thread thread = new Thread(() -> {
            while (true) {
                byte[] head = pty.read(6, 60000);
                if (head.length < 6) {
                    return;
                }
                int length = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
                byte[] rest = pty.read(length + 1, 2000);
                byte[] request = new byte[6 + rest.length];
                System.arraycopy(head, 0, request, 0, 6);
                System.arraycopy(rest, 0, request, 6, rest.length);
                requests.add(request);
                byte[] reply = answer.apply(request);
                if (reply != null) {
                    pty.write(reply);
                }
            }
        });
        // A daemon thread, so a board still blocked in read cannot keep the JVM alive after the
        // test.
        thread.setDaemon(true);
        thread.start();
        return requests;
    }

    /**
     * Status byte for replies other than the version reply: a negative value means send no reply.
     * It is static, so the test resets it to 0 before finishing.
     */
    private static int status = 0x00;

    @Test
    public void opensBoxesAndReadsVersions() {
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.deliverylocker", pty.slave);
            List<byte[]> requests = board(pty, request -> {
                int address = request[8] & 0xFF, box = request[9] & 0xFF;
                // Command 0x11 0x00 is the version request; the bytes 0x01 0x05 in its reply come
                // back from getVersion as "0105".
                if (request[6] == 0x11 && request[7] == 0x00) {
                    return frame(0x11, 0x00, address, box, 0x01, 0x05);
                }
                return status < 0 ? null : frame(request[6], request[7], address, box, status);
            });
            DeliveryLocker locker = new DeliveryLocker();
            assertEquals(0, locker.init(20000019));
            assertEquals(0, locker.open(1, 2));
            assertArrayEquals(frame(0x10, 0x03, 0x01, 0x02), requests.get(0));
            assertEquals("0105", locker.getVersion(1, 2));
            // Address 200 still works, because the address is read back as an unsigned byte.
            assertEquals("0105", locker.getVersion(200, 2));
            status = 0xFE;
            // A reply carrying status 0xFE makes open return 61451.
            assertEquals(61451, locker.open(200, 3));
            status = -1;
            // With no reply at all, open gives 61448.
            assertEquals(61448, locker.open(1, 2));
            status = 0;
            locker.destroy();
        }
    }

    @Test
    public void updatesTheLockerFirmware() throws Exception {
        try (Pty pty = new Pty()) {
            ShadowSystemProperties.override("ro.serial.port.deliverylocker", pty.slave);
            // 1500 bytes with a marker in the last byte, so the final package can be recognised.
            byte[] firmware = new byte[1500];
            firmware[1499] = 0x7F;
            boolean[] silent = {false};
            // Answers status 0x01 only to a 0x80 0x07 request under 1000 bytes, and 0x00 to all
            // others. When silent is set, requests with second command byte 0x07 get no reply.
            List<byte[]> requests = board(pty, request -> silent[0] && request[7] == 0x07 ? null
                    : frame(request[6], request[7], request[8], request[9],
                    request[6] == (byte) 0x80 && request[7] == 0x07 && request.length < 1000 ? 0x01 : 0x00));
            File file = Device.file("locker.bin", "");
            Files.write(file.toPath(), firmware);
            DeliveryLocker locker = new DeliveryLocker();
            locker.init(20000019);
            List<Boolean> results = new CopyOnWriteArrayList<>();
            locker.moduleUpdate(1, 2, file.getPath(), results::add);
            assertTrue(Device.await(() -> !results.isEmpty()));
            assertEquals(List.of(true), results);
            // The requests are a start command (0x80 0x01), a full 1024-byte package and a last
            // package with the remaining 476 bytes.
            assertEquals(3, requests.size());
            assertEquals((byte) 0x80, requests.get(0)[6]);
            assertEquals(0x01, requests.get(0)[7]);
            // A full package is the 6-byte header, 2 + 2 bytes ahead of the data, 1024 data bytes
            // and 1 trailing byte: 1035 bytes.
            assertEquals(6 + 2 + 2 + 1024 + 1, requests.get(1).length);
            assertEquals(0x7F, requests.get(2)[requests.get(2).length - 2]);

            locker.moduleUpdate(1, 2, "missing.bin", results::add);
            // A missing file is reported as false with no await, since the failure reaches the
            // callback before moduleUpdate returns.
            assertEquals(List.of(true, false), results);

            // The board stops answering packages: the update ends as failed.
            silent[0] = true;
            locker.moduleUpdate(1, 2, file.getPath(), results::add);
            assertTrue(Device.await(() -> results.size() == 3));
            assertEquals(List.of(true, false, false), results);
            locker.destroy();
        }
    }
}
