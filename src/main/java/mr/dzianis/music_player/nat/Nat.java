/*
 * Holds public fields shared with native code. Two native libraries load once, when the class is
 * first used, and each constructor passes its mode number to a native call.
 */
package mr.dzianis.music_player.nat;

public class Nat {
    public boolean b0;
    public byte[] b1;
    /**
     * NativeMetadataReader's factories set s0 to a file path only after the constructor's native
     * call has already run.
     */
    public String s0 = "";
    public String s010 = "";
    public String s001 = "";
    public String s1 = "";
    public String s2 = "";
    public String s3 = "";
    public String s4 = "";
    public String s5 = "";
    public String s6 = "";
    public int i1 = 0;
    public int i2 = 0;
    public int i3 = 0;
    public int i7 = 0;
    public int i8 = 0;
    public int i9 = 0;
    private final int m0;

    static {
        // A failed load throws during class initialisation.
        System.loadLibrary("lt");
        System.loadLibrary("mat");
    }

    Nat(int m0) {
        this.m0 = m0;
        i(m0);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    private native void i(int mode);

    public native int m1();

    public native int m2(int value);

    public native void p1(int value);
}
