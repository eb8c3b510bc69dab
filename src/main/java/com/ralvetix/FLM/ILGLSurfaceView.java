/*
 * Hosts an OpenGL ES 2.0 surface whose renderer forwards surface creation, resizes and every frame
 * to native calls, and forwards touch events pointer by pointer. The renderer callbacks run on
 * GLSurfaceView's render thread while onTouchEvent runs on the UI thread, so the native side
 * receives calls from both threads.
 */
package com.ralvetix.FLM;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's screen: the engine draws every frame and receives every touch.
 */
public class ILGLSurfaceView extends GLSurfaceView {

    private static native void nativeSurfaceCreated();

    private static native void nativeSurfaceChanged(int width, int height);

    private static native void nativeDrawFrame();

    private static native void nativeTouch(int action, int pointerId, float x, float y);

    public ILGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before setRenderer for the context version to take effect.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                nativeSurfaceCreated();
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeSurfaceChanged(width, height);
            }

            public void onDrawFrame(GL10 gl) {
                nativeDrawFrame();
            }
        });
    }

    /** Sends the pointer that went down or up, or every pointer on a move. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        for (int i = 0; i < event.getPointerCount(); i++) {
            // Example: a second finger landing gives ACTION_POINTER_DOWN with action index 1, so
            // only pointer 1 is sent; a move sends every pointer with ACTION_MOVE.
            if (action == MotionEvent.ACTION_MOVE || i == event.getActionIndex()) {
                nativeTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
            }
        }
        // Claiming every event keeps the rest of the gesture coming to this view.
        return true;
    }
}
