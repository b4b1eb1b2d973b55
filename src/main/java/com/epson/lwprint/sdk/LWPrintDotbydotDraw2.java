/*
 * Feeds a list of prebuilt bitmaps to the print pipeline, one page per bitmap, and draws each one
 * pixel for pixel with no scaling. beginPage takes a 1-based page position, records that bitmap's
 * size in _imageRect and turns the millimetre margin into a dot count. The size and margin getters
 * then report values from the latest beginPage and ignore their own position argument. Job and
 * page start and end calls are passed to the data provider when one is set. setResolution must run
 * before beginPage for the margin to be nonzero, since mResolution starts at 0.
 */
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class LWPrintDotbydotDraw2 extends LWPrintDraw {

    protected LWPrintDataProvider mDataProvider = null;

    private ArrayList<Bitmap> mBitmapArray = null;

    /**
     * Bounds of the current page's bitmap, set in beginPage and read by the content width and
     * height getters.
     */
    protected RectF _imageRect;
    protected float _marginValue = 0f;
    protected int _margin = 0;
    private int mModelNumber;
    private int mTapeWidth;
    private int mResolution;

    public LWPrintDotbydotDraw2(LWPrintDataProvider dataProvider, ArrayList<Bitmap> bitmapArray, int margin) {
        mDataProvider = dataProvider;
        mBitmapArray = bitmapArray;
        _margin = margin;
    }

    @Override
    public void beginJob() {
        if (mDataProvider != null) {
            mDataProvider.startOfPrint();
        }
    }

    @Override
    public void endJob() {
        if (mDataProvider != null) {
            mDataProvider.endOfPrint();
        }
    }

    @Override
    public void beginPage(int position) {
        if (mDataProvider != null) {
            mDataProvider.startPage();
        }
        if(mBitmapArray != null){
            // Positions are 1-based, so page 1 reads index 0.
            Bitmap targetBitmap = mBitmapArray.get(position - 1);
            _imageRect = new RectF(0, 0, targetBitmap.getWidth(), targetBitmap.getHeight());
        }
        float contentWidth = _imageRect.width();
        {
            // The margin is divided by 25.4 to get inches, then multiplied by dots per inch: a
            // margin of 2 at resolution 180 gives 2 / 25.4 * 180 ≈ 14.17 dots, which
            // getContentMarginForPage truncates to 14.
            float marginVal = (_margin / 25.4f) * mResolution;
            if(marginVal < 0.0f) _marginValue = 0.0f;
            else _marginValue = marginVal;
            // The margin is capped at the content width, so a 10-dot-wide bitmap with a 14.17-dot
            // margin reports a margin of 10.
            if(contentWidth < _marginValue){
                _marginValue = contentWidth;
            }
        }
    }

    @Override
    public void endPage() {
        if (mDataProvider != null) {
            mDataProvider.endPage();
        }
    }

    @Override
    public int getNumberOfPages() {
        int retVal = 0;

        if (mBitmapArray != null) {
            retVal = mBitmapArray.size();
        } else {
            retVal = 0;
        }

        return retVal;
    }

    @Override
    public int getContentWidthForPage(int position) {
        return (int)_imageRect.width();
    }

    @Override
    public int getContentHeightForPage(int position) {
        return (int)_imageRect.height();
    }

    @Override
    public void drawContent(Canvas graphics, int position) {
       graphics.save();
        if(mBitmapArray != null){
            Bitmap bitmap = mBitmapArray.get(position - 1);
            if(bitmap != null){
                Paint pnt = new Paint();
                // Anti-aliasing is off and the destination matches the source size, so each bitmap
                // pixel lands on exactly one dot.
                pnt.setAntiAlias(false);
                Rect srcRect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
                RectF destRect = new RectF();
                destRect.left = 0;
                destRect.top = 0;
                destRect.right = destRect.left + bitmap.getWidth();
                destRect.bottom = destRect.top + bitmap.getHeight();
                graphics.drawBitmap(bitmap, srcRect, destRect, pnt);
            }
        }
        graphics.restore();
    }

    @Override
    public int getContentMarginForPage(int position) {
        return (int)_marginValue;
    }

    public int getModelNumber() {
        return mModelNumber;
    }

    public ArrayList<Bitmap> getPrintDataArray() {
        return mBitmapArray;
    }

    public int getResolution() {
        return mResolution;
    }

    public int getTapeWidth() {
        return mTapeWidth;
    }

    public void setModelNumber(int modelNumber) {
        mModelNumber = modelNumber;
    }

    public void setResolution(int resolution) {
        mResolution = resolution;
    }

    public void setTapeWidth(int tapeWidth) {
        mTapeWidth = tapeWidth;
    }
}
