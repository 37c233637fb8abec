/*
 * Holds eight named int values as public static, non-final fields, so each read sees the current
 * value and any code may reassign them.
 */
package solrefen;

public abstract class BoolIds {
    public static int flagMain1 = 2131099655;
    public static int flagMain2 = 2131099656;
    public static int flagMain3 = 2131099669;
    public static int flagMain4 = 2131099670;
    public static int flagMain5 = 2131099671;
    public static int flagMain6 = 2131099672;
    public static int flagMain7 = 2131099673;
    public static int flagMain8 = 2131099674;
}
