package com.ixveza.cloudcontrol.utilities.validation;

import com.ixveza.cloudcontrol.utilities.modifiers.StringModifiers;

public final class InternalUnitValidation
{
	private InternalUnitValidation() { }

	/**
	 * @param volume A volume of audio between 0 and 100 that will be converted into a
	 *               hexadecimal string.
	 * @return The volume as a padded hexadecimal string.
	 * @throws UnsupportedOperationException Only values between 0 and 100 are allowed.
	 */
	static public String validateAudioNumber(final int volume)
	{
		// Both bounds are inclusive, so 0 and 100 pass.
		if(NumberInputRangeValidation.intValueWithinRange(volume)) {
			String hex = Integer.toHexString(volume);

			// Values 0 to 15 give a single hex digit and are padded with a leading '0'. Larger
			// values already have two digits, for example 100 gives "64".
			return (hex.length() <= 1) ?
					StringModifiers.addLeftCharacterPadding(hex, '0', 1) : hex;
		} else {
			throw new UnsupportedOperationException(
					"Only audio levels between 0 and 100 are allowed.");
		}
	}
}
