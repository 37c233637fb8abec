package app.search;

/** Builds web search queries from a song's tags. */
public abstract class SearchTerms {

	/** "artist title"; with stripBrackets the title loses its (...) and [...] parts, e.g. "(Remastered)". */
	public static String cleanTitleForSearch(String title, String artist, boolean stripBrackets) {
		if (stripBrackets) {
			String t = title.replaceAll("\\s*[(\\[][^)\\]]*[)\\]]", "").trim();
			// A title made only of bracketed parts is kept whole, so the query never loses its
			// title.
			if (!t.isEmpty()) title = t;
		}
		return artist + " " + title;
	}

	public static String albumQuery(String artist, String album) {
		return artist + " " + album;
	}
}
