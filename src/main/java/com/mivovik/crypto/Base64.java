/*
 * Both methods delegate to java.util.Base64: encoding uses the basic encoder and decoding uses the
 * MIME decoder.
 */
package com.mivovik.crypto;

/**
 * Standard Base64 without line breaks. Decoding skips line breaks and other characters outside the
 * alphabet.
 */
public class Base64 {

	public static String base64Encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] base64Decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
