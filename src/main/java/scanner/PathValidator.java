package scanner;

/** Tells which paths the scanner reads: files whose extension is one of the audio formats. */
public final class PathValidator {
    private static final String[] EXTENSIONS = {"mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav", "amr",
            "3gp", "wma", "aif", "aiff", "ape", "wv", "mpc", "mka"};

    public static boolean isValid(String path) {
        int dot = path.lastIndexOf('.');
        // A dot in a folder name, as in "/a.b/track", gives no extension.
        if (dot < path.lastIndexOf('/')) return false;
        // ROOT locale lowercasing makes "FLAC" match "flac" whatever the device language.
        String ext = path.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
        for (String e : EXTENSIONS) {
            if (e.equals(ext)) return true;
        }
        return false;
    }
}
