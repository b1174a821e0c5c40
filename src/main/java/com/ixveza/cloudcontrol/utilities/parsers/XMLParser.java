package com.ixveza.cloudcontrol.utilities.parsers;

import com.ixveza.cloudcontrol.utilities.conversions.SetToDataTypeConversion;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XMLParser
{
	private XMLParser() { }

	/**
	 * @param xml    An XML string to be parsed.
	 * @param getTag A tag whose value is to be fetched from the XML.
	 * @return The value(s) for the specified XML tag.
	 */
	public static Map<String, String> getXMLTagValues(String xml, String getTag)
	{
		if(xml == null || getTag == null) {
			throw new IllegalArgumentException("A tag and/or an XML cannot be null.");
		}

		return processXMLFile(xml, Collections.singleton(getTag));
	}

	/**
	 * The returned map's keys are the paths of the open tags joined by "/". When a key is already
	 * present, the next number is appended to the new key. The keys are sorted alphabetically.
	 *
	 * @param XMLFile     An XML string to be parsed.
	 * @param getTagSet   A set of tags whose values are to be fetched from the XML.
	 * @return The value(s) for the specified XML tags.
	 */
	public static Map<String, String> getMultipleXMLTagValues(
			final String XMLFile,
			final Set<String> getTagSet)
	{
		if(XMLFile == null || getTagSet == null) {
			throw new IllegalArgumentException("A tag and/or an XML cannot be null.");
		}

		return processXMLFile(XMLFile, getTagSet);
	}

	/**
	 * Opening tags are kept in insertion order in tagSet, so joining them with "/" gives the key
	 * path. Parse errors are printed and whatever was collected so far is returned, so the result
	 * is never null.
	 */
	private static Map<String, String> processXMLFile(final String XMLFile,
	                                                  final Set<String> tags)
	{
		// A start or end tag adds its name when it is absent and removes it when present. Nesting
		// the same name twice therefore drops it from the path.
		Set<String> tagSet = new LinkedHashSet<>();
		TreeMap<String, String> parsed = new TreeMap<>();
		// This flag is set by a start tag that was asked for. It is cleared after the next text
		// event, so only the first text after such a tag is read.
		boolean readNextText = false;
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

			xmlPullParser.setInput(new StringReader(XMLFile));
			int event = xmlPullParser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				if(event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) {
					if(!tagSet.contains(xmlPullParser.getName())) {
						tagSet.add(xmlPullParser.getName());
					} else {
						tagSet.remove(xmlPullParser.getName());
					}
				}

				// Get the values.
				if(event == XmlPullParser.START_TAG && tags.contains(xmlPullParser.getName())) {
					// This keeps a requested tag in the path even when the toggle above has just
					// removed it.
					tagSet.add(xmlPullParser.getName());
					readNextText = true;
				} else if(event == XmlPullParser.TEXT && readNextText) {
					// Replace blanks (spaces, tabs, line ends) by nothing and check the length to see
					// if something is actually there.
					if(xmlPullParser.getText().replaceAll("[\n\r\t ]", "").length() != 0) {
						String key =
								SetToDataTypeConversion.stringBuilderSet(tagSet, "/").toString();
						// When the key is already present, a numbered key is built from all keys
						// sharing that prefix.
						if(parsed.containsKey(key)) {
							// Add an incremental number to the tag in case it already exists.
							Map<String, String> getValues = getByPrefix(parsed, key);
							// For example, with "a/b" present the new key is "a/b1". With "a/b"
							// and "a/b1" present it is "a/b2". Tabs, carriage returns, spaces and
							// line feeds are removed from the stored value.
							parsed.put(
									SetToDataTypeConversion.stringBuilderSet
											(tagSet, "/")
											.append(getMaxValueStringSet
													(getValues.keySet(), key, true)).toString(),
									xmlPullParser.getText().replaceAll("[\n\r\t ]", ""));
						} else {
							parsed.put(SetToDataTypeConversion.stringBuilderSet(tagSet,
							                                                    "/")
									           .toString(),
							           xmlPullParser.getText().replaceAll("[\n\r\t ]", ""));
						}
					}
					readNextText = false;
				}

				event = xmlPullParser.next();
			}
		} catch(XmlPullParserException | IOException e) {
			e.printStackTrace();
		}
		return parsed;
	}

	private static SortedMap<String, String> getByPrefix(NavigableMap<String, String> map,
	                                                     String prefix)
	{
		// Character.MAX_VALUE as the exclusive upper bound keeps every key that begins with the
		// prefix.
		return map.subMap(prefix, prefix + Character.MAX_VALUE);
	}

	/**
	 * The number of each key is the part after the prefix: none counts as 0, and a key whose part
	 * is not all digits belongs to another tag and is skipped. An empty set returns
	 * Integer.MIN_VALUE, plus one when increase is set.
	 */
	private static int getMaxValueStringSet(Set<String> set, String prefix, boolean increase)
	{
		int highest = Integer.MIN_VALUE;
		for(String s : set) {
			String number = s.substring(prefix.length());
			if(number.matches("[0-9]+")) {
				int numericValue = Integer.parseInt(number);
				highest = highest <= numericValue ? numericValue : highest;
			} else if(number.isEmpty()) {
				highest = Math.max(highest, 0);
			}
		}
		return increase ? highest + 1 : highest;
	}
}
