/*
 * Card types; NfcUtil.selectCard matches each one by name to the library's result.
 */
package com.common.service.nfc;

/**
 * NFC卡对应的类型
 */
public enum CardTypeEnum {
    M0,M1,ISO15693, FELICA,ID_CARD, TYPE_A, TYPE_B
}
