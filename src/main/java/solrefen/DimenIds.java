/*
 * Holds thirteen named int values in ascending order as public static fields. Being non-final,
 * they are read at run time rather than inlined, and they can be reassigned.
 */
package solrefen;

public abstract class DimenIds {
    public static int dimenMain1 = 2131165206;
    public static int dimenMain2 = 2131165207;
    public static int dimenMain3 = 2131165225;
    public static int dimenMain4 = 2131165226;
    public static int dimenMain5 = 2131165238;
    public static int dimenMain6 = 2131165239;
    public static int dimenMain7 = 2131165243;
    public static int dimenMain8 = 2131165244;
    public static int dimenMain9 = 2131165245;
    public static int dimenMain10 = 2131165819;
    public static int dimenMain11 = 2131165820;
    public static int dimenMain12 = 2131165822;
    public static int dimenMain13 = 2131165823;
}
