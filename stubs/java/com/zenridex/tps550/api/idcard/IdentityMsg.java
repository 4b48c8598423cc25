/*
 * Stand-in for the T2O card module driver's ID card message (the module is the device).
 */
package com.zenridex.tps550.api.idcard;

public class IdentityMsg {
    public final String name;
    public final String idNumber;

    IdentityMsg(String name, String idNumber) {
        this.name = name;
        this.idNumber = idNumber;
    }
}
