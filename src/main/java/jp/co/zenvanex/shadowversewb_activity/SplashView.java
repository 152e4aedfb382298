/*
 * Full-screen view that draws the drawable named splash_logo, scaled and centred over a black
 * fill. onLayout decodes the image once into bitmap1 and derives bitmap2 from the view size. It
 * rebuilds the background only when the target size changes. onDetachedFromWindow recycles the
 * bitmaps it created.
 */
package jp.co.zenvanex.shadowversewb_activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;

public class SplashView extends View {
  /**
   * Each view dimension is multiplied by the ratio of the matching image constant to its canvas
   * constant before the bitmap is sized.
   */
  private static final int unityImageWidth = 2048;
  private static final int unityImageHeight = 1169;
  private static final int unityCanvasWidth = 1920;
  private static final int unityCanvasHeight = 1080;
  /**
   * Matches the image drawable's position in the layer array built in onLayout, where the black
   * fill sits at 0.
   */
  private static final int layerDrawableBitmapIndex = 1;

  int imageIdentifier;
  Bitmap bitmap1;
  Bitmap bitmap2;
  LayerDrawable layerDrawable;

  public SplashView(Context context) {
    super(context);
    // getIdentifier returns 0 when there is no such drawable; onLayout then does nothing and no
    // background is set.
    imageIdentifier = getResources().getIdentifier("splash_logo", "drawable", getContext().getPackageName());
    if (imageIdentifier != 0) {
      forceLayout();
    }
  }


  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (imageIdentifier == 0) {
      return;
    }

    if (bitmap1 == null) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      // inScaled false keeps the decoded pixel size independent of the device density.
      options.inScaled = false;
      bitmap1 = BitmapFactory.decodeResource(getResources(), imageIdentifier, options);
    }

    final int imageWidth = bitmap1.getWidth();
    final int imageHeight = bitmap1.getHeight();

    int width = getWidth();
    int height = getHeight();
    // Before the first real layout the size is zero; the next layout pass tries again.
    if (width == 0 || height == 0) {
      return;
    }

    final float imageAspect = (float) imageWidth / (float) imageHeight;
    final float viewAspect = (float) width / (float) height;
    final float unityCanvasAspect = (float) unityCanvasWidth / (float) unityCanvasHeight;

    int targetBitmapWidth = 0;
    int targetBitmapHeight = 0;

    // Views as narrow as the canvas or narrower are fitted by width, wider ones by height. For a
    // 1080x1920 view and a 2048x1169 image, the width becomes 1080*2048/1920 = 1152 and the height
    // is about 657. For a 2400x1080 view, the height becomes 1169 and the width follows the image
    // aspect.
    if (viewAspect <= unityCanvasAspect) {
      width = width * unityImageWidth / unityCanvasWidth;
      targetBitmapWidth = width;
      targetBitmapHeight = (int) (width / imageAspect);
    } else {
      height = height * unityImageHeight / unityCanvasHeight;
      targetBitmapWidth = (int) (height * imageAspect);
      targetBitmapHeight = height;
    }

    if (bitmap2 != null) {
      // With an unchanged size, the current background is kept, so repeated layout passes do not
      // rescale.
      if (bitmap2.getWidth() == targetBitmapWidth &&
          bitmap2.getHeight() == targetBitmapHeight) {
        return;
      }

      // A scaled bitmap may be the same object as bitmap1, so it is recycled only when it is
      // distinct and the source stays usable for later rescaling.
      if (bitmap2 != bitmap1) {
        bitmap2.recycle();
        bitmap2 = null;
      }
    }

    bitmap2 = Bitmap.createScaledBitmap(
        bitmap1,
        targetBitmapWidth,
        targetBitmapHeight,
        true
    );
    // Giving the bitmap the display density lets the drawable draw it at its pixel size rather
    // than rescaling it again.
    bitmap2.setDensity(getResources().getDisplayMetrics().densityDpi);

    ColorDrawable fillColor = new ColorDrawable(Color.BLACK);
    BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), bitmap2);
    // With centre gravity and no scaling, a bitmap larger than the view is cropped evenly on both
    // sides, and the black layer shows wherever it is smaller.
    imageDrawable.setGravity(Gravity.CENTER);

    layerDrawable = new LayerDrawable(new Drawable[] { fillColor, imageDrawable });
    setBackground(layerDrawable);
  }


  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (layerDrawable != null) {
      // Layer 1 holds bitmap2, set in onLayout.
      BitmapDrawable imageDrawable = (BitmapDrawable)layerDrawable.getDrawable(SplashView.layerDrawableBitmapIndex);
      Bitmap _bitmap = imageDrawable.getBitmap();
      _bitmap.recycle();
    }

    if (bitmap1 != null) {
      bitmap1.recycle();
      bitmap1 = null;
    }

    if (bitmap2 != null) {
      bitmap2.recycle();
      bitmap2 = null;
    }
  }
}
