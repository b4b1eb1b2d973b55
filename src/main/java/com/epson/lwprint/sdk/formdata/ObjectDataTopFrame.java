/*
 * Renders one page of a plist form onto a Canvas. The constructor takes the resolution, tape width
 * and model from args and fixes the page bounds: width from the form's Length, height from
 * LWPrintProductInformation's printable size. drawContent then draws each text object in black,
 * placed and sized in millimetres converted to dots. setPage has no effect, so the form given at
 * construction is the only content.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.epson.lwprint.sdk.LWPrintDataProvider;
import com.epson.lwprint.sdk.LWPrintProductInformation;

import java.util.Map;

/**
 * The root frame of a form. The form's schema: Length and Margin in mm; Objects, an array of
 * dicts, each with a Text drawn at X, Y (its top left) in mm with a height of Size mm. The frame
 * is Length wide and the tape's printable height high, in dots at the args' resolution.
 */
public class ObjectDataTopFrame {

    private final Map form;
    private final float dotsPerMm;
    private final RectF bounds;

    public ObjectDataTopFrame(Map form, Map<String, Object> args, LWPrintDataProvider provider) {
        this.form = form;
        int resolution = (Integer) args.get("ObjectParameterResolution");
        // The resolution is in dots per inch and an inch is 25.4 mm, so 254 gives 10 dots per mm.
        dotsPerMm = resolution / 25.4f;
        float height = LWPrintProductInformation.getPrintableSize((Integer) args.get("ObjectParameterTapeWidth"),
                resolution, (Integer) args.get("ObjectParameterModelNumber"));
        // With 10 dots per mm, a Length of 50 gives a frame 500 dots wide; a missing Length gives
        // a frame 0 wide.
        bounds = new RectF(0, 0, dots(form, "Length"), height);
    }

    /**
     * The provider gives each page its own form, so every page of a frame draws the same objects.
     */
    public void setPage(int page) {
    }

    public RectF getCurrentBounds() {
        return bounds;
    }

    public float getMarginsValue() {
        return dots(form, "Margin");
    }

    public void drawContent(Canvas canvas) {
        Object objects = form.get("Objects");
        // A form without an Objects array draws nothing.
        if (!(objects instanceof Object[])) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        for (Object object : (Object[]) objects) {
            // An entry that isn't a dict, or that has no Text, is skipped and doesn't stop the
            // rest.
            if (!(object instanceof Map) || ((Map) object).get("Text") == null) {
                continue;
            }
            Map item = (Map) object;
            paint.setTextSize(dots(item, "Size"));
            // Y is the top of the text, and Paint's ascent is negative, so subtracting it moves
            // the baseline down by the text's ascent and the top of the glyphs lands at Y.
            canvas.drawText(item.get("Text").toString(), dots(item, "X"), dots(item, "Y") - paint.ascent(), paint);
        }
    }

    private float dots(Map map, String key) {
        Object value = map.get(key);
        // Any numeric type is accepted; a missing or non-numeric value counts as 0.
        return (value instanceof Number) ? ((Number) value).floatValue() * dotsPerMm : 0;
    }
}
