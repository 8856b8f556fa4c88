/*
 * Uploads one drawable as a GL texture and draws it on a square spanning -1 to 1 in x and y, with
 * whatever shader program the caller passes in. The constructor makes GL calls, so the GL context
 * must be current, as on the renderer's thread. Each draw call then wires the buffers built with
 * the instance into the program's named attributes and uniforms.
 */
package com.elrovex.rotaryphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/** A drawable loaded as a texture and drawn as a square filling the view. */
public class Sprite {

  // The camera looks from behind (z = -3), so x runs right to left on screen
  private static final float[] SQUARE_COORDS = {
          -1f,  1f, 0f,
          -1f, -1f, 0f,
           1f, -1f, 0f,
           1f,  1f, 0f };
  /**
   * Pairs with SQUARE_COORDS by index: vertex 0 at (-1, 1) gets (1, 0), the bitmap's top-right,
   * since bitmap row 0 is uploaded at t = 0 and x = -1 shows on the right.
   */
  private static final float[] TEXTURE_COORDS = {
          1f, 0f,
          1f, 1f,
          0f, 1f,
          0f, 0f };
  /**
   * Two triangles sharing the diagonal from vertex 0 to 2 cover the square.
   */
  private static final short[] DRAW_ORDER = { 0, 1, 2, 0, 2, 3 };

  /**
   * Direct buffers in native byte order, 4 bytes per float and 2 per short, because GL reads them
   * outside the Java heap; atStart rewinds them, since put leaves the position at the end and GL
   * reads from the position.
   */
  private final FloatBuffer mVertexBuffer =
          atStart(direct(SQUARE_COORDS.length * 4).asFloatBuffer().put(SQUARE_COORDS));
  private final FloatBuffer mTextureBuffer =
          atStart(direct(TEXTURE_COORDS.length * 4).asFloatBuffer().put(TEXTURE_COORDS));
  private final ShortBuffer mDrawListBuffer =
          atStart(direct(DRAW_ORDER.length * 2).asShortBuffer().put(DRAW_ORDER));
  private final int mTextureHandle;

  public Sprite(Context context, int drawable) {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    mTextureHandle = textures[0];

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Keeps the image at its stored pixel size instead of scaling it to the screen density.
    options.inScaled = false;
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable, options);

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureHandle);
    // GL_LINEAR for minifying too: the default minifying filter needs mipmaps, none are made here,
    // and without them the texture would be incomplete.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    bitmap.recycle();
  }

  public void draw(float[] mvpMatrix, int program) {
    int positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
    GLES20.glEnableVertexAttribArray(positionHandle);
    GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVertexBuffer);

    int texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
    GLES20.glEnableVertexAttribArray(texCoordHandle);
    GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mTextureBuffer);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureHandle);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);

    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);

    GLES20.glDrawElements(GLES20.GL_TRIANGLES, DRAW_ORDER.length, GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);

    GLES20.glDisableVertexAttribArray(positionHandle);
    GLES20.glDisableVertexAttribArray(texCoordHandle);
  }

  private static ByteBuffer direct(int bytes) {
    return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
  }

  // Through Buffer: the covariant FloatBuffer.position(int) of newer JDKs is missing on older devices
  private static <T extends Buffer> T atStart(T buffer) {
    buffer.position(0);
    return buffer;
  }
}
