package com.zenridex.tps550.api.printer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ThermalUTF16Test {
    private final ThermalUTF16 shaper = new ThermalUTF16();

    @Test
    public void shapesJoiningLettersRightToLeft() {
        // beh + alef: beh takes its initial form, alef its final form, written in reverse order.
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0x8E, (byte) 0xFE, (byte) 0x91},
                shaper.getUniXCode("\u0628\u0627"));
    }

    @Test
    public void aLoneLetterTakesItsIsolatedForm() {
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0x8D}, shaper.getUniXCode("\u0627"));
    }

    @Test
    public void aCharacterMissingFromTheTableKeepsItsPlace() {
        // Every character gives two bytes, so the output is twice as long as the input.
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x7F, (byte) 0xFE, 0x61}, shaper.getUniXCode("1a"));
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0x90, (byte) 0xFE, 0x7F}, shaper.getUniXCode("x\u0628"));
    }

    @Test
    public void digitsUseTheNumberCodes() {
        // Digits and letters alike come back as two bytes each, the first being 06.
        assertArrayEquals(new byte[]{0x06, 0x61, 0x06, 0x69}, shaper.getNumberUnixCode("19"));
        // alef stands under two keys: the first one gives its code.
        assertArrayEquals(new byte[]{0x06, (byte) 0x8D}, shaper.getNumberUnixCode("\u0627"));
        // Arabic yeh stands only under keys 78 and 79: its own code, not the question mark's.
        assertArrayEquals(new byte[]{0x06, (byte) 0xF2}, shaper.getNumberUnixCode("\u064a"));
    }
}
