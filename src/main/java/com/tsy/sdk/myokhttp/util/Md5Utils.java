/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a string's bytes or of a
 * file's contents. The string variant builds the hex by hand from each digest byte, while the file
 * variant streams the file in 1024-byte chunks and formats the finished digest through BigInteger.
 */
package com.tsy.sdk.myokhttp.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
	/**
     * MD5加码。32位
     */
    public static String Md5(String inStr) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text can hash differently
            // where the defaults differ.
            md5.update(inStr.getBytes());
            byte[] md5Bytes = md5.digest();
            final char[]  DIGITS_LOWER =
                    {'0', '1', '2', '3', '4', '5',
                            '6', '7', '8', '9', 'a', 'b',
                            'c', 'd', 'e', 'f'};
            char[] hexValue = new char[md5Bytes.length * 2];
            int j = 0;
            for (int i = 0; i < md5Bytes.length; i++) {
                byte b = md5Bytes[i];
                // The byte is sign-extended to int before the unsigned shift, and the mask keeps
                // only the high nibble: 0xA7 becomes 0xFFFFFFA7, shifts to 0x0FFFFFFA and masks to
                // 0xA, giving 'a' here and then '7' from the low nibble.
                hexValue[j++] = DIGITS_LOWER[b >>> 4 & 0xf];
                hexValue[j++] = DIGITS_LOWER[b & 0xf];
            }
            return new String(hexValue);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
    
    /**
     * 计算MD5值
     */
	public static String Md5(File file) {
		// Null yields null, and a path that is not a regular file (missing or a directory) yields
		// an empty string; any open, read or algorithm error is caught below and also yields null.
		if (null == file) {
			return null;
		} else if (!file.isFile()) {
			return "";
		}
		MessageDigest digest = null;
		byte buffer[] = new byte[1024];
		int len;
		try (FileInputStream in = new FileInputStream(file)) {
			digest = MessageDigest.getInstance("MD5");
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Signum 1 keeps the digest positive; leading zero nibbles are padded back to 32 characters.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return String.format("%032x", bigInt);
	}
}
