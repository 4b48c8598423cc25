package com.zenridex.tps550.api.reader;

import android.content.Context;

/**
 * The SLE4442 memory card reader, with SLE4442Reader2's API.
 */
public class SLE4442Reader extends SLE4442Reader2 {
    public SLE4442Reader(Context context) {
        // Card type, slot 0 and the ICCardReader are all set by SLE4442Reader2.
        super(context);
    }
}
