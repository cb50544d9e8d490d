/*
 * Hashes a byte array with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.dallalor.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * @return 小写十六进制的 MD5 摘要
	 */
	public static String getMD5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte non-negative so it formats as exactly two
				// digits; -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on Java platforms, so this path is not expected;
			// wrapping it keeps the method free of checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
