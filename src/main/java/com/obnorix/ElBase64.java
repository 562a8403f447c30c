package com.obnorix;

import java.util.Base64;

// Base64 text to bytes and back; line breaks and other white space
// in the text are skipped
public class ElBase64 {

	public static byte[] decodeString(String text) throws IllegalArgumentException {
		return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}

	public static String encodeString(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

}
