/*
 * String helpers: comma-joining ids and list items, splitting tag text on separator characters,
 * case-insensitive character search, and interning through a concurrent map. The separator arrays
 * are the sets meant to be passed to splitInto for artist and genre values.
 */
package app.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class StringUtils {
	
	public static final char[] artistSeparators = new char[] {';', '/', '|'};
	public static final char[] genreSeparators = new char[] {',', '/', '+', ';', '|'};
	private static final ConcurrentMap<String, String> internMap = new ConcurrentHashMap<>();
	
	public static String joinLongs(long[] ids) {
		if (ids.length < 1) return "";
		// Joins with bare commas and no spaces, so {3, 5} gives "3,5". Six characters per id is
		// only the starting capacity of the builder.
		StringBuilder sb = new StringBuilder(ids.length * 6);
		sb.append(ids[0]);
		for (int i = 1; i < ids.length; i++) {
			sb.append(',').append(ids[i]);
		}
		return sb.toString();
	}
	
	public static String joinList(List list) {
		if (list.isEmpty()) return "";
		StringBuilder sb = new StringBuilder(list.size() * 6);
		sb.append(list.get(0));
		for (int i = 1; i < list.size(); i++) {
			sb.append(',').append(list.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Skips leading blanks (any char <= ' ') and separators. Each token then runs to the next
	 * separator and loses its trailing blanks. Runs of separators add no empty entries. With
	 * genreSeparators, " Rock / Pop;;Jazz " yields Rock, Pop and Jazz. The end search starts one
	 * past beginIndex, because that character is already known not to be a separator.
	 */
	public static void splitInto(final Collection<? super String> destination, final String text, final char... separators) {
		// Skip beginning
		int beginIndex = 0;
		while (beginIndex < text.length() && (text.charAt(beginIndex) <= ' ' || containsChar(text.charAt(beginIndex), separators))) beginIndex++;
		
		while (beginIndex < text.length()) {
			// Seek for an end
			int endIndex = beginIndex + 1;
			while (endIndex < text.length() && !containsChar(text.charAt(endIndex), separators)) endIndex++;
			
			// Skip spaces at the end
			int trimEndIndex = endIndex;
			while (trimEndIndex > 0 && (text.charAt(trimEndIndex - 1) <= ' ')) trimEndIndex--;
			
			if (beginIndex >= trimEndIndex) break;
			destination.add(text.substring(beginIndex, trimEndIndex));
			//noinspection StatementWithEmptyBody
			for (beginIndex = endIndex + 1; beginIndex < text.length() && (text.charAt(beginIndex) <= ' ' || containsChar(text.charAt(beginIndex), separators)); beginIndex++);
		}
	}
	
	/** Index of c in s at or after from, ignoring case; -1 when there is none. */
	public static int indexOf(String s, char c, int from) {
		char lower = Character.toLowerCase(c), upper = Character.toUpperCase(c);
		for (int i = Math.max(0, from); i < s.length(); i++) {
			char x = s.charAt(i);
			if (x == lower || x == upper) return i;
		}
		return -1;
	}

	/**
	 * Returns the first instance stored for an equal string. putIfAbsent settles races so that
	 * concurrent callers get the same object, and entries are never removed from the map.
	 */
	public static String intern(String input) {
		if (input == null) return null;
		
		String interned = internMap.get(input);
		if (interned == null) {
			interned = internMap.putIfAbsent(input, input);
			if (interned == null) interned = input;
		}
		
		return interned;
	}
	
	private static boolean containsChar(char c, char... chars) {
		for (char char1 : chars) {
			if (char1 == c) return true;
		}
		return false;
	}
	
	public static String replaceSpacesNbsp(String text) {
		return text.replaceAll(" ", "\u00A0");
	}
}
