package flags;

/** Classes of list ids: 1 to 12 are the ids kept for built-in lists, 0 to 4 the built-in lists shown. */
public final class Flags {
    /**
     * 0 is small but not special; e.g. id 4 is both, and 12 is only special.
     */
    public static boolean isSpecial(long id) {
        return id > 0 && id <= 12;
    }

    public static boolean isSmall(long id) {
        return id >= 0 && id <= 4;
    }
}
