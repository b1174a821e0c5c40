package com.ixveza.cloudcontrol.utilities.security;

import com.ixveza.cloudcontrol.utilities.conversions.ByteArrayConversion;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHA1Hash {
	private SHA1Hash() {}

	/**
	 * @param toEncode String to be converted to SHA1 hash.
	 * @return The hash as a hex string, or null if SHA-1 is unavailable.
	 */
	public static String sha1Hash(String toEncode){
		String toReturn = null;

		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// Fixed UTF-8 gives the same hash on every platform. A null input throws a
			// NullPointerException.
			byte[] inputBytes = toEncode.getBytes(StandardCharsets.UTF_8);
			digest.update(inputBytes, 0, inputBytes.length);
			toReturn = ByteArrayConversion.bytesToHex(digest.digest());
		}catch(NoSuchAlgorithmException e){
			// This is reached only where SHA-1 is unavailable, and null is then returned.
			e.printStackTrace();
		}

		return toReturn;
	}
}
