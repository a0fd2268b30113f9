/*
 * Stand-in for the CodeScanner library's callback (the library is not served). Written for this
 * project.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    /** Called on the main thread with the first code decoded from the preview. */
    void onDecoded(Result result);
}
