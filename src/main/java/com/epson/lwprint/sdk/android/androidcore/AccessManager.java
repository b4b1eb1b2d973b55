/*
 * Turns raw printer replies into status and device-information maps, and provides the access,
 * status, address and cancel calls used while printing. parseStatusFromLwStatus picks a byte
 * layout from the statusLength field, so that field must be set to the printer's status length
 * before a reply is parsed. parseDeviceInformation splits a 64-byte record into two trimmed
 * strings. The access and release calls, and getPrinterStatus with its two variants, return fixed
 * results without using deviceConnection. getIPAddress unpacks the ipaddress field.
 */
package com.epson.lwprint.sdk.android.androidcore;

import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;
import com.epson.lwprint.sdk.core.command.CommandFilter;
import com.epson.lwprint.sdk.core.command.PrintCoreTapeWidth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AccessManager {

    /**
     * Used as the tag of the debug lines the parse methods write; getSimpleName makes a subclass
     * log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    DeviceConnection deviceConnection;

    CommandFilter _commandFilter = null;
    /**
     * Number of status bytes, compared against the LWPrintProductInformation length constants. It
     * starts at 0, which matches no layout.
     */
    int statusLength;

    boolean processing;
    /**
     * A packed address whose first octet sits in the lowest byte, as getIPAddress unpacks it.
     */
    int ipaddress;

    public AccessManager(DeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
        this._commandFilter = new CommandFilter();
    }

    public DeviceAccessStatus requestAccess() {
        return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
    }

    public DeviceAccessStatus releaseAccess() {
        return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
    }

    public DeviceAccessStatus requestAccessForStatus() {
        return DeviceAccessStatus.DeviceAccessStatusConnectionSuccess;
    }

    public DeviceAccessStatus releaseAccessForStatus() {
        return DeviceAccessStatus.DeviceAccessStatusDisconnectionSuccess;
    }

    /**
     * Each call returns a new map with ST, ER and PP set to 0. The processing and after-print
     * variants delegate here, so all three return the same content.
     */
    public Map<String, Integer> getPrinterStatus() {
        Map<String, Integer> status = new HashMap<>();
        status.put("ST", 0);
        status.put("ER", 0);
        status.put("PP", 0);
        return status;
    }

    public Map<String, Integer> getPrinterStatusProcessing(Map<String, Integer> responseStatus) {
        return getPrinterStatus();
    }

    public Map<String, Integer> getPrinterStatusForAfterPrint() {
        return getPrinterStatus();
    }

    /**
     * Every value is either an unsigned byte (0..255) or a big-endian group of bytes; byte 0 is
     * never read, and bytes 6 and 7 are skipped. ST, ER, PP and ER2 are set to 0 first, so they
     * are present for any length. Any statusLength other than 8, 12, 20, 24 or 78 returns only
     * those four zeros. The array must have at least 4 bytes and reach the highest index the
     * chosen layout reads (77 for 78 bytes), or an ArrayIndexOutOfBoundsException is thrown.
     */
    Map<String, Integer> parseStatusFromLwStatus(byte[] lwStatus) {
        Map<String, Integer> status = new HashMap<>();
        // This runs before the branch test, so byte 3 is read even when no layout matches. The &
        // 0xff mask turns a negative byte such as -1 into 255.
        PrintCoreTapeWidth tapeWidth = _commandFilter.getTapeWidthFromLWStatusTWCode(lwStatus[3] & 0xff);
        status.put("ST", 0);
        status.put("ER", 0);
        status.put("PP", 0);
        status.put("ER2", 0);
        LWPrintLogger.d(TAG, "LW_STATUS: " + LWPrintUtil.toHexString(lwStatus) + " - statusLength: " + statusLength);

        // The two shortest layouts carry no PP field, so PP stays 0, and ER2 repeats byte 2.
        if (statusLength == LWPrintProductInformation.FIRST_GENERATION_LENGTH) {
            status.put("ST", lwStatus[1] & 0xff);
            status.put("ER", lwStatus[2] & 0xff);
            status.put("TW", lwStatus[3] & 0xff);
            status.put("TR", lwStatus[4] & 0xff);
            status.put("EI", lwStatus[5] & 0xff);
            status.put("StatusKeyTapeWidth", tapeWidth.getIntValue());
            status.put("ER2", lwStatus[2] & 0xff);
        } else if (statusLength == 12) {
            status.put("ST", lwStatus[1] & 0xff);
            status.put("ER", lwStatus[2] & 0xff);
            status.put("TW", lwStatus[3] & 0xff);
            status.put("TR", lwStatus[4] & 0xff);
            status.put("EI", lwStatus[5] & 0xff);
            status.put("TO", lwStatus[8] & 0xff);
            status.put("IR", lwStatus[9] & 0xff);
            status.put("RR", lwStatus[10] & 0xff);
            status.put("EJ", lwStatus[11] & 0xff);
            status.put("StatusKeyTapeWidth", tapeWidth.getIntValue());
            status.put("ER2", lwStatus[2] & 0xff);
        } else if (statusLength == LWPrintProductInformation.WAFFLE_STATUS_LENGTH) {
            // PP is big-endian; bytes 0x01 and 0x2C give 256 + 44 = 300. From this layout on, ER2
            // comes from byte 14 instead of byte 2.
            int pp = ((lwStatus[12] & 0xff) << 8)
                    + (lwStatus[13] & 0xff);
            status.put("ST", lwStatus[1] & 0xff);
            status.put("ER", lwStatus[2] & 0xff);
            status.put("TW", lwStatus[3] & 0xff);
            status.put("TR", lwStatus[4] & 0xff);
            status.put("EI", lwStatus[5] & 0xff);
            status.put("TO", lwStatus[8] & 0xff);
            status.put("IR", lwStatus[9] & 0xff);
            status.put("RR", lwStatus[10] & 0xff);
            status.put("EJ", lwStatus[11] & 0xff);
            status.put("PP", pp);
            status.put("ER2", lwStatus[14] & 0xff);
            status.put("EI2", lwStatus[15] & 0xff);
            status.put("EJ2", lwStatus[16] & 0xff);
            status.put("TC", lwStatus[17] & 0xff);
            status.put("RC", lwStatus[18] & 0xff);
            status.put("JI", lwStatus[19] & 0xff);
            status.put("StatusKeyTapeWidth", tapeWidth.getIntValue());
        } else if (statusLength == LWPrintProductInformation.NOTICE_8BIT_MODEL_LENGTH) {
            int pp = ((lwStatus[12] & 0xff) << 8)
                    + (lwStatus[13] & 0xff);
            status.put("ST", lwStatus[1] & 0xff);
            status.put("ER", lwStatus[2] & 0xff);
            status.put("TW", lwStatus[3] & 0xff);
            status.put("TR", lwStatus[4] & 0xff);
            status.put("EI", lwStatus[5] & 0xff);
            status.put("TO", lwStatus[8] & 0xff);
            status.put("IR", lwStatus[9] & 0xff);
            status.put("RR", lwStatus[10] & 0xff);
            status.put("EJ", lwStatus[11] & 0xff);
            status.put("PP", pp);
            status.put("ER2", lwStatus[14] & 0xff);
            status.put("EI2", lwStatus[15] & 0xff);
            status.put("EJ2", lwStatus[16] & 0xff);
            status.put("TC", lwStatus[17] & 0xff);
            status.put("RC", lwStatus[18] & 0xff);
            status.put("JI", lwStatus[19] & 0xff);
            status.put("TS", lwStatus[20] & 0xff);
            status.put("T8S", lwStatus[21] & 0xff);
            status.put("T8O", lwStatus[22] & 0xff);
            status.put("T8T", lwStatus[23] & 0xff);
            status.put("StatusKeyTapeWidth", tapeWidth.getIntValue());
        } else if (statusLength == LWPrintProductInformation.MACRON_STATUS_LENGTH) {
            int pp = ((lwStatus[12] & 0xff) << 8)
                    + (lwStatus[13] & 0xff);
            status.put("ST", lwStatus[1] & 0xff);
            status.put("ER", lwStatus[2] & 0xff);
            status.put("TW", lwStatus[3] & 0xff);
            status.put("TR", lwStatus[4] & 0xff);
            status.put("EI", lwStatus[5] & 0xff);
            status.put("TO", lwStatus[8] & 0xff);
            status.put("IR", lwStatus[9] & 0xff);
            status.put("RR", lwStatus[10] & 0xff);
            status.put("EJ", lwStatus[11] & 0xff);
            status.put("PP", pp);
            status.put("ER2", lwStatus[14] & 0xff);
            status.put("EI2", lwStatus[15] & 0xff);
            status.put("EJ2", lwStatus[16] & 0xff);
            status.put("TC", lwStatus[17] & 0xff);
            status.put("RC", lwStatus[18] & 0xff);
            status.put("JI", lwStatus[19] & 0xff);
            status.put("TS", lwStatus[20] & 0xff);
            status.put("T8S", lwStatus[21] & 0xff);
            status.put("T8O", lwStatus[22] & 0xff);
            status.put("T8T", lwStatus[23] & 0xff);
            status.put("T8B", lwStatus[24] & 0xff);
            // Four-byte fields are built in an int, so a first byte of 0x80 or more gives a
            // negative value; for example 0xFF, 0xFF, 0xFF, 0xFE gives -2.
            status.put("RB", ((lwStatus[25] & 0xff) << 24) + ((lwStatus[26] & 0xff) << 16) + ((lwStatus[27] & 0xff) << 8) + (lwStatus[28] & 0xff));
            status.put("WA", lwStatus[29] & 0xff);
            status.put("PPN", ((lwStatus[30] & 0xff) << 8) + (lwStatus[31] & 0xff));
            status.put("TWS", lwStatus[32] & 0xff);
            status.put("BR", lwStatus[33] & 0xff);
            status.put("BTLM", ((lwStatus[34] & 0xff) << 24) + ((lwStatus[35] & 0xff) << 16) + ((lwStatus[36] & 0xff) << 8) + (lwStatus[37] & 0xff));
            status.put("BTLI", ((lwStatus[38] & 0xff) << 24) + ((lwStatus[39] & 0xff) << 16) + ((lwStatus[40] & 0xff) << 8) + (lwStatus[41] & 0xff));
            status.put("BTUL", ((lwStatus[42] & 0xff) << 24) + ((lwStatus[43] & 0xff) << 16) + ((lwStatus[44] & 0xff) << 8) + (lwStatus[45] & 0xff));
            status.put("BLT", ((lwStatus[46] & 0xff) << 8) + (lwStatus[47] & 0xff));
            status.put("BLC", ((lwStatus[48] & 0xff) << 8) + (lwStatus[49] & 0xff));
            status.put("BTR", ((lwStatus[50] & 0xff) << 24) + ((lwStatus[51] & 0xff) << 16) + ((lwStatus[52] & 0xff) << 8) + (lwStatus[53] & 0xff));
            status.put("BRR", ((lwStatus[54] & 0xff) << 24) + ((lwStatus[55] & 0xff) << 16) + ((lwStatus[56] & 0xff) << 8) + (lwStatus[57] & 0xff));
            status.put("BTW", lwStatus[58] & 0xff);
            status.put("BTK", ((lwStatus[59] & 0xff) << 8) + (lwStatus[60] & 0xff));
            status.put("BPS", lwStatus[61] & 0xff);
            status.put("BO", lwStatus[62] & 0xff);
            status.put("BPD", lwStatus[63] & 0xff);
            status.put("BHD", lwStatus[64] & 0xff);
            status.put("RES3", lwStatus[65] & 0xff);
            // BSN_1 to BSN_12 take bytes 66 to 77, the last bytes of a 78-byte reply.
            for (int i = 0; i < 12; i++)
                status.put("BSN_" + (i + 1), lwStatus[i + 66] & 0xff);
            status.put("StatusKeyTapeWidth", tapeWidth.getIntValue());
        }

        return status;
    }

    /**
     * Takes the model name from bytes 0-31 and the printer name from bytes 32-63. copyOfRange pads
     * a short array with zero bytes, which trim then strips, but an array shorter than 32 bytes
     * throws. new String decodes with the platform default charset.
     */
    Map<String, String> parseDeviceInformation(byte[] lwInfo) {
        Map<String, String> info = new HashMap<>();

        byte[] usbmdl = Arrays.copyOfRange(lwInfo, 0, 32);
        byte[] name = Arrays.copyOfRange(lwInfo, 32, 64);

        LWPrintLogger.d(TAG, "GET_LW_INFO: modelName=" + new String(usbmdl).trim() + ", printerName=" + new String(name).trim());

        info.put("usbmdl", new String(usbmdl).trim());
        info.put("name", new String(name).trim());

        return info;
    }

    /**
     * Returns the device information.
     *
     * @return the device information.
     */
    public Map<String, String> getDeviceInformation() {
        return null;
    }

    public boolean getPortStatus() {
        return true;
    }

    /**
     * Unpacks ipaddress lowest byte first, so 0x0A0B0C0D becomes {0x0D, 0x0C, 0x0B, 0x0A}. The
     * cast to byte stores values above 127 as negative bytes.
     */
    public byte[] getIPAddress() {
        byte[] ipaddr = new byte[4];
        ipaddr[0] = (byte) (ipaddress & 0xff);
        ipaddr[1] = (byte) ((ipaddress >> 8) & 0xff);
        ipaddr[2] = (byte) ((ipaddress >> 16) & 0xff);
        ipaddr[3] = (byte) ((ipaddress >> 24) & 0xff);
        return ipaddr;
    }

    public int getBatteryType() {
        return 0;
    }

    public void setBatteryType(int batteryType) {
    }

    public boolean setRequestStatus() {
        return true;
    }

    public void resetPrinter() {
    }

    public boolean resetRequestStatus() {
        return true;
    }

    /**
     * The result depends on jobCancel alone; responseStatus is not read.
     */
    public boolean isCancelRequest(boolean jobCancel, Map<String, Integer> responseStatus) {
        return jobCancel;
    }
}
