/*
 * Front end for a label printer SDK. It holds the selected printer's information, builds a drawing
 * object for each kind of job (form data, Bitmaps or byte arrays), and hands that drawer and the
 * current callbacks to one PrintController, which performs printing, previews, tape feed, resume,
 * cancel and status queries. Model-dependent values such as resolution, model number, half-cut and
 * speed support, and supported tape kinds are looked up from product information keyed by the
 * printer's usbmdl entry, so setPrinterInformation must come before printing for them to match the
 * printer. The status helpers decode a status map from fetchPrinterStatus into tape width, kind,
 * colors, switches, options and lengths, with separate paths for big roll and mini roll.
 */
package com.epson.lwprint.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.epson.lwprint.sdk.android.androidcore.PrintController;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ラベルプリンター制御用Classです。
 * このClassからラベルプリンターを制御します。
 *
 */
public class LWPrint {

    //! デバッグ用
    private final String TAG = getClass().getSimpleName();

    //! 通知を受け取るデリゲート
    LWPrintCallback listener = null;

    //! テープ切り替え通知を受け取るデリゲート
    LWPrintTapeWidthCallback tapeWidthListener = null;

    /**
     * Data provider from the most recent print or preview call; each such call overwrites it,
     * including with null from the Bitmap and byte array overloads that take no provider.
     */
    private LWPrintDataProvider provider = null;

    //! プリンタ制御部
    PrintController _printController;

    //! ステータス取得結果
    Map<String, Integer> mapPrinterStatus = null;

    //! Sdk動作中のcontext
    Context context;

    //! 印刷対象プリンタの情報
    Map<String, String> _printerInfo;

    private boolean _cancelRequest = false;

    /**
     * Key names of the RGBA maps returned by getTapeColorFromStatus and getRibbonColorFromStatus;
     * each value is one channel from 0 to 255.
     */
    private static final String LWPrintTapeColorRed = "Red";
    private static final String LWPrintTapeColorGreen = "Green";
    private static final String LWPrintTapeColorBlue = "Blue";
    private static final String LWPrintTapeColorAlpha = "Alpha";

    // ライブラリのロード
    static {
        // Runs once when the class is initialized, before any instance exists; if the native
        // library cannot be loaded the platform throws UnsatisfiedLinkError and the class cannot
        // be used.
        System.loadLibrary("LWPrint");
    }

    /**
     * コンストラクタ
     */
    private LWPrint() {
        // One controller per instance; every print, preview and status call below delegates to it,
        // and setCaller gives it a reference back to this object.
        _printController = new PrintController();
        _printController.setCaller(this);

        // Logs the SDK version at info level each time an instance is created.
        Log.i("LW-Print SDK Ver." + getVersion(), "Copyright(C) 2013-2025 Example Devices Ltd. All rights reserved.");
    }

    /**
     * コンストラクタ
     * このメソッドでSDKのインスタンスを生成します。
     *
     * @param ctx
     *            Context
     *
     */
    public LWPrint(Context ctx) {
        // Chains to the private constructor first so the controller exists before the context is
        // stored; the context is read later for the package name in the form doPrint and for the
        // Bluetooth permission check.
        this();
        context = ctx;
    }

    /**
     * LW-Printのバージョンを取得します。
     *
     * @return SDKのバージョンを示す文字列
     */
    public final static String getVersion() {
        // Static, so the version can be read without creating an instance or loading printer
        // information.
        return LWPrintProductInformation.getVersion();
    }

    /**
     * 現在の印刷進捗を取得します。
     *
     * @return 印刷進捗を示す数値
     */
    public float getProgressOfPrint() {
        // 進捗を取得して返す
        return _printController.getProgressOfPrint();
    }

    /**
     * 現在印刷中のラベルのページを取得します。
     *
     * @return 現在印刷中のラベルのページを示す数値
     */
    public int getPageNumberOfPrinting() {
        // Locks on this instance, as do fetchPrinterStatus and getDeviceInformation, so these
        // three never run at the same time on one instance; no other method here takes the lock.
        synchronized (this) {
            return _printController.getPageNumberOfPrinting();
        }
    }

    /**
     * プリンタの情報を保持します。
     *
     * @param information
     *            プリンタの情報を格納した辞書型配列
     */
    public void setPrinterInformation(Map<String, String> information) {

        // The controller keeps the information and _printerInfo is read back from it, so both
        // refer to what the controller returns; every model lookup below keys on its usbmdl entry.
        _printController.setPrinterInformation(information);
        _printerInfo = _printController.getPrinterInformation();

        // Null information only skips the log; model lookups then fall back to an empty model
        // name.
        if (_printerInfo != null) {
            LWPrintLogger.d(TAG, "setPrinterInformation: " + _printerInfo.toString());
        }

    }

    /**
     * 印刷を開始します。<br>
     * 印刷の進捗や終了状況はLWPrintCallbackのインターフェースを継承したクラスのメソッドを通して取得できます。
     *
     * @param provider
     *            印刷データを供給するクラス
     * @param parameter
     *            印刷パラメータ
     *
     */
    public void doPrint(final LWPrintDataProvider provider, final Map<String, Object> parameter) {
        // 印刷パラメータがnullのときまたはすでに印刷中のときは印刷しない
        if ((parameter == null) || (_printController.isPrinting() == true)) {

            // Returns silently when parameter is null or a job is already running: no callback is
            // raised here, so the caller gets no sign the call was ignored.
            return;
        }

        this.provider = provider;

        LWPrintFormDraw draw;

        // 描画クラスのインスタンスを生成する
        draw = new LWPrintFormDraw(provider);

        // Only an Integer value counts; a missing key, a Long or a String leaves the width at 0,
        // which the range check below turns into 5.
        int tapeWidth = 0;
        if (parameter.containsKey("ParameterKeyTapeWidth")) {
            Object object = parameter.get("ParameterKeyTapeWidth");
            if (object instanceof Integer) {
                tapeWidth = (Integer) object;
            }
        }
        draw.setTapeWidth(tapeWidth);

        // The width is read back from the drawer and anything outside 1 to 12 becomes 5, e.g. 0 or
        // 13 both give 5.
        if ((draw.getTapeWidth() < 1) || (draw.getTapeWidth() > 12)) {
            draw.setTapeWidth(5);
        }

        // 解像度をセットする
        draw.setResolution(getResolution());

        // 機種情報をセットする
        draw.setModelNumber(getModelNumber());
        // Flags the drawer when the host app's package name starts with this prefix; context must
        // be non-null at this point.
        draw.setDatacomFlg(context.getPackageName().startsWith("com.epson.printerlabel"));

        // テープ種
        int tapeKind = 0;
        // Tape kind follows the same Integer-only rule but has no range check; a missing or
        // non-Integer value stays 0.
        if (parameter.containsKey("ParameterKeyTapeKind")) {
            Object object = parameter.get("ParameterKeyTapeKind");
            if (object instanceof Integer) {
                tapeKind = ((Integer) object).intValue();
            }
        }
        draw.setTapeKind(tapeKind);

        // 印刷コントローラに設定する
        _printController.setDrawCallback(draw);

        // デリゲートのセット
        _printController.setDelegate(listener);

        // The callbacks are passed again on every call, so the listener set most recently with
        // setCallback or setTapeWidthCallback is the one given to this job.
        _printController.setTapeWidthDelegate(tapeWidthListener);

        // 印刷開始
        _printController.doPrint(parameter);
    }

    /**
     * Bitmapをラベルに印刷します。印刷単位は1部単位です。
     *
     * @param image
     *            印刷するBitmap
     * @param parameter
     *            印刷パラメータ
     */
    public void doPrint(Bitmap image, Map<String, Object> parameter) {
        // Wraps the single image in a one-element list and prints one copy through the shared
        // Bitmap path with no provider.
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        list.add(image);
        doPrint(null, parameter, list, 1);
    }

    /**
     * Bitmapをラベルに印刷します。n部印刷可能です。
     *
     * @param image
     *            印刷するBitmap
     * @param parameter
     *            印刷パラメータ
     * @param copies
     *            部数
     */
    public void doPrint(Bitmap image, Map<String, Object> parameter, int copies) {
        // Same wrapping as above but with the caller's copy count.
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        list.add(image);
        doPrint(null, parameter, list, copies);
    }

    /**
     * 複数枚のBitmapをラベルに印刷します。印刷単位は1部単位です。
     *
     * @param images
     *            印刷するBitmapを複数枚ArrayListにまとめたもの
     * @param parameter
     *            印刷パラメータ
     */
    public void doPrint(ArrayList<Bitmap> images, Map<String, Object> parameter) {
        // Delegates with a null provider and one copy.
        doPrint(null, parameter, images, 1);
    }

    /**
     * 複数枚のBitmapをラベルに印刷します。部数を指定可能です。
     *
     * @param images
     *            印刷するBitmapを複数枚ArrayListにまとめたもの
     * @param parameter
     *            印刷パラメータ
     * @param copies
     *            部数
     */
    public void doPrint(ArrayList<Bitmap> images, Map<String, Object> parameter, int copies) {
        // Delegates with a null provider and the caller's copy count.
        doPrint(null, parameter, images, copies);
    }

    /**
     * Bitmapをラベルに印刷します。印刷単位は1部単位です。
     *
     * @param provider
     * @param parameter
     *            印刷パラメータ
     * @param image
     *            印刷するBitmap
     */
    public void doPrint(LWPrintDataProvider provider, final Map<String, Object> parameter, Bitmap image) {
        // Same as the single-image overload above but keeps the caller's provider.
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        list.add(image);
        doPrint(provider, parameter, list, 1);
    }

    /**
     * Bitmapをラベルに印刷します。n部印刷可能です。
     *
     * @param provider
     *            印刷データを供給するクラス
     * @param parameter
     *            印刷パラメータ
     * @param images
     *            印刷データ
     * @param copies 印刷部
     */
    public void doPrint(LWPrintDataProvider provider, final Map<String, Object> parameter,
                        ArrayList<Bitmap> images, int copies) {
        // パラメータがnullか、すでに印刷中なら印刷しない
        if ((parameter == null) || (_printController.isPrinting() == true)) {
            // Same silent refusal as the form path when parameter is null or printing is in
            // progress.
            return;
        }

        this.provider = provider;

        LWPrintDotbydotDraw drawMethod;

        // The dot-by-dot drawer receives the images and copy count directly; this method does not
        // check the list for null or empty before handing it on.
        drawMethod = new LWPrintDotbydotDraw(provider, images, copies);

        // Same Integer-only width read and fallback to 5 outside 1 to 12 as the form path.
        int tapeWidth = 0;
        if (parameter.containsKey("ParameterKeyTapeWidth")) {
            Object object = parameter.get("ParameterKeyTapeWidth");
            if (object instanceof Integer) {
                tapeWidth = (Integer)object;
            }
        }
        drawMethod.setTapeWidth(tapeWidth);

        if (drawMethod.getTapeWidth() < 1 ||
                drawMethod.getTapeWidth() > 12) {
            drawMethod.setTapeWidth(5);
        }

        // Unlike the form path, only width, resolution and model number are set on this drawer; no
        // tape kind or package flag is passed.
        drawMethod.setResolution(getResolution());
        drawMethod.setModelNumber(getModelNumber());

        // Drawクラスを指定
        _printController.setDrawCallback(drawMethod);

        // デリゲートのセット
        _printController.setDelegate(listener);

        _printController.setTapeWidthDelegate(tapeWidthListener);

        // 印刷開始
        _printController.doPrint(parameter);
    }

    /**
     * Bitmapをラベルに印刷します。
     *
     * @param image    印刷するBitmap
     * @param parameter 印刷パラメータ
     */
    public void doPrintImage(Bitmap image, final Map<String, Object> parameter) {
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        list.add(image);
        // Passes 0 as the copy count, whereas the single-image doPrint overload passes 1.
        doPrintImage(null, parameter, list, 0);
    }

    /**
     * Bitmapをラベルに印刷します。
     *
     * @param image    印刷するBitmap
     * @param parameter 印刷パラメータ
     * @param copies ラベル印刷部数
     */
    public void doPrintImage(Bitmap image, final Map<String, Object> parameter, int copies) {
        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        list.add(image);
        doPrintImage(null, parameter, list, copies);
    }

    /**
     * 複数枚のBitmapをラベルに印刷します。
     *
     * @param images    印刷するBitmapのArrayList
     * @param parameter 印刷パラメータ
     */
    public void doPrintImage(ArrayList<Bitmap> images, final Map<String, Object> parameter) {
        // Also passes 0 copies when no count is given.
        doPrintImage(null, parameter, images, 0);
    }

    /**
     * 複数枚のBitmapをラベルに印刷します。
     *
     * @param images    印刷するBitmapのArrayList
     * @param parameter 印刷パラメータ
     * @param copies ラベル印刷部数
     */
    public void doPrintImage(ArrayList<Bitmap> images, final Map<String, Object> parameter, int copies) {
        doPrintImage(null, parameter, images, copies);
    }

    /**
     * Bitmapをラベルに印刷します。
     *
     * @param provider
     * @param parameter 印刷パラメータ
     * @param image    印刷するBitmap
     */
    public void doPrintImage(LWPrintDataProvider provider, final Map<String, Object> parameter, Bitmap image) {

        ArrayList<Bitmap> list = new ArrayList<Bitmap>();
        list.add(image);

        // Keeps the provider and, like the other doPrintImage overloads without a count, passes 0
        // copies.
        doPrintImage(provider, parameter, list, 0);
    }

    /**
     * 複数枚のBitmapをラベルに印刷します。
     *
     * @param provider
     * @param parameter 印刷パラメータ
     * @param images    印刷するBitmapのArrayList
     * @param copies ラベル印刷部数
     */
    public void doPrintImage(LWPrintDataProvider provider, final Map<String, Object> parameter,
                             ArrayList<Bitmap> images, int copies) {

        // パラメータがnullか、すでに印刷中なら印刷しない
        if ((parameter == null) || (_printController.isPrinting() == true)) {
            // Same silent refusal when parameter is null or a job is running.
            return;
        }

        this.provider = provider;

        LWPrintDotbydotDraw2 drawMethod;

        // Uses LWPrintDotbydotDraw2 instead of LWPrintDotbydotDraw; the setup and start-up steps
        // are otherwise the same as in doPrint with images.
        drawMethod = new LWPrintDotbydotDraw2(provider, images, copies);

        int tapeWidth = 0;
        if (parameter.containsKey("ParameterKeyTapeWidth")) {
            Object object = parameter.get("ParameterKeyTapeWidth");
            if (object instanceof Integer) {
                tapeWidth = (Integer)object;
            }
        }
        drawMethod.setTapeWidth(tapeWidth);

        if (drawMethod.getTapeWidth() < 1 ||
                drawMethod.getTapeWidth() > 12) {
            drawMethod.setTapeWidth(5);
        }

        drawMethod.setResolution(getResolution());
        drawMethod.setModelNumber(getModelNumber());

        // Drawクラスを指定
        _printController.setDrawCallback(drawMethod);

        // デリゲートのセット
        _printController.setDelegate(listener);

        _printController.setTapeWidthDelegate(tapeWidthListener);

        // 印刷開始
        _printController.doPrint(parameter);
    }

    /**
     * バイト配列の画像データをラベルに印刷します。
     *
     * @param image    画像データ
     * @param parameter 印刷パラメータ
     * @param copies ラベル印刷部数
     */
    public void doPrintLabelImage(byte[] image, final Map<String, Object> parameter, int copies) {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.add(image);
        // Wraps the byte array in a one-element list and prints with no provider.
        doPrintLabelImage(null, parameter, list, copies);
    }

    /**
     * バイト配列の画像データをラベルに印刷します。印刷単位は1部単位です。
     *
     * @param image    画像データ
     * @param parameter 印刷パラメータ
     */
    public void doPrintLabelImage(byte[] image, final Map<String, Object> parameter) {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.add(image);
        // Defaults to one copy, unlike the doPrintImage overloads without a count.
        doPrintLabelImage(null, parameter, list, 1);
    }

    /**
     * 複数のバイト配列の画像データをラベルに印刷します。
     *
     * @param images    画像データのArrayList
     * @param parameter 印刷パラメータ
     * @param copies ラベル印刷部数
     */
    public void doPrintLabelImage(ArrayList<byte[]> images, final Map<String, Object> parameter, int copies) {
        doPrintLabelImage(null, parameter, images, copies);
    }

    /**
     * 複数のバイト配列の画像データをラベルに印刷します。印刷単位は1部単位です。
     *
     * @param images    画像データのArrayList
     * @param parameter 印刷パラメータ
     */
    public void doPrintLabelImage(ArrayList<byte[]> images, final Map<String, Object> parameter) {
        // Delegates with a null provider and one copy.
        doPrintLabelImage(null, parameter, images, 1);
    }


    /**
     * 複数のバイト配列の画像データをラベルに印刷します。
     *
     * @param provider
     * @param parameter 印刷パラメータ
     * @param images    画像データのArrayList
     * @param copies ラベル印刷部数
     */
    public void doPrintLabelImage(LWPrintDataProvider provider, final Map<String, Object> parameter,
                             ArrayList<byte[]> images, int copies) {

        // パラメータがnullか、すでに印刷中なら印刷しない
        if ((parameter == null) || (_printController.isPrinting() == true)) {
            // Same silent refusal when parameter is null or a job is running.
            return;
        }

        this.provider = provider;

        LWPrintDotbydotDrawFromByteArray drawMethod;

        // Byte arrays go to LWPrintDotbydotDrawFromByteArray; width, resolution and model number
        // are set the same way as on the Bitmap paths.
        drawMethod = new LWPrintDotbydotDrawFromByteArray(provider, images, copies);

        int tapeWidth = 0;
        if (parameter.containsKey("ParameterKeyTapeWidth")) {
            Object object = parameter.get("ParameterKeyTapeWidth");
            if (object instanceof Integer) {
                tapeWidth = (Integer)object;
            }
        }
        drawMethod.setTapeWidth(tapeWidth);

        if (drawMethod.getTapeWidth() < 1 ||
                drawMethod.getTapeWidth() > 12) {
            drawMethod.setTapeWidth(5);
        }

        drawMethod.setResolution(getResolution());
        drawMethod.setModelNumber(getModelNumber());

        // Drawクラスを指定
        _printController.setDrawCallback(drawMethod);

        // デリゲートのセット
        _printController.setDelegate(listener);

        _printController.setTapeWidthDelegate(tapeWidthListener);

        // 印刷開始
        _printController.doPrint(parameter);
    }

    /**
     * LWPrintData及びLWPrintPageをBitmapに変換します。
     *
     * @param provider
     * @param parameter
     *            印刷パラメータ
     * @return プレビュー画像
     */
    public Bitmap getLabelImage(LWPrintDataProvider provider, final Map<String, Object> parameter) {
        // Passes -1 as the page to the full overload.
        return getLabelImage(provider, parameter, -1);
    }

    /**
     * LWPrintDataOrLWPrintPageをBitmapに変換します。
     *
     * @param provider
     * @param parameter
     *            印刷パラメータ
     * @param page
     *            取得するページ数
     * @return プレビュー画像
     */
    public Bitmap getLabelImage(LWPrintDataProvider provider, final Map<String, Object> parameter,
                                final int page) {

        // 印刷パラメータがnullのときは取得しない
        if ((parameter == null)) {
            // Returns null rather than an image when parameter is null; unlike the print paths,
            // there is no check for a job in progress.
            return null;
        }

        this.provider = provider;

        // Builds the same form drawer as doPrint, but sets no tape kind or package flag.
        LWPrintFormDraw draw;

        // 描画クラスのインスタンスを生成する
        draw = new LWPrintFormDraw(provider);

        int tapeWidth = 0;
        if (parameter.containsKey("ParameterKeyTapeWidth")) {
            Object object = parameter.get("ParameterKeyTapeWidth");
            if (object instanceof Integer) {
                tapeWidth = (Integer) object;
            }
        }
        draw.setTapeWidth(tapeWidth);

        if ((draw.getTapeWidth() < 1) || (draw.getTapeWidth() > 12)) {
            draw.setTapeWidth(5);
        }

        // 解像度をセットする
        draw.setResolution(getResolution());

        // 機種情報をセットする
        draw.setModelNumber(getModelNumber());

        // 印刷コントローラに設定する
        _printController.setDrawCallback(draw);

        // デリゲートのセット
        _printController.setDelegate(listener);

        _printController.setTapeWidthDelegate(tapeWidthListener);

        // プレビュー画像を取得する
        return _printController.getPreviewImage(page);
    }

    /**
     * LWPrintDataOrLWPrintPageをBitmapに変換します。
     *
     * @param provider
     * @param parameter
     *            印刷パラメータ
     * @return プレビュー画像
     */
    public List<Bitmap> getLabelImages(LWPrintDataProvider provider, final Map<String, Object> parameter) {
        // 印刷パラメータがnullのときは取得しない
        if ((parameter == null)) {
            // A null parameter gives null rather than an empty list.
            return null;
        }

        this.provider = provider;

        LWPrintFormDraw draw;

        // 描画クラスのインスタンスを生成する
        draw = new LWPrintFormDraw(provider);

        int tapeWidth = 0;
        if (parameter.containsKey("ParameterKeyTapeWidth")) {
            Object object = parameter.get("ParameterKeyTapeWidth");
            if (object instanceof Integer) {
                tapeWidth = (Integer) object;
            }
        }
        draw.setTapeWidth(tapeWidth);

        if ((draw.getTapeWidth() < 1) || (draw.getTapeWidth() > 12)) {
            draw.setTapeWidth(5);
        }

        // 解像度をセットする
        draw.setResolution(getResolution());

        // 機種情報をセットする
        draw.setModelNumber(getModelNumber());

        // 印刷コントローラに設定する
        _printController.setDrawCallback(draw);

        // デリゲートのセット
        _printController.setDelegate(listener);

        _printController.setTapeWidthDelegate(tapeWidthListener);

        // プレビュー画像を取得する
        return _printController.getPreviewImages();
    }

    /**
     * テープフィードを開始します。
     *
     * @param mm
     *            テープ送り量
     */
    public void doTapeFeed(int mm) {

        // デリゲートのセット
        _printController.setDelegate(listener);

        // Delegates are passed again before each controller operation so the controller holds the
        // listeners currently set on this object.
        _printController.setTapeWidthDelegate(tapeWidthListener);

        // The feed amount is passed on without a range or sign check.
        _printController.doTapeFeed(mm);

        return;
    }

    /**
     * 一時中断している印刷を再開します。
     */
    public void resumeOfPrint() {

        // デリゲートのセット
        _printController.setDelegate(listener);

        _printController.setTapeWidthDelegate(tapeWidthListener);

        // Resume goes through the same delegate refresh as feed and cancel.
        _printController.resumeOfPrint();

        return;
    }

    /**
     * プリンタの印刷をキャンセルします。
     */
    public void cancelPrint() {

        // デリゲートのセット
        _printController.setDelegate(listener);

        _printController.setTapeWidthDelegate(tapeWidthListener);

        // Cancel likewise refreshes the delegates first.
        _printController.cancelPrint();

        return;
    }

    /**
     * プリンタのステータスを取得します。
     *
     * @return プリンタステータス
     */
    public Map<String, Integer> fetchPrinterStatus() {
        // Holds this object's lock for the whole status query, so a concurrent
        // getPageNumberOfPrinting or getDeviceInformation waits until it returns.
        synchronized (this) {
            return _printController.fetchPrinterStatus();
        }
    }

    /**
     * デバイス情報を取得します。
     *
     * @return デバイス情報
     */
    public Map<String, String> getDeviceInformation() {
        synchronized (this) {
            return _printController.getDeviceInformation();
        }
    }

    /**
     * プリンタのステータスからテープ幅を取得します。
     *
     * @return テープ幅を示す数値
     */
    public int getTapeWidthFromStatus(Map<String, Integer> status) {


        // -2 marks a missing value and lies below the accepted range, so a missing or null
        // StatusKeyTapeWidth ends up as 0.
        int tapeWidth = -2;

        if(status != null && status.containsKey("StatusKeyTapeWidth") && status.get("StatusKeyTapeWidth") != null){
            tapeWidth = status.get("StatusKeyTapeWidth").intValue();
        }

        // Values from -1 to 12 pass through and anything else becomes 0, e.g. -2 gives 0, -1 stays
        // -1 and 13 gives 0.
        if (tapeWidth < -1 ||
                tapeWidth > 12) {
            tapeWidth = 0;
        }

        LWPrintLogger.d(TAG, "getTapeWidthFromStatus(): " + tapeWidth);

        return tapeWidth;
    }

    /**
     * プリンタのステータスからテープ種を取得します。
     *
     * @return 種類
     */
    public int getTapeKindFromStatus(Map<String, Integer> status) {

        int tapeKind;

        // Big roll and mini roll report the tape kind under different keys, BTK and TR.
        if (isBigroll(status)) {
            //ビッグロール
            if(status != null && status.containsKey("BTK") && status.get("BTK") != null){
                // Known BTK codes are translated through TAPE_KIND_STATUS_TO_BIGROLL, e.g. 0x02
                // gives 0xca (202); an unlisted code is returned unchanged.
                tapeKind = TAPE_KIND_STATUS_TO_BIGROLL.containsKey(status.get("BTK")) ? TAPE_KIND_STATUS_TO_BIGROLL.get(status.get("BTK")) : status.get("BTK");
            } else {
                // ビッグロールだが、テープがない
                tapeKind = 0;
            }
        } else {
            // ミニロール
            if(status != null && status.containsKey("TR") && status.get("TR") != null){
                tapeKind = status.get("TR");
                // A TR of 255 is reported as -1; every other TR value is returned as is.
                if (tapeKind == 255) {
                    tapeKind = -1;
                }
            } else {
                // ミニロールだが、テープがない
                tapeKind = 0;
            }

        }

        LWPrintLogger.d(TAG, "getTapeKindFromStatus(): " + tapeKind);

        return tapeKind;
    }

    /**
     * プリンタのステータスからデバイスエラー情報を取得します。
     *
     * @return デバイスエラー情報を示す数値
     */
    public int getDeviceErrorFromStatus(Map<String, Integer> status) {

        // The controller is asked twice, once for the log line and once for the return value.
        LWPrintLogger.d(TAG, "getDeviceErrorFromStatus(): " + _printController.getDeviceErrorFromStatus(status));

        return _printController.getDeviceErrorFromStatus(status);
    }

    /**
     * 印刷対応しているテープ種を取得します。
     *
     * @return 種類のリスト
     */
    public List<Integer> getKindOfTape() {

        // An empty model name is used when there is no printer information or usbmdl entry.
        String modelName = "";
        if (_printerInfo != null && _printerInfo.containsKey("usbmdl") && _printerInfo.get("usbmdl") != null) {
            modelName = _printerInfo.get("usbmdl");
        }

        LWPrintProductInformation info = new LWPrintProductInformation();
        Map<String, String> infoMap = info.getInformation(modelName);

        // テープ種
        String productKind = null;
        if (infoMap != null) {
            productKind = infoMap.get("Kind of Tape");
        }

        List<Integer> list = new ArrayList<Integer>();

        // The entry is a comma-separated list and items that fail Integer.valueOf are dropped,
        // e.g. "1,2,x" gives [1, 2]; " 2" with a leading space is dropped too, since valueOf does
        // not trim.
        if (productKind != null) {
            String[] kinds = productKind.split(",");

            for (int i = 0; i < kinds.length; ++i) {
                try {
                    list.add(Integer.valueOf(kinds[i]));
                } catch (NumberFormatException e) {
                    // 数値でない項目は無視する
                }
            }
        }

        // Returns an empty list, never null, when the model or its entry is unknown.
        return list;
    }

    /**
     * 現在の印刷対象プリンタのモデル名を返します。
     *
     * @return モデル名を示す文字列
     */
    public String getModelName() {
        // Null until setPrinterInformation supplies information; otherwise the usbmdl value, which
        // may itself be null.
        if (_printerInfo != null) {
            return _printerInfo.get("usbmdl");
        }

        return null;
    }

    /**
     * 現在の印刷対象プリンタの解像度を返します。
     *
     * @return 解像度を示す数値
     */
    public int getResolution() {
        String modelName = "";

        if (_printerInfo != null && _printerInfo.containsKey("usbmdl") && _printerInfo.get("usbmdl") != null) {
            modelName = _printerInfo.get("usbmdl");
        }

        // 360 is kept when there is no Resolution entry or it is not an integer, e.g. "300" gives
        // 300 and "abc" gives 360.
        int resolution = 360;

        LWPrintProductInformation info = new LWPrintProductInformation();
        Map<String, String> infoMap = info.getInformation(modelName);

        // 解像度
        String productResolution = null;
        if (infoMap != null) {
            productResolution = infoMap.get("Resolution");
        }

        if (productResolution != null) {
            try {
                resolution = Integer.parseInt(productResolution);
            } catch (NumberFormatException e) {
                resolution = 360;
            }
        }

        LWPrintLogger.d(TAG, "getResolution(): " + resolution);

        return resolution;
    }

    /**
     * 現在の印刷対象プリンタが半切を対応しているか否かを返します。
     *
     * @return 半切を行うことが可能な場合はtrue、不可能な場合はfalseを返します。
     */
    public boolean isSupportHalfCut() {
        String modelName = "";

        if (_printerInfo != null && _printerInfo.containsKey("usbmdl") && _printerInfo.get("usbmdl") != null) {
            modelName = _printerInfo.get("usbmdl");
        }

        boolean isSupport = false;

        LWPrintProductInformation info = new LWPrintProductInformation();
        Map<String, String> infoMap = info.getInformation(modelName);

        // 半切対応
        String productSupport = null;
        if (infoMap != null) {
            productSupport = infoMap.get("Halfcut");

            if (productSupport != null) {
                // Only a Halfcut value equal to YES ignoring case, such as "yes", gives true; a
                // missing model, a missing entry or any other text gives false.
                if ("YES".equalsIgnoreCase(productSupport)) {
                    isSupport = true;
                }
            }
        }

        LWPrintLogger.d(TAG, "isSupportHalfCut(): " + isSupport);

        return isSupport;
    }

    /**
     * 現在の印刷対象プリンタが印刷速度変更に対応しているか否かを返します。
     *
     */
    public boolean isPrintSpeedSupport() {
        String modelName = "";

        if (_printerInfo != null && _printerInfo.containsKey("usbmdl") && _printerInfo.get("usbmdl") != null) {
            modelName = _printerInfo.get("usbmdl");
        }

        boolean isSupport = false;

        LWPrintProductInformation info = new LWPrintProductInformation();
        Map<String, String> infoMap = info.getInformation(modelName);

        String productSupport = null;
        if (infoMap != null) {
            productSupport = infoMap.get("LowSpeed");

            if (productSupport != null) {
                // Same rule as isSupportHalfCut, applied to the LowSpeed entry.
                if ("YES".equalsIgnoreCase(productSupport)) {
                    isSupport = true;
                }
            }
        }

        LWPrintLogger.d(TAG, "isPrintSpeedSupport(): " + isSupport);

        return isSupport;
    }

    // テープカラーから色を抜き出す
    public Map<String, Integer> getTapeColorFromStatus(Map<String, Integer> status){

        Map<String, Integer> result = new HashMap<String, Integer>();

        // Big roll color is packed in BTR as one 32-bit value with red in the top byte and alpha
        // in the low byte: 0x11223344 gives R 0x11, G 0x22, B 0x33, A 0x44.
        if(isBigroll(status) && status.containsKey("BTR")){
            // ビッグロール
            Integer btr = status.get("BTR");
            result.put(LWPrintTapeColorRed, (btr >> 24) & 0xFF);
            result.put(LWPrintTapeColorGreen, (btr >> 16) & 0xFF);
            result.put(LWPrintTapeColorBlue, (btr >> 8) & 0xFF);
            result.put(LWPrintTapeColorAlpha, (btr) & 0xFF);

        } else {
            // ミニロール

            Integer key = 0xff;
            // key starts at 0xff, which RIBBON_TAPE_COLOR_MAP lacks, so the last branch below
            // always ends in the opaque white fallback.
            Map<Integer, Integer[]> colorMap;

            // When T8S has bit 0x10 clear, its low four bits select the color, e.g. T8S 0x29 gives
            // key 0x09; codes 0x07 and 0x0f have no entry and fall back to white.
            if(status.containsKey("T8S") &&
                    ((status.get("T8S") & 0x10) == 0)) {
                colorMap = RIBBON_TAPE_COLOR_MAP;
                key = (status.get("T8S") & 0xf);
            } else if (getTapeWidthFromStatus(status) == 1) {
                colorMap = RIBBON_TAPE_4MM_COLOR_MAP;
                if (status.containsKey("T8S")) {
                    key = (status.get("T8S") & 0x26);
                } else {
                    key = 0;
                }
            } else {
                colorMap = RIBBON_TAPE_COLOR_MAP;
            }

            // Each color array holds red, green, blue and alpha at indexes 0 to 3.
            if(colorMap.containsKey(key)) {
                Integer[] color = colorMap.get(key);
                result.put(LWPrintTapeColorRed, color[0]);
                result.put(LWPrintTapeColorGreen, color[1]);
                result.put(LWPrintTapeColorBlue, color[2]);
                result.put(LWPrintTapeColorAlpha, color[3]);

            } else {
                // 見つからなかったので不透明な白

                result.put(LWPrintTapeColorRed, 0xff);
                result.put(LWPrintTapeColorGreen, 0xff);
                result.put(LWPrintTapeColorBlue, 0xff);
                result.put(LWPrintTapeColorAlpha, 0xff);
            }
        }

        return result;
    }

    /**
     * Returns the ink color as an RGBA map: from BRR on a big roll, from the upper bits of T8S on
     * a mini roll, and opaque black when nothing matches.
     */
    public Map<String, Integer> getRibbonColorFromStatus(Map<String, Integer> status){
        Map<String, Integer> result = new HashMap<String, Integer>();

        // BRR is unpacked byte by byte in the same way as BTR in getTapeColorFromStatus.
        if(isBigroll(status) && status.containsKey("BRR")){
            // ビッグロール
            Integer brr = status.get("BRR");
            result.put(LWPrintTapeColorRed, (brr >> 24) & 0xFF);
            result.put(LWPrintTapeColorGreen, (brr >> 16) & 0xFF);
            result.put(LWPrintTapeColorBlue, (brr >> 8) & 0xFF);
            result.put(LWPrintTapeColorAlpha, (brr) & 0xFF);

        } else {
            // ミニロール

            Integer key = 0xf;

            // Ink is read from T8S only when its bit 0x10 is clear; otherwise key stays 0xf, which
            // RIBBON_INK_COLOR_MAP lacks, so the result is black.
            if(status.containsKey("T8S") &&
                    ((status.get("T8S") & 0x10) == 0)) {
                // A width-1 tape always reports opaque black ink and returns before any table
                // lookup.
                if (getTapeWidthFromStatus(status) == 1) {
                    result.put(LWPrintTapeColorRed, 0x0);
                    result.put(LWPrintTapeColorGreen, 0x0);
                    result.put(LWPrintTapeColorBlue, 0x0);
                    result.put(LWPrintTapeColorAlpha, 0xff);
                    return result;
                } else {
                    // The high four bits select the ink, e.g. T8S 0x89 gives key 0x80; with bit
                    // 0x10 clear here, 0x60 and 0xe0 are the reachable keys with no entry, and
                    // they fall back to black.
                    key = (status.get("T8S") & 0xf0);
                }
            }

            if(RIBBON_INK_COLOR_MAP.containsKey(key)) {
                Integer[] color = RIBBON_INK_COLOR_MAP.get(key);
                result.put(LWPrintTapeColorRed, color[0]);
                result.put(LWPrintTapeColorGreen, color[1]);
                result.put(LWPrintTapeColorBlue, color[2]);
                result.put(LWPrintTapeColorAlpha, color[3]);

            } else {
                // 見つからなかったので ブラック

                result.put(LWPrintTapeColorRed, 0x0);
                result.put(LWPrintTapeColorGreen, 0x0);
                result.put(LWPrintTapeColorBlue, 0x0);
                result.put(LWPrintTapeColorAlpha, 0xff);
            }

        }

        return result;
    }

    /**
     * Turns TS into two 0/1 flags, bit 0x20 for TapeSwitchKeyMagnet and bit 0x10 for
     * TapeSwitchKeyBigroll; returns null when TS is absent.
     */
    public Map<String, Integer> getTapeSwitchFromStatus(Map<String, Integer> status) {

        Map<String, Integer> result = null;

        if (status.containsKey("TS")) {
            Integer ts = status.get("TS");
            result = new HashMap<String, Integer>();
            result.put("TapeSwitchKeyMagnet", (ts & 0x20) == 0 ? 0 : 1);
            result.put("TapeSwitchKeyBigroll", (ts & 0x10) != 0 ? 1 : 0);
        }
        return result;
    }

    /**
     * Decodes cut, density, speed, mirror and winder settings from BO, BPD and BPS on a big roll,
     * or from T8O on a mini roll.
     */
    public Map<String, Integer> getTapeOptionFromStatus(Map<String, Integer> status) {

        boolean isBigroll = isBigroll(status);

        if (isBigroll) {
            // All three big roll keys must be present, or the result is null.
            if (!(status.containsKey("BO") &&
                    status.containsKey("BPD") &&
                    status.containsKey("BPS"))) {
                return null;
            }
            Map<String, Integer> result = new HashMap<String, Integer>();

            Integer bo = status.get("BO");
            Integer bPd = status.get("BPD");
            Integer bPs = status.get("BPS");

            result.put("TapeOptionKeyFullCut", (bo & 0x0004) == 0 ? 0 : 1);
            result.put("TapeOptionKeyHalfCut", (bo & 0x0002) == 0 ? 0 : 1);
            result.put("TapeOptionKeyDensity", bPd);
            // BPS 0 maps to speed 1, BPS 1 to 2 and any other value to 0; BPD density is passed
            // through unchanged.
            result.put("TapeOptionKeyPrintSpeed", bPs == 0 ? 1 : (bPs == 1 ? 2 : 0));
            result.put("TapeOptionKeyMirror", (bo & 0x0008) == 0 ? 0 : 1);
            result.put("TapeOptionKeyWinder", (bo & 0x0001) == 0 ? 0 : 1);
            return result;
        } else if (!status.containsKey("T8O")) {
            return null;
        }

        Map<String, Integer> result = new HashMap<String, Integer>();

        Integer t8O = status.get("T8O");
        result.put("TapeOptionKeyFullCut", (t8O & 0x20) == 0 ? 0 : 1);
        result.put("TapeOptionKeyHalfCut", (t8O & 0x10) == 0 ? 0 : 1);
        // Mini roll density has only two outcomes: bit 0x08 gives 3, otherwise 0.
        result.put("TapeOptionKeyDensity", (t8O & 0x08) == 0 ? 0 : 3);
        result.put("TapeOptionKeyMirror", (t8O & 0x02) == 0 ? 0 : 1);
        result.put("TapeOptionKeyWinder", (t8O & 0x01) == 0 ? 0 : 1);
        // Speed is 2 when bit 2 is clear and bit 6 is set, otherwise bit 2 itself, e.g. 0x40 gives
        // 2, 0x44 gives 1 and 0x00 gives 0.
        result.put("TapeOptionKeyPrintSpeed", (((t8O >> 2) & 0x1) == 0) && (((t8O >> 6) & 0x1) == 1) ? 2: (t8O >> 2) & 0x1);

        return result;
    }

    /**
     * プリンタのステータスからテープの情報を取得します。<br>
     * 本メソッドはraw情報そのままを返しているので、変換が必要な場合があります。
     *
     * @return テープの詳細情報を示す数値
     */
    public int getTapeInformationFromStatus(Map<String, Integer> status) {

        int tapeInfo = 0;

        if (status != null && status.containsKey("T8S")) {
            // Raw T8S is returned unconverted; the result is 0 when status is null or lacks T8S.
            tapeInfo = status.get("T8S");
        }

        LWPrintLogger.d(TAG, "getTapeInformationFromStatus(): " + tapeInfo);

        return tapeInfo;
    }

    /**
     * プリンタのステータスがビッグロールを示しているか否かを取得します。<br>
     *
     * @return ビッグロールの場合はtrue、そうでない場合はfalseを返します。
     */
    public boolean isBigroll(Map<String, Integer> status) {
        // A null status or missing BR key reads as mini roll; only BR equal to 1 means big roll.
        return status != null && status.containsKey("BR") && status.get("BR").intValue() == 1;
    }

    /**
     * 紙テープ巻取装置が有効か否かのStatus情報を取得します。
     *
     * @return 紙テープ巻取装置が有効の場合はtrue、そうでない場合はfalseを返します。
     */
    public boolean isTapeWinder(Map<String, Integer> status) {
        // Only TWS equal to 1 counts as enabled; a missing key gives false.
        return status.containsKey("TWS") && status.get("TWS").intValue() == 1;
    }

    /**
     * プリンタのステータスからビッグロールのテープ長を取得します。<br>
     *
     * @return ビッグロールのテープ長を示す数値
     */
    public int getBigrollTapeLengthFromStatus(Map<String, Integer> status) {

        // ビッグロールのテープ長
        if(status.containsKey("BTLM")){
            // BTLM is returned as stored, and 0 when the key is absent.
            return status.get("BTLM");
        } else {
            return 0;
        }
    }

    /**
     * プリンタのステータスからビッグロールの使用済みテープ長を取得します。<br>
     *
     * @return ビッグロールの使用済みテープ長を示す数値
     */
    public int getBigrollTapeUsageLengthFromStatus(Map<String, Integer> status) {

        // ビッグロールの使用済みテープ長
        if(status.containsKey("BTUL")){
            // BTUL is returned as stored, and 0 when the key is absent.
            return status.get("BTUL");
        } else {
            return 0;
        }
    }

    /**
     * 指定したテープ幅に対する印字可能領域の取得用
     */
    public int getPrintableSizeFromTape(int tapeWidth){

        // Depends on the current printer through getResolution and getModelNumber, so the answer
        // for the same width can change after setPrinterInformation.
        return (int)(LWPrintProductInformation.getPrintableSize(tapeWidth, getResolution(), getModelNumber()));
    }

    /**
     * オブジェクト種別を設定します。
     */
    public void setObjectType(Set<LWPrintObjectType> objectType) {

        _printController.setObjectType(objectType);
    }

    /**
     * 現在の印刷対象プリンタの機種情報を返します。
     *
     * @return 機種情報
     */
    public int getModelNumber() {
        String modelName = "";

        if (_printerInfo != null && _printerInfo.containsKey("usbmdl") && _printerInfo.get("usbmdl") != null) {
            modelName = _printerInfo.get("usbmdl");
        }

        // LW-1000P's number is used when the model is unknown, has no Model Number entry, or that
        // entry is not a number.
        int modelNumber = LWPrintModelNumber.ModelNumberLW1000P;

        LWPrintProductInformation info = new LWPrintProductInformation();
        Map<String, String> infoMap = info.getInformation(modelName);

        // 機種番号
        String productNumber = null;
        if (infoMap != null) {
            productNumber = infoMap.get("Model Number");
        }

        // A numeric entry replaces the fallback, e.g. "12" gives 12, while "x" keeps it.
        if (productNumber != null) {
            try {
                modelNumber = Integer.parseInt(productNumber);
            } catch (NumberFormatException e) {
                modelNumber = LWPrintModelNumber.ModelNumberLW1000P;
            }
        }

        LWPrintLogger.d(TAG, "getModelNumber(): " + modelNumber);

        return modelNumber;
    }

    /**
     * Keyed by the high four bits of T8S as used in getRibbonColorFromStatus, with values in red,
     * green, blue, alpha order; Collectors.toMap throws IllegalStateException on a duplicate key,
     * so adding a repeated key would fail class initialization.
     */
    private static final Map<Integer, Integer[]> RIBBON_INK_COLOR_MAP = Collections.unmodifiableMap(Stream.of(
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x00, new Integer[]{ 0x00, 0x00, 0x00, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x80, new Integer[]{ 0xff, 0x48, 0x48, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x40, new Integer[]{ 0x6b, 0x8f, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0xc0, new Integer[]{ 0xff, 0xff, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x20, new Integer[]{ 0xda, 0xda, 0xda, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0xa0, new Integer[]{ 0xdc, 0xdc, 0x00, 0xff })
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

    /**
     * Keyed by the low four bits of T8S; 14 of the 16 possible keys are present, and the same
     * duplicate-key rule applies.
     */
    private static final Map<Integer, Integer[]> RIBBON_TAPE_COLOR_MAP = Collections.unmodifiableMap(Stream.of(
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x09, new Integer[]{ 0xff, 0xff, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x08, new Integer[]{ 0xff, 0xff, 0x00, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x04, new Integer[]{ 0xff, 0x48, 0x48, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x0c, new Integer[]{ 0x6b, 0x8f, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x02, new Integer[]{ 0xd4, 0xf0, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x0a, new Integer[]{ 0x00, 0xb9, 0x7a, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x06, new Integer[]{ 0xff, 0xaa, 0x00, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x0e, new Integer[]{ 0xc6, 0x6b, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x01, new Integer[]{ 0xda, 0xda, 0xda, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x00, new Integer[]{ 0x00, 0x00, 0x00, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x05, new Integer[]{ 0xff, 0x6b, 0xc6, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x0d, new Integer[]{ 0xb6, 0xb6, 0xb6, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x03, new Integer[]{ 0xdc, 0xdc, 0x00, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x0b, new Integer[]{ 0x50, 0x32, 0x00, 0xff })
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

    /**
     * Keyed by the T8S bits under mask 0x26 for width-1 tape; all eight combinations of those bits
     * are present.
     */
    private static final Map<Integer, Integer[]> RIBBON_TAPE_4MM_COLOR_MAP = Collections.unmodifiableMap(Stream.of(
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x00, new Integer[]{ 0xff, 0xff, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x20, new Integer[]{ 0xff, 0xff, 0x00, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x04, new Integer[]{ 0xd4, 0xf0, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x24, new Integer[]{ 0xff, 0x48, 0x48, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x02, new Integer[]{ 0x6b, 0x8f, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x22, new Integer[]{ 0x00, 0xb9, 0x7a, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x06, new Integer[]{ 0xff, 0xff, 0xff, 0xff }),
            new AbstractMap.SimpleImmutableEntry<Integer, Integer[]>(0x26, new Integer[]{ 0xff, 0xff, 0xff, 0xff })
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

    /**
     * Maps a big roll BTK code to the tape kind returned by getTapeKindFromStatus; codes not
     * listed pass through there unchanged.
     */
    private static final Map<Integer, Integer> TAPE_KIND_STATUS_TO_BIGROLL = Collections.unmodifiableMap(Stream.of(
            new AbstractMap.SimpleImmutableEntry<>(0x01, 0x00c9),
            new AbstractMap.SimpleImmutableEntry<>(0x02, 0x00ca),
            new AbstractMap.SimpleImmutableEntry<>(0x03, 0x00cb),
            new AbstractMap.SimpleImmutableEntry<>(0x04, 0x00cc),
            new AbstractMap.SimpleImmutableEntry<>(0x64, 0x00d2),
            new AbstractMap.SimpleImmutableEntry<>(0x65, 0x00d3),
            new AbstractMap.SimpleImmutableEntry<>(0x66, 0x00d4),
            new AbstractMap.SimpleImmutableEntry<>(0x67, 0x00d5),
            new AbstractMap.SimpleImmutableEntry<>(0x68, 0x00d6),
            new AbstractMap.SimpleImmutableEntry<>(0x69, 0x00d7))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

    /**
     * Bluetoothのペアリング状態を取得します
     *
     * Bluetooth接続のプリンタでない場合、あるいは判定できない場合は-1を返します
     *
     * @return Bluetoothのペアリング状態
     * 1: ペアリング済み
     * 0: 未ペアリング
     * -1: 判定できない
     */
    public int getBluetoothPrinterPairingStatus(Map<String, String> printer) {
        // -1 stays the result for null input, non-Bluetooth printers, an absent or disabled
        // adapter, a missing permission, an invalid address or any exception.
        int pairingStatus = -1;
        if (printer == null) {
            return -1;
        }
        try {
            String type = printer.getOrDefault("type", "");
            // The type is lower-cased before matching, so either service type substring matches
            // regardless of case; any other type keeps -1.
            if(type.toLowerCase().contains("_pdl-datastream._bluetooth.") || type.toLowerCase().contains("_pdl-datastream._ble.")) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The address comes from the Serial Number entry and must pass
                // checkBluetoothAddress before getRemoteDevice is called, because getRemoteDevice
                // rejects malformed addresses.
                String bluetoothAddress = printer.getOrDefault("Serial Number", "");
                boolean isAllowedOnApiVersion31 = false;
                // From API level 31 the BLUETOOTH_CONNECT runtime permission must be granted;
                // earlier levels need no permission check here.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        isAllowedOnApiVersion31 = true;
                    }
                } else {
                    isAllowedOnApiVersion31 = true;
                }
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && isAllowedOnApiVersion31 && BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
                    // Only BOND_BONDED counts as paired; bonding in progress or no bond gives 0.
                    pairingStatus = (device.getBondState() == BluetoothDevice.BOND_BONDED)? 1 : 0;
                }
            }
        } catch (Exception ex) {
            // Any exception is logged and the result stays -1.
            LWPrintLogger.d(TAG, "An exception has occurred while checking pairing status.", ex);
        }
        LWPrintLogger.d(TAG, "getBluetoothPrinterPairingStatus(): " + pairingStatus);
        return pairingStatus;
    }

    public LWPrintCallback getCallback() {
        return listener;
    }

    /**
     * The listener reaches the controller only at the next print, preview, feed, resume or cancel
     * call, not here.
     */
    public void setCallback(LWPrintCallback aListener) {
        listener = aListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the map read back from the controller in setPrinterInformation, or null before that
     * call.
     */
    public Map<String, String> getPrinterInformation() {
        return _printerInfo;
    }

    public LWPrintTapeWidthCallback getTapeWidthCallback() {
        return tapeWidthListener;
    }

    /**
     * Like setCallback, this takes effect at the next controller operation.
     */
    public void setTapeWidthCallback(LWPrintTapeWidthCallback aTapeWidthListener) {
        tapeWidthListener = aTapeWidthListener;
    }
}
