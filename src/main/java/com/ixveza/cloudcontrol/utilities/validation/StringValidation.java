package com.ixveza.cloudcontrol.utilities.validation;

public final class StringValidation
{
	private StringValidation() { }

	/**
	 * @param s An input String to be checked if it's a numeric String value. Negative and numbers
	 *          with decimal points are evaluated as well.
	 * @return Whether the String is considered a number or not.
	 */
	public static boolean stringIsNumeric(final String s)
	{
		boolean control = true;
		// Null and empty can't be numbers!
		control = s != null && s.length() > 0;
		// A number holds only the digits 0-9, decimal points and minus signs.
		control = control && s.matches("[0-9.-]+");
		// If a number has a decimal point in it then there can be only one, so the string length
		// minus one must not exceed the string size without the points.
		control = control && (s.length() - 1) <= s.replace
				(".", "").length();

		// Check if negative values are involved.
		if(control && s.contains("-")) {
			// A '-' is allowed only once, and only as the first character.
			control = s.startsWith("-") && (s.length() - 1) <= s
					.replace("-", "").length();
		}

		return control;
	}

	/**
	 * @param c An input char to be checked if it's a numeric char. A negative symbol {@code -} that
	 *          goes in front of the value in addition to the number's decimal {@code .} separators
	 *          (if applicable) are the only two valid symbols to be involved in addition to the
	 *          0-9 range of the numeric Unicode variables.
	 * @return Whether the char is considered a number or not.
	 */
	public static boolean charIsNumeric(final char c)
	{
		// A lone '.' or '-' counts as numeric too.
		return stringIsNumeric(String.valueOf(c));
	}
}
