package brisato.ccid;

/**
 * The reader's code table for card mode 5: CURRENT for firmware from version 1.13 on,
 * LEGACY before it. The tables are the reader maker's data, which no file here holds.
 */
final class ProtocolTableV3 {
    static final byte[] CURRENT = {};
    static final byte[] LEGACY = {};
}
