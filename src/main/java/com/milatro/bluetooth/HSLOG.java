/*
 * Logs a message followed by data bytes in hex at info level.
 */
package com.milatro.bluetooth;

import android.util.Log;

import java.util.Arrays;

public class HSLOG {
	private static final String TAG = "HSLOG";

	public static void ADDLog(String msg, byte[] data) {
		ADDLog(msg, data, data.length);
	}
	/**
	 * 以十六进制记录 data 的前 count 个字节
	 */
	public static void ADDLog(String msg, byte[] data, int count) {
		// A count beyond data's length pads with zero bytes.
		Log.i(TAG, msg + ByteUtlis.bytesToHexStr(Arrays.copyOf(data, count)));
	}
}
