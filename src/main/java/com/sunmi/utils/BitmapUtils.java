package com.sunmi.utils;

/**
 * Held by InnerPrinter, which calls nothing on it.
 */
public class BitmapUtils {
}
