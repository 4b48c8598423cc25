package brisato.hw;

/**
 * How a reader is attached.
 */
public enum HWType {
    eEMPTY, eUSB, eRS232
}
