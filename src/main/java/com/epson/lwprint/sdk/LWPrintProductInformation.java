/*
 * Holds a fixed table of the capabilities of each supported printer model, plus static lookups
 * built on that table. The constructor fills _information with one string-to-string map per model
 * name, and each map holds the same eight keys named by the LWPrintProduct* constants.
 * getInformation returns one of these maps, and getStatusLengthForModel parses one of its values.
 * getSupportModels and getBonjourSupportModels list the model names. The static getPrintableSize
 * turns a print-area code and a resolution in dots per inch into a printable width in dots, using
 * two tables. The table is built eagerly, so every lookup works as soon as an instance exists.
 */
package com.epson.lwprint.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Device information (except for spec data)
 */
public class LWPrintProductInformation {

    /// Definition of SDK version
    @SuppressWarnings("SpellCheckingInspection")
    public final static String LWPrintProductVersionString = "1.7.0";
    /// Definitions of Model-specific informational keywords
    public final static String LWPrintProductHalfcut = "Halfcut";
    /**
     * These keys index each per-model map. Halfcut, LowSpeed and Resume Job hold the strings YES
     * or NO. Resolution, Status Length, Command Level and Model Number hold decimal numbers stored
     * as strings, which callers must parse.
     */
    public final static String LWPrintProductLowSpeed = "LowSpeed";
    public final static String LWPrintProductCommandLevel = "Command Level";
    public final static String LWPrintProductResolution = "Resolution";
    public final static String LWPrintProductStatusLength = "Status Length";
    public final static String LWPrintProductResumeJob = "Resume Job";
    public final static String LWPrintProductModelNumber = "Model Number";
    /**
     * The value is a comma-separated list of integers with no spaces, for example
     * 1,2,3,4,5,6,7,12, so readers split it on commas.
     */
    public final static String LWPrintProductKindOfTape = "Kind of Tape";

    /// Length of First Generation Printer
    public static final int FIRST_GENERATION_LENGTH = 8;
    /**
     * These are status reply lengths in bytes. The model entries use 8, 20, 22 and 78; the value
     * 24 is read only by the status parser in AccessManager.
     */
    public static final int WAFFLE_STATUS_LENGTH = 20;
    public static final int NOTICE_8BIT_MODEL_LENGTH = 24;
    public static final int MACRON_STATUS_LENGTH = 78;
    /// Length of FREEMAN Printer
    public static final int FREEMAN_STATUS_LENGTH = 22;

    /// Die-cutting printable area in dots
    public static final int DIE_CUT_AREA = 592;

    /// Information about each model
    Map<String, Object> _information = new HashMap<String, Object>();

    /// Printable dots per tape kind, one column per entry of SizeIndexTable
    private static final int[][] PrintableSizeTable = {{0, 0, 0, 0},  // Not supported
            {22,  33,  44,  36},
            {36,  54,  72,  60},
            {54,  81,  108, 90},
            {72,  108, 144, 120},
            {108, 162, 216, 180},
            {128, 192, 288, 238},
            {192, 288, 384, 361},
            {0,   0,   0,   0},   // Not supported
            {0,   0,   0,   0},   // Not supported
            {297, 446, 595, 496},
            {652, 979, 1305, 1088},
            {297, 446, 595, 566}};

    /// Quantity dataset of dot lines per inch
    private static final int[] SizeIndexTable = {180, 270, 360, 300};

    public static final String COPYRIGHT = "Copyright(C) 2013-2025 Sample Labs All rights reserved.";

    /**
     * Each brace block builds its own new map, so no two models share state. Every block puts all
     * eight keys, so looking up any of those keys for a listed model never gives null. Reusing a
     * model name in a later block would replace the earlier map.
     */
    public LWPrintProductInformation() {
        {   /// LW-1000P
            Map<String, String> map = new HashMap<String, String>();
            // getPrintableSize finds a column only for 180, 270, 360 or 300; every model here uses
            // 180, 300 or 360.
            map.put(LWPrintProductResolution, "360");
            // The length is written through String.valueOf so it always matches the constant;
            // getStatusLengthForModel parses it back, here to 20.
            map.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "YES");
            map.put(LWPrintProductLowSpeed, "YES");
            map.put(LWPrintProductCommandLevel, "3");
            map.put(LWPrintProductResumeJob, "YES");
            map.put(LWPrintProductModelNumber, "1000");
            map.put(LWPrintProductKindOfTape, "2,3,4,5,6,7");
            _information.put("LW-1000P", map);
        }

        {   /// LW-600P
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "1");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1001");
            map.put(LWPrintProductKindOfTape, "2,3,4,5,6");
            _information.put("LW-600P", map);
        }

        {   /// OK1000P
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "360");
            map.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "YES");
            map.put(LWPrintProductLowSpeed, "YES");
            map.put(LWPrintProductCommandLevel, "3");
            map.put(LWPrintProductResumeJob, "YES");
            map.put(LWPrintProductModelNumber, "1100");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7");
            _information.put("OK1000P", map);
        }

        {   /// OK600P
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "1");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1101");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
            _information.put("OK600P", map);
        }

        {   /// LW-PX800
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "360");
            map.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "YES");
            map.put(LWPrintProductLowSpeed, "YES");
            map.put(LWPrintProductCommandLevel, "3");
            map.put(LWPrintProductResumeJob, "YES");
            map.put(LWPrintProductModelNumber, "1200");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7");
            _information.put("LW-PX800", map);
        }

        {   /// LW-PX400
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "1");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1201");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
            _information.put("LW-PX400", map);
        }

        {   /// LW-C410
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "1");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1300");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5");
            _information.put("LW-C410", map);
        }

        {   /// LW-C610
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "360");
            map.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "5");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1301");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
            _information.put("LW-C610", map);
        }

        {
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "1");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1400");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
            _information.put("LW-Z710", map);
        }

        {    /// MP100
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FIRST_GENERATION_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "1");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "10000");
            map.put(LWPrintProductKindOfTape, "2,3,4,5,6");
            _information.put("MP100", map);
        }

        {    /// LW-Z5010
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "300");
            map.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "YES");
            map.put(LWPrintProductLowSpeed, "YES");
            map.put(LWPrintProductCommandLevel, "4");
            map.put(LWPrintProductResumeJob, "YES");
            map.put(LWPrintProductModelNumber, "1501");
            // The 300 dpi entries are the only ones whose tape list includes 12.
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7,12");
            _information.put("LW-Z5010", map);
        }

        {    /// LW-Z5000
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "300");
            map.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "YES");
            map.put(LWPrintProductLowSpeed, "YES");
            map.put(LWPrintProductCommandLevel, "4");
            map.put(LWPrintProductResumeJob, "YES");
            map.put(LWPrintProductModelNumber, "1500");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6,7,12");
            _information.put("LW-Z5000", map);
        }

        {    /// LW-C630
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FREEMAN_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "5");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1600");
            map.put(LWPrintProductKindOfTape, "2,3,4,5,6");
            _information.put("LW-C630", map);
        }

        {   /// LW-Z730
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "180");
            map.put(LWPrintProductStatusLength, String.valueOf(FREEMAN_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "NO");
            map.put(LWPrintProductLowSpeed, "NO");
            map.put(LWPrintProductCommandLevel, "5");
            map.put(LWPrintProductResumeJob, "NO");
            map.put(LWPrintProductModelNumber, "1601");
            map.put(LWPrintProductKindOfTape, "1,2,3,4,5,6");
            _information.put("LW-Z730", map);
        }

        {    /// MP500
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "300");
            map.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "YES");
            map.put(LWPrintProductLowSpeed, "YES");
            map.put(LWPrintProductCommandLevel, "4");
            map.put(LWPrintProductResumeJob, "YES");
            map.put(LWPrintProductModelNumber, "10001");
            map.put(LWPrintProductKindOfTape, "2,3,4,5,6,7,12");
            _information.put("MP500", map);
        }

        {    /// MP550
            Map<String, String> map = new HashMap<String, String>();
            map.put(LWPrintProductResolution, "300");
            map.put(LWPrintProductStatusLength, String.valueOf(MACRON_STATUS_LENGTH));
            map.put(LWPrintProductHalfcut, "YES");
            map.put(LWPrintProductLowSpeed, "YES");
            map.put(LWPrintProductCommandLevel, "4");
            map.put(LWPrintProductResumeJob, "YES");
            map.put(LWPrintProductModelNumber, "10002");
            map.put(LWPrintProductKindOfTape, "2,3,4,5,6,7,12");
            _information.put("MP550", map);
        }
    }

    /**
     * Returns the stored map itself, not a copy, so changes made by the caller alter this
     * instance's table. An unknown or null model gives null. The cast is unchecked because
     * _information has Object values, but every value the constructor puts is a Map<String,
     * String>.
     */
    public Map<String, String> getInformation(String model) {
        return (Map<String, String>) _information.get(model);
    }

    /**
     * Returns the Status Length entry as an int. It falls back to 0 when the model is unknown, the
     * key is absent or the text is not a decimal integer. For example, a model stored with
     * WAFFLE_STATUS_LENGTH yields 20.
     */
    public int getStatusLengthForModel(String model) {
        Map<String, String> config = getInformation(model);
        if (config != null) {
            String value = config.get(LWPrintProductStatusLength);
            if (value != null) {
                try {
                    // parseInt rejects surrounding spaces, so the value must be the bare digits
                    // that String.valueOf wrote.
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                }
            }
        }
        return 0;
    }

    /**
     * Builds a new array on each call, so callers may modify it. Its sixteen entries cover the
     * same models as getSupportModels in a fixed order, but some are wrapped in parentheses with
     * an extra leading word.
     */
    public String[] getBonjourSupportModels() {
        String[] supportModels = {"(EPSON LW-1000P)", "LW-600P", "(EPSON OK1000P)", "OK600P",
                "(EPSON LW-PX800)", "LW-PX400", "LW-C410", "LW-Z710", "MP100",
                "(EPSON LW-Z5000)", "(EPSON LW-Z5010)", "LW-C610",
                "LW-C630", "LW-Z730", "(PANDUIT MP500)", "(PANDUIT MP550)"
        };
        return supportModels;
    }

    /**
     * Returns a new map on each call whose keys and values are the same sixteen model names used
     * as keys of _information, so every key can be passed to getInformation. Being a HashMap, it
     * has no defined iteration order.
     */
    public Map<String, String> getSupportModels() {
        Map<String, String> supportModels = new HashMap<String, String>();
        supportModels.put("LW-1000P", "LW-1000P");
        supportModels.put("LW-600P", "LW-600P");

        supportModels.put("OK1000P", "OK1000P");
        supportModels.put("OK600P", "OK600P");

        supportModels.put("LW-PX800", "LW-PX800");
        supportModels.put("LW-PX400", "LW-PX400");

        supportModels.put("LW-C410", "LW-C410");
        supportModels.put("LW-Z710", "LW-Z710");

        supportModels.put("MP100", "MP100");


        supportModels.put("LW-Z5010", "LW-Z5010");
        supportModels.put("LW-Z5000", "LW-Z5000");

        supportModels.put("LW-C610", "LW-C610");
        supportModels.put("LW-C630", "LW-C630");
        supportModels.put("LW-Z730", "LW-Z730");

        supportModels.put("MP500", "MP500");
        supportModels.put("MP550", "MP550");

        return supportModels;
    }

    /**
     * Treats the print-area code as a row of PrintableSizeTable and matches the resolution against
     * SizeIndexTable to pick the column. For example, code 4 at 360 finds column 2 and returns
     * 144, and code 12 at 300 finds column 3 and returns 566. The two model overrides are checked
     * before any range check on the code.
     */
    public static float getPrintableSize(int printAreaCode, int resolution, int deviceID) {
        // These overrides ignore resolution: the LW-C410 with code 5 always gives 96, and the
        // LW-C610 with code 6 always gives 256.
        if (deviceID == LWPrintModelNumber.ModelNumberLWC410) {
            if (printAreaCode == 5) {
                return 96f;
            }
        } else if (deviceID == LWPrintModelNumber.ModelNumberLWC610) {
            if (printAreaCode == 6) {
                return 256.0f;
            }
        }
        float dots = 0;
        int index = -1;

        // A code below 0, or 13 and above, is redirected to row 0, whose entries are all 0. So
        // code 20 returns 0 instead of throwing. Rows 8 and 9 are also all zero.
        if ((0 > printAreaCode) || (PrintableSizeTable.length <= printAreaCode)) {
            printAreaCode = 0;
        }

        int[] tmp = PrintableSizeTable[printAreaCode];

        // Linear search for the column whose resolution equals the argument exactly; 180 gives
        // column 0 and 300 gives column 3.
        for (int i = 0; i < SizeIndexTable.length; i++) {
            if (SizeIndexTable[i] == resolution) {
                index = i;
                break;
            }
        }

        // A resolution that is not in SizeIndexTable, such as 200, leaves index at -1 and the
        // result at 0.
        if (index != -1) {
            dots = tmp[index];
        }

        // The int table value is widened to float; only the two overrides return values that are
        // not in the table.
        return dots;
    }

    /**
     * Static, so it works without building the model table.
     */
    public static final String getVersion() {
        return LWPrintProductVersionString;
    }
}
