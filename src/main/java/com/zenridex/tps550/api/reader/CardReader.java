package com.zenridex.tps550.api.reader;

import android.content.Context;

/**
 * The contact IC card reader, with CardReader2's API.
 */
public class CardReader extends CardReader2 {
    public CardReader(Context context) {
        // No setup of its own beyond CardReader2's constructor.
        super(context);
    }
}
