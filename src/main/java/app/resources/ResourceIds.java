/*
 * Holds shared static lookup data and no logic. There are 297 int fields, with values from 0 to
 * 66, and 140 int arrays of ids, from empty up to 127 entries. The field initializers run once, in
 * textual order, when the class is first initialized. A caller picks an array and reads an entry
 * by position, so an int value only means something against the array it is used with, and it must
 * be below that array's length. The class is abstract and has only static members, so callers use
 * it through its name and never through an instance. Every field is public and non-final, so any
 * code can reassign a field or overwrite an array element, and every later reader sees the change.
 */
package app.resources;

/**
 * Attribute resource id arrays and the index values that go with them.
 */
public abstract class ResourceIds {

    /**
     * None of these int fields is final, so none is a compile-time constant. Each use reads the
     * field at run time, and a reassignment made anywhere shows up in every later read. None of
     * them can be used as a switch case label. Values repeat freely; for example 0, 1 and 2 each
     * appear in many fields. A value therefore does not say which field it came from, and two
     * fields with the same value are not linked.
     */
    public static int constant1 = 6;
    public static int constant2 = 16;
    /**
     * A value of 0 reads the first entry of any array it is applied to. That works for every array
     * here except the two empty ones, idArray4 and idArray14, where any index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int constant3 = 0;
    public static int constant4 = 2;
    public static int constant5 = 9;
    /**
     * constant6 and constant12 both hold 3 but are separate fields. Assigning a new value to one
     * leaves the other at 3, so code that expects them to match must update both.
     */
    public static int constant6 = 3;
    public static int constant7 = 22;
    /**
     * Used as an index, 31 needs an array of at least 32 entries. For example, it reads the 32nd
     * entry of idArray29, which has 42 entries, but throws ArrayIndexOutOfBoundsException on
     * idArray34, which has only 24.
     */
    public static int constant8 = 31;
    public static int constant9 = 7;
    public static int constant10 = 17;
    public static int constant11 = 1;
    public static int constant12 = 3;
    public static int constant13 = 10;
    public static int constant14 = 4;
    public static int constant15 = 23;
    public static int constant16 = 32;
    public static int constant17 = 8;
    public static int constant18 = 18;
    public static int constant19 = 2;
    public static int constant20 = 4;
    public static int constant21 = 5;
    public static int constant22 = 24;
    public static int constant23 = 33;
    public static int constant24 = 9;
    public static int constant25 = 19;
    public static int constant26 = 3;
    public static int constant27 = 5;
    public static int constant28 = 6;
    public static int constant29 = 25;
    public static int constant30 = 34;
    public static int constant31 = 10;
    public static int constant32 = 20;
    public static int constant33 = 4;
    public static int constant34 = 6;
    public static int constant35 = 7;
    public static int constant36 = 35;
    public static int constant37 = 11;
    public static int constant38 = 21;
    public static int constant39 = 5;
    public static int constant40 = 7;
    public static int constant41 = 0;
    public static int constant42 = 8;
    public static int constant43 = 0;
    public static int constant44 = 36;
    public static int constant45 = 22;
    public static int constant46 = 6;
    public static int constant47 = 8;
    public static int constant48 = 1;
    public static int constant49 = 9;
    public static int constant50 = 1;
    public static int constant51 = 37;
    public static int constant52 = 23;
    public static int constant53 = 7;
    public static int constant54 = 9;
    public static int constant55 = 2;
    public static int constant56 = 38;
    public static int constant57 = 24;
    public static int constant58 = 8;
    public static int constant59 = 10;
    public static int constant60 = 0;
    public static int constant61 = 3;
    public static int constant62 = 39;
    public static int constant63 = 25;
    public static int constant64 = 9;
    public static int constant65 = 11;
    public static int constant66 = 1;
    public static int constant67 = 4;
    public static int constant68 = 40;
    public static int constant69 = 0;
    public static int constant70 = 26;
    public static int constant71 = 10;
    public static int constant72 = 12;
    public static int constant73 = 5;
    public static int constant74 = 41;
    public static int constant75 = 1;
    public static int constant76 = 27;
    public static int constant77 = 11;
    public static int constant78 = 13;
    public static int constant79 = 0;
    public static int constant80 = 6;
    public static int constant81 = 42;
    public static int constant82 = 2;
    public static int constant83 = 28;
    public static int constant84 = 12;
    public static int constant85 = 14;
    public static int constant86 = 0;
    public static int constant87 = 1;
    public static int constant88 = 7;
    public static int constant89 = 43;
    public static int constant90 = 3;
    public static int constant91 = 29;
    public static int constant92 = 15;
    public static int constant93 = 15;
    public static int constant94 = 1;
    public static int constant95 = 2;
    public static int constant96 = 8;
    public static int constant97 = 44;
    public static int constant98 = 4;
    public static int constant99 = 30;
    public static int constant100 = 16;
    public static int constant101 = 16;
    public static int constant102 = 2;
    public static int constant103 = 3;
    public static int constant104 = 9;
    public static int constant105 = 45;
    public static int constant106 = 5;
    public static int constant107 = 31;
    public static int constant108 = 19;
    public static int constant109 = 4;
    public static int constant110 = 10;
    public static int constant111 = 46;
    public static int constant112 = 6;
    public static int constant113 = 32;
    public static int constant114 = 0;
    public static int constant115 = 20;
    public static int constant116 = 0;
    public static int constant117 = 5;
    public static int constant118 = 12;
    public static int constant119 = 47;
    public static int constant120 = 7;
    public static int constant121 = 33;
    public static int constant122 = 21;
    public static int constant123 = 1;
    public static int constant124 = 6;
    public static int constant125 = 14;
    public static int constant126 = 48;
    public static int constant127 = 8;
    public static int constant128 = 34;
    public static int constant129 = 2;
    public static int constant130 = 7;
    public static int constant131 = 49;
    public static int constant132 = 9;
    public static int constant133 = 35;
    public static int constant134 = 0;
    public static int constant135 = 8;
    public static int constant136 = 0;
    public static int constant137 = 50;
    public static int constant138 = 10;
    public static int constant139 = 36;
    public static int constant140 = 1;
    public static int constant141 = 9;
    public static int constant142 = 51;
    public static int constant143 = 11;
    public static int constant144 = 37;
    public static int constant145 = 0;
    public static int constant146 = 2;
    public static int constant147 = 0;
    public static int constant148 = 52;
    public static int constant149 = 12;
    public static int constant150 = 39;
    public static int constant151 = 1;
    public static int constant152 = 1;
    public static int constant153 = 53;
    public static int constant154 = 13;
    public static int constant155 = 40;
    public static int constant156 = 2;
    public static int constant157 = 1;
    public static int constant158 = 2;
    public static int constant159 = 54;
    public static int constant160 = 14;
    public static int constant161 = 41;
    public static int constant162 = 2;
    public static int constant163 = 3;
    public static int constant164 = 55;
    public static int constant165 = 15;
    public static int constant166 = 3;
    public static int constant167 = 4;
    public static int constant168 = 56;
    public static int constant169 = 16;
    public static int constant170 = 4;
    public static int constant171 = 5;
    public static int constant172 = 59;
    public static int constant173 = 17;
    public static int constant174 = 6;
    public static int constant175 = 6;
    public static int constant176 = 60;
    public static int constant177 = 18;
    public static int constant178 = 0;
    public static int constant179 = 7;
    public static int constant180 = 7;
    public static int constant181 = 61;
    public static int constant182 = 19;
    public static int constant183 = 1;
    public static int constant184 = 8;
    public static int constant185 = 8;
    public static int constant186 = 62;
    public static int constant187 = 20;
    public static int constant188 = 9;
    public static int constant189 = 0;
    public static int constant190 = 9;
    public static int constant191 = 63;
    public static int constant192 = 0;
    public static int constant193 = 1;
    public static int constant194 = 10;
    public static int constant195 = 64;
    public static int constant196 = 1;
    public static int constant197 = 0;
    public static int constant198 = 2;
    public static int constant199 = 11;
    public static int constant200 = 65;
    public static int constant201 = 2;
    public static int constant202 = 1;
    public static int constant203 = 3;
    public static int constant204 = 12;
    /**
     * 66 is the largest value among these int fields. As an index it needs at least 67 entries.
     * idArray66 and idArray130 have exactly 67, so 66 is their last index. idArray19, idArray38,
     * idArray39 and idArray41 are longer. Most other arrays here are much shorter and would throw
     * for it.
     */
    public static int constant205 = 66;
    public static int constant206 = 2;
    public static int constant207 = 4;
    public static int constant208 = 13;
    public static int constant209 = 3;
    public static int constant210 = 5;
    public static int constant211 = 14;
    public static int constant212 = 0;
    public static int constant213 = 0;
    public static int constant214 = 4;
    public static int constant215 = 6;
    public static int constant216 = 15;
    public static int constant217 = 1;
    public static int constant218 = 1;
    public static int constant219 = 5;
    public static int constant220 = 7;
    public static int constant221 = 16;
    public static int constant222 = 2;
    public static int constant223 = 2;
    public static int constant224 = 6;
    public static int constant225 = 8;
    public static int constant226 = 17;
    public static int constant227 = 3;
    public static int constant228 = 7;
    public static int constant229 = 9;
    public static int constant230 = 18;
    public static int constant231 = 4;
    public static int constant232 = 8;
    public static int constant233 = 0;
    public static int constant234 = 10;
    public static int constant235 = 19;
    public static int constant236 = 5;
    public static int constant237 = 9;
    public static int constant238 = 11;
    public static int constant239 = 20;
    public static int constant240 = 6;
    public static int constant241 = 12;
    public static int constant242 = 21;
    public static int constant243 = 7;
    public static int constant244 = 0;
    public static int constant245 = 13;
    public static int constant246 = 22;
    public static int constant247 = 8;
    public static int constant248 = 1;
    public static int constant249 = 0;
    public static int constant250 = 14;
    public static int constant251 = 23;
    public static int constant252 = 9;
    public static int constant253 = 2;
    public static int constant254 = 1;
    public static int constant255 = 15;
    public static int constant256 = 24;
    public static int constant257 = 0;
    public static int constant258 = 10;
    public static int constant259 = 3;
    public static int constant260 = 2;
    public static int constant261 = 0;
    public static int constant262 = 16;
    public static int constant263 = 25;
    public static int constant264 = 1;
    public static int constant265 = 11;
    public static int constant266 = 4;
    public static int constant267 = 3;
    public static int constant268 = 17;
    public static int constant269 = 26;
    public static int constant270 = 2;
    public static int constant271 = 12;
    public static int constant272 = 5;
    public static int constant273 = 4;
    public static int constant274 = 18;
    public static int constant275 = 27;
    public static int constant276 = 3;
    public static int constant277 = 13;
    public static int constant278 = 0;
    public static int constant279 = 6;
    public static int constant280 = 0;
    public static int constant281 = 19;
    public static int constant282 = 28;
    public static int constant283 = 4;
    public static int constant284 = 14;
    public static int constant285 = 1;
    public static int constant286 = 0;
    public static int constant287 = 7;
    public static int constant288 = 1;
    public static int constant289 = 20;
    public static int constant290 = 29;
    public static int constant291 = 5;
    public static int constant292 = 15;
    public static int constant293 = 1;
    public static int constant294 = 8;
    public static int constant295 = 2;
    public static int constant296 = 21;
    public static int constant297 = 30;
    /**
     * 29 entries, so valid indexes run from 0 to 28, and the values rise from first to last. For
     * example, index 2 reads 2130968655 and index 13 reads 2130969077. The reference is public and
     * non-final, and the array can be changed, so writing one element changes it for every reader
     * of the field.
     */
    public static int[] idArray1 = new int[]{
            2130968647, 2130968654, 2130968655, 2130968857, 2130968858, 2130968859, 2130968860,
            2130968861, 2130968862, 2130968900, 2130968924, 2130968925, 2130968958, 2130969077, 2130969084, 2130969090,
            2130969091, 2130969095, 2130969109, 2130969133, 2130969249, 2130969366, 2130969418, 2130969437, 2130969438,
            2130969549, 2130969553, 2130969674, 2130969688,
    };
    /**
     * Single-entry array: only index 0 is valid, and index 1 or any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] idArray2 = new int[]{
            16842931,
    };
    public static int[] idArray3 = new int[]{
            16843071,
    };
    /**
     * Empty array of length 0. A loop over it runs zero times, but reading any index, even 0,
     * throws ArrayIndexOutOfBoundsException. Each new int[]{} creates its own object, so idArray4
     * == idArray14 is false even though both are empty.
     */
    public static int[] idArray4 = new int[]{};
    /**
     * 6 entries. Five of them also occur in idArray1 but at other positions: 2130969077 is index 3
     * here and index 13 there. An index worked out for one array therefore cannot be reused on
     * another.
     */
    public static int[] idArray5 = new int[]{
            2130968647, 2130968654, 2130968795, 2130969077, 2130969553, 2130969688,
    };
    public static int[] idArray6 = new int[]{
            2130968986, 2130969115,
    };
    /**
     * 8 entries, indexes 0 to 7. Its first value is the only one in the 16842xxx range, and the
     * rest rise from 2130968707.
     */
    public static int[] idArray7 = new int[]{
            16842994, 2130968707, 2130968710, 2130969238, 2130969239, 2130969362, 2130969496,
            2130969502,
    };
    /**
     * 6 entries, the same values in the same order as idArray121.
     */
    public static int[] idArray8 = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };
    public static int[] idArray9 = new int[]{
            16842960, 16843161,
    };
    /**
     * 4 entries. Its first value, 16843161, is index 1 of idArray9 and the only entry of
     * idArray122: one id at three different positions.
     */
    public static int[] idArray10 = new int[]{
            16843161, 16843849, 16843850, 16843851,
    };
    /**
     * 8 entries, indexes 0 to 7. 2130968958 sits at index 3 here.
     */
    public static int[] idArray11 = new int[]{
            16842964, 16843919, 16844096, 2130968958, 2130968987, 2130969228, 2130969229, 2130969539,
    };
    public static int[] idArray12 = new int[]{
            2130969530, 2130969531, 2130969535, 2130969536,
    };
    public static int[] idArray13 = new int[]{
            2130969225, 2130969226, 2130969227,
    };
    public static int[] idArray14 = new int[]{};
    public static int[] idArray15 = new int[]{
            16843033, 2130969521, 2130969672, 2130969673,
    };
    public static int[] idArray16 = new int[]{
            16843074, 2130969668, 2130969669, 2130969670,
    };
    public static int[] idArray17 = new int[]{
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
    };
    /**
     * 22 entries, indexes 0 to 21. Four of its values also appear at the end of idArray128 but at
     * other indexes. For example, 2130969065 is index 17 here and index 13 there, and 2130969650
     * is index 21 here and 15 there.
     */
    public static int[] idArray18 = new int[]{
            16842804, 2130968641, 2130968642, 2130968643, 2130968644, 2130968645, 2130968937,
            2130968938, 2130968939, 2130968940, 2130968942, 2130968943, 2130968944, 2130968945, 2130968962, 2130969020,
            2130969056, 2130969065, 2130969160, 2130969231, 2130969601, 2130969650,
    };
    /**
     * The longest array here: 127 entries, indexes 0 to 126. Every value held by the int fields
     * above, 0 through 66, is a valid index into it. For example, index 0 reads 16842839 and index
     * 2 reads 2130968576.
     */
    public static int[] idArray19 = new int[]{
            16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591,
            2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
            2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968614,
            2130968620, 2130968621, 2130968622, 2130968623, 2130968640, 2130968680, 2130968699, 2130968700, 2130968701,
            2130968702, 2130968703, 2130968712, 2130968713, 2130968747, 2130968758, 2130968808, 2130968809, 2130968810,
            2130968812, 2130968813, 2130968814, 2130968815, 2130968833, 2130968835, 2130968846, 2130968872, 2130968915,
            2130968920, 2130968921, 2130968927, 2130968932, 2130968949, 2130968950, 2130968954, 2130968955, 2130968957,
            2130969090, 2130969107, 2130969234, 2130969235, 2130969236, 2130969237, 2130969240, 2130969241, 2130969242,
            2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969394, 2130969395, 2130969396,
            2130969417, 2130969419, 2130969442, 2130969444, 2130969445, 2130969446, 2130969464, 2130969469, 2130969471,
            2130969472, 2130969514, 2130969515, 2130969565, 2130969624, 2130969626, 2130969627, 2130969628, 2130969630,
            2130969631, 2130969632, 2130969633, 2130969639, 2130969640, 2130969691, 2130969692, 2130969694, 2130969695,
            2130969742, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759,
            2130969760, 2130969761,
    };
    /**
     * 12 entries, indexes 0 to 11.
     */
    public static int[] idArray20 = new int[]{
            2130968648, 2130968658, 2130968659, 2130968661, 2130968662, 2130968663, 2130969092,
            2130969093, 2130969302, 2130969374, 2130969740, 2130969741,
    };
    /**
     * 9 entries, indexes 0 to 8; index 0 is 16843065.
     */
    public static int[] idArray21 = new int[]{
            16843065, 2130969082, 2130969110, 2130969314, 2130969488, 2130969490, 2130969703,
            2130969706, 2130969711,
    };
    /**
     * 16 entries. 2130968958 sits at index 1 here, at index 12 in idArray1 and at index 0 in
     * idArray46, so the same id moves between positions from array to array.
     */
    public static int[] idArray22 = new int[]{
            2130968656, 2130968958, 2130969004, 2130969005, 2130969006, 2130969007, 2130969008,
            2130969009, 2130969010, 2130969085, 2130969310, 2130969365, 2130969387, 2130969389, 2130969390, 2130969452,
    };
    public static int[] idArray23 = new int[]{
            16843072, 2130969127,
    };
    /**
     * 22 entries. Indexes 13 to 19 hold the same seven values, in the same order, as idArray60, so
     * idArray60[i] equals idArray24[i + 13] for i from 0 to 6. Indexes 20 and 21 hold the pair
     * that makes up idArray83. Inserting or removing an entry before index 13 would break this
     * alignment.
     */
    public static int[] idArray24 = new int[]{
            16843039, 16843040, 16843840, 2130968656, 2130968670, 2130968671, 2130968672, 2130968673,
            2130968674, 2130968676, 2130968677, 2130968678, 2130969072, 2130969254, 2130969255, 2130969256, 2130969387,
            2130969389, 2130969390, 2130969393, 2130969475, 2130969483,
    };
    public static int[] idArray25 = new int[]{
            2130968627,
    };
    public static int[] idArray26 = new int[]{
            2130969441, 2130969486,
    };
    /**
     * 13 entries. Index 0 equals the only entry of idArray3, and index 1 equals index 0 of
     * idArray23. Five of the seven consecutive values that open idArray115 recur here from index 8
     * on; 2130968865 and 2130968868 are absent.
     */
    public static int[] idArray27 = new int[]{
            16843071, 16843072, 2130968733, 2130968734, 2130968735, 2130968737, 2130968738,
            2130968739, 2130968863, 2130968864, 2130968866, 2130968867, 2130968869,
    };
    public static int[] idArray28 = new int[]{
            16843016, 2130968744, 2130968745, 2130968746,
    };
    /**
     * 42 entries, indexes 0 to 41. Index 0 is 16842804, the same value that opens idArray17,
     * idArray18, idArray86 and idArray131.
     */
    public static int[] idArray29 = new int[]{
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968750,
            2130968751, 2130968755, 2130968756, 2130968759, 2130968760, 2130968761, 2130968763, 2130968764, 2130968765,
            2130968766, 2130968767, 2130968768, 2130968769, 2130968774, 2130968775, 2130968776, 2130968778, 2130968788,
            2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968974, 2130969083, 2130969096,
            2130969101, 2130969454, 2130969475, 2130969483, 2130969492, 2130969641, 2130969651,
    };
    public static int[] idArray30 = new int[]{
            2130968749, 2130968770, 2130968771, 2130968772, 2130969473, 2130969503, 2130969505,
    };
    public static int[] idArray31 = new int[]{
            2130969111, 2130969113, 2130969114,
    };
    public static int[] idArray32 = new int[]{
            2130968784, 2130968787,
    };
    public static int[] idArray33 = new int[]{
            2130968785, 2130969285, 2130969474,
    };
    /**
     * 24 entries, indexes 0 to 23, so any index of 24 or more throws.
     */
    public static int[] idArray34 = new int[]{
            2130968799, 2130968800, 2130968801, 2130968870, 2130968989, 2130968990, 2130968991,
            2130968992, 2130968993, 2130968994, 2130968995, 2130968996, 2130969003, 2130969067, 2130969305, 2130969459,
            2130969461, 2130969540, 2130969674, 2130969676, 2130969677, 2130969684, 2130969687, 2130969690,
    };
    public static int[] idArray35 = new int[]{
            2130969169, 2130969170,
    };
    public static int[] idArray36 = new int[]{
            16843173, 16843551, 16844359, 2130968628, 2130969156,
    };
    public static int[] idArray37 = new int[]{
            16843015, 2130968704, 2130968714, 2130968715,
    };
    /**
     * 109 entries, indexes 0 to 108. idArray41 holds nearly the same list but adds 16843189,
     * 16843190 and 2130968914 and drops the final 2130969743. Because of those insertions,
     * 16843551 is index 13 here but 15 in idArray41, and 2130968936 is index 33 here but 36 there.
     */
    public static int[] idArray38 = new int[]{
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968665,
            2130968666, 2130968667, 2130968742, 2130968853, 2130968936, 2130969036, 2130969037, 2130969038, 2130969039,
            2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048,
            2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969171, 2130969172, 2130969173, 2130969174,
            2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183,
            2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192,
            2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201,
            2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210,
            2130969211, 2130969212, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220,
            2130969221, 2130969356, 2130969357, 2130969402, 2130969410, 2130969715, 2130969717, 2130969743,
    };
    /**
     * 90 entries, indexes 0 to 89. It shares the long rising run starting at 2130969171 with
     * idArray38, idArray41 and idArray66, but its leading values and its final 2130969224 differ,
     * so positions do not line up with those arrays.
     */
    public static int[] idArray39 = new int[]{
            16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040,
            16843071, 16843072, 16843699, 16843700, 16843840, 2130968665, 2130968666, 2130968667, 2130968742,
            2130968850, 2130968853, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042,
            2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969050, 2130969051, 2130969052,
            2130969053, 2130969054, 2130969163, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176,
            2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185,
            2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194,
            2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201, 2130969202, 2130969203,
            2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969212,
            2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221, 2130969224,
    };
    public static int[] idArray40 = new int[]{
            2130968855, 2130969415,
    };
    /**
     * 111 entries, indexes 0 to 110, the second longest here after idArray19. Any change to
     * idArray38 or to this array leaves the other untouched, because they are separate literals.
     */
    public static int[] idArray41 = new int[]{
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968632, 2130968665, 2130968666, 2130968667, 2130968742, 2130968853, 2130968914, 2130968936, 2130969036,
            2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045,
            2130969046, 2130969047, 2130969048, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969171,
            2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180,
            2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189,
            2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
            2130969199, 2130969200, 2130969201, 2130969202, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
            2130969208, 2130969209, 2130969210, 2130969211, 2130969212, 2130969214, 2130969215, 2130969216, 2130969217,
            2130969218, 2130969219, 2130969220, 2130969221, 2130969356, 2130969357, 2130969402, 2130969410, 2130969715,
            2130969717,
    };
    public static int[] idArray42 = new int[]{
            2130969155, 2130969538,
    };
    /**
     * 7 entries. Index 0, 16842931, is also the only entry of idArray2 and index 0 of idArray68
     * and idArray101.
     */
    public static int[] idArray43 = new int[]{
            16842931, 2130969166, 2130969167, 2130969168, 2130969213, 2130969222, 2130969223,
    };
    public static int[] idArray44 = new int[]{
            2130968639, 2130968894, 2130968895, 2130968896, 2130968897, 2130968898, 2130968899,
            2130968901, 2130968902,
    };
    /**
     * 8 entries, indexes 0 to 7.
     */
    public static int[] idArray45 = new int[]{
            2130968637, 2130968638, 2130968664, 2130968807, 2130968941, 2130969071, 2130969513,
            2130969653,
    };
    /**
     * Single entry, 2130968958; only index 0 is valid.
     */
    public static int[] idArray46 = new int[]{
            2130968958,
    };
    public static int[] idArray47 = new int[]{
            2130968798, 2130968958, 2130968997, 2130969083, 2130969492, 2130969497,
    };
    public static int[] idArray48 = new int[]{
            2130968668, 2130968669,
    };
    /**
     * 17 entries, indexes 0 to 16. Index 0 is 16842766, which also opens idArray89, idArray116 and
     * idArray130.
     */
    public static int[] idArray49 = new int[]{
            16842766, 2130968656, 2130968657, 2130968679, 2130968958, 2130968974, 2130969011,
            2130969012, 2130969083, 2130969094, 2130969304, 2130969435, 2130969454, 2130969475, 2130969483, 2130969492,
            2130969736,
    };
    /**
     * Single entry equal to index 0 of idArray48. The two arrays are still separate objects.
     */
    public static int[] idArray50 = new int[]{
            2130968668,
    };
    public static int[] idArray51 = new int[]{
            2130969144, 2130969232,
    };
    /**
     * 7 entries that are consecutive numbers, so entry i equals 2130969057 + i for i from 0 to 6.
     * That arithmetic does not carry over to arrays with gaps.
     */
    public static int[] idArray52 = new int[]{
            2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063,
    };
    public static int[] idArray53 = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144, 2130969055, 2130969064, 2130969065,
            2130969066, 2130969722,
    };
    public static int[] idArray54 = new int[]{
            16843017, 16843264, 2130969068,
    };
    public static int[] idArray55 = new int[]{
            16842755, 16842960, 16842961,
    };
    /**
     * idArray55 without its middle value, so 16842961 is index 2 in idArray55 and index 1 here.
     */
    public static int[] idArray56 = new int[]{
            16842755, 16842961,
    };
    /**
     * 12 entries, indexes 0 to 11.
     */
    public static int[] idArray57 = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051,
    };
    public static int[] idArray58 = new int[]{
            16843173, 16844052,
    };
    public static int[] idArray59 = new int[]{
            2130968630, 2130968698, 2130968871, 2130968891, 2130969385, 2130969455, 2130969456,
            2130969457, 2130969745,
    };
    /**
     * 7 entries, indexes 0 to 6. An index of 7 or more, such as 9, throws
     * ArrayIndexOutOfBoundsException here even though it is in range for idArray24, which repeats
     * these values.
     */
    public static int[] idArray60 = new int[]{
            2130969254, 2130969255, 2130969256, 2130969387, 2130969389, 2130969390, 2130969393,
    };
    /**
     * 18 entries. Indexes 1 to 11 hold the same eleven values as idArray134, so idArray134[i]
     * equals idArray61[i + 1] for i from 0 to 10.
     */
    public static int[] idArray61 = new int[]{
            16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130968893, 2130969070, 2130969356, 2130969358, 2130969715, 2130969717,
    };
    /**
     * 20 entries, indexes 0 to 19. The first 16 match idArray64 position for position, but the
     * tails differ: index 16 is 2130969747 here and 2130969746 in idArray64, where 2130969747
     * moves to index 17. Only this array holds 2130969750, and only idArray64 holds 2130969746.
     */
    public static int[] idArray62 = new int[]{
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968893, 2130969070, 2130969356, 2130969358, 2130969715, 2130969717, 2130969747, 2130969748,
            2130969749, 2130969750,
    };
    public static int[] idArray63 = new int[]{
            2130968893, 2130968936, 2130969070, 2130969153, 2130969358, 2130969402, 2130969404,
            2130969405, 2130969406, 2130969407, 2130969506, 2130969715,
    };
    public static int[] idArray64 = new int[]{
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130968893, 2130969070, 2130969356, 2130969358, 2130969715, 2130969717, 2130969746, 2130969747,
            2130969748, 2130969749,
    };
    /**
     * 10 entries, indexes 0 to 9.
     */
    public static int[] idArray65 = new int[]{
            2130969070, 2130969358, 2130969359, 2130969360, 2130969376, 2130969378, 2130969379,
            2130969719, 2130969720, 2130969721,
    };
    /**
     * 67 entries, indexes 0 to 66, the same length as idArray130. Compared with the matching run
     * in idArray38, it skips 2130969202. It ends with four values, 2130969303, 2130969307,
     * 2130969313 and 2130969317, that appear in neither idArray38 nor idArray41.
     */
    public static int[] idArray66 = new int[]{
            16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968665, 2130968666, 2130968667, 2130968742, 2130968853, 2130969171, 2130969172, 2130969173, 2130969174,
            2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183,
            2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192,
            2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201,
            2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210, 2130969211,
            2130969212, 2130969214, 2130969215, 2130969216, 2130969217, 2130969218, 2130969219, 2130969220, 2130969221,
            2130969303, 2130969307, 2130969313, 2130969317,
    };
    /**
     * 9 entries, indexes 0 to 8.
     */
    public static int[] idArray67 = new int[]{
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968925, 2130968930, 2130969308,
            2130969491,
    };
    public static int[] idArray68 = new int[]{
            16842931, 16842996, 16842997, 16843137,
    };
    public static int[] idArray69 = new int[]{
            2130969108, 2130969112,
    };
    public static int[] idArray70 = new int[]{
            16843436, 16843437,
    };
    public static int[] idArray71 = new int[]{
            2130968649, 2130968650, 2130968651, 2130968652,
    };
    public static int[] idArray72 = new int[]{
            2130969257, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262,
    };
    public static int[] idArray73 = new int[]{
            16843296, 16843916, 2130969498, 2130969499, 2130969500, 2130969501,
    };
    /**
     * 22 entries, indexes 0 to 21. Indexes 17 and 18 hold the same adjacent pair as idArray83.
     */
    public static int[] idArray74 = new int[]{
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968656, 2130968657,
            2130968879, 2130968958, 2130969095, 2130969097, 2130969098, 2130969099, 2130969102, 2130969103, 2130969454,
            2130969475, 2130969483, 2130969541, 2130969542, 2130969689,
    };
    /**
     * 3 entries. 2130969473 and 2130969505 also occur in idArray30, at indexes 4 and 6 there
     * versus 1 and 2 here.
     */
    public static int[] idArray75 = new int[]{
            2130968748, 2130969473, 2130969505,
    };
    /**
     * 10 entries, indexes 0 to 9.
     */
    public static int[] idArray76 = new int[]{
            16843277, 2130968903, 2130968904, 2130968905, 2130968906, 2130969372, 2130969443,
            2130969762, 2130969763, 2130969764,
    };
    public static int[] idArray77 = new int[]{
            16843191, 16843192, 16843193, 16843194, 2130969125, 2130969137, 2130969138, 2130969145,
            2130969146, 2130969150,
    };
    public static int[] idArray78 = new int[]{
            16843237, 2130968736, 2130968750, 2130968752, 2130968753, 2130968754, 2130968755,
            2130969454, 2130969475, 2130969483, 2130969532, 2130969541, 2130969542,
    };
    /**
     * 11 entries. The last, 2130969737, is the only entry of idArray125 and index 1 of idArray82.
     */
    public static int[] idArray79 = new int[]{
            16843015, 2130968704, 2130968706, 2130968708, 2130968709, 2130968714, 2130968741,
            2130968757, 2130968977, 2130968983, 2130969737,
    };
    public static int[] idArray80 = new int[]{
            2130969533, 2130969534,
    };
    public static int[] idArray81 = new int[]{
            2130968926, 2130968928, 2130968929, 2130968931, 2130969161,
    };
    public static int[] idArray82 = new int[]{
            2130968714, 2130969737,
    };
    /**
     * 2 entries. The same pair appears next to each other, in this order, inside idArray24 at
     * indexes 20 and 21, and inside idArray29, idArray74, idArray101 and idArray130.
     */
    public static int[] idArray83 = new int[]{
            2130969475, 2130969483,
    };
    public static int[] idArray84 = new int[]{
            2130969656, 2130969657, 2130969658, 2130969707, 2130969708, 2130969709,
    };
    /**
     * 3 entries. It differs from idArray86 only at index 0, 16843958 against 16842804; indexes 1
     * and 2 match.
     */
    public static int[] idArray85 = new int[]{
            16843958, 16844159, 2130969231,
    };
    public static int[] idArray86 = new int[]{
            16842804, 16844159, 2130969231,
    };
    public static int[] idArray87 = new int[]{
            2130968786, 2130969154,
    };
    public static int[] idArray88 = new int[]{
            2130969250, 2130969252, 2130969365, 2130969550, 2130969675,
    };
    public static int[] idArray89 = new int[]{
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
    };
    /**
     * 23 entries, indexes 0 to 22.
     */
    public static int[] idArray90 = new int[]{
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968629, 2130968856,
            2130969102, 2130969103, 2130969375, 2130969489, 2130969697,
    };
    public static int[] idArray91 = new int[]{
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969434,
            2130969543,
    };
    /**
     * 6 consecutive values, so entry i equals 2130969318 + i for i from 0 to 5.
     */
    public static int[] idArray92 = new int[]{
            2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323,
    };
    public static int[] idArray93 = new int[]{
            2130968632, 2130968936, 2130969355, 2130969357, 2130969402, 2130969715,
    };
    public static int[] idArray94 = new int[]{
            2130969377, 2130969380,
    };
    public static int[] idArray95 = new int[]{
            2130968635, 2130968892, 2130969163, 2130969324, 2130969356, 2130969493,
    };
    public static int[] idArray96 = new int[]{
            2130968907, 2130969164,
    };
    public static int[] idArray97 = new int[]{
            2130969598, 2130969599, 2130969600,
    };
    public static int[] idArray98 = new int[]{
            16843093, 16843097, 16843173, 2130969253, 2130969475,
    };
    public static int[] idArray99 = new int[]{
            2130968656, 2130968958, 2130969123, 2130969124, 2130969129, 2130969130, 2130969134,
            2130969135, 2130969136, 2130969148, 2130969149, 2130969150, 2130969159, 2130969309,
    };
    public static int[] idArray100 = new int[]{
            2130969076, 2130969132, 2130969311, 2130969387, 2130969393,
    };
    /**
     * 35 entries, indexes 0 to 34.
     */
    public static int[] idArray101 = new int[]{
            16842931, 16842964, 16842973, 16843039, 2130968682, 2130968928, 2130968929, 2130968947,
            2130968958, 2130969076, 2130969124, 2130969126, 2130969128, 2130969129, 2130969130, 2130969131, 2130969136,
            2130969137, 2130969138, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969147, 2130969150,
            2130969151, 2130969309, 2130969475, 2130969483, 2130969544, 2130969545, 2130969546, 2130969547, 2130969698,
    };
    public static int[] idArray102 = new int[]{
            2130968783, 2130969597,
    };
    /**
     * 12 entries, indexes 0 to 11.
     */
    public static int[] idArray103 = new int[]{
            2130968933, 2130968934, 2130968935, 2130969230, 2130969299, 2130969306, 2130969361,
            2130969370, 2130969381, 2130969699, 2130969700, 2130969701,
    };
    public static int[] idArray104 = new int[]{
            16843126, 16843465, 2130969384,
    };
    public static int[] idArray105 = new int[]{
            2130969529,
    };
    public static int[] idArray106 = new int[]{
            16842972, 16843551, 2130969202, 2130969356, 2130969743,
    };
    /**
     * Single entry, equal to index 1 of idArray33.
     */
    public static int[] idArray107 = new int[]{
            2130969285,
    };
    public static int[] idArray108 = new int[]{
            2130969315, 2130969739,
    };
    public static int[] idArray109 = new int[]{
            2130969386, 2130969392,
    };
    /**
     * 12 entries, indexes 0 to 11.
     */
    public static int[] idArray110 = new int[]{
            16842948, 16842987, 16842993, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017,
            2130969165, 2130969453, 2130969512, 2130969522,
    };
    public static int[] idArray111 = new int[]{
            2130969117,
    };
    public static int[] idArray112 = new int[]{
            2130968675,
    };
    /**
     * 17 entries, indexes 0 to 16.
     */
    public static int[] idArray113 = new int[]{
            16842970, 16843039, 16843296, 16843364, 2130968788, 2130968849, 2130968908, 2130969073,
            2130969104, 2130969162, 2130969439, 2130969440, 2130969462, 2130969463, 2130969548, 2130969557, 2130969744,
    };
    public static int[] idArray114 = new int[]{
            2130968874, 2130968875, 2130968876, 2130968877, 2130968878, 2130968880, 2130968881,
            2130968882, 2130968883, 2130968884,
    };
    /**
     * 11 entries. The first seven are consecutive, 2130968863 to 2130968869, so entry i equals
     * 2130968863 + i for i from 0 to 6. The last four are not consecutive.
     */
    public static int[] idArray115 = new int[]{
            2130968863, 2130968864, 2130968865, 2130968866, 2130968867, 2130968868, 2130968869,
            2130969475, 2130969483, 2130969541, 2130969542,
    };
    /**
     * 22 entries, indexes 0 to 21.
     */
    public static int[] idArray116 = new int[]{
            16842766, 16842788, 16843078, 16843486, 16843487, 2130969074, 2130969075, 2130969157,
            2130969158, 2130969654, 2130969655, 2130969659, 2130969660, 2130969661, 2130969665, 2130969666, 2130969667,
            2130969671, 2130969703, 2130969704, 2130969705, 2130969710,
    };
    public static int[] idArray117 = new int[]{
            2130969509, 2130969510, 2130969511,
    };
    public static int[] idArray118 = new int[]{
            16843039, 2130968610, 2130968633, 2130968653, 2130968656, 2130968657, 2130968958,
            2130969300, 2130969475, 2130969483,
    };
    public static int[] idArray119 = new int[]{
            16842930, 16843126, 16843131, 16843362, 2130969418,
    };
    public static int[] idArray120 = new int[]{
            16842960, 2130968854,
    };
    /**
     * Same six values as idArray8. Arrays.equals(idArray8, idArray121) is true while idArray8 ==
     * idArray121 is false, because each literal creates its own array; writing an element of one
     * leaves the other unchanged.
     */
    public static int[] idArray121 = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };
    public static int[] idArray122 = new int[]{
            16843161,
    };
    public static int[] idArray123 = new int[]{
            2130968909,
    };
    /**
     * 14 entries, indexes 0 to 13.
     */
    public static int[] idArray124 = new int[]{
            16843044, 16843045, 16843074, 2130969495, 2130969520, 2130969561, 2130969562, 2130969566,
            2130969662, 2130969663, 2130969664, 2130969702, 2130969712, 2130969713,
    };
    public static int[] idArray125 = new int[]{
            2130969737,
    };
    public static int[] idArray126 = new int[]{
            16842754, 16842994, 16843087,
    };
    /**
     * 26 entries rising from 2130969569, consecutive except that 2130969591 and 2130969593 are
     * absent. Entry i equals 2130969569 + i only up to index 21; index 22 is 2130969592, not
     * 2130969591.
     */
    public static int[] idArray127 = new int[]{
            2130969569, 2130969570, 2130969571, 2130969572, 2130969573, 2130969574, 2130969575,
            2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969581, 2130969582, 2130969583, 2130969584,
            2130969585, 2130969586, 2130969587, 2130969588, 2130969589, 2130969590, 2130969592, 2130969594, 2130969595,
            2130969596,
    };
    /**
     * 16 entries, indexes 0 to 15.
     */
    public static int[] idArray128 = new int[]{
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969056, 2130969065, 2130969601, 2130969650,
    };
    public static int[] idArray129 = new int[]{
            2130969645,
    };
    /**
     * 67 entries, indexes 0 to 66. 2130969475 and 2130969483 sit at indexes 58 and 59.
     */
    public static int[] idArray130 = new int[]{
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968687,
            2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696,
            2130968697, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968966, 2130968967,
            2130968968, 2130968969, 2130968970, 2130968971, 2130968978, 2130968979, 2130968980, 2130968981, 2130968982,
            2130968984, 2130968985, 2130968988, 2130969078, 2130969079, 2130969080, 2130969081, 2130969086, 2130969087,
            2130969088, 2130969089, 2130969397, 2130969398, 2130969399, 2130969400, 2130969401, 2130969412, 2130969413,
            2130969414, 2130969431, 2130969432, 2130969433, 2130969475, 2130969483, 2130969524, 2130969525, 2130969526,
            2130969527, 2130969528, 2130969554, 2130969555, 2130969556,
    };
    public static int[] idArray131 = new int[]{
            16842804, 2130968972, 2130968973,
    };
    /**
     * 30 entries. Indexes 5 to 10 hold the run 2130968857 to 2130968862, which sits at indexes 3
     * to 8 in idArray1.
     */
    public static int[] idArray132 = new int[]{
            16842927, 16843072, 2130968705, 2130968796, 2130968797, 2130968857, 2130968858,
            2130968859, 2130968860, 2130968861, 2130968862, 2130969249, 2130969251, 2130969301, 2130969309, 2130969363,
            2130969364, 2130969418, 2130969549, 2130969551, 2130969552, 2130969674, 2130969678, 2130969679, 2130969680,
            2130969681, 2130969682, 2130969683, 2130969685, 2130969686,
    };
    public static int[] idArray133 = new int[]{
            16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968656,
    };
    public static int[] idArray134 = new int[]{
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840,
    };
    public static int[] idArray135 = new int[]{
            16842960, 2130968646, 2130968851, 2130968852, 2130968952, 2130969164, 2130969353,
            2130969402, 2130969523, 2130969714, 2130969716,
    };
    /**
     * 5 entries. Index 0 is the same value as index 1 of idArray120.
     */
    public static int[] idArray136 = new int[]{
            2130968854, 2130969448, 2130969449, 2130969450, 2130969451,
    };
    public static int[] idArray137 = new int[]{
            16842752, 16842970, 2130969388, 2130969391, 2130969652,
    };
    public static int[] idArray138 = new int[]{
            16842964, 2130968656, 2130968657,
    };
    public static int[] idArray139 = new int[]{
            16842948,
    };
    /**
     * 3 entries. 16842960 is index 0 here, index 0 of idArray9 and idArray120, and index 1 of
     * idArray55.
     */
    public static int[] idArray140 = new int[]{
            16842960, 16842994, 16842995,
    };
}
