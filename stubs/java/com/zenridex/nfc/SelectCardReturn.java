/*
 * Stand-in for the NFC module driver's answer to a card selection (the module is the device).
 */
package com.zenridex.nfc;

public class SelectCardReturn {
    public enum CardType {
        M0, M1, ISO15693, FELICA, ID_CARD, TYPE_A, TYPE_B
    }

    private final byte[] cardNum;
    private final CardType cardType;

    SelectCardReturn(byte[] cardNum, CardType cardType) {
        this.cardNum = cardNum;
        this.cardType = cardType;
    }

    public byte[] getCardNum() {
        return cardNum;
    }

    public CardType getCardType() {
        return cardType;
    }
}
