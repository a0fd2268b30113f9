/*
 * Stand-in for the CodeScanner library's view (com.budiyev.android:code-scanner is not served):
 * a frame holding the surface that shows the camera preview. Written for this project.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public final class CodeScannerView extends FrameLayout {
    private final SurfaceView previewView;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Preview only; the library's view also draws a viewfinder frame and mask.
        previewView = new SurfaceView(context);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    SurfaceHolder getHolder() {
        return previewView.getHolder();
    }
}
