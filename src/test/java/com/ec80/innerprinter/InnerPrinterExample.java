package com.ec80.innerprinter;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.appcompat.app.AppCompatActivity;

import com.caysn.autoreplyprint.AutoReplyPrint;
import com.sun.jna.Pointer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Cordova's part for InnerPrinter under Robolectric, on Cordova's own classes: attaches a USB
 * printer (the AutoReplyPrint stand-in in stubs/ prints on a virtual printer), initializes the
 * plug-in as Cordova's PluginManager does, then runs a script of calls, one a line: the action
 * name and its JSON argument array. Run it with
 * {@code mvn -B test -Dtest=InnerPrinterExample [-Dscript=path]}; without -Dscript it runs
 * InnerPrinterExample.script from the test resources.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerPrinterExample {

    /** Does the web page's part: prints the result that comes back and keeps it. */
    static class PageCallback extends CallbackContext {
        private final CountDownLatch done = new CountDownLatch(1);
        volatile String status;
        volatile String message;

        PageCallback(String action) {
            super(action, null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            status = PluginResult.Status.values()[pluginResult.getStatus()].name();
            message = pluginResult.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? pluginResult.getStrMessage() : pluginResult.getMessage();
            System.out.println("  " + getCallbackId() + " -> " + status + " " + message);
            done.countDown();
        }

        /** Waits for the result of a call that runs on Cordova's thread pool. */
        PageCallback await() throws InterruptedException {
            if (!done.await(60, TimeUnit.SECONDS)) throw new IllegalStateException(getCallbackId() + " never answered");
            return this;
        }
    }

    /** Attaches a USB device to the application's UsbManager. */
    static UsbDevice attachUsbDevice(int vendorId, int productId, boolean permission) {
        UsbDevice usbDevice = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usbDevice, "mName", String.format("/dev/bus/usb/001/%04x%04x", vendorId, productId));
        ReflectionHelpers.setField(usbDevice, "mVendorId", vendorId);
        ReflectionHelpers.setField(usbDevice, "mProductId", productId);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, permission);
        return usbDevice;
    }

    /** Creates InnerPrinter and initializes it as Cordova's PluginManager does, in a host activity. */
    static InnerPrinter startPlugin() {
        AppCompatActivity activity = new AppCompatActivity();
        ReflectionHelpers.setField(activity, "mBase", RuntimeEnvironment.getApplication());
        InnerPrinter plugin = new InnerPrinter();
        plugin.privateInitialize("InnerPrinter", new CordovaInterfaceImpl(activity), null, null);
        return plugin;
    }

    /** Calls execute as Cordova does and waits for the answer; null when the action is unknown. */
    static PageCallback call(InnerPrinter plugin, String action, String arguments) throws JSONException, InterruptedException {
        PageCallback callback = new PageCallback(action);
        return plugin.execute(action, new JSONArray(arguments), callback) ? callback.await() : null;
    }

    static Pointer handleOf(InnerPrinter plugin) {
        return ReflectionHelpers.getField(plugin, "printerHandle");
    }

    private static void printRecord(Pointer handle) {
        System.out.println("Virtual printer record:");
        for (String line : AutoReplyPrint.GetRecord(handle)) {
            System.out.println("  " + line);
        }
    }

    @Test
    public void run() throws Exception {
        attachUsbDevice(0x0FE6, 0x0001, true);
        InnerPrinter plugin = startPlugin();
        String script = System.getProperty("script");
        InputStream in = script == null || script.isEmpty()
                ? getClass().getResourceAsStream("/InnerPrinterExample.script") : new FileInputStream(script);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Pointer lastHandle = Pointer.NULL;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            if (handleOf(plugin) != Pointer.NULL) lastHandle = handleOf(plugin);
            if (parts[0].equals("printerClose")) printRecord(lastHandle);
            System.out.println(line);
            try {
                if (call(plugin, parts[0], parts.length > 1 ? parts[1] : "[]") == null) {
                    System.out.println("  rejected: unknown action " + parts[0]);
                }
            } catch (JSONException e) {
                System.out.println("  rejected: " + e.getMessage());
            }
        }
        reader.close();
        printRecord(lastHandle);
    }
}
