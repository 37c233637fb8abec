/*
 * Holds two groups of named int values, viewExtra and viewMain, as public static fields.
 * TrackPickerDialog imports the same-named ViewIds from app.music.ui, so an import of this package
 * would resolve to a different class.
 */
package solrefen;

/**
 * The fields are not final, so each use reads the current value at run time rather than an inlined
 * constant, and any code may overwrite it.
 */
public abstract class ViewIds {
    /**
     * Values in this group ascend with the index, and each one is larger than every viewMain
     * value.
     */
    public static int viewExtra1    = 2131296827;
    public static int viewExtra2    = 2131296829;
    public static int viewExtra3    = 2131296831;
    public static int viewExtra4    = 2131296833;
    public static int viewExtra5    = 2131296834;
    public static int viewExtra6    = 2131296844;
    public static int viewExtra7    = 2131296865;
    public static int viewExtra8    = 2131296871;
    public static int viewExtra9    = 2131296895;
    public static int viewExtra10   = 2131296896;
    public static int viewExtra11   = 2131296935;
    public static int viewExtra12   = 2131296936;
    public static int viewExtra13   = 2131296960;
    public static int viewExtra14   = 2131296961;
    public static int viewExtra15   = 2131296962;
    public static int viewExtra16   = 2131296965;


    /**
     * These values also ascend with the index, with uneven gaps between neighbours.
     */
    public static int viewMain1     = 2131296313;
    public static int viewMain2     = 2131296314;
    public static int viewMain3     = 2131296315;
    public static int viewMain4     = 2131296318;
    public static int viewMain5     = 2131296319;
    public static int viewMain6     = 2131296321;
    public static int viewMain7     = 2131296325;
    public static int viewMain8     = 2131296327;
    public static int viewMain9     = 2131296328;
    public static int viewMain10    = 2131296341;
    public static int viewMain11    = 2131296408;
    public static int viewMain12    = 2131296455;
    public static int viewMain13    = 2131296456;
    public static int viewMain14    = 2131296465;
    public static int viewMain15    = 2131296466;
    public static int viewMain16    = 2131296473;
    public static int viewMain17    = 2131296503;
    public static int viewMain18    = 2131296566;
    public static int viewMain19    = 2131296671;
    public static int viewMain20    = 2131296752;
    public static int viewMain21    = 2131296817;
    public static int viewMain22    = 2131296818;
    public static int viewMain23    = 2131296819;
    public static int viewMain24    = 2131296823;
    public static int viewMain25    = 2131296824;
    public static int viewMain26    = 2131296825;
}
