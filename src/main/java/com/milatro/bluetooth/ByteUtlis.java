/*
 * Converts between byte arrays and uppercase two-digit hex text, as used for logging and for
 * frames in tests.
 */
package com.milatro.bluetooth;

public class ByteUtlis {
	/**
	 * 十六进制字符串转字节数组，如 "DD4E" -> {0xDD,0x4E}
	 */
	public static byte[] hexStrToBytes(String hex) {
		// Odd-length input drops its last character, and a non-hex pair throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
	/**
	 * 字节数组转十六进制字符串，null 返回 null
	 */
	public static String bytesToHexStr(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
