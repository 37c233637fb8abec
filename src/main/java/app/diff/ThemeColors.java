/*
 * Holds a fixed 63-slot table of color ints and maps slot indices to and from display names. Slot
 * 0 is the light/dark marker, slots 1–10 have no names, and slots 11–62 line up one-to-one with
 * colorNames. A table comes from buildColors via create, from a caller array via fromColors, or
 * from setColors/setColor. Each of these paths runs values through transformColor and recomputes
 * slot 12 from slot 11 through adjustDerived, except that setColor recomputes only when its shadow
 * flag is set. Every construction and edit takes a fresh serial from a static counter shared by
 * all instances, so callers can compare serials to spot changes.
 */
package app.diff;

import app.util.ColorUtils;

import java.util.Arrays;

public class ThemeColors {
    /**
     * Names for the slots below 11; only slot 0 has one, so colorIndex("is_light") gives 0 and
     * slots 1–10 stay nameless.
     */
    private static final String[] specialNames = {
            "is_light",
    };

    /**
     * Entry i names slot i + 11, so these 52 names cover slots 11 through 62: "accent" is slot 11
     * and "text selection background" is slot 62. Reordering or inserting entries shifts every
     * later slot index.
     */
    public static final String[] colorNames = {
            "accent",
            "ripple effect alpha",
            "text button",
            "filled button",
            "filled button text",
            "wave remain",
            "main: background",
            "main: action bar background",
            "main: action bar text 1",
            "main: action bar text 2",
            "main: icon button",
            "main: list text 1",
            "main: list text 2",
            "main: list text 3",
            "main: list divider",
            "main: list: background section",
            "dialog: background",
            "dialog: text 1",
            "dialog: text 2",
            "dialog: list text 1",
            "dialog: list text 2",
            "dialog: list icon",
            "dialog: list divider",
            "dialog: icon button",
            "dialog: icon",
            "dialog: seekbar path",
            "sides: background",
            "sides: shadow",
            "sides: icon button",
            "sides: list icon",
            "side: queue: list text 1",
            "side: queue: list text 2",
            "side: queue: list text 3",
            "side: queue: list divider",
            "side: queue: background active",
            "side: library: list text 1",
            "side: library: list text 2",
            "side: library: list text 3",
            "side: library: list divider",
            "side: library: background active",
            "sliding view: background",
            "sliding view: action bar background",
            "sliding view: action bar text",
            "sliding view: icon button",
            "sliding view: icon",
            "sliding view: text 1",
            "sliding view: text 2",
            "sliding view: text 3",
            "sliding view: seekbar path",
            "sliding view: list divider",
            "text field plain background",
            "text selection background",
    };

    /**
     * Same array object as colorNames, not a copy, so nameFor and nameAt read the same names.
     */
    public static final String[] colorNameAlias = colorNames;

    /**
     * Shared by all instances; each assignSerial call increments it and hands out the new value as
     * a serial.
     */
    private static int idCounter;

    private int serial;
    /**
     * Starts true and is reset to true by setColors; setColor overwrites it with the result of
     * ThemeTints.isShadowFlagSet for the flags it is given.
     */
    private boolean lightFlag = true;
    /**
     * Slot table indexed 0–62; getColors hands out this same array.
     */
    private int[] colors;

    /**
     * Transforms the given array in place and keeps it, so the caller's array and this object
     * share storage. The array needs at least 13 entries for adjustDerived, and 63 for getColor
     * and setColor to reach every slot.
     */
    private ThemeColors(int[] colors) {
        assignSerial();
        this.colors = applyTransforms(colors);
    }

    public static ThemeColors create(int accent, boolean lightTheme) {
        int[] colors = buildColors(accent, lightTheme);
        return new ThemeColors(colors);
    }

    /**
     * Fills every slot with opaque black first so the unused slots 1–10 have a value, then writes
     * slot 0 as the marker (1 for light, 0 for dark) and slots 11–62 from fixed constants. Only
     * slots 11, 50 and 62 depend on the accent; 50 and 62 pass it through ColorUtils.withAlpha
     * with 51 and 85. The result is untransformed until create hands it to the constructor.
     */
    public static int[] buildColors(int accent, boolean lightTheme) {
        int[] colors = new int[63];
        Arrays.fill(colors, 0xff000000);

        if (lightTheme) {
            colors[0] = 1;
            colors[11] = accent;
            colors[12] = 0x55000000;
            colors[13] = 0x99000000;
            colors[14] = 0x11000000;
            colors[15] = 0x99000000;
            colors[16] = 0x33ffffff;
            colors[17] = 0xffddddDD;
            colors[18] = 0xffc0c0c0;
            colors[19] = 0xaa000000;
            colors[20] = 0x77000000;
            colors[21] = 0xff555555;
            colors[22] = 0xaa000000;
            colors[23] = 0x77000000;
            colors[24] = 0x44000000;
            colors[25] = 0x0f000000;
            colors[26] = 0x18000000;
            colors[27] = 0xffececec;
            colors[28] = 0xaa000000;
            colors[29] = 0xaa000000;
            colors[30] = 0xaa000000;
            colors[31] = 0xaa000000;
            colors[32] = 0xff555555;
            colors[33] = 0x0f000000;
            colors[34] = 0xff555555;
            colors[35] = 0xffadadad;
            colors[36] = 0x0f000000;
            colors[37] = 0xffaaaaaa;
            colors[38] = 0x33000000;
            colors[39] = 0xff555555;
            colors[40] = 0xff555555;
            colors[41] = 0xaa000000;
            colors[42] = 0x77000000;
            colors[43] = 0x44000000;
            colors[44] = 0x00000000;
            colors[45] = 0x33000000;
            colors[46] = 0xaa000000;
            colors[47] = 0x77000000;
            colors[48] = 0x77000000;
            colors[49] = 0xff9f9f9f;
            colors[50] = ColorUtils.withAlpha(accent, 51);
            colors[51] = 0xffcccccc;
            colors[52] = 0xffcccccc;
            colors[53] = 0xaa000000;
            colors[54] = 0xff555555;
            colors[55] = 0xff555555;
            colors[56] = 0xaa000000;
            colors[57] = 0x77000000;
            colors[58] = 0x44000000;
            colors[59] = 0x0f000000;
            colors[60] = 0x0f000000;
            colors[61] = 0x21000000;
            colors[62] = ColorUtils.withAlpha(accent, 85);

        } else {
            // dark theme
            colors[0] = 0;
            colors[11] = accent;
            colors[12] = 0x33000000;
            colors[13] = 0xaaffffff;
            colors[14] = 0x10ffffff;
            colors[15] = 0xaaffffff;
            colors[16] = 0x33ffffff;
            colors[17] = 0xff3d3d3d;
            colors[18] = 0xff3d3d3d;
            colors[19] = 0xeeffffff;
            colors[20] = 0xaaffffff;
            colors[21] = 0xffdddddd;
            colors[22] = 0xeeffffff;
            colors[23] = 0xaaffffff;
            colors[24] = 0x77ffffff;
            colors[25] = 0x0fffffff;
            colors[26] = 0x18000000;
            colors[27] = 0xff424242; // dark grey tone
            colors[28] = 0xeeffffff;
            colors[29] = 0xeeffffff;
            colors[30] = 0xeeffffff;
            colors[31] = 0xeeffffff;
            colors[32] = 0xffdddddd;
            colors[33] = 0x0fffffff;
            colors[34] = 0xffdddddd;
            colors[35] = 0xff9a9a9a;
            colors[36] = 0x0fffffff;
            colors[37] = 0xff2f2f2f;
            colors[38] = 0x33000000;
            colors[39] = 0xffdddddd;
            colors[40] = 0xffdddddd;
            colors[41] = 0xeeffffff;
            colors[42] = 0xaaffffff;
            colors[43] = 0x77ffffff;
            colors[44] = 0x00000000;
            colors[45] = 0x33000000;
            colors[46] = 0xeeffffff;
            colors[47] = 0xaaffffff;
            colors[48] = 0xaaffffff;
            colors[49] = 0xff373737;
            colors[50] = ColorUtils.withAlpha(accent, 51);
            colors[51] = 0xff3d3d3d;
            colors[52] = 0xff3d3d3d;
            colors[53] = 0xeeffffff;
            colors[54] = 0xffdddddd;
            colors[55] = 0xffdddddd;
            colors[56] = 0xeeffffff;
            colors[57] = 0xaaffffff;
            colors[58] = 0x77ffffff;
            colors[59] = 0x0fffffff;
            colors[60] = 0x0fffffff;
            colors[61] = 0x21000000;
            colors[62] = ColorUtils.withAlpha(accent, 85);
        }

        return colors;
    }

    /**
     * Searches specialNames first, then colorNames offset by 11, so "ripple effect alpha" returns
     * 12. An unknown or null key returns -1, because String.equals with a null argument is false.
     */
    public static int colorIndex(String key) {
        for (int i = 0; i < specialNames.length; i++) {
            if (specialNames[i].equals(key)) {
                return i;
            }
        }

        for (int i = 0; i < colorNames.length; i++) {
            if (colorNames[i].equals(key)) {
                return i + 11;
            }
        }

        return -1;
    }

    /**
     * Maps an index back to its name: 0 gives "is_light", 11–62 read colorNames at index − 11, and
     * 1–10 or anything outside 0–62 give an empty string.
     */
    public static String nameAt(int index) {
        if (index < 0) {
            return "";
        }

        if (index < 11) {
            return index < specialNames.length ? specialNames[index] : "";
        }

        if (index <= 62 && index - 11 < colorNames.length) {
            return colorNames[index - 11];
        }

        return "";
    }

    /**
     * Recomputes slot 12 from slot 11 and the current slot 12 through ColorUtils.replaceAlpha, so
     * it must run after slot 11 holds its final value.
     */
    private static void adjustDerived(int[] colors) {

        colors[12] = ColorUtils.replaceAlpha(colors[11], colors[12]);
    }

    /**
     * Passes the seven slots 11, 17, 18, 27, 37, 51 and 52 through ColorUtils.opaque and returns
     * every other slot unchanged, slot 0 included.
     */
    private static int transformColor(int index, int color) {
        switch (index) {
            case 11:
            case 27:
            case 17:
            case 37:
            case 18:
            case 51:
            case 52:
                return ColorUtils.opaque(color);
            default: return color;
        }
    }

    /**
     * Transforms each slot first and derives slot 12 afterward, so the derivation sees the already
     * transformed accent in slot 11.
     */
    private int[] applyTransforms(int[] colors) {
        int len = colors.length;

        for (int i = 0; i < len; i++) {
            colors[i] = transformColor(i, colors[i]);
        }

        adjustDerived(colors);

        return colors;
    }

    /**
     * Uses the given array as it is, without the padding to 63 slots that setColors does; the
     * caller's array is modified in place.
     */
    public static ThemeColors fromColors(int[] colors) {
        return new ThemeColors(colors);
    }

    /**
     * Builds a new three-name array on each call.
     */
    public static String[] themeNames() {
        return new String[] {"Light", "Dark", "OLED"};
    }

    /**
     * Probes transformColor with 0. Any index outside the seven transformed slots returns true;
     * for those seven, the answer depends on what ColorUtils.opaque makes of 0.
     */
    public static boolean isNeutral(int index) {
        return transformColor(index, 0) == 0;
    }

    /**
     * Gives this object the next counter value, so a later edit on any instance gets a larger
     * serial than earlier ones until the int counter overflows.
     */
    private void assignSerial() {
        idCounter++;
        serial = idCounter;
    }

    /**
     * Unlike nameAt, also returns an empty string for slot 0, so only slots 11–62 have names here.
     */
    public static String nameFor(int index) {
        if (index < 11 || index > 62 || index - 11 >= colorNameAlias.length) {
            return "";
        }

        return colorNameAlias[index - 11];
    }

    /**
     * Copies the input into a new 63-slot array, which the caller does not share, truncating
     * longer input and padding missing tail slots with opaque black. With an empty array every
     * slot becomes 0xff000000, a negative int, so isLightTheme then reports false. A null array
     * throws at colors.length.
     */
    public void setColors(int[] colors) {
        int[] fullColors = new int[63];

        int sourceLen = Math.min(colors.length, fullColors.length);
        // Pads only the slots past sourceLen; the copy below fills the slots before it.
        Arrays.fill(fullColors, sourceLen, fullColors.length, 0xff000000);
        System.arraycopy(colors, 0, fullColors, 0, sourceLen);

        colors = fullColors;
        this.colors = applyTransforms(colors);
        lightFlag = true;
        assignSerial();
    }

    /**
     * Indices outside 0–62 return the fixed fallback 0xff212121 instead of throwing.
     */
    public int getColor(int index) {
        if (index < 0 || index > 62) {
            return 0xff212121;
        }
        return colors[index];
    }

    /**
     * Returns the live array, so writes through it skip transformColor, adjustDerived and the
     * serial bump.
     */
    public int[] getColors() {
        return colors;
    }

    public int getSerial() {
        return serial;
    }

    /**
     * Returns the same value as getSerial.
     */
    public int getVersion() {
        return serial;
    }

    public int colorAt(int index) {
        return getColor(index);
    }

    /** True after a full reset or a change made with the shadow flag: listeners then restyle every key. */
    public boolean isCustom() {
        return lightFlag;
    }

    /**
     * Reads the marker in slot 0; buildColors stores 1 for light and 0 for dark, and any value of
     * 0 or below counts as dark.
     */
    public boolean isLightTheme() {
        return colors[0] > 0;
    }

    public boolean getLightFlag() {
        return lightFlag;
    }

    /**
     * Ignores indices outside 0–62 without bumping the serial. Otherwise it stores the transformed
     * color and replaces lightFlag from shadowFlags on every call. Slot 12 is rederived only when
     * that flag is set and the index is 11 or 12, so edits made without the flag leave slot 12 as
     * it was.
     */
    public void setColor(int index, int color, int shadowFlags) {
        if (index < 0 || index > 62) {
            return;
        }

        colors[index] = transformColor(index, color);
        lightFlag = ThemeTints.isShadowFlagSet(shadowFlags);

        if (lightFlag) {
            // color 12 is derived from color 11, so recompute it when either changes
            switch (index) {
                case 11:
                case 12:
                    adjustDerived(colors);
            }
        }
        // Bumps the serial even when the flag is unset, so every in-range edit shows up in serial
        // comparisons.
        assignSerial();
    }
}
