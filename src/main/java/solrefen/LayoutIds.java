/*
 * Holds twenty named int values, layoutMain1 to layoutMain20, in ascending order as public static,
 * non-final fields. TrackPickerDialog imports the same-named LayoutIds from app.music.ui, not this
 * class.
 */
package solrefen;

/**
 * Because the fields are not final, reads happen at run time and an assignment anywhere changes
 * the value that later readers get.
 */
public abstract class LayoutIds {
    public static int layoutMain1 = 2131492864;
    public static int layoutMain2 = 2131492866;
    public static int layoutMain3 = 2131492867;
    public static int layoutMain4 = 2131492869;
    public static int layoutMain5 = 2131492875;
    public static int layoutMain6 = 2131492876;
    public static int layoutMain7 = 2131492877;
    public static int layoutMain8 = 2131492878;
    public static int layoutMain9 = 2131492879;
    public static int layoutMain10 = 2131492880;
    public static int layoutMain11 = 2131492881;
    public static int layoutMain12 = 2131492882;
    public static int layoutMain13 = 2131492883;
    public static int layoutMain14 = 2131492885;
    public static int layoutMain15 = 2131492886;
    public static int layoutMain16 = 2131492887;
    public static int layoutMain17 = 2131492888;
    public static int layoutMain18 = 2131492889;
    public static int layoutMain19 = 2131492891;
    public static int layoutMain20 = 2131493068;
}
