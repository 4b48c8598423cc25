/*
 * A CCID card reader for the tests, built on UsbPeripheral. Bulk writes reach answer, which
 * collects them in pending until a 10-byte header and its declared length are in, then answers by
 * message type through reply. Escape payloads go to escape, which dispatches on the instruction
 * byte to a paged code RAM, a pointer-addressed memory and the SLE4442 and SLE4428 command sets.
 * memory, security, protection, verified, mismatch and pointer are shared by these paths, and
 * tests set the public fields to shape the card and read escapes and apdus to see what was sent.
 * descriptor answers standard GET_DESCRIPTOR control requests.
 */
package com.common.testing;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A USB CCID card reader (058F:9540) with a card in its slot, played on the tests' USB peripheral:
 * CCID messages in, CCID replies out, the vendor escape commands, and memory cards (SLE4442,
 * SLE4428, AT24C, AT88SC1608) behind the escape commands.
 */
public final class CcidReader implements UsbPeripheral.Responder {
    /**
     * Returned as the data of every successful power-on.
     */
    public byte[] atr = bytes(0x3B, 0x04, 0xA2, 0x13, 0x10, 0x91);
    /** bmICCStatus: 0 active, 1 present and inactive, 2 absent. */
    public int iccStatus = 1;
    /** T=0 (0) or T=1 (1), as the reader reports it. */
    public int protocol = 1;
    /** The card's answer to an APDU. */
    public java.util.function.Function<byte[], byte[]> card = apdu -> bytes(0x90, 0x00);
    /**
     * 1024 bytes cover SLE4428 addresses up to 0x3FF, including the counter at 0x3FD and the PSC
     * compare addresses 0x3FE and 0x3FF.
     */
    public final byte[] memory = new byte[1024];
    /** SLE4442 security memory: error counter, PSC. */
    public final byte[] security = bytes(0x07, 0xFF, 0xFF, 0xFF);
    /** SLE4442 protection bits, SLE4428 protection bit per byte (1: writable). */
    public final byte[] protection = bytes(0xFF, 0xFF, 0xFF, 0xFF);
    /**
     * The SLE4428 PSC; the compare command checks bytes against it at addresses 0x3FE and 0x3FF.
     */
    public final byte[] psc4428 = bytes(0xFF, 0xFF);
    /**
     * Escape payloads and APDUs in arrival order; copy-on-write lists can be appended to while a
     * test reads them.
     */
    public final List<byte[]> escapes = new CopyOnWriteArrayList<>();
    public final List<byte[]> apdus = new CopyOnWriteArrayList<>();
    /**
     * Eight 256-byte pages; a page number is taken modulo 8 by the index arithmetic in escape.
     */
    private final byte[] codeRam = new byte[0x800];
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * Set by a successful PSC check and cleared on power-off; writes to card memory require it.
     */
    private boolean verified;
    /**
     * Records any failed compare since the last error-counter write that started a verification.
     */
    private boolean mismatch;
    /**
     * Start address for the 0x61 and 0x62 escapes, set by 0x60.
     */
    private int pointer;

    /** The reader's serial number in its string descriptor. */
    public String serial = "AL0123456789ABCD";

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** Plugs the reader in and lays it out under /sys/bus/usb/devices for UsbUtil. */
    public UsbDevice attach() throws IOException {
        UsbDevice device = UsbPeripheral.attach(0x058F, 0x9540, UsbConstants.USB_CLASS_CSCID, this);
        UsbPeripheral.respondToControl(this::descriptor);
        // Android device names have the form /dev/bus/usb/BBB/DDD, so parts 4 and 5 are the bus
        // and device numbers; parseInt drops leading zeros, e.g. "001" and "002" become "1" and
        // "2".
        String[] name = device.getDeviceName().split("/");
        File sys = new File("/sys/bus/usb/devices/1-1");
        sys.mkdirs();
        Device.file(sys + "/idVendor", "058f");
        Device.file(sys + "/idProduct", "9540");
        Device.file(sys + "/busnum", String.valueOf(Integer.parseInt(name[4])));
        Device.file(sys + "/devnum", String.valueOf(Integer.parseInt(name[5])));
        return device;
    }

    private byte[] descriptor(int requestType, int request, int value, int index) {
        // Request 0x06 is GET_DESCRIPTOR; the high byte of value is the descriptor type and the
        // low byte its index.
        if (request != 0x06) {
            return null;
        }
        switch (value) {
            case 0x0100: {
                byte[] device = new byte[18];
                device[0] = 18;
                device[1] = 1;
                // Offset 16 of a device descriptor is iSerialNumber, pointing at string 3, which
                // case 0x0303 serves.
                device[16] = 3;
                return device;
            }
            case 0x0200: {
                byte[] config = new byte[93];
                config[0] = 9;
                config[1] = 2;
                config[62] = 0x0F;
                config[63] = 0x01;
                return config;
            }
            case 0x0300:
                // The language list holds one language ID, 0x0409, little-endian.
                return bytes(4, 3, 0x09, 0x04);
            case 0x0303: {
                // The serial in UTF-16LE after a length byte and type 3; 16 characters give a
                // 34-byte descriptor.
                byte[] text = serial.getBytes(StandardCharsets.UTF_16LE);
                byte[] string = new byte[2 + text.length];
                string[0] = (byte) string.length;
                string[1] = 3;
                System.arraycopy(text, 0, string, 2, text.length);
                return string;
            }
            default:
                return null;
        }
    }

    @Override
    public byte[] answer(byte[] out) {
        pending.write(out, 0, out.length);
        byte[] message = pending.toByteArray();
        if (message.length < 10) {
            return null;
        }
        // dwLength from header bytes 1 and 2, little-endian; a message is complete only once 10 +
        // length bytes are in.
        int length = (message[1] & 0xFF) | (message[2] & 0xFF) << 8;
        if (message.length < 10 + length) {
            return null;
        }
        // The buffer is cleared only for a complete message, so a message split over several
        // writes is answered once its last part arrives.
        pending.reset();
        byte[] data = Arrays.copyOfRange(message, 10, 10 + length);
        // The sequence number is echoed so the host can match the reply to its request.
        int seq = message[6];
        switch (message[0] & 0xFF) {
            case 0x62:
                if (iccStatus == 2) {
                    // No card: status 0x42 (command failed, ICC absent) with error 0xFE and no
                    // ATR; otherwise power-on makes the card active.
                    return reply(0x80, seq, 0x42, 0xFE, 0, new byte[0]);
                }
                iccStatus = 0;
                return reply(0x80, seq, 0, 0, 0, atr);
            case 0x63:
                // Power-off makes an active card inactive, leaves an absent card absent and drops
                // any PSC verification.
                if (iccStatus == 0) {
                    iccStatus = 1;
                }
                verified = false;
                return reply(0x81, seq, iccStatus, 0, 0, new byte[0]);
            case 0x65:
                return reply(0x81, seq, iccStatus, 0, 0, new byte[0]);
            case 0x6B:
                escapes.add(data);
                return reply(0x83, seq, 0, 0, 0, escape(data));
            case 0x6F:
                apdus.add(data);
                return reply(0x80, seq, iccStatus, 0, 0, card.apply(data));
            case 0x6C:
                // Parameters: the reply's param byte carries the protocol, with the 7-byte T=1
                // data for protocol 1 and the 5-byte T=0 data otherwise.
                return reply(0x82, seq, iccStatus, 0, protocol, protocol == 1
                        ? bytes(0x11, 0x10, 0x00, 0x45, 0x00, 0xFE, 0x00) : bytes(0x11, 0x00, 0x00, 0x0A, 0x00));
            default:
                // Any other message type fails with status 0x40.
                return reply(0x81, seq, 0x40, 0x00, 0, new byte[0]);
        }
    }

    private static byte[] reply(int type, int seq, int status, int error, int param, byte[] data) {
        // Header: type, the data length in bytes 1 and 2, slot and reserved bytes 0, then
        // sequence, status, error and param.
        byte[] reply = Arrays.copyOf(bytes(type, data.length, data.length >> 8, 0, 0, 0, seq, status, error, param),
                10 + data.length);
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }

    /** The reader's vendor commands and the memory cards behind them. */
    private byte[] escape(byte[] c) {
        // The instruction is byte 1 of the escape payload; addresses, lengths and data follow at
        // fixed offsets per instruction.
        int ins = c[1] & 0xFF;
        switch (ins) {
            case 0xC7:
                return bytes(0, 0, 0, 0, 0, 0, 0x01, 0x13);
            case 0xC4:
                // Stores the 256 bytes from offset 8 in page c[2]; page 9, for example, lands at 9
                // * 256 % 2048 = 256.
                System.arraycopy(c, 8, codeRam, (c[2] & 0xFF) * 256 % codeRam.length, 256);
                return new byte[0];
            case 0xC5:
                return Arrays.copyOfRange(codeRam, (c[2] & 0xFF) * 256 % codeRam.length, (c[2] & 0xFF) * 256 % codeRam.length + 256);
            case 0x56:
                return new byte[40];
            case 0x60:
                // The pointer is big-endian in bytes 6 and 7.
                pointer = (c[6] & 0xFF) << 8 | (c[7] & 0xFF);
                return new byte[0];
            case 0x61: {
                // The byte count is little-endian in bytes 2 and 3 and the data starts at offset
                // 8.
                int n = (c[2] & 0xFF) | (c[3] & 0xFF) << 8;
                System.arraycopy(c, 8, memory, pointer, n);
                return new byte[0];
            }
            case 0x62:
                return Arrays.copyOfRange(memory, pointer, pointer + ((c[2] & 0xFF) | (c[3] & 0xFF) << 8));
            case 0x70:
                // Sub-command 0xB0 at byte 8 writes c[6] - 2 bytes from offset 10 to address c[9];
                // anything else reads c[2] bytes from that address.
                if ((c[8] & 0xFF) == 0xB0) {
                    System.arraycopy(c, 10, memory, c[9] & 0xFF, (c[6] & 0xFF) - 2);
                    return new byte[0];
                }
                return Arrays.copyOfRange(memory, c[9] & 0xFF, (c[9] & 0xFF) + (c[2] & 0xFF));
            case 0x80:
            case 0x88:
                return sle4442(c);
            case 0x82:
            case 0x8A:
                return sle4428(c);
            default:
                return new byte[0];
        }
    }

    private byte[] sle4442(byte[] c) {
        // Sub-command at byte 8, address at byte 9, length at byte 2 and one data byte at byte 10.
        int addr = c[9] & 0xFF, length = c[2] & 0xFF;
        byte data = c[10];
        switch (c[8] & 0xFF) {
            case 0x30:
                return Arrays.copyOfRange(memory, addr, addr + length);
            case 0x38:
                // Bytes 0 to 31 are writable only when their protection bit is set: with
                // protection[0] = 0xFE, address 0 is refused. The reply is 0x00 either way.
                if (verified && (addr >= 32 || (protection[addr / 8] & (1 << (addr % 8))) != 0)) {
                    memory[addr] = data;
                }
                return bytes(0x00);
            case 0x34:
                return Arrays.copyOf(protection, length);
            case 0x31:
                return Arrays.copyOf(security, length);
            case 0x39:
                // Writing the error counter with more set bits than it has (from 0x03 to 0x07,
                // say) ends a verification, which succeeds only if no compare failed; any other
                // counter write starts a new one by clearing mismatch.
                if (addr == 0 && Integer.bitCount(data & 0x07) > Integer.bitCount(security[0] & 0x07)) {
                    verified = !mismatch;
                } else if (addr == 0) {
                    mismatch = false;
                }
                // The counter is always writable; the PSC bytes 1 to 3 only after verification.
                if (addr == 0 || verified) {
                    security[addr] = data;
                }
                return bytes(0x00);
            case 0x33:
                mismatch |= security[addr] != data;
                // Answers 0x02 on a match and records any mismatch for the next counter write.
                return bytes(security[addr] == data ? 0x02 : 0x00);
            default:
                return bytes(0x00);
        }
    }

    private byte[] sle4428(byte[] c) {
        // The low 6 bits of byte 8 are the command and its top 2 bits address bits 9 and 8: c[8] =
        // 0xCD with c[9] = 0xFE gives command 0x0D at address 0x300 | 0xFE = 0x3FE.
        int command = c[8] & 0x3F;
        int addr = (c[8] & 0xC0) << 2 | (c[9] & 0xFF);
        int length = (c[2] & 0xFF) | (c[3] & 0xFF) << 8;
        switch (command) {
            case 0x0E:
                return Arrays.copyOfRange(memory, addr, addr + length);
            case 0x0C: {
                byte[] pairs = new byte[length];
                // Reads with protection: each of the length / 2 memory bytes is followed by a
                // protection flag, always 1 here.
                for (int i = 0; i < length / 2; i++) {
                    pairs[i * 2] = memory[addr + i];
                    pairs[i * 2 + 1] = 1;
                }
                return pairs;
            }
            case 0x31:
            case 0x33:
                // Writes need verification except at 0x3FD; 0x5A reports a write done and 0x00 a
                // refused one.
                if (!verified && addr != 0x3FD) {
                    return bytes(0x00);
                }
                memory[addr] = c[10];
                return bytes(0x5A);
            case 0x32:
                // Writing the error counter starts a verification by clearing mismatch.
                memory[0x3FD] = c[10];
                mismatch = false;
                return bytes(0x04);
            case 0x0D: {
                // Addresses 0x3FE and 0x3FF index the two PSC bytes; verification succeeds only at
                // the compare at 0x3FF when no compare failed since the counter write, so a wrong
                // first byte spoils the whole attempt.
                boolean match = psc4428[addr - 0x3FE] == c[10];
                mismatch |= !match;
                verified = addr == 0x3FF && !mismatch;
                return bytes(match ? 0x02 : 0x00);
            }
            default:
                return bytes(0x00);
        }
    }
}
