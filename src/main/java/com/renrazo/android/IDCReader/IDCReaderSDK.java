/*
 * Static native entry points into the wltdecode library, loaded once at class initialization.
 */
package com.renrazo.android.IDCReader;

public class IDCReaderSDK {
    static {
        System.loadLibrary("wltdecode");
    }

    public static native int wltInit(String path);

    public static native int wltGetBMP(byte data[] ,byte[] bmp);
}
