/*
 * Handles come from a counter that only CP_Port_OpenUsb advances, and only for a name that EnumUsb
 * lists for the application's USB devices; CP_Port_Close drops a handle from the open set but
 * keeps its record, so GetRecord still reads it, while recorded calls and the firmware query fail
 * on a closed handle.
 */
package com.caysn.autoreplyprint;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the printer maker's native library binding and the printer behind it. Only the
 * members that InnerPrinter calls are here. Each open port is a virtual printer that records
 * every call made on it, in order, as one line: the function's name and its arguments.
 */
public class AutoReplyPrint {

    public static final AutoReplyPrint INSTANCE = new AutoReplyPrint();

    private static final String FIRMWARE_VERSION = "VirtualPrinter 1.0";

    private static long lastHandle = 0;
    private static final Map<Long, List<String>> records = new HashMap<Long, List<String>>();
    private static final Set<Long> opened = new HashSet<Long>();

    /** What was sent to the printer behind handle, in order; empty for a handle never opened. */
    public static synchronized List<String> GetRecord(Pointer handle) {
        List<String> record = handle == null ? null : records.get(Pointer.nativeValue(handle));
        return record == null ? new ArrayList<String>() : new ArrayList<String>(record);
    }

    private static synchronized boolean isOpen(Pointer handle) {
        return handle != null && opened.contains(Pointer.nativeValue(handle));
    }

    private static synchronized boolean record(Pointer handle, String function, Object... args) {
        if (!isOpen(handle)) {
            return false;
        }
        StringBuilder line = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) line.append(", ");
            boolean text = args[i] instanceof String || args[i] instanceof WString;
            line.append(text ? "\"" + args[i] + "\"" : String.valueOf(args[i]));
        }
        records.get(Pointer.nativeValue(handle)).add(line.append(')').toString());
        return true;
    }

    public static class CP_Port_EnumUsb_Helper {
        /** The USB devices attached to the running application's UsbManager. */
        public static String[] EnumUsb() {
            UsbManager usbManager = (UsbManager) ActivityThread.currentApplication()
                    .getSystemService(Context.USB_SERVICE);
            List<String> names = new ArrayList<String>();
            for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
                names.add(String.format("VID:0x%04X,PID:0x%04X", usbDevice.getVendorId(), usbDevice.getProductId()));
            }
            return names.toArray(new String[0]);
        }
    }

    public static class CP_Printer_GetPrinterFirmwareVersion_Helper {
        public static String GetPrinterFirmwareVersion(Pointer handle) {
            return isOpen(handle) ? FIRMWARE_VERSION : "";
        }
    }

    public Pointer CP_Port_OpenUsb(String name, int autoReplyMode) {
        if (!Arrays.asList(CP_Port_EnumUsb_Helper.EnumUsb()).contains(name)) {
            return Pointer.NULL;
        }
        synchronized (AutoReplyPrint.class) {
            long handle = ++lastHandle;
            records.put(handle, new ArrayList<String>());
            opened.add(handle);
            return new Pointer(handle);
        }
    }

    public boolean CP_Port_Close(Pointer handle) {
        synchronized (AutoReplyPrint.class) {
            if (!isOpen(handle)) {
                return false;
            }
            opened.remove(Pointer.nativeValue(handle));
            return true;
        }
    }

    public boolean CP_Pos_QueryPrintResult(Pointer handle, int timeout) {
        return record(handle, "CP_Pos_QueryPrintResult", timeout);
    }

    public boolean CP_Printer_ClearPrinterBuffer(Pointer handle) {
        return record(handle, "CP_Printer_ClearPrinterBuffer");
    }

    public boolean CP_Pos_ResetPrinter(Pointer handle) {
        return record(handle, "CP_Pos_ResetPrinter");
    }

    public boolean CP_Pos_SetMultiByteMode(Pointer handle) {
        return record(handle, "CP_Pos_SetMultiByteMode");
    }

    public boolean CP_Pos_SetMultiByteEncoding(Pointer handle, int encoding) {
        return record(handle, "CP_Pos_SetMultiByteEncoding", encoding);
    }

    public boolean CP_Pos_FullCutPaper(Pointer handle) {
        return record(handle, "CP_Pos_FullCutPaper");
    }

    public boolean CP_Pos_FeedAndHalfCutPaper(Pointer handle) {
        return record(handle, "CP_Pos_FeedAndHalfCutPaper");
    }

    public boolean CP_Pos_FeedLine(Pointer handle, int lines) {
        return record(handle, "CP_Pos_FeedLine", lines);
    }

    public boolean CP_Pos_Beep(Pointer handle, int times, int ms) {
        return record(handle, "CP_Pos_Beep", times, ms);
    }

    public boolean CP_Pos_PrintText(Pointer handle, String str) {
        return record(handle, "CP_Pos_PrintText", str);
    }

    public boolean CP_Pos_PrintTextInUTF8(Pointer handle, WString str) {
        return record(handle, "CP_Pos_PrintTextInUTF8", str);
    }

    public boolean CP_Pos_SetAlignment(Pointer handle, int align) {
        return record(handle, "CP_Pos_SetAlignment", align);
    }

    public boolean CP_Pos_SetTextScale(Pointer handle, int widthScale, int heightScale) {
        return record(handle, "CP_Pos_SetTextScale", widthScale, heightScale);
    }

    public boolean CP_Pos_SetTextBold(Pointer handle, int bold) {
        return record(handle, "CP_Pos_SetTextBold", bold);
    }

    public boolean CP_Pos_SetBarcodeUnitWidth(Pointer handle, int unitWidth) {
        return record(handle, "CP_Pos_SetBarcodeUnitWidth", unitWidth);
    }

    public boolean CP_Pos_SetBarcodeHeight(Pointer handle, int height) {
        return record(handle, "CP_Pos_SetBarcodeHeight", height);
    }

    public boolean CP_Pos_PrintBarcode(Pointer handle, int codeType, String str) {
        return record(handle, "CP_Pos_PrintBarcode", codeType, str);
    }

    public boolean CP_Pos_PrintQRCode(Pointer handle, int moduleSize, int ecl, String str) {
        return record(handle, "CP_Pos_PrintQRCode", moduleSize, ecl, str);
    }

    public boolean CP_Label_PageBegin(Pointer handle, int x, int y, int width, int height, int alignment) {
        return record(handle, "CP_Label_PageBegin", x, y, width, height, alignment);
    }

    public boolean CP_Label_DrawText(Pointer handle, int x, int y, int height, int lineWidth, String str) {
        return record(handle, "CP_Label_DrawText", x, y, height, lineWidth, str);
    }

    public boolean CP_Label_DrawBarcode(Pointer handle, int x, int y, int codeType, int height, int unitWidth,
                                        int hriPosition, int hriFont, String str) {
        return record(handle, "CP_Label_DrawBarcode", x, y, codeType, height, unitWidth, hriPosition, hriFont, str);
    }

    public boolean CP_Label_DrawQRCode(Pointer handle, int x, int y, int moduleSize, int ecl, int rotation,
                                       int alignment, String str) {
        return record(handle, "CP_Label_DrawQRCode", x, y, moduleSize, ecl, rotation, alignment, str);
    }

    public boolean CP_Label_DrawBox(Pointer handle, int x, int y, int width, int height, int lineWidth, int fillBlack) {
        return record(handle, "CP_Label_DrawBox", x, y, width, height, lineWidth, fillBlack);
    }

    public boolean CP_Label_PagePrint(Pointer handle, int copies) {
        return record(handle, "CP_Label_PagePrint", copies);
    }
}
