package com.ec80.innerprinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ec80.innerprinter.InnerPrinterExample.attachUsbDevice;
import static com.ec80.innerprinter.InnerPrinterExample.call;
import static com.ec80.innerprinter.InnerPrinterExample.startPlugin;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InnerPrinterTest {

    @Test
    public void printerInitOpensTheAttachedPrinter() throws Exception {
        attachUsbDevice(0x0FE6, 0x0001, true);
        InnerPrinter plugin = startPlugin();
        assertEquals("0", call(plugin, "hasPrinter", "[]").message);
        assertEquals("OK", call(plugin, "printerInit", "[]").status);
        assertEquals("1", call(plugin, "hasPrinter", "[]").message);
    }
}
