package com.ixveza.cloudcontrol.utilities.validation;

public final class NumberInputRangeValidation
{
	private NumberInputRangeValidation() { }

	/**
	 * @param inputValue an int value to be checked.
	 * @return whether the number is within 0 and 100.
	 */
	public static boolean intValueWithinRange(final int inputValue)
	{
		return intValueWithinRange(inputValue, 0, 100);
	}

	/**
	 * @param inputValue an int value to be checked.
	 * @param max a maximum value for the number to have.
	 * @return whether the number is within 0 and the desired max value.
	 */
	public static boolean intValueWithinRange(final int inputValue, final int max)
	{
		return intValueWithinRange(inputValue, 0, max);
	}

	/** Checks an {@code int} value to see if that fits between a certain range. */
	public static boolean intValueWithinRange(final int inputValue, final int min, final int max)
	{
		//for a better visual representation for this line, read it inside out.
		return min <= inputValue && max >= inputValue;
	}
}
