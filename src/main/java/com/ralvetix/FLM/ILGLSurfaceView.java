package com.ralvetix.FLM;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class ILGLSurfaceView extends GLSurfaceView {
  public ILGLSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
