/*
 * Scales a bitmap onto a white, tape-sized canvas and passes it to native routines in the LWPrint
 * library, which binarize it by threshold, dither or screen. The dither and screen paths first
 * choose a lookup table in setLut. That choice is steered by the static fields useDefaultTable,
 * isLowSpeed, tapeKind and tapeWidth, and by modelNumber, which setModelNumber or
 * setModelNumberFromUsbmdl set. All of these are shared by every caller, so they should be set
 * before converting. Each convert method returns the scaled bitmap after the native call, or null
 * when that call reports failure.
 */
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;

public class LWPrintBitmapBinarizer {
    /**
     * When true, setLut reloads the model and speed default table on every dither or screen call,
     * and setLookupTable ignores its argument.
     */
    public static Boolean useDefaultTable = true;
    public static Boolean isLowSpeed = false;
    public static int tapeWidth = 5;
    public static int tapeKind = 0;
    private static int modelNumber = LWPrintModelNumber.ModelNumberLW600P;
    /**
     * Table handed to the native dither and screen routines; filled by setLut, or by
     * setLookupTable when default tables are off.
     */
    private static byte[] lookUpTable = null;
    static {
        // The native methods below cannot run until the library is loaded, so it is loaded once
        // when the class initializes.
        System.loadLibrary("LWPrint");
    }
    private static native boolean nativeConvertByThreshold(Bitmap src, int threshold, int lt);
    private static native boolean nativeConvertByDither(Bitmap src, int lt, byte[] lutTable);
    private static native boolean nativeConvertByScreen(Bitmap src, int lt, byte[] lutTable);
    public static Bitmap convertByThreshold(Bitmap image, int tapeWidth, int printLength , int threshold, int lt){
        // Scaling happens first, so the native routine works on a new tape-sized bitmap and not on
        // the caller's image.
        Bitmap src = convertBitmapSize(image, tapeWidth, printLength);

        if(!nativeConvertByThreshold(src, threshold, lt)){
            return null;
        }
        return src;
    }
    public static Bitmap convertByDither(Bitmap image, int tapeWidth, int printLength , int lt){
        // Must run before the native call so that lookUpTable matches the current static settings.
        setLut();

        Bitmap src = convertBitmapSize(image, tapeWidth, printLength);

        if(!nativeConvertByDither(src, lt, lookUpTable)){
            return null;
        }
        return src;
    }
    public static Bitmap convertByScreen(Bitmap image, int tapeWidth, int printLength , int lt){
        setLut();

        Bitmap src = convertBitmapSize(image, tapeWidth, printLength);
        if(!nativeConvertByScreen(src, lt, lookUpTable)){
            return null;
        }
        return src;
    }
    private static Bitmap convertBitmapSize(Bitmap src, int tapeWidth, int printLength){
        // Bitmap.createBitmap rejects a zero width or height, so a null bitmap is returned
        // instead.
        if((tapeWidth == 0) || (printLength == 0)){
            return null;
        }

        RectF srcRect = new RectF(0, 0, src.getWidth(), src.getHeight());
        RectF dstRect = new RectF(0, 0, tapeWidth, printLength);

        Matrix matrix = new Matrix();
        // FILL scales each axis on its own and does not keep the aspect ratio. For example,
        // 200x100 into 64x300 scales x by 0.32 and y by 3.
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);

        Bitmap output = Bitmap.createBitmap(tapeWidth, printLength, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // A new ARGB_8888 bitmap starts fully transparent; painting it white makes transparent
        // source pixels come out white.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, matrix, new Paint());

        return output;
    }
    public static void setModelNumber(int value) {
        modelNumber = value;
    }
    public static void setLookupTable(byte[] lut) {
        // The table is stored only when custom tables are enabled; otherwise the call has no
        // effect.
        if(!useDefaultTable){
            lookUpTable = lut;
        }
    }
    public static void setModelNumberFromUsbmdl(String usbmdl) {
        LWPrintProductInformation info = new LWPrintProductInformation();
        Map<String, String> infoData = info.getInformation(usbmdl);
        // An unknown usbmdl leaves the current model number unchanged. A non-numeric "Model
        // Number" value is also ignored, by the empty catch.
        if ((infoData == null) || (infoData.size() == 0)) {
            return;
        }
        String modelNumberValue = infoData.get("Model Number");
        if (modelNumberValue != null) {
            try {
                modelNumber = Integer.parseInt(modelNumberValue);
            } catch (NumberFormatException e) {}
        }
    }
    private static void setLut() {
        // With useDefaultTable false, a table stored by setLookupTable is kept; without one,
        // getLutWithParameters, which also uses tapeKind and tapeWidth, supplies it.
        if(!useDefaultTable){
            if(lookUpTable==null) lookUpTable = LWPrintLookUpTable.getLutWithParameters(modelNumber, isLowSpeed, tapeKind, tapeWidth);
        }else {
            // The default table is fetched again on each call and replaces whatever table was held
            // before.
            lookUpTable = LWPrintLookUpTable.getLut(modelNumber, isLowSpeed);
        }
    }
}
