/*
 * Prints pages laid out from form data. For each page, beginPage asks the data provider for that
 * page's form data, parses it as a property list and builds an ObjectDataTopFrame from the root
 * map plus the printer settings held in this object. The size, margin and draw calls then query or
 * render that frame, choosing the page with setPage, and endPage discards the frame. The settings
 * are copied into the frame's argument map inside beginPage, so their setters must run before it.
 * If parsing fails or the provider is missing, no frame is built; the getters then return 0 and
 * drawing does nothing.
 */
package com.epson.lwprint.sdk;

import android.graphics.Canvas;
import android.graphics.Color;

import com.epson.lwprint.sdk.formdata.ObjectDataTopFrame;
import com.epson.lwprint.sdk.formdata.PlistParser;

import java.util.HashMap;
import java.util.Map;

public class LWPrintFormDraw extends LWPrintDraw {

    private LWPrintDataProvider mDataProvider = null;

    private ObjectDataTopFrame mTopFrame = null;

    // -1: before the first beginPage, other: the current page
    private int mCurrentPage = -1;

    // formDataへの出力引数
	private int mResolution;
    private int mTapeWidth;
    private int mTapeKind;
    private int mModelNumber;
    private boolean mIsDatacomFlg;

	public LWPrintFormDraw(LWPrintDataProvider dataProvider) {
		mDataProvider = dataProvider;
		mTopFrame = null;
	}

	@Override
	public void beginJob() {
		if (mDataProvider != null){
			mDataProvider.startOfPrint();
		}
		mCurrentPage = -1;
	}

	@Override
	public void endJob() {
		if (mDataProvider != null){
			mDataProvider.endOfPrint();
		}
	}

	@Override
    public void beginPage(int position) {
		if (mDataProvider == null) return;
        mDataProvider.startPage();
        Object object = PlistParser.parse(mDataProvider.getFormDataForPage(position), false);
        // Returning early builds no frame for this page, so the sizes and drawing use whatever
        // mTopFrame already holds, which is null after endPage.
        if (object == null){
            LWPrintLogger.d("Print SDK error!", "InputStream of the form data is incorrect.");
            return;
        }
        if (!(object instanceof Map)){
            LWPrintLogger.d("Print SDK error!", "the root object of the form data is not \"Map\".");
            return;
        }
        Map map = (Map)object;
        // Values are boxed into this map now, so later setter calls do not change a frame that is
        // already built.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("ObjectParameterResolution", mResolution);
        args.put("ObjectParameterTapeWidth", mTapeWidth);
        args.put("ObjectParameterTapeKind", mTapeKind);
        args.put("ObjectParameterModelNumber", mModelNumber);
        args.put("ObjectParameterDatacomFlg", mIsDatacomFlg);
        mTopFrame = new ObjectDataTopFrame(map, args, mDataProvider);
        mCurrentPage = position;
        mTopFrame.setPage(position);
	}


	@Override
	public void endPage() {
		if (mDataProvider != null) {
            mDataProvider.endPage();
        }
        mTopFrame = null;
	}

	@Override
	public int getNumberOfPages() {
		int nop;
		if (mDataProvider != null){
			nop = mDataProvider.getNumberOfPages();
		}else{
			nop = 0;
		}
		return nop;
	}

	@Override
	public int getContentWidthForPage(int position) {
		int ret = 0;
        if (mTopFrame != null){
            // setPage runs before each query so the bounds reflect the requested page; the float
            // width is truncated to whole dots.
            mTopFrame.setPage(position);
            ret = (int)mTopFrame.getCurrentBounds().width();
        }
        return ret;
	}

	@Override
	public int getPreviewHeightForPage(int position) {
		/// プレビュー画像サイズとして使う高さを返す
		return getContentHeightForPage(position);		
	}

	@Override
	public int getContentHeightForPage(int position) {
		int ret = 0;
        if (mTopFrame != null){
            mTopFrame.setPage(position);
            ret = (int)mTopFrame.getCurrentBounds().height();
        }
        return ret;
	}

	@Override
	public int getContentMarginForPage(int position) {
		int ret = 0;
        if (mTopFrame != null){
            mTopFrame.setPage(position);
            ret = (int)mTopFrame.getMarginsValue();
        }
        return ret;
	}

    /// プレビュー描画
    @Override
    public void drawContentForPreview(Canvas graphics, int position)
    {
        {
            // The canvas is filled white first so the preview has an opaque background under the
            // form content.
            graphics.drawColor(Color.WHITE);
        }
		drawContent(graphics, position);
    }
	
	@Override
	public void drawContent(Canvas graphics, int position) {
		if (mTopFrame == null) return;
        // setPage is skipped when the position already matches the page last chosen by beginPage
        // or an earlier draw.
        if (position != mCurrentPage){
			mTopFrame.setPage(position);
            mCurrentPage = position;
		}
        mTopFrame.drawContent(graphics);
	}

	public int getResolution() {
		return mResolution;
	}

	public void setResolution(int resolution) {
		mResolution = resolution;
	}

	public int getTapeWidth() {
		return mTapeWidth;
	}

	public void setTapeWidth(int tapeWidth) {
		mTapeWidth = tapeWidth;
	}

	public int getTapeKind() {
		return mTapeKind;
	}

	public void setTapeKind(int tapeKind) {
		mTapeKind = tapeKind;
	}

	public int getModelNumber() {
		return mModelNumber;
	}

	public void setModelNumber(int modelNumber) {
		mModelNumber = modelNumber;
	}

	public boolean getDatacomFlg() {
		return mIsDatacomFlg;
	}

	public void setDatacomFlg(boolean mIsDatacomFlg) {
		this.mIsDatacomFlg = mIsDatacomFlg;
	}
}
