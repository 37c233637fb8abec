/*
 * Holds two groups of named int values, attrExtra and attrMain, as public static fields. The class
 * is abstract and declares no methods, so its fields are read through the class name rather than
 * through an instance.
 */
package solrefen;

/**
 * The fields are not final, so they are not compile-time constants. Each use reads the current
 * value at run time, and an assignment anywhere changes what every later reader sees.
 */
public abstract class AttrIds {
    /**
     * Values in this group ascend with the index, and each one is larger than every attrMain
     * value.
     */
    public static int attrExtra1    = 2130969240;
    public static int attrExtra2    = 2130969241;
    public static int attrExtra3    = 2130969395;
    public static int attrExtra4    = 2130969442;
    public static int attrExtra5    = 2130969444;
    public static int attrExtra6    = 2130969464;
    public static int attrExtra7    = 2130969469;
    public static int attrExtra8    = 2130969515;
    public static int attrExtra9    = 2130969565;
    public static int attrExtra10   = 2130969640;
    public static int attrExtra11   = 2130969691;
    public static int attrExtra12   = 2130969692;


    /**
     * These values also ascend with the index, with uneven gaps between neighbours.
     */
    public static int attrMain1     = 2130968578;
    public static int attrMain2     = 2130968579;
    public static int attrMain3     = 2130968581;
    public static int attrMain4     = 2130968585;
    public static int attrMain5     = 2130968586;
    public static int attrMain6     = 2130968600;
    public static int attrMain7     = 2130968604;
    public static int attrMain8     = 2130968607;
    public static int attrMain9     = 2130968608;
    public static int attrMain10    = 2130968621;
    public static int attrMain11    = 2130968622;
    public static int attrMain12    = 2130968623;
    public static int attrMain13    = 2130968640;
    public static int attrMain14    = 2130968712;
    public static int attrMain15    = 2130968747;
    public static int attrMain16    = 2130968758;
    public static int attrMain17    = 2130968808;
    public static int attrMain18    = 2130968810;
    public static int attrMain19    = 2130968812;
    public static int attrMain20    = 2130968813;
    public static int attrMain21    = 2130968814;
    public static int attrMain22    = 2130968846;
    public static int attrMain23    = 2130968921;
    public static int attrMain24    = 2130968949;
    public static int attrMain25    = 2130968957;
    public static int attrMain26    = 2130969107;
}
