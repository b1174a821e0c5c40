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
		// NO_WRAP: a line break would make the value invalid in a header.
		return new String(Base64.encode(userPass, Base64.NO_WRAP),
				StandardCharsets.UTF_8);
	}
}
