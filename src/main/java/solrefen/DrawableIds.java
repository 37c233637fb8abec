/*
 * Holds two groups of named int values, drawableExtra and drawableMain, as public static fields on
 * an abstract class with no other members, read through the class name.
 */
package solrefen;

/**
 * The fields are not final, so uses read the current value at run time instead of an inlined
 * constant, and any assignment is seen by every later reader.
 */
public abstract class DrawableIds {
    /**
     * Values in this group rise by exactly one per index, except between drawableExtra10 and
     * drawableExtra11, where one value is skipped. Each one is larger than every drawableMain
     * value.
     */
    public static int drawableExtra1    = 2131230817;
    public static int drawableExtra2    = 2131230818;
    public static int drawableExtra3    = 2131230819;
    public static int drawableExtra4    = 2131230820;
    public static int drawableExtra5    = 2131230821;
    public static int drawableExtra6    = 2131230822;
    public static int drawableExtra7    = 2131230823;
    public static int drawableExtra8    = 2131230824;
    public static int drawableExtra9    = 2131230825;
    public static int drawableExtra10   = 2131230826;
    public static int drawableExtra11   = 2131230828;
    public static int drawableExtra12   = 2131230829;
    public static int drawableExtra13   = 2131230830;
    public static int drawableExtra14   = 2131230831;
    public static int drawableExtra15   = 2131230832;
    public static int drawableExtra16   = 2131230833;
    public static int drawableExtra17   = 2131230834;
    public static int drawableExtra18   = 2131230835;
    public static int drawableExtra19   = 2131230836;

    /**
     * These values also ascend with the index, but the gaps between neighbours are uneven.
     */
    public static int drawableMain1     = 2131230759;
    public static int drawableMain2     = 2131230761;
    public static int drawableMain3     = 2131230762;
    public static int drawableMain4     = 2131230763;
    public static int drawableMain5     = 2131230766;
    public static int drawableMain6     = 2131230767;
    public static int drawableMain7     = 2131230768;
    public static int drawableMain8     = 2131230769;
    public static int drawableMain9     = 2131230774;
    public static int drawableMain10    = 2131230775;
    public static int drawableMain11    = 2131230776;
    public static int drawableMain12    = 2131230778;
    public static int drawableMain13    = 2131230779;
    public static int drawableMain14    = 2131230780;
    public static int drawableMain15    = 2131230783;
    public static int drawableMain16    = 2131230785;
    public static int drawableMain17    = 2131230786;
    public static int drawableMain18    = 2131230788;
    public static int drawableMain19    = 2131230789;
    public static int drawableMain20    = 2131230790;
    public static int drawableMain21    = 2131230796;
    public static int drawableMain22    = 2131230807;
    public static int drawableMain23    = 2131230808;
    public static int drawableMain24    = 2131230809;
    public static int drawableMain25    = 2131230810;
    public static int drawableMain26    = 2131230811;
}
