package com.ixveza.cloudcontrol.utilities.validation;

import java.util.regex.Pattern;

public final class JSONValidation
{
	private JSONValidation() { }

	/**
	 * Appends a fix JSON string value ({@code null} for example) to a near-JSON string that has a
	 * missing element. Every insertion is rather expected to be at the end of the String, as the
	 * common variation of JSON strings is that in this position the JSON will become invalid.
	 * This method returns a modified JSON string and doesn't do anything else.
	 *
	 * @param nearToJSON A near to JSON string that has a missing element.
	 * @return A fixed JSON string.
	 */
	public static String fixLastElementInJSONString(final String nearToJSON)
	{
		// Null, empty or input not starting with { or [ is rejected.
		if(nearToJSON == null || nearToJSON.equals("") ||
				(!nearToJSON.startsWith("{") && !nearToJSON.startsWith("["))) {
			throw new IllegalArgumentException(
					"A JSON string must be provided which somewhat resembles a JSON, not " +
							nearToJSON);
		} else if((nearToJSON.startsWith("{") && nearToJSON.endsWith("}")) ||
				(nearToJSON.startsWith("[") && nearToJSON.endsWith("]"))) {
			// Input that is already closed is returned unchanged.
			return nearToJSON;
		}
		// The split ignores quoting, so commas inside values split too. The join below restores
		// them.
		String[] elements = nearToJSON.split(",");
		String lastElement = elements[elements.length - 1];
		String potentialIncompleteLine = lastElement.substring(lastElement.length() - 1);
		// The last character decides the fix. For example, {"a":1,"b": becomes {"a":1,"b":null},
		// and {"a":1,"b" also becomes {"a":1,"b":null}.
		if(potentialIncompleteLine.equals(":")) {
			elements[elements.length - 1] =
					String.format("%snull%s", lastElement, closingElementJSONString(nearToJSON));
		} else if(lastElement.matches("(?s).*\"\\s*:\\s*[^\\s:].*")) {
			// The last element already holds its value (or a trailing comma was dropped by the
			// split), so it only needs closing: {"a":1,"b":2 becomes {"a":1,"b":2}.
			elements[elements.length - 1] = lastElement + closingElementJSONString(nearToJSON);
		} else if(potentialIncompleteLine.equals("\"")) {
			elements[elements.length - 1] =
					String.format("%s:null%s", lastElement, closingElementJSONString(nearToJSON));
		} else {
			// Check if this element starts with a {well-formed}": entity.
			final Pattern pairRegex = Pattern.compile("\"\\w*:+\\w*\"");
			final Pattern justStartsRegex = Pattern.compile("\"\\w+");
			final Pattern noSepRegex = Pattern.compile("\"\\w+\":\\w+");
			// Either branch appends ":null" and the closer.
			if(pairRegex.matcher(nearToJSON).find()) {
				elements[elements.length - 1] =
						String.format("%s:null%s", lastElement,
								closingElementJSONString(nearToJSON));
			} else {
				elements[elements.length - 1] =
						String.format("%s:null%s", lastElement,
								closingElementJSONString(nearToJSON));
			}
		}

		return String.join(",", elements);
	}

	private static String closingElementJSONString(String nearToJSON)
	{
		if(nearToJSON.startsWith("{")) {
			return "}";
		} else if(nearToJSON.startsWith("[")) {
			// Arrays are closed as if their last element were an object, so [{"a": becomes
			// [{"a":null}].
			return "}]";
		} else {
			throw new IllegalArgumentException("A JSON always starts with { or [, not with " +
					"anything else.");
		}
	}
}
