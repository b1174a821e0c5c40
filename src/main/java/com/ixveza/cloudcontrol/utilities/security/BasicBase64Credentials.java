package com.ixveza.cloudcontrol.utilities.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class BasicBase64Credentials
{
	private BasicBase64Credentials() { }

	/**
	 * This method encodes a user:password pair as a base64 string.
	 */
	public static String usernamePasswordBase64Encoder(final String user, final String pass)
	{
		String userPassString = user + ":" + pass;
		// This uses the platform default charset.
		byte[] userPass = userPassString.getBytes();
		// Base64.DEFAULT wraps long output and ends it with a newline, which stays in the returned
		// string.
		return new String(Base64.encode(userPass, Base64.DEFAULT),
				StandardCharsets.UTF_8);
	}
}
