/*
 * Prints dot by dot like its parent, but holds pages as encoded image bytes and decodes them one
 * at a time. beginPage decodes the page's bytes into mBitmap, drawContent draws that bitmap, and
 * endPage recycles it. Only one decoded page is held in memory, and drawing produces output only
 * between beginPage and endPage.
 */
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class LWPrintDotbydotDrawFromByteArray extends LWPrintDotbydotDraw2 {

    private ArrayList<byte[]> mByteArrayList = null;

    private Bitmap mBitmap = null;

    public LWPrintDotbydotDrawFromByteArray(LWPrintDataProvider dataProvider, ArrayList<byte[]> byteArray, int margin) {
        // The parent gets an empty bitmap list, so getNumberOfPages is overridden to count the
        // byte arrays, and the inherited getPrintDataArray returns that empty list.
        super(dataProvider, new ArrayList<Bitmap>(), margin);
        mByteArrayList = byteArray;   // Giữ lại byte gốc để decode
    }

    @Override
    public void beginPage(int position) {
        if (mDataProvider != null) {
            mDataProvider.startPage();
        }
        if(mByteArrayList != null){
            byte[] bitmapBytes = mByteArrayList.get(position - 1);
            mBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length); // decode ảnh gốc
            _imageRect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        float contentWidth = _imageRect.width();
        {
            // The parent's resolution field is private, so it is read through the getter; the
            // margin calculation and clamping match the parent's.
            int resolution = super.getResolution();
            float marginVal = (_margin / 25.4f) * resolution;
            if(marginVal < 0.0f) _marginValue = 0.0f;
            else _marginValue = marginVal;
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
        if(mBitmap != null){
            mBitmap.recycle(); // giải phóng bộ nhớ
            // Clearing the reference makes drawContent skip drawing until the next beginPage
            // decodes a new bitmap.
            mBitmap = null;
        }
    }

    @Override
    public int getNumberOfPages() {
        int retVal = 0;

        if (mByteArrayList != null) {
            retVal = mByteArrayList.size();
        } else {
            retVal = 0;
        }

        return retVal;
    }

    @Override
    public void drawContent(Canvas graphics, int position) {
        graphics.save();
        if(mBitmap != null){
            Paint pnt = new Paint();
            pnt.setAntiAlias(false);
            Rect srcRect = new Rect(0,0,mBitmap.getWidth(),mBitmap.getHeight());
            RectF destRect = new RectF();
            destRect.left = 0;
            destRect.top = 0;
            destRect.right = destRect.left + mBitmap.getWidth();
            destRect.bottom = destRect.top + mBitmap.getHeight();
            graphics.drawBitmap(mBitmap, srcRect, destRect, pnt);
        }
        graphics.restore();
    }

    public ArrayList<byte[]> getPrintDataByteArray() {
        return mByteArrayList;
    }
}
