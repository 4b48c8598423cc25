package com.zenridex.tps550.api.reader;

import android.content.Context;

/**
 * The SLE4428 memory card reader, with SLE4428Reader2's API.
 */
public class SLE4428Reader extends SLE4428Reader2 {
    public SLE4428Reader(Context context) {
        // No setup of its own beyond SLE4428Reader2's constructor.
        super(context);
    }
}
