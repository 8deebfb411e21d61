/*
 * Bridges calls from a Cordova script to a USB printer through the AutoReplyPrint native library,
 * using both its line-mode (CP_Pos) and label-page (CP_Label) commands. execute sends each action
 * name to one method. That method unpacks its arguments from the JSON array and answers through
 * the CallbackContext. printerInit finds the USB device, checks permission and opens a port whose
 * handle is kept in printerHandle. The printing, setup and query methods then pass that handle to
 * the library, and printerClose releases it. Label pages are built by labelPageBegin, then drawing
 * calls, then labelPrintPage, which is the order actionTest follows.
 */
package com.ec80.innerprinter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.caysn.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sunmi.utils.BitmapUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that maps JavaScript actions onto AutoReplyPrint calls for a USB printer. It
 * holds at most one open port at a time, in printerHandle. printerInit, printerClose and
 * actionTest run on Cordova's thread pool, one at a time, so that no port is closed or replaced
 * while actionTest prints on it. Every other action runs directly on the thread that calls
 * execute.
 */
public class InnerPrinter extends CordovaPlugin {

    public static final String NORMAL_ACTION = "woyou.aidlservice.jiuv5.NORMAL_ACTION";
    public static final String OUT_OF_PAPER_ACTION = "woyou.aidlservice.jiuv5.OUT_OF_PAPER_ACTION";
    public static final String ERROR_ACTION = "woyou.aidlservice.jiuv5.ERROR_ACTION";
    public static final String COVER_OPEN_ACTION = "woyou.aidlservice.jiuv5.COVER_OPEN_ACTION";
    public static final String COVER_ERROR_ACTION = "woyou.aidlservice.jiuv5.COVER_ERROR_ACTION";
    public static final String KNIFE_ERROR_1_ACTION = "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_1";
    public static final String KNIFE_ERROR_2_ACTION = "woyou.aidlservice.jiuv5.KNIFE_ERROR_ACTION_2";
    public static final String OVER_HEATING_ACITON = "woyou.aidlservice.jiuv5.OVER_HEATING_ACITON";
    public static final String FIRMWARE_UPDATING_ACITON = "woyou.aidlservice.jiuv5.FIRMWARE_UPDATING_ACITON";

    /**
     * Pointer.NULL here means no port is open. Only printerInit and printerClose assign this
     * field, and both do so while holding the plugin's lock. hasPrinter reads it to tell the
     * script whether a port is held.
     */
    private Pointer printerHandle = Pointer.NULL;

    private final static String TAG = "EC80InnerPrinter";

    private BitmapUtils bitMapUtils;

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Only the base setup runs here, so the plugin starts with no port; the script must call
        // printerInit before any printing action has a handle to use.
        super.initialize(cordova, webView);
    }

    /**
     * Compares the action against each known name in turn and returns true once the matching
     * method has been started; the result reaches the script only through callbackContext. An
     * unknown name returns false, which Cordova reports to the script as an invalid action.
     * Arguments are read by position, so a missing or unconvertible entry makes data.getInt or
     * getString throw JSONException, and execute exits before any printer call is made.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        if (action.equals("printerInit")) {
            this.printerInit(callbackContext);
            return true;
        }

        if (action.equals("printerClose")) {
            this.printerClose(callbackContext);
            return true;
        }

        if (action.equals("getPrinterVersion")) {
            this.getPrinterVersion(callbackContext);
            return true;
        }

        if (action.equals("hasPrinter")) {
            this.hasPrinter(callbackContext);
            return true;
        }

        if (action.equals("cutPaper")) {
            this.cutPaper(callbackContext);
            return true;
        }

        if (action.equals("halfCutPaper")) {
            this.halfCutPaper(callbackContext);
            return true;
        }

        if (action.equals("actionPosBeep")) {
            // Index 0 is the beep count and index 1 the value passed as ms, matching
            // actionPosBeep's parameter order.
            this.actionPosBeep(data.getInt(0), data.getInt(1), callbackContext);
            return true;
        }

        if (action.equals("actionTest")) {
            this.actionTest(callbackContext);
            return true;
        }

        if (action.equals("getDevices")) {
            this.getDevices(callbackContext);
            return true;
        }

        if (action.equals("labelPrintPage")) {
            this.labelPrintPage(data.getInt(0), callbackContext);
            return true;
        }
        if (action.equals("feedLine")) {
            this.feedLine(data.getInt(0), callbackContext);
            return true;
        }
        if (action.equals("setAlignment")) {
            this.setAlignment(data.getInt(0), callbackContext);
            return true;
        }
        if (action.equals("setTextBold")) {
            this.setTextBold(data.getInt(0), callbackContext);
            return true;
        }

        if (action.equals("clearPrinterBuffer")) {
            this.clearPrinterBuffer(callbackContext);
            return true;
        }

        if (action.equals("resetPrinter")) {
            this.resetPrinter(callbackContext);
            return true;
        }

        if (action.equals("setMultiByteMode")) {
            this.setMultiByteMode(callbackContext);
            return true;
        }
        if (action.equals("setMultiByteEncoding")) {
            this.setMultiByteEncoding(data.getInt(0), callbackContext);
            return true;
        }

        if (action.equals("labelPageBegin")) {
            // Label arguments are read in the target method's order: here x, y, width, height and
            // alignment at indexes 0 to 4.
            this.labelPageBegin(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3), data.getInt(4), callbackContext);
            return true;
        }
        if (action.equals("drawText")) {
            this.drawText(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3), data.getString(4), callbackContext);
            return true;
        }

        if (action.equals("printTextInUtf8")) {
            this.printTextInUtf8(data.getString(0), callbackContext);
            return true;
        }

        if (action.equals("printText")) {
            this.printText(data.getString(0), callbackContext);
            return true;
        }

        if (action.equals("setTextScale")) {
            this.setTextScale(data.getInt(0), data.getInt(1), callbackContext);
            return true;
        }

        if (action.equals("setBarcodeWidth")) {
            this.setBarcodeWidth(data.getInt(0), callbackContext);
            return true;
        }

        if (action.equals("setBarcodeHeight")) {
            this.setBarcodeHeight(data.getInt(0), callbackContext);
            return true;
        }

        if (action.equals("labelBarcode")) {
            // Seven integers at indexes 0 to 6 come before the barcode text at index 7, in the
            // same order as labelBarcode's parameters.
            this.labelBarcode(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3), data.getInt(4), data.getInt(5), data.getInt(6), data.getString(7), callbackContext);
            return true;
        }

        if (action.equals("labelQRCode")) {
            // Six integers come first and the QR content string is at index 6, in the same order
            // as labelQRCode's parameters.
            this.labelQRCode(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3), data.getInt(4), data.getInt(5), data.getString(6), callbackContext);
            return true;
        }

        if (action.equals("printQRCode")) {
            this.printQRCode(data.getInt(0), data.getInt(1), data.getString(2), callbackContext);
            return true;
        }

        if (action.equals("printBarcode")) {
            this.printBarcode(data.getInt(0), data.getString(1), callbackContext);
            return true;
        }

        if (action.equals("drawLabelBox")) {
            this.drawLabelBox(data.getInt(0), data.getInt(1), data.getInt(2), data.getInt(3), data.getInt(4), data.getInt(5), callbackContext);
            return true;
        }
        return false;
    }

    /**
     * Scans the devices attached right now. getDeviceList returns a HashMap, so if several
     * matching printers are attached, which one comes back is not fixed. A null result means none
     * matched, and printerInit turns it into its "Not Found Usb Printer" error.
     */
    private UsbDevice GetPrinterUsbDevice() {
        UsbManager usbManager
                = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        // First device with one of the printer's known vendor IDs
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (usbDevice.getVendorId() == 0x4b43 || usbDevice.getVendorId() == 0xfe6) {
                return usbDevice;
            }
        }
        return null;
    }

    /**
     * Only checks whether the app already holds access to this device and never asks the user for
     * it. A printer that has not been granted access therefore makes printerInit fail with "Not
     * Usb Permission".
     */
    private boolean CheckUsbDevicePermission(UsbDevice usbDevice) {
        UsbManager usbManager
                = (UsbManager) cordova.getActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(usbDevice)) {
            return true;
        } else {
            return false;
        }
    }

    private Pointer OpenUsbDevice(UsbDevice usbDevice) {
        Pointer handle = Pointer.NULL;
        if (usbDevice != null) {
            // Builds the port name from the device IDs as zero-padded, four-digit uppercase hex,
            // so vendor 0xfe6 is written as VID:0x0FE6.
            String usbPort = String.format("VID:0x%04X,PID:0x%04X", usbDevice.getVendorId(), usbDevice.getProductId());
            handle = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb(usbPort, 0);
        }
        // The outcome is logged either way. A null device skips the open call entirely and is
        // logged as a failure with a NULL handle.
        Log.i(TAG, (handle == Pointer.NULL ? "OpenPort Failed" : "OpenPort Success"));

        return handle;
    }


    /**
     * Lists port names from the library's USB enumeration without opening any port, so it works
     * before printerInit and does not touch printerHandle.
     */
    private void getDevices(final CallbackContext callbackContext) {
        JSONArray result = new JSONArray();
        String deviceNameList[] = AutoReplyPrint.CP_Port_EnumUsb_Helper.EnumUsb();
        // If the helper returns null, the script gets an empty array as a success rather than an
        // error.
        if(null != deviceNameList){
            for (int i = 0; i < deviceNameList.length; i++) {
                result.put(deviceNameList[i]);
            }
        }
        callbackContext.success(result);
    }

    public void printerOpen(final CallbackContext callbackContext) {

    }

    /**
     * Answers "1" or "0", both as success strings. The answer reflects only whether a handle is
     * stored, not whether the device is still attached or responding.
     */
    public void hasPrinter(final CallbackContext callbackContext) {
        if (this.printerHandle != Pointer.NULL) {
            callbackContext.success("1");
        } else {
            callbackContext.success("0");
        }
        return;
    }

    public void printerClose(final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Takes the same lock as printerInit and actionTest, so a close queued during a
                // test print waits until that print finishes.
                synchronized (InnerPrinter.this) {
                    try {
                        if (printerHandle != Pointer.NULL) {
                            AutoReplyPrint.INSTANCE.CP_Port_Close(printerHandle);
                            // Resetting the field makes hasPrinter report "0" and leaves a later
                            // printerInit nothing to close. A second printerClose then makes no
                            // library call and still succeeds.
                            printerHandle = Pointer.NULL;
                        }
                        // Success is "1" whether or not a port was open.
                        callbackContext.success("1");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "ERROR: " + e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                }
            }
        });
    }

    public void printerInit(final CallbackContext callbackContext) {
        Log.i(TAG, "INFO: printer Init");

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                synchronized (InnerPrinter.this) {
                    try {
                        // Both checks run before the old port is touched. If no device is found or
                        // access is missing, the method returns with an error and any port already
                        // open stays in printerHandle.
                        UsbDevice usbDevice = GetPrinterUsbDevice();
                        if (usbDevice == null) {
                            callbackContext.error("Not Found Usb Printer");
                            return;
                        }
                        if (!CheckUsbDevicePermission(usbDevice)) {
                            callbackContext.error("Not Usb Permission");
                            return;
                        }
                        // A port left open by an earlier init is closed before the new one opens.
                        if (printerHandle != Pointer.NULL) {
                            AutoReplyPrint.INSTANCE.CP_Port_Close(printerHandle);
                        }
                        // A failed open stores Pointer.NULL. A re-init that closed the old port
                        // but could not open the new one therefore leaves no port open, and
                        // hasPrinter reports "0".
                        printerHandle = OpenUsbDevice(usbDevice);
                        if (printerHandle != Pointer.NULL) {
                            callbackContext.success("1");
                        } else {
                            callbackContext.error("Can not Open Usb Printer");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "ERROR: " + e.getMessage());
                        callbackContext.error(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Like every direct action below, it calls the library on the caller's thread with whatever
     * handle is stored. It maps the boolean result to the error "Print failed" or to an empty
     * success string.
     */
    public void cutPaper(final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(this.printerHandle);
        if (!result) {
            callbackContext.error("Print failed");
        } else {
            callbackContext.success("");
        }
        return;
    }

    public void halfCutPaper(final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_FeedAndHalfCutPaper(this.printerHandle);
        if (!result) {
            callbackContext.error("Print failed");
        } else {
            callbackContext.success("");
        }
        return;
    }

    /**
     * The line count goes to the library as the script sent it, with no range check here.
     */
    public void feedLine(int lines, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(this.printerHandle, lines);
        if (!result) {
            callbackContext.error("Print failed");
        } else {
            callbackContext.success("");
        }
        return;
    }

    public void getPrinterVersion(final CallbackContext callbackContext) {
        try {
            // This is the only direct action that catches exceptions from the library call,
            // turning them into an error carrying the exception message. An empty version string
            // is also reported as a failure.
            String firmware_version = AutoReplyPrint.CP_Printer_GetPrinterFirmwareVersion_Helper.GetPrinterFirmwareVersion(this.printerHandle);
            if ("".equals(firmware_version)) {
                callbackContext.error("Print failed");
            } else {
                callbackContext.success(firmware_version);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "ERROR: " + e.getMessage());
            callbackContext.error(e.getMessage());
        }
        return;
    }

    /**
     * times and ms go to CP_Pos_Beep in that order. Unlike cutPaper, the failure branch returns
     * early instead of using else, and the later methods follow the same form.
     */
    public void actionPosBeep(int times, int ms, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_Beep(this.printerHandle, times, ms);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Pairs with resetPrinter, multi-byte mode and encoding as the setup that actionTest runs, in
     * that order, before it draws anything.
     */
    public void clearPrinterBuffer(final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Printer_ClearPrinterBuffer(this.printerHandle);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }
    public void resetPrinter(final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_ResetPrinter(this.printerHandle);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * actionTest calls this after resetPrinter and before setMultiByteEncoding. A script doing the
     * same setup can follow that order.
     */
    public void setMultiByteMode(final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteMode(this.printerHandle);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }
    /**
     * The encoding number is passed through unchanged; actionTest uses 1.
     */
    public void setMultiByteEncoding(int encoding, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteEncoding(this.printerHandle, encoding);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Opens a label page of the given size at the given origin. The draw calls that follow go onto
     * it until labelPrintPage prints it; actionTest uses this with a 576 by 240 page.
     */
    public void labelPageBegin(int xPixel, int yPixel, int widthPixel, int heightPixel, int alignment, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Label_PageBegin(this.printerHandle, xPixel, yPixel, widthPixel, heightPixel,
                alignment);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Places text on the current label page at the given pixel position, with the height and line
     * width passed straight to CP_Label_DrawText.
     */
    public void drawText(int xPixel, int yPixel, int nHeightPixel, int LineWidthPixel, String str, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Label_DrawText(this.printerHandle, xPixel, yPixel, nHeightPixel, LineWidthPixel, str);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * JNA passes a Java String to native code as a byte string in its default encoding.
     * printTextInUtf8 passes a WString instead.
     */
    public void printText(String str, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_PrintText(this.printerHandle, str);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    public void printTextInUtf8(String str, final CallbackContext callbackContext) {
        // Wrapping the text in a WString makes JNA pass it as a native wide-character string
        // rather than a byte string.
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_PrintTextInUTF8(this.printerHandle, new WString(str));
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Width and height scale go to the library as separate values, in that order.
     */
    public void setTextScale(int nWidthScale, int nHeightScale, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_SetTextScale(this.printerHandle, nWidthScale, nHeightScale);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * nBold is passed as an int, not a boolean, so the script sends a number.
     */
    public void setTextBold(int nBold, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(this.printerHandle, nBold);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Draws onto the current label page. Unlike printBarcode, it takes height and unit width as
     * its own arguments rather than using setBarcodeWidth or setBarcodeHeight.
     */
    public void labelBarcode(int xPixel, int yPixel, int nCodeType, int nHeightPixel, int nBarcodeUnitWidthPixel,
                             int nHriPosition, int nHriFont, String str, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Label_DrawBarcode(this.printerHandle, xPixel, yPixel,
                nCodeType, nHeightPixel, nBarcodeUnitWidthPixel, nHriPosition, nHriFont, str);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * fillBlack is passed as an int alongside the outline width, so the script chooses between a
     * filled box and an outlined one with a number.
     */
    public void drawLabelBox(int xPixel, int yPixel, int widthPixel, int heightPixel, int lineWidthPixel, int fillBlack, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Label_DrawBox(this.printerHandle, xPixel, yPixel, widthPixel, heightPixel,
                lineWidthPixel, fillBlack);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Prints a QR code in line mode; module size and nECL go to the library unchanged.
     */
    public void printQRCode(int nModuleSize, int nECL, String str, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_PrintQRCode(this.printerHandle, nModuleSize, nECL, str);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * The code type and content go to CP_Pos_PrintBarcode unchanged. Width and height come from
     * the library's line-mode settings, which setBarcodeWidth and setBarcodeHeight change.
     */
    public void printBarcode(int nCodeType, String str, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_PrintBarcode(this.printerHandle, nCodeType, str);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    public void setBarcodeWidth(int nBarcodeUnitWidth, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeUnitWidth(this.printerHandle, nBarcodeUnitWidth);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Like setBarcodeWidth, it changes a line-mode setting on the printer and draws nothing
     * itself.
     */
    public void setBarcodeHeight(int nBarcodeHeight, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_SetBarcodeHeight(this.printerHandle, nBarcodeHeight);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Like labelBarcode, it draws onto the page opened by labelPageBegin. Rotation and alignment
     * are its own arguments.
     */
    public void labelQRCode(int xPixel, int yPixel, int nModuleSizePixel, int nECL, int rotation, int alignment, String str, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Label_DrawQRCode(this.printerHandle, xPixel, yPixel,
                nModuleSizePixel, nECL, rotation, alignment, str);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Prints the page built since labelPageBegin, with the copy count passed through; actionTest
     * prints one copy.
     */
    public void labelPrintPage(int numberofcopies, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Label_PagePrint(this.printerHandle, numberofcopies);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * The alignment value goes to CP_Pos_SetAlignment as the script sent it.
     */
    public void setAlignment(int align, final CallbackContext callbackContext) {
        boolean result = AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(this.printerHandle, align);
        if (!result) {
            callbackContext.error("Print failed");
            return;
        }
        callbackContext.success("");
    }

    /**
     * Returns at once; the callback fires later from the pool thread after the whole sequence has
     * run. No exception handler surrounds the sequence, so an exception there produces no
     * callback.
     */
    public void actionTest(final CallbackContext callbackContext) {
        Log.i(TAG, "INFO: actionTest Start");

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {

                synchronized (InnerPrinter.this) {
                    // The return values of these setup calls and of the drawing calls below are
                    // ignored, so a failure at any step does not stop the sequence.
                    AutoReplyPrint.INSTANCE.CP_Printer_ClearPrinterBuffer(printerHandle);
                    AutoReplyPrint.INSTANCE.CP_Pos_ResetPrinter(printerHandle);
                    AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteMode(printerHandle);
                    AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteEncoding(printerHandle, 1);

                    // In labelPageBegin's argument order: origin 0,0, width 576, height 240,
                    // alignment 0.
                    AutoReplyPrint.INSTANCE.CP_Label_PageBegin(printerHandle, 0, 0, 576, 240, 0);

                    AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(printerHandle, 1);

                    // Text is 24 pixels high with line width 0. The next line starts at y 40, 30
                    // pixels below this one, leaving 6 pixels between them, and the barcode at y
                    // 70 keeps the same 30-pixel step.
                    AutoReplyPrint.INSTANCE.CP_Label_DrawText(printerHandle, 10, 10, 24, 0, "БГ-ТЕСТ");

                    AutoReplyPrint.INSTANCE.CP_Label_DrawText(printerHandle, 10, 40, 24, 0, "MFG ：00");

                    // Arguments follow labelBarcode's order: x 10, y 70, code type 8, then 60, 2, 4
                    // and 0 for height, unit width, HRI position and HRI font.
                    AutoReplyPrint.INSTANCE.CP_Label_DrawBarcode(printerHandle, 10, 70, 8, 60, 2, 4, 0, "No.123456");

                    // Prints one copy of everything drawn since CP_Label_PageBegin; the three-line
                    // feed and the full cut follow only after the page.
                    AutoReplyPrint.INSTANCE.CP_Label_PagePrint(printerHandle, 1);

                    AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(printerHandle, 3);

                    AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(printerHandle);

                    // Only this query decides the callback. An earlier failed step is reported
                    // only if the query then returns false. The value 30000 is passed as written.
                    boolean result = AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(printerHandle, 30000);
                    if (!result) {
                        callbackContext.error("Print failed");
                    } else {
                        callbackContext.success("");
                    }
                }
            }
        });
    }
}
