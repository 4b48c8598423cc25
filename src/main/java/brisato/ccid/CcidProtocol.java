/*
 * Builds 10-byte smart-card reader command headers, sends them through a HardwareInterface and
 * checks the replies. Reply status bytes become SCError codes, plus a statusWord the caller can
 * read afterward. The protected methods pick a message type and hand off to a few private
 * exchanges: plain header-only ones, ones carrying a data block, and a chained one that splits
 * long commands and gathers long replies. These HardwareInterface exchanges share one static
 * sequence counter and a per-instance lock taken with tryLock, and setMaxMessageLength must run
 * first because buffer sizes come from it. Separate static checks compare USB control-transfer
 * replies with stored byte tables.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CcidProtocol {
    /**
     * Shared by every instance and advanced by each frame sent over a HardwareInterface. As a byte
     * it wraps from 127 to -128 and keeps cycling through 256 values. The constructor resets it,
     * so creating any instance restarts numbering for all of them.
     */
    private static byte sequence = 0;

    /**
     * Cleared at the start of each exchange and filled only on a reader-reported failure. It holds
     * the reply's status byte shifted left eight bits plus its error byte; status 0x42 with error
     * 0xFE gives 0x42FE.
     */
    private int statusWord;

    public final int getStatusWord() {
        return statusWord;
    }

    /**
     * Both lengths stay 0 until setMaxMessageLength runs, so reply buffers sized from them would
     * be empty. maxDataLength is kept 10 below maxMessageLength, the room left after the header.
     */
    private int maxMessageLength;
    private int maxDataLength;
    private AlDebug debugLog = AlDebug.getInstance();
    public byte flags;
    /**
     * Being reentrant, a thread that already holds it can take it again, so only calls from other
     * threads get READER_CMD_BUSY.
     */
    private Lock lock;
    /**
     * Per-instance sequence counter used only on the CcidChannel path.
     */
    private byte altSequence;

    public CcidProtocol() {
        sequence = 0;
        this.flags = 0;
        this.lock = new ReentrantLock();
        this.altSequence = 0;
    }

    /**
     * A zero argument selects the default 272, giving a data length of 262. Any other value n
     * gives n and n - 10, so n below 10 leaves a negative data length.
     */
    protected final void setMaxMessageLength(int maxMessageLength) {
        if (maxMessageLength == 0) {
            maxMessageLength = 272;
        }
        this.maxMessageLength = maxMessageLength;
        maxMessageLength = maxMessageLength - 10;
        this.maxDataLength = maxMessageLength;
    }

    /**
     * Reads one reply into response. responseLen holds the buffer limit on entry and the received
     * length afterward, which the checks below rely on. Returns a nonzero Rx code unchanged,
     * READER_TRANSMIT_ERROR for a thrown Rx, an over-long reply or a wrong type byte, and 0
     * otherwise.
     */
    private int receiveResponse(HardwareInterface deviceTransporter, byte[] response, int[] responseLen) {
        int res;
        while (true) {
            try {
                res = deviceTransporter.Rx(response, responseLen);
            } catch (Exception e) {
                return Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
            }
            if (res != 0) {
                break;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), responseLen[0]);
            // A reported length above the buffer size means the reply cannot fit, so the method
            // stops before indexing into it.
            if (responseLen[0] > maxMessageLength) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
                break;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[0]);
            // Only reply type 0x80 passes, so every caller of this helper must expect that reply
            // type.
            if ((response[0] & 0xff) != 0x80) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
                break;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[7]);
            if ((response[7] & 0xff) == 0x80) {
                // Reader asks for more time: wait and read again
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
                // Rx overwrote the length, so the full limit is restored before reading again. The
                // loop repeats for as long as the reader keeps sending this status byte.
                responseLen[0] = this.maxMessageLength;
                continue;
            }
            // Any other status, including failure bits, returns 0 here; callers inspect
            // response[7] themselves.
            res = 0;
            break;
        }
        return res;
    }

    /**
     * Sends a header-only command and reads the reply through receiveResponse, copying the data
     * after the 10-byte header into recvMsg. recvMsg must hold responseLen - 10 bytes. A smaller
     * array throws inside the try and becomes READER_TRANSMIT_ERROR after recvLen has already been
     * set.
     */
    private int transceiveWithBuffer(HardwareInterface deviceTransporter, byte opCode, byte slot, byte[] dwMsgSpecific,
            byte[] optBuf, int optLen, byte[] recvMsg, int[] recvLen) {
        byte[] commandBytes = new byte[10];
        byte[] response = new byte[this.maxMessageLength];
        int[] responseLen = new int[1];
        // From here, every exit unlocks exactly once: early return, success or the catch.
        if (!this.lock.tryLock()) {
            return Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_BUSY);
        }
        this.statusWord = 0;
        int res;
        try {
            commandBytes[0] = opCode;
            commandBytes[1] = 0;
            commandBytes[2] = 0;
            commandBytes[3] = 0;
            commandBytes[4] = 0;
            commandBytes[5] = slot;
            // Post-increment: this frame takes the current value and the shared counter moves on
            // even if the send then fails.
            commandBytes[6] = sequence++;
            commandBytes[7] = dwMsgSpecific[0];
            commandBytes[8] = dwMsgSpecific[1];
            commandBytes[9] = dwMsgSpecific[2];
            responseLen[0] = this.maxMessageLength;
            res = deviceTransporter.Tx(commandBytes, 10);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            res = receiveResponse(deviceTransporter, response, responseLen);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[7]);
            // The two low bits are tested before the failure bits, so status 0x41 reports
            // READER_CARD_INACTIVE here rather than READER_CMD_FAIL. Success needs the low bits 0
            // and the top two bits clear.
            int status = response[7] & 255;
            int iccStatus = status & 3;
            if (iccStatus == 2) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_NO_CARD);
                this.statusWord = (status << 8) + (response[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.statusWord));
            } else if (iccStatus == 1) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CARD_INACTIVE);
                this.statusWord = (status << 8) + (response[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.statusWord));
            } else if ((status & 192) != 0) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_FAIL);
                this.statusWord = (status << 8) + (response[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.statusWord));
            } else {
                // Example: a 14-byte reply gives recvLen 4 and copies response[10] through
                // response[13].
                recvLen[0] = responseLen[0] - 10;
                for (int i = 0; i < responseLen[0] - 10; i++) {
                    recvMsg[i] = response[i + 10];
                }
                this.lock.unlock();
                return 0;
            }
        } catch (Exception e) {
            res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
        }
        this.lock.unlock();
        return res;
    }

    /**
     * Exchanges a header-only command for a 10-byte reply whose type must be 129. Once the type
     * matches, bStatus always receives the status byte, while bError is written only on success.
     * Card presence therefore shows in bStatus, not in the return code.
     */
    private int transceiveSimple(HardwareInterface deviceTransporter, byte opCode, byte slot, byte[] dwMsgSpecific,
            byte[] bStatus, byte[] bError) {
        byte[] commandBytes = new byte[10];
        byte[] response = new byte[10];
        int[] responseLen = new int[1];
        if (!this.lock.tryLock()) {
            return Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_BUSY);
        }
        this.statusWord = 0;
        int res;
        try {
            commandBytes[0] = opCode;
            commandBytes[1] = 0;
            commandBytes[2] = 0;
            commandBytes[3] = 0;
            commandBytes[4] = 0;
            commandBytes[5] = slot;
            commandBytes[6] = sequence++;
            commandBytes[7] = dwMsgSpecific[0];
            commandBytes[8] = dwMsgSpecific[1];
            commandBytes[9] = dwMsgSpecific[2];
            responseLen[0] = 10;
            res = deviceTransporter.Tx(commandBytes, 10);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            res = deviceTransporter.Rx(response, responseLen);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[0]);
            if ((response[0] & 255) != 129) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
                this.lock.unlock();
                return res;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[7]);
            bStatus[0] = response[7];
            // Only the top two bits count as failure here, so the card-presence bits never become
            // an error on this path.
            if ((bStatus[0] & 192) == 0) {
                bError[0] = response[9];
                this.lock.unlock();
                return 0;
            }
            res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_FAIL);
            this.statusWord = ((bStatus[0] & 255) << 8) + (response[8] & 255);
            Debug.recErrString((byte) 2, Debug._LINE_(),
                    Integer.toHexString(this.statusWord));
        } catch (Exception e) {
            res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
        }
        this.lock.unlock();
        return res;
    }

    /**
     * Sends a header plus inMsgLen data bytes and expects reply type 130. bStatus[0] is both input
     * and output: it goes out as header byte 7 and, on success, is overwritten with reply byte 9.
     */
    private int transceiveDataOut(HardwareInterface deviceTransporter, byte opCode, byte slot, byte[] inMsg,
            int inMsgLen, byte[] recvMsg, int[] recvLen, byte[] bStatus) {
        // With inMsgLen 0 and a null inMsg, as transceiveLevel passes, the copy loop never touches
        // inMsg.
        byte[] commandBytes = new byte[(inMsgLen + 10)];
        byte[] response = new byte[this.maxMessageLength];
        int[] responseLen = new int[1];
        if (!this.lock.tryLock()) {
            return Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_BUSY);
        }
        this.statusWord = 0;
        int res;
        try {
            commandBytes[0] = opCode;
            commandBytes[1] = (byte) inMsgLen;
            commandBytes[2] = 0;
            commandBytes[3] = 0;
            commandBytes[4] = 0;
            commandBytes[5] = slot;
            commandBytes[6] = sequence++;
            commandBytes[7] = bStatus[0];
            commandBytes[8] = 0;
            commandBytes[9] = 0;
            responseLen[0] = this.maxMessageLength;
            for (int i = 0; i < inMsgLen; i++) {
                commandBytes[i + 10] = inMsg[i];
            }
            res = deviceTransporter.Tx(commandBytes, commandBytes.length);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            res = deviceTransporter.Rx(response, responseLen);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[0]);
            if ((response[0] & 255) != 130) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
                this.lock.unlock();
                return res;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[7]);
            int status = response[7] & 255;
            // Unlike transceiveWithBuffer, the failure bits are tested first, so status 0x41 gives
            // READER_CMD_FAIL here.
            if ((status & 192) != 0) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_FAIL);
                this.statusWord = (status << 8) + (response[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(this.statusWord));
            } else if ((status & 3) == 1) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CARD_INACTIVE);
                this.statusWord = (status << 8) + (response[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(this.statusWord));
            } else if ((status & 3) == 2) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_NO_CARD);
                this.statusWord = (status << 8) + (response[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(this.statusWord));
            } else {
                recvLen[0] = responseLen[0] - 10;
                bStatus[0] = response[9];
                for (int i = 0; i < responseLen[0] - 10; i++) {
                    recvMsg[i] = response[i + 10];
                }
                this.lock.unlock();
                return 0;
            }
        } catch (Exception e) {
            res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
        }
        this.lock.unlock();
        return res;
    }

    /**
     * param1 goes into header byte 7, while bytes 8 and 9 stay 0.
     */
    protected final int transceiveCommand(HardwareInterface deviceTransporter, byte slot, byte param1, byte[] recvMsg,
            int[] recvLen) {
        byte[] dwMsgSpecific = new byte[]{0, 0, 0};
        dwMsgSpecific[0] = param1;
        return transceiveWithBuffer(deviceTransporter, (byte) 98, slot, dwMsgSpecific, null, 0, recvMsg, recvLen);
    }

    /**
     * The reply's status and error bytes land in local arrays and are dropped, so only the return
     * code and statusWord reach the caller.
     */
    protected final int transceiveQuery(HardwareInterface deviceTransporter, byte slot) {
        byte[] bStatus = new byte[1];
        byte[] bError = new byte[2];
        return transceiveSimple(deviceTransporter, (byte) 99, slot, new byte[]{0, 0, 0}, bStatus, bError);
    }

    /**
     * bStatus and bError must each hold at least one byte; they receive the reply fields as
     * transceiveSimple fills them.
     */
    protected final int transceiveRead(HardwareInterface deviceTransporter, byte slot, byte[] bStatus,
            byte[] bError) {
        return transceiveSimple(deviceTransporter, (byte) 101, slot, new byte[]{0, 0, 0}, bStatus,
                bError);
    }

    /**
     * Sends inMsg through sendFrame in segments of at most maxDataLength bytes, reading a reply
     * after each one. It then keeps requesting continuation replies until a reply's byte 9 is 0 or
     * 2, appending every reply's data to recvMsg. With the default data length 262, 600 bytes go
     * out as 262 at level 1, 262 at level 3 and 76 at level 2.
     */
    protected final int transceiveWithLevel(HardwareInterface deviceTransporter, byte slot, byte[] inMsg,
            int inMsgLen, byte[] recvMsg, int[] recvLen, int level) {
        byte[] commandBytes = new byte[this.maxDataLength];
        byte[] response = new byte[this.maxMessageLength];
        int[] responseLen = new int[1];
        byte[] chainParameter = new byte[1];
        // recvLen is reset here, so it is output only and appending starts at offset 0.
        recvLen[0] = 0;
        if (!this.lock.tryLock()) {
            return Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_BUSY);
        }
        boolean blSendCmdState = true;
        boolean blFirstCmd = true;
        int offset = 0;
        int res;
        // An exception on the way (a null recvMsg, an inMsg shorter than inMsgLen) still releases
        // the lock.
        try {
            // The loop condition is tested after every reply, including replies to non-final
            // segments. The reader must answer each of those with a byte 9 other than 0 or 2, or
            // the rest of inMsg is never sent.
            do {
                Debug.recErrString((byte) 2, Debug._LINE_(), this.maxMessageLength);
                int bLevelParameterLow;
                int segLength;
                if (blSendCmdState) {
                    Debug.recErrString((byte) 2, Debug._LINE_(), Boolean.toString(blFirstCmd),
                            Integer.toString(inMsgLen));
                    // Level parameter: 0 whole command, 1 first part, 2 last part, 3 middle part
                    if (blFirstCmd) {
                        // With inMsgLen 0 the first frame carries no data at level 0 and clears
                        // blSendCmdState at once.
                        segLength = this.maxDataLength;
                        if (inMsgLen <= segLength) {
                            segLength = inMsgLen;
                            bLevelParameterLow = 0;
                        } else {
                            bLevelParameterLow = 1;
                        }
                        blFirstCmd = false;
                    } else {
                        segLength = this.maxDataLength;
                        if (inMsgLen <= segLength) {
                            bLevelParameterLow = 2;
                            segLength = inMsgLen;
                        } else {
                            bLevelParameterLow = 3;
                        }
                    }
                    inMsgLen -= segLength;
                    if (inMsgLen == 0) {
                        blSendCmdState = false;
                    }
                    // commandBytes is reused for every segment; segLength never exceeds
                    // maxDataLength, which is its size.
                    System.arraycopy(inMsg, offset, commandBytes, 0, segLength);
                } else {
                    // Command fully sent: ask for the next part of the response
                    bLevelParameterLow = 16;
                    segLength = 0;
                }
                // A send failure returns at once, before offset advances.
                res = sendFrame(deviceTransporter, slot, (byte) 0, (byte) bLevelParameterLow, (byte) 0, commandBytes,
                        segLength);
                if (res != 0) {
                    this.lock.unlock();
                    return res;
                }
                offset += segLength;
                responseLen[0] = this.maxMessageLength;
                res = receiveResponse(deviceTransporter, response, responseLen);
                if (res == 0) {
                    Debug.recErrString((byte) 2, Debug._LINE_(), responseLen[0], response[7]);
                    int status = response[7] & 255;
                    int iccStatus = status & 3;
                    if (iccStatus == 2) {
                        res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_NO_CARD);
                        this.statusWord = (status << 8) + (response[8] & 255);
                        Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.statusWord));
                    } else if (iccStatus == 1) {
                        res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CARD_INACTIVE);
                        this.statusWord = (status << 8) + (response[8] & 255);
                        Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.statusWord));
                    } else if ((status & 192) != 0) {
                        res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_FAIL);
                        this.statusWord = (status << 8) + (response[8] & 255);
                        Debug.recErrString((byte) 2, Debug._LINE_(), Integer.toHexString(this.statusWord));
                    } else {
                        // Byte 9 of a successful reply decides whether the loop asks for more.
                        chainParameter[0] = response[9];
                    }
                }
                if (res != 0) {
                    this.lock.unlock();
                    return res;
                }
                Debug.recErrString((byte) 2, Debug._LINE_(), responseLen[0]);
                int dataLen = responseLen[0] - 10;
                // Rejects a reply shorter than its header and one that would overflow recvMsg.
                // With recvMsg of 300 bytes, 280 already filled and a 40-byte reply, the 30 data
                // bytes exceed the 20 left.
                if (dataLen < 0 || dataLen > recvMsg.length - recvLen[0]) {
                    res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
                    this.lock.unlock();
                    return res;
                }
                System.arraycopy(response, 10, recvMsg, recvLen[0], dataLen);
                recvLen[0] = recvLen[0] + dataLen;
            } while (chainParameter[0] != 0 && chainParameter[0] != 2);
        } catch (RuntimeException e) {
            this.lock.unlock();
            throw e;
        }
        this.lock.unlock();
        // res is 0 here, because every nonzero result has already returned.
        return res;
    }

    /**
     * Builds and sends one frame of message type 111 with a two-byte little-endian length and the
     * two level bytes in header bytes 8 and 9. It reads no reply and takes no lock, relying on
     * transceiveWithLevel to hold it.
     */
    private int sendFrame(HardwareInterface deviceTransporter, byte slot, byte seq, byte bLevelParameterLow, byte bLevelParameterHigh, byte[] inData,
            int txLen) {
        byte[] commandBytes = new byte[(txLen + 10)];
        Debug.recErrString((byte) 2, Debug._LINE_(), bLevelParameterLow, bLevelParameterHigh);
        Debug.recErrString((byte) 2, Debug._LINE_(), txLen);
        this.statusWord = 0;
        commandBytes[0] = 111;
        // Example: txLen 300 gives bytes 44 and 1, since 300 = 1 * 256 + 44.
        commandBytes[1] = (byte) (txLen % 256);
        commandBytes[2] = (byte) (txLen / 256);
        commandBytes[3] = 0;
        commandBytes[4] = 0;
        commandBytes[5] = slot;
        commandBytes[6] = sequence++;
        commandBytes[7] = 0;
        commandBytes[8] = bLevelParameterLow;
        commandBytes[9] = bLevelParameterHigh;
        int i = 0;
        while (i < txLen) {
            commandBytes[i + 10] = inData[i];
            i++;
        }
        return deviceTransporter.Tx(commandBytes, commandBytes.length);
    }

    /**
     * bStatus[0] is zeroed because transceiveDataOut sends it as header byte 7; on success it
     * holds reply byte 9.
     */
    protected final int transceiveLevel(HardwareInterface deviceTransporter, byte slot, byte[] recvMsg, int[] recvLen,
            byte[] bStatus) {
        bStatus[0] = 0;
        return transceiveDataOut(deviceTransporter, (byte) 108, slot, null, 0, recvMsg, recvLen, bStatus);
    }

    /**
     * Sends inMsg with message type 107 and expects reply type 131. recvMsg may be null, in which
     * case only the reply length is reported through recvLen.
     */
    protected final int transceiveBlock(HardwareInterface deviceTransporter, byte slot, byte[] inMsg, int inMsgLen,
            byte[] recvMsg, int[] recvLen) {
        byte[] commandBytes = new byte[(inMsgLen + 10)];
        byte[] response = new byte[this.maxMessageLength];
        int res = 1;
        int i = 0;
        int[] responseLen = new int[1];
        if (!this.lock.tryLock()) {
            return Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_BUSY);
        }
        this.statusWord = 0;
        try {
            commandBytes[0] = 107;
            commandBytes[1] = (byte) (inMsgLen % 256);
            commandBytes[2] = (byte) (inMsgLen / 256);
            commandBytes[3] = 0;
            commandBytes[4] = 0;
            commandBytes[5] = slot;
            commandBytes[6] = sequence++;
            commandBytes[7] = 0;
            commandBytes[8] = 0;
            commandBytes[9] = 0;
            while (i < inMsgLen) {
                commandBytes[i + 10] = inMsg[i];
                i++;
            }
            // recvLen[0] is also an input: 0 asks for up to maxMessageLength, while n asks for n +
            // 10 bytes capped at maxMessageLength, so 20 requests 30.
            if (recvLen[0] == 0) {
                responseLen[0] = this.maxMessageLength;
            } else {
                responseLen[0] = recvLen[0] + 10;
                if (this.maxMessageLength < responseLen[0]) {
                    responseLen[0] = this.maxMessageLength;
                }
            }
            res = deviceTransporter.Tx(commandBytes, commandBytes.length);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            res = deviceTransporter.Rx(response, responseLen);
            if (res != 0) {
                this.lock.unlock();
                return res;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[0]);
            if ((response[0] & 255) != 131) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
                this.lock.unlock();
                return res;
            }
            Debug.recErrString((byte) 2, Debug._LINE_(), response[7]);
            int status = response[7] & 255;
            // Only the top two bits signal failure; the card-presence bits are not checked on this
            // path.
            if ((status & 192) != 0) {
                res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_CMD_FAIL);
                this.statusWord = (status << 8) + (response[8] & 255);
                Debug.recErrString((byte) 2, Debug._LINE_(),
                        Integer.toHexString(this.statusWord));
            } else {
                if (recvMsg != null) {
                    if (recvMsg.length < responseLen[0] - 10) {
                        // A recvMsg too small for the reply returns 8 without filling it or
                        // setting recvLen.
                        res = 8;
                        this.lock.unlock();
                        return res;
                    } else {
                        for (int i2 = 0; i2 < responseLen[0] - 10; i2++) {
                            recvMsg[i2] = response[i2 + 10];
                        }
                    }
                }
                recvLen[0] = responseLen[0] - 10;
                res = 0;
                this.lock.unlock();
                return 0;
            }
        } catch (Exception e) {
            res = Debug.retCode((byte) 2, Debug._LINE_(), SCError.READER_TRANSMIT_ERROR);
        }
        this.lock.unlock();
        return res;
    }

    /**
     * Talks over a CcidChannel rather than a HardwareInterface. It uses its own altSequence
     * counter and the caller's slot and takes no lock, so it does not interleave with the shared
     * sequence. Success means the upper four status bits are clear and the reply type is 0x81.
     * Any exception yields code 1.
     */
    private int exchangeChannel(CcidChannel channel, byte slot, byte opCode, byte[] dwMsgSpecific, byte[] bStatus,
            byte[] bError) throws NullPointerException {
        byte[] commandBytes = new byte[10];
        byte[] response = new byte[10];
        // Starting at 1 makes a reply whose type byte is not 129 fall through to return 1.
        int res = 1;
        int[] responseLen = new int[1];
        try {
            commandBytes[0] = opCode;
            commandBytes[1] = 0;
            commandBytes[2] = 0;
            commandBytes[3] = 0;
            commandBytes[4] = 0;
            commandBytes[5] = slot;
            commandBytes[6] = this.altSequence++;
            commandBytes[7] = dwMsgSpecific[0];
            commandBytes[8] = dwMsgSpecific[1];
            commandBytes[9] = dwMsgSpecific[2];
            responseLen[0] = 10;
            if (!channel.write(commandBytes, 10)) {
                return 1;
            }
            if (!channel.read(response, responseLen)) {
                return 1;
            }
            if ((response[0] & 255) == 129) {
                int status = response[7] & 255;
                bStatus[0] = response[7];
                // Wider than the two-bit test in transceiveSimple, so status 0x10 succeeds there
                // but returns 2 here.
                if ((status & 240) == 0) {
                    bError[0] = response[9];
                    return 0;
                }
                res = 2;
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Like transceiveQuery but over a CcidChannel. The reply fields are discarded and only the
     * code 0, 1 or 2 comes back.
     */
    protected final int queryChannel(CcidChannel channel, byte slot) {
        byte[] bStatus = new byte[1];
        byte[] bError = new byte[2];
        return exchangeChannel(channel, slot, (byte) 99, new byte[]{0, 0, 0}, bStatus, bError);
    }

    protected final int readChannel(CcidChannel channel, byte slot, byte[] bStatus, byte[] bError) {
        return exchangeChannel(channel, slot, (byte) 101, new byte[]{0, 0, 0}, bStatus, bError);
    }

    /**
     * Accepts the device only if three USB control reads match stored tables, checked in order:
     * this one, then verifyClock, then verifyRateTable. Because && short-circuits, a later read
     * happens only when the earlier ones matched. Any hardware type other than eUSB is logged and
     * rejected without a transfer.
     */
    protected static boolean verifyDescriptor(HardwareInterface deviceTransporter) {
        byte[] descriptor = new byte[]{9, 2, 93, 0, 1, 1, 0, -128, 25, 9, 4, 0, 0, 3, 11, 0, 0, 0, 54, 33, 0, 1, 0, 3, 3, 0, 0, 0, 116, 14, 0, 0, 116, 14, 0, 0, 1, -38, 38, 0, 0, 72, -37, 4, 0, 53, -2, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, -66, 4, 4, 0, 16, 1, 0, 0, -1, -1, 0, 0, 0, 1, 7, 5, -127, 3, 4, 0, 32, 7, 5, 2, 2, 16, 0, 0, 7, 5, -125, 2, 16, 0, 0};
        boolean res = false;
        byte[] desc = new byte[255];
        int[] len = new int[]{93};
        HWType hwType = deviceTransporter.getHWType();
        switch (hwType) {
            case eUSB:
                // desc is larger than the expected table. Bytes the transfer does not write stay 0
                // and are still compared up to the table's length.
                if (deviceTransporter.usbCtrl(desc, 128, 6, 512, 0, len)) {
                    res = true;
                    break;
                }
                res = false;
                break;
            default:
                Debug.recErrString((byte) 19, Debug._LINE_(), hwType.toString());
                res = false;
                break;
        }
        boolean matches = false;
        if (res) {
            matches = true;
            // Stops at the first differing byte and logs only its index and value.
            for (int i = 0; i < descriptor.length; i++) {
                if (desc[i] != descriptor[i]) {
                    Debug.recErrString((byte) 19, Debug._LINE_(), Integer.toString(i),
                            Integer.toHexString(desc[i] & 255));
                    matches = false;
                    break;
                }
            }
        }
        return matches && verifyClock(deviceTransporter) && verifyRateTable(deviceTransporter);
    }

    /**
     * Same pattern as verifyDescriptor, with a different control request and a four-byte table.
     */
    private static boolean verifyClock(HardwareInterface deviceTransporter) {
        byte[] clock = new byte[]{116, 14, 0, 0};
        byte[] desc = new byte[255];
        int[] len = new int[]{4};
        boolean res = false;
        HWType hwType = deviceTransporter.getHWType();
        switch (hwType) {
            case eUSB:
                if (deviceTransporter.usbCtrl(desc, 161, 2, 0, 0, len)) {
                    res = true;
                    break;
                }
                res = false;
                break;
            default:
                Debug.recErrString((byte) 19, Debug._LINE_(), hwType.toString());
                res = false;
                break;
        }
        if (!res) {
            return false;
        }
        for (int i = 0; i < clock.length; i++) {
            if (desc[i] != clock[i]) {
                Debug.recErrString((byte) 19, Debug._LINE_(),
                        Integer.toString(i), Integer.toHexString(desc[i] & 255));
                return false;
            }
        }
        return true;
    }

    /**
     * Same pattern again, with a third request; len asks for 212 bytes and every byte of the
     * stored table is compared.
     */
    private static boolean verifyRateTable(HardwareInterface deviceTransporter) {
        byte[] rate = new byte[]{15, 7, 0, 0, -59, 7, 0, 0, 105, 9, 0, 0, -73, 9, 0, 0, -13, 12, 0, 0, 29, 14, 0, 0, -118, 15, 0, 0, -46, 18, 0, 0, 109, 19, 0, 0, -25, 25, 0, 0, 59, 28, 0, 0, 21, 31, 0, 0, -93, 37, 0, 0, -38, 38, 0, 0, -50, 51, 0, 0, 117, 56, 0, 0, 42, 62, 0, 0, 71, 75, 0, 0, -76, 77, 0, 0, -80, 84, 0, 0, 63, 93, 0, 0, -101, 103, 0, 0, -22, 112, 0, 0, -113, 116, 0, 0, 84, 124, 0, 0, 37, -115, 0, 0, -114, -106, 0, 0, 105, -101, 0, 0, 95, -87, 0, 0, 49, -68, 0, 0, 67, -62, 0, 0, 55, -49, 0, 0, -43, -31, 0, 0, 29, -23, 0, 0, -88, -8, 0, 0, 4, 3, 1, 0, 74, 26, 1, 0, 27, 45, 1, 0, -46, 54, 1, 0, -65, 82, 1, 0, 98, 120, 1, 0, -122, -124, 1, 0, 109, -98, 1, 0, -87, -61, 1, 0, 59, -46, 1, 0, 8, 6, 2, 0, -109, 52, 2, 0, 55, 90, 2, 0, -92, 109, 2, 0, 13, 9, 3, 0, -38, 60, 3, 0, 82, -121, 3, 0, 72, -37, 4, 0};
        byte[] desc = new byte[255];
        int[] len = new int[]{212};
        boolean res = false;
        HWType hwType = deviceTransporter.getHWType();
        switch (hwType) {
            case eUSB:
                if (deviceTransporter.usbCtrl(desc, 161, 3, 0, 0, len)) {
                    res = true;
                    break;
                }
                res = false;
                break;
            default:
                Debug.recErrString((byte) 19, Debug._LINE_(), hwType.toString());
                res = false;
                break;
        }
        if (!res) {
            return false;
        }
        for (int i = 0; i < rate.length; i++) {
            if (desc[i] != rate[i]) {
                Debug.recErrString((byte) 19, Debug._LINE_(),
                        Integer.toString(i), Integer.toHexString(desc[i] & 255));
                return false;
            }
        }
        return true;
    }
}
