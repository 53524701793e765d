/*
 * Hashes the text with MD5 over its UTF-8 bytes and returns the hex string made by
 * Utilities.convertHashToString.
 */
package com.obvotix.updaterengine.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * The MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String getHashString(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return Utilities.convertHashToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to be thrown.
			throw new IllegalStateException(e);
		}
	}
}
