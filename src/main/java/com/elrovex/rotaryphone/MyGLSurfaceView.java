/*
 * Hosts the dial's renderer on a translucent OpenGL ES 2.0 surface and hands every touch to the
 * activity, which alone decides how the dial reacts; setActivity has to run before the first
 * touch, as onTouchEvent calls mActivity with no null check.
 */
package com.elrovex.rotaryphone;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyGLSurfaceView extends GLSurfaceView {

  private final MyGLRenderer mRenderer;
  private RotaryPhoneActivity mActivity;

  public MyGLSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // OpenGL ES 2.0 on a surface with alpha, so the background shows around the dial
    setEGLContextClientVersion(2);
    setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    getHolder().setFormat(PixelFormat.TRANSLUCENT);

    mRenderer = new MyGLRenderer(context);
    // Renders continuously, the default: the dial springs back after the finger lifts
    setRenderer(mRenderer);
  }

  public MyGLRenderer getRenderer() {
    return mRenderer;
  }

  public void setActivity(RotaryPhoneActivity activity) {
    mActivity = activity;
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // The activity's return value tells the framework whether this touch was consumed.
    return mActivity.glViewTouched(e);
  }
}
