/*
 * Stand-in for the cash drawer of models without a board or JNI path (the drawer is the device):
 * it keeps the drawer's state, 1 open and 0 closed, and answers 0 to every command.
 */
package com.zenridex.tps550.api.moneybox;

public class MoneyBox {
    private static int state;

    public static int open() {
        state = 1;
        return 0;
    }

    public static int close() {
        state = 0;
        return 0;
    }

    public static int open(int type) {
        return open();
    }

    public static int getState(int type) {
        return state;
    }
}
