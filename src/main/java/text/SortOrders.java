package text;

import java.text.Collator;

/** The order of names in the lists: the device language's alphabetical order, letter case last. */
public final class SortOrders {
	/**
	 * The device language is read once, when the class loads.
	 */
	private static final Collator collator = Collator.getInstance();

	public static int compareStrings(String a, String b) {
		return collator.compare(a, b);
	}

	/** One character against another, in the same order (the natural file-name order's letters). */
	public static int compareFull(char a, char b) {
		// Equal characters return early without building strings for the collator.
		return a == b ? 0 : collator.compare(String.valueOf(a), String.valueOf(b));
	}
}
