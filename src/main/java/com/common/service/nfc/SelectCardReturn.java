/*
 * Holds the card number bytes and type that NfcUtil builds from a card selection; the setters keep
 * the array reference they are given.
 */
package com.common.service.nfc;

/**
 * 读取NFC卡号接口SN返回信息代理类
 */
public class SelectCardReturn {

    private byte[] cardNum;
    private CardTypeEnum cardType;

    public void setCardType(CardTypeEnum cardType) {
        this.cardType = cardType;
    }

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public void setCardNum(byte[] cardNum) {
        this.cardNum = cardNum;
    }

    public byte[] getCardNum() {
        return cardNum;
    }
}
