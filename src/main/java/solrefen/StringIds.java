/*
 * Holds fourteen named int values, stringMain1 to stringMain14, as public static fields. They
 * ascend with the index and, being non-final, can be reassigned at run time.
 */
package solrefen;

public abstract class StringIds {
    public static int stringMain1  = 2131886128;
    public static int stringMain2  = 2131886133;
    public static int stringMain3  = 2131886134;
    public static int stringMain4  = 2131886135;
    public static int stringMain5  = 2131886136;
    public static int stringMain6  = 2131886137;
    public static int stringMain7  = 2131886138;
    public static int stringMain8  = 2131886139;
    public static int stringMain9  = 2131886140;
    public static int stringMain10 = 2131886141;
    public static int stringMain11 = 2131886142;
    public static int stringMain12 = 2131886143;
    public static int stringMain13 = 2131886144;
    public static int stringMain14 = 2131886148;
}
