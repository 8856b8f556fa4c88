/*
 * Draws a rotary dial as three textured sprites that share one shader program: a fixed number
 * plate, a finger wheel rotated by mAngle, and a fixed stopper drawn last. onSurfaceCreated must
 * run first to link the program and build the sprites, and onSurfaceChanged sets the projection
 * that every later frame uses. The activity writes mAngle and angleAnimation from the UI thread
 * while onDrawFrame reads them on the GL thread. When angleAnimation is set, each frame winds the
 * wheel back toward zero by the time elapsed since the last frame.
 */
package com.elrovex.rotaryphone;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyGLRenderer implements GLSurfaceView.Renderer {
  private static final String TAG = "MyGLRenderer";

  private Context mContext;

  private Sprite mTop, mBottom, mStopper;

  private final String vertexShaderCode =
    // This matrix member variable provides a hook to manipulate
    // the coordinates of the objects that use this vertex shader
    "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 a_TexCoordinate;" +
            "varying vec2 v_TexCoordinate;" +
            "void main() {" +
            "v_TexCoordinate = a_TexCoordinate;" +
            "gl_Position = vPosition * uMVPMatrix;" +
            "}";

  private final String fragmentShaderCode =
    "precision mediump float;" +
            "uniform sampler2D u_Texture;" +
            "varying vec2 v_TexCoordinate;" +
            "void main() {" +
            "  gl_FragColor = texture2D(u_Texture, v_TexCoordinate);" +
            "}";

  private final float[] mMVPMatrix = new float[16];
  private final float[] mProjMatrix = new float[16];
  private final float[] mVMatrix = new float[16];
  private final float[] mRotationMatrix = new float[16];
  private final float[] mTopMatrix = new float[16];
  private int mProgram;
  /**
   * Wheel rotation in degrees. The touch handler sets it while dragging, and onDrawFrame lowers it
   * during the return animation.
   */
  public volatile float mAngle;
  public volatile boolean angleAnimation = false;
  /**
   * Uptime in ms at the end of the previous frame. It is written every frame, even when no
   * animation runs, so the rewind measures only one frame's gap.
   */
  private long prevTime;

  // Turn on blending for PNG alpha
  // Set the background clear color to black.
  // Create the shaders, images
  public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    // Set the background clear color to black.
    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GLES20.glEnable(GLES20.GL_BLEND);
    // Adds the source colour in full and scales what is already drawn by one minus the source
    // alpha, so PNG transparency shows the lower sprites.
    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);


    int vertexShader = MyGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
            vertexShaderCode);
    int fragmentShader = MyGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
            fragmentShaderCode);

    // create empty OpenGL ES Program
    mProgram = GLES20.glCreateProgram();               

    // add the vertex shader to program
    GLES20.glAttachShader(mProgram, vertexShader);

    // add the fragment shader to program
    GLES20.glAttachShader(mProgram, fragmentShader);

    // creates OpenGL ES program executables
    GLES20.glLinkProgram(mProgram);

    // Initialize our sprites.
    mTop = new Sprite(mContext, R.drawable.top_spinner);
     mBottom = new Sprite(mContext, R.drawable.number_plate);
     mStopper = new Sprite(mContext, R.drawable.stopper);

    // Add program to OpenGL environment
    GLES20.glUseProgram(mProgram);
  }

  public void onSurfaceChanged(GL10 unused, int width, int height) {
    GLES20.glViewport(0, 0, width, height);

    // Height over width keeps x at -1..1 and scales the y range instead; e.g. 480x800 gives a
    // ratio of 1.667, so y spans -1.667..1.667.
    float ratio = (float) height / width;

    // Near plane 3 and far plane 7 bracket the origin, which the eye at z -3 looks at from a
    // distance of 3.
    Matrix.frustumM(mProjMatrix, 0, -1, 1, -ratio, ratio, 3, 7);

  }

  public void onDrawFrame(GL10 unused) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

          Matrix.setLookAtM(mVMatrix, 0, 0, 0, -3, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
          Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
          mBottom.draw(mMVPMatrix, mProgram);

          if (angleAnimation == true) {
            long time = SystemClock.uptimeMillis() - prevTime;
            // Rewinds one degree per 4 ms; e.g. 16 ms between frames removes 4 degrees. On the
            // first frame prevTime is still 0, so the whole uptime counts and the wheel snaps to
            // zero.
            double angleChange = time / 4f;
            mAngle -= angleChange;
            // Clamping at zero and clearing the flag lets glViewTouched accept touches again,
            // since it ignores them while the animation runs.
            if (mAngle <= 0) {
              mAngle = 0;
              angleAnimation = false;
            }
          }

      // Rotates about the negative z axis by mAngle. Only the wheel's matrix gets this rotation.
      Matrix.setRotateM(mRotationMatrix, 0, mAngle, 0, 0, -1.0f);

          Matrix.multiplyMM(mTopMatrix, 0, mRotationMatrix, 0, mMVPMatrix, 0);
          mTop.draw(mTopMatrix, mProgram);

          Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
          mStopper.draw(mMVPMatrix, mProgram);

    prevTime = SystemClock.uptimeMillis();

  }

  public static int loadShader(int type, String shaderCode){

    // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
    // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
    int shader = GLES20.glCreateShader(type);

    // add the source code to the shader and compile it
    GLES20.glShaderSource(shader, shaderCode);
    GLES20.glCompileShader(shader);

    return shader;
  }

  public static void checkGlError(String glOperation) {
    int error;
    // Throws on the first error it finds, so only that one is logged.
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      Log.e(TAG, glOperation + ": glError " + error);
      throw new RuntimeException(glOperation + ": glError " + error);
    }
  }

  public MyGLRenderer(Context context) {
     mContext = context;
  }
  
}
