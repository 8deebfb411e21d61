/*
 * Checks InnerPrinter's Cordova actions by calling them as Cordova would and comparing the status
 * and message each sends back. Each test attaches a USB device and starts the plug-in through
 * InnerPrinterExample's helpers. Print tests also compare the lines that AutoReplyPrint.GetRecord
 * returns for the plug-in's printerHandle. Print actions answer "Print failed" without an open
 * port, so those tests start with openPrinter. Arguments that don't parse never reach an answer:
 * execute throws JSONException instead.
 */
package com.ec80.innerprinter;

import com.caysn.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.ec80.innerprinter.InnerPrinterExample.attachUsbDevice;
import static com.ec80.innerprinter.InnerPrinterExample.call;
import static com.ec80.innerprinter.InnerPrinterExample.handleOf;
import static com.ec80.innerprinter.InnerPrinterExample.startPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class InnerPrinterTest {

    /**
     * Joins status and message so that a failure shows both at once; a null message compares as
     * the text "null".
     */
    private static void assertAnswer(String status, String message, InnerPrinterExample.PageCallback callback) {
        assertEquals(status + " " + message, callback.status + " " + callback.message);
    }

    /**
     * Attaches a permitted device with vendor 0x4B43 and opens it; printerInit answers "1" on
     * success, and later calls use the handle it leaves in printerHandle.
     */
    private static InnerPrinter openPrinter() throws Exception {
        attachUsbDevice(0x4B43, 0x0001, true);
        InnerPrinter plugin = startPlugin();
        assertAnswer("OK", "1", call(plugin, "printerInit", "[]"));
        return plugin;
    }

    /** Each action answers "" and sends the given line to the printer. */
    private static void assertPrints(InnerPrinter plugin, String... actionArgumentsAndLine) throws Exception {
        // Arguments come in triples of action, JSON argument array and expected record line, so a
        // length that is not a multiple of three ends in ArrayIndexOutOfBoundsException. Only the
        // newest record line is checked, so each action's own call must be the last one recorded;
        // for example feedLine with [4] must leave CP_Pos_FeedLine(4) at the end.
        for (int i = 0; i < actionArgumentsAndLine.length; i += 3) {
            assertAnswer("OK", "", call(plugin, actionArgumentsAndLine[i], actionArgumentsAndLine[i + 1]));
            List<String> record = AutoReplyPrint.GetRecord(handleOf(plugin));
            assertEquals(actionArgumentsAndLine[i + 2], record.get(record.size() - 1));
        }
    }

    @Test
    public void printerInitOpensTheAttachedPrinter() throws Exception {
        // Vendor 0x0FE6 is accepted by printerInit here, like 0x4B43 in openPrinter.
        attachUsbDevice(0x0FE6, 0x0001, true);
        InnerPrinter plugin = startPlugin();
        assertEquals("0", call(plugin, "hasPrinter", "[]").message);
        assertEquals("OK", call(plugin, "printerInit", "[]").status);
        assertEquals("1", call(plugin, "hasPrinter", "[]").message);
        Pointer first = handleOf(plugin);
        // A second printerInit must close the earlier port: closing the first handle again returns
        // false.
        assertEquals("OK", call(plugin, "printerInit", "[]").status);
        assertFalse("the earlier port is closed", AutoReplyPrint.INSTANCE.CP_Port_Close(first));
    }

    @Test
    public void printerInitFailsWithoutAPrinterOrPermission() throws Exception {
        InnerPrinter plugin = startPlugin();
        // This device is attached with permission, but its vendor is not taken as a printer, so
        // the answer is "Not Found Usb Printer".
        attachUsbDevice(0x1234, 0x0001, true);
        assertAnswer("ERROR", "Not Found Usb Printer", call(plugin, "printerInit", "[]"));
        // Both devices are attached after the plug-in started, so printerInit must look at the
        // attached devices on each call; a known vendor without permission gives "Not Usb
        // Permission".
        attachUsbDevice(0x0FE6, 0x0001, false);
        assertAnswer("ERROR", "Not Usb Permission", call(plugin, "printerInit", "[]"));
        assertEquals("0", call(plugin, "hasPrinter", "[]").message);
    }

    @Test
    public void printerCloseClosesThePortAndAnswersOneEachTime() throws Exception {
        InnerPrinter plugin = openPrinter();
        // printerClose answers "1" each time, even when no port is left open.
        assertAnswer("OK", "1", call(plugin, "printerClose", "[]"));
        assertAnswer("OK", "1", call(plugin, "printerClose", "[]"));
        assertEquals("0", call(plugin, "hasPrinter", "[]").message);
        // After closing, printing and version queries send an error answer rather than throwing.
        assertAnswer("ERROR", "Print failed", call(plugin, "printText", "[\"Hello\"]"));
        assertAnswer("ERROR", "Print failed", call(plugin, "getPrinterVersion", "[]"));
    }

    @Test
    public void getDevicesListsTheAttachedPorts() throws Exception {
        InnerPrinter plugin = startPlugin();
        // With nothing attached the list is an empty JSON array. Each entry shows vendor and
        // product as four upper-case hex digits, so 0x4B43 and 0x0A1F give VID:0x4B43,PID:0x0A1F;
        // a device without permission is listed too.
        assertAnswer("OK", "[]", call(plugin, "getDevices", "[]"));
        attachUsbDevice(0x4B43, 0x0A1F, false);
        assertAnswer("OK", "[\"VID:0x4B43,PID:0x0A1F\"]", call(plugin, "getDevices", "[]"));
    }

    @Test
    public void getPrinterVersionAnswersTheFirmwareVersion() throws Exception {
        InnerPrinter plugin = openPrinter();
        // The expected text is the version the same handle reports directly, so the plug-in must
        // pass it through unchanged.
        assertAnswer("OK", AutoReplyPrint.CP_Printer_GetPrinterFirmwareVersion_Helper.GetPrinterFirmwareVersion(handleOf(plugin)),
                call(plugin, "getPrinterVersion", "[]"));
    }

    @Test
    public void textActionsReachThePrinter() throws Exception {
        // printTextInUtf8 must keep the Cyrillic text as it is, and setTextScale must pass its two
        // arguments in the given order.
        assertPrints(openPrinter(),
                "printText", "[\"Hello\"]", "CP_Pos_PrintText(\"Hello\")",
                "printTextInUtf8", "[\"Привет\"]", "CP_Pos_PrintTextInUTF8(\"Привет\")",
                "setAlignment", "[1]", "CP_Pos_SetAlignment(1)",
                "setTextBold", "[1]", "CP_Pos_SetTextBold(1)",
                "setTextScale", "[2, 3]", "CP_Pos_SetTextScale(2, 3)",
                "setMultiByteMode", "[]", "CP_Pos_SetMultiByteMode()",
                "setMultiByteEncoding", "[1]", "CP_Pos_SetMultiByteEncoding(1)",
                "feedLine", "[4]", "CP_Pos_FeedLine(4)");
    }

    @Test
    public void codeActionsReachThePrinter() throws Exception {
        // Action and call names differ here: setBarcodeWidth records CP_Pos_SetBarcodeUnitWidth.
        assertPrints(openPrinter(),
                "printBarcode", "[8, \"No.1\"]", "CP_Pos_PrintBarcode(8, \"No.1\")",
                "printQRCode", "[4, 1, \"QR\"]", "CP_Pos_PrintQRCode(4, 1, \"QR\")",
                "setBarcodeWidth", "[2]", "CP_Pos_SetBarcodeUnitWidth(2)",
                "setBarcodeHeight", "[60]", "CP_Pos_SetBarcodeHeight(60)");
    }

    @Test
    public void labelActionsPassTheirArgumentsInOrder() throws Exception {
        // Distinct values 1 to 7 make any swap of positions between the JSON array and the
        // recorded call visible.
        assertPrints(openPrinter(),
                "labelPageBegin", "[1, 2, 576, 240, 3]", "CP_Label_PageBegin(1, 2, 576, 240, 3)",
                "drawText", "[1, 2, 24, 5, \"Text\"]", "CP_Label_DrawText(1, 2, 24, 5, \"Text\")",
                "labelBarcode", "[1, 2, 3, 4, 5, 6, 7, \"No.1\"]", "CP_Label_DrawBarcode(1, 2, 3, 4, 5, 6, 7, \"No.1\")",
                "labelQRCode", "[1, 2, 3, 4, 5, 6, \"QR\"]", "CP_Label_DrawQRCode(1, 2, 3, 4, 5, 6, \"QR\")",
                "drawLabelBox", "[1, 2, 3, 4, 5, 6]", "CP_Label_DrawBox(1, 2, 3, 4, 5, 6)",
                "labelPrintPage", "[2]", "CP_Label_PagePrint(2)");
    }

    @Test
    public void controlActionsReachThePrinter() throws Exception {
        // halfCutPaper records a feed-and-half-cut call, and clearPrinterBuffer a CP_Printer_ call
        // rather than a CP_Pos_ one.
        assertPrints(openPrinter(),
                "cutPaper", "[]", "CP_Pos_FullCutPaper()",
                "halfCutPaper", "[]", "CP_Pos_FeedAndHalfCutPaper()",
                "actionPosBeep", "[2, 100]", "CP_Pos_Beep(2, 100)",
                "clearPrinterBuffer", "[]", "CP_Printer_ClearPrinterBuffer()",
                "resetPrinter", "[]", "CP_Pos_ResetPrinter()");
    }

    @Test
    public void actionTestSendsItsSequenceInOrder() throws Exception {
        InnerPrinter plugin = openPrinter();
        assertAnswer("OK", "", call(plugin, "actionTest", "[]"));
        // The whole record is compared, so opening must add nothing to it, and actionTest must add
        // exactly these thirteen calls in this order.
        assertEquals(Arrays.asList(
                "CP_Printer_ClearPrinterBuffer()",
                "CP_Pos_ResetPrinter()",
                "CP_Pos_SetMultiByteMode()",
                "CP_Pos_SetMultiByteEncoding(1)",
                "CP_Label_PageBegin(0, 0, 576, 240, 0)",
                "CP_Pos_FeedLine(1)",
                "CP_Label_DrawText(10, 10, 24, 0, \"БГ-ТЕСТ\")",
                "CP_Label_DrawText(10, 40, 24, 0, \"MFG ：00\")",
                "CP_Label_DrawBarcode(10, 70, 8, 60, 2, 4, 0, \"No.123456\")",
                "CP_Label_PagePrint(1)",
                "CP_Pos_FeedLine(3)",
                "CP_Pos_FullCutPaper()",
                "CP_Pos_QueryPrintResult(30000)"), AutoReplyPrint.GetRecord(handleOf(plugin)));
        // The close result is not checked; the close only leaves the next actionTest without a
        // port.
        call(plugin, "printerClose", "[]");
        assertAnswer("ERROR", "Print failed", call(plugin, "actionTest", "[]"));
    }

    @Test
    public void unknownActionsAndBadArgumentsAreRejected() throws Exception {
        InnerPrinter plugin = openPrinter();
        // execute returns false for printImage, so call gives null without waiting for an answer.
        assertNull(call(plugin, "printImage", "[]"));
        // A missing second argument, a string where a number is expected, and no argument at all
        // each make execute throw JSONException.
        for (String[] bad : new String[][] {{"actionPosBeep", "[2]"}, {"feedLine", "[\"two\"]"}, {"printText", "[]"}}) {
            try {
                call(plugin, bad[0], bad[1]);
                fail(bad[0] + " " + bad[1]);
            } catch (JSONException expected) {
            }
        }
        // The rejected calls must send nothing to the printer: the record stays empty even though
        // the port is open.
        assertEquals(Arrays.asList(), AutoReplyPrint.GetRecord(handleOf(plugin)));
    }
}
