/*
 * Lays out and draws one bitmap per page for dot-by-dot printing, with page numbers starting at 1.
 * beginPage builds a frame whose width is the image width, capped, plus a margin on each side, and
 * whose height is the printable size for the tape. setModelNumber, setResolution and setTapeWidth
 * must be called before beginPage, because the frame depends on them. The getContent methods and
 * drawContent read the rectangles that beginPage stores, so beginPage has to run first for each
 * page.
 */
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class LWPrintDotbydotDraw extends LWPrintDraw
{
  private LWPrintDataProvider mDataProvider;
  private ArrayList<Bitmap> mBitmapArray = null;
  private RectF _imageRect;
  private RectF _topFrameRect;
  private float _marginValue = 0.0F;
  /**
   * Margin in millimetres; only 1 to 21 is used, and anything else falls back to 10.
   */
  private int _margin = 0;

  private int mModelNumber = 0;
  private int mResolution = 0;
  private int mTapeWidth = 0;

  public LWPrintDotbydotDraw(LWPrintDataProvider dp, ArrayList<Bitmap> bitmapArray, int margin)
  {
    this.mDataProvider = dp;
    this.mBitmapArray = bitmapArray;
      _margin = margin;
  }

  public void beginJob()
  {
    if (this.mDataProvider != null)
      this.mDataProvider.startOfPrint();
  }

  public void endJob()
  {
    if (this.mDataProvider != null)
      this.mDataProvider.endOfPrint();
  }

  public void beginPage(int pageNumber)
  {
    if (this.mDataProvider != null) {
      this.mDataProvider.startPage();
    }
    if (this.mBitmapArray != null) {
      // Page numbers start at 1, so page 1 reads index 0.
      Bitmap image = this.mBitmapArray.get(pageNumber - 1);
      _imageRect = new RectF(0.0F, 0.0F, image.getWidth(), image.getHeight());
    }

    float frame_width = _imageRect.width();
    // The cap is 1000/25.4 times the resolution, the same mm-to-dot conversion as the margin below
    // applied to 1000 mm; at resolution 180 it is about 7086.6.
    if (frame_width > 39.37008F * this.mResolution) {
      frame_width = 39.37008F * this.mResolution;
    }

    float frame_height = LWPrintProductInformation.getPrintableSize(this.mTapeWidth, this.mResolution, this.mModelNumber);

    // default:10mm
    _marginValue = 10.0F;

    if(_margin >= 1 && _margin <= 21) {
      _marginValue = _margin;
    }
    // Converts millimetres to dots with resolution in dots per inch: 10 mm at 180 gives
    // 10/25.4*180 ≈ 70.87.
    _marginValue = (_marginValue / 25.4F * this.mResolution);

    // With a 500-dot image and a 70.87 margin, the width is 500 + 141.74 = 641.74, which
    // getContentWidthForPage truncates to 641.
    _topFrameRect = new RectF(0.0F, 0.0F, frame_width + (_marginValue * 2.0F), frame_height);

  }

  public void endPage()
  {
    if (this.mDataProvider != null)
      this.mDataProvider.endPage();
  }

  public int getNumberOfPages()
  {
    return this.mBitmapArray != null ? this.mBitmapArray.size() : 0;
  }

  public int getContentWidthForPage(int pageNumber)
  {
    return (int)(_topFrameRect.width());
  }

  public int getContentHeightForPage(int pageNumber)
  {
    return (int)(_topFrameRect.height());
  }

  public void drawContent(Canvas canvas, int pageNumber)
  {
    canvas.save();
    if (this.mBitmapArray != null) {
      Bitmap bitmap = this.mBitmapArray.get(pageNumber - 1);
      if (bitmap != null) {
        Paint paint = new Paint();
        // Anti-aliasing is off so that edge smoothing adds no in-between shades to the dots.
        paint.setAntiAlias(false);

        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF destRect = new RectF();
        destRect.left = _marginValue;
        // Centres the image vertically: a frame 128 high and an image 100 high give a top of 14. A
        // taller image gives a negative top.
        destRect.top = (_topFrameRect.height() - _imageRect.height())/2;
        // The image is drawn at its own size, starting after the left margin.
        destRect.right = destRect.left + _imageRect.width();
        destRect.bottom = destRect.top + _imageRect.height();

        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
      }
    }
    canvas.restore();
  }

    /**
     * The margin is truncated, so 70.87 becomes 70.
     */
    public int getContentMarginForPage(int pageNumber)
    {
        return (int)(_marginValue);
    }

  public int getModelNumber()
  {
    return this.mModelNumber;
  }

  public ArrayList<Bitmap> getPrintDataArray() {
    return this.mBitmapArray;
  }

  public int getResolution() {
    return this.mResolution;
  }

  public int getTapeWidth() {
    return this.mTapeWidth;
  }

  public void setModelNumber(int _modelNumber) {
    this.mModelNumber = _modelNumber;
  }

  public void setResolution(int _resolution) {
    this.mResolution = _resolution;
  }

  public void setTapeWidth(int _tapeWidth) {
    this.mTapeWidth = _tapeWidth;
  }
}
