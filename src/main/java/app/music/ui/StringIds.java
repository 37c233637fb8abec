/*
 * Holds three raw resource id literals as mutable static ints.
 */
package app.music.ui;

public abstract class StringIds {
    public static int stringA = 2130968712;
    public static int stringB = 2130969107;
    public static int stringC = 2130969472;
}
