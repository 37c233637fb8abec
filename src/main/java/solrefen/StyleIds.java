/*
 * Holds four ascending named int values as public static, non-final fields.
 */
package solrefen;

public abstract class StyleIds {
    public static int styleMain1 = 2131951620;
    public static int styleMain2 = 2131952168;
    public static int styleMain3 = 2131952180;
    public static int styleMain4 = 2131952181;
}
