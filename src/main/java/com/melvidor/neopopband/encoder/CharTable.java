/*
 * Holds the character tables and tests that turn text into single-byte codes. Each table row pairs
 * a UTF-16 code point with one or two output bytes, and a {0, 0} row marks the table's end. The
 * is* tests and converters classify one char at a time. The two find* methods then scan the
 * matching table for that char's row. A caller first folds the character, for example hiragana to
 * katakana, then uses a test to choose which table to search.
 */
package com.melvidor.neopopband.encoder;

public class CharTable {
    /**
     * Each row is {code point, output byte}. It covers U+FF65 through U+FF9F with no gaps, then
     * the five ASCII symbols ! ' - ? ^, which map to their own byte values. Several half-width
     * code points share an output byte, for example U+FF67 and U+FF71 both give 0x80. The sentinel
     * row must stay last, because lookups stop at the first key of 0.
     */
    public static int[][] halfWidthMap = {
        {0xff65, 0xb4},
        {0xff66, 0xac},
        {0xff67, 0x80},
        {0xff68, 0x81},
        {0xff69, 0x82},
        {0xff6a, 0x83},
        {0xff6b, 0x84},
        {0xff6c, 0xb0},
        {0xff6d, 0xb1},
        {0xff6e, 0xb2},
        {0xff6f, 0xb6},
        {0xff70, 0xb5},
        {0xff71, 0x80},
        {0xff72, 0x81},
        {0xff73, 0x82},
        {0xff74, 0x83},
        {0xff75, 0x84},
        {0xff76, 0x85},
        {0xff77, 0x86},
        {0xff78, 0x87},
        {0xff79, 0x88},
        {0xff7a, 0x89},
        {0xff7b, 0x8a},
        {0xff7c, 0x8b},
        {0xff7d, 0x8c},
        {0xff7e, 0x8d},
        {0xff7f, 0x8e},
        {0xff80, 0x8f},
        {0xff81, 0x90},
        {0xff82, 0x91},
        {0xff83, 0x92},
        {0xff84, 0x93},
        {0xff85, 0x94},
        {0xff86, 0x95},
        {0xff87, 0x96},
        {0xff88, 0x97},
        {0xff89, 0x98},
        {0xff8a, 0x99},
        {0xff8b, 0x9a},
        {0xff8c, 0x9b},
        {0xff8d, 0x9c},
        {0xff8e, 0x9d},
        {0xff8f, 0x9e},
        {0xff90, 0x9f},
        {0xff91, 0xa0},
        {0xff92, 0xa1},
        {0xff93, 0xa2},
        {0xff94, 0xa3},
        {0xff95, 0xa4},
        {0xff96, 0xa5},
        {0xff97, 0xa6},
        {0xff98, 0xa7},
        {0xff99, 0xa8},
        {0xff9a, 0xa9},
        {0xff9b, 0xaa},
        {0xff9c, 0xab},
        {0xff9d, 0xad},
        {0xff9e, 0xae},
        {0xff9f, 0xaf},
        {0x0021, 0x21},
        {0x0027, 0x27},
        {0x002d, 0x2d},
        {0x003f, 0x3f},
        {0x005e, 0x5e},
        {0x0000, 0x00}
    };

    /**
     * Rows have either two or three values. A third value is sent as a second output byte after
     * the second value, so U+30AC gives 0x85 then 0xAE, while U+30AB gives 0x85 alone. Some pairs
     * of code points share a row value, such as U+30A1 and U+30A2. The last four keyed rows map
     * full-width punctuation to single ASCII bytes before the sentinel.
     */
    public static int[][] kanaMap = {
        {0x30a1, 0x80},
        {0x30a2, 0x80},
        {0x30a3, 0x81},
        {0x30a4, 0x81},
        {0x30a5, 0x82},
        {0x30a6, 0x82},
        {0x30a7, 0x83},
        {0x30a8, 0x83},
        {0x30a9, 0x84},
        {0x30aa, 0x84},
        {0x30ab, 0x85},
        {0x30ac, 0x85, 0xae},
        {0x30ad, 0x86},
        {0x30ae, 0x86, 0xae},
        {0x30af, 0x87},
        {0x30b0, 0x87, 0xae},
        {0x30b1, 0x88},
        {0x30b2, 0x88, 0xae},
        {0x30b3, 0x89},
        {0x30b4, 0x89, 0xae},
        {0x30b5, 0x8a},
        {0x30b6, 0x8a, 0xae},
        {0x30b7, 0x8b},
        {0x30b8, 0x8b, 0xae},
        {0x30b9, 0x8c},
        {0x30ba, 0x8c, 0xae},
        {0x30bb, 0x8d},
        {0x30bc, 0x8d, 0xae},
        {0x30bd, 0x8e},
        {0x30be, 0x8e, 0xae},
        {0x30bf, 0x8f},
        {0x30c0, 0x8f, 0xae},
        {0x30c1, 0x90},
        {0x30c2, 0x90, 0xae},
        {0x30c3, 0xb6},
        {0x30c4, 0x91},
        {0x30c5, 0x91, 0xae},
        {0x30c6, 0x92},
        {0x30c7, 0x92, 0xae},
        {0x30c8, 0x93},
        {0x30c9, 0x93, 0xae},
        {0x30ca, 0x94},
        {0x30cb, 0x95},
        {0x30cc, 0x96},
        {0x30cd, 0x97},
        {0x30ce, 0x98},
        {0x30cf, 0x99},
        {0x30d0, 0x99, 0xae},
        {0x30d1, 0x99, 0xaf},
        {0x30d2, 0x9a},
        {0x30d3, 0x9a, 0xae},
        {0x30d4, 0x9a, 0xaf},
        {0x30d5, 0x9b},
        {0x30d6, 0x9b, 0xae},
        {0x30d7, 0x9b, 0xaf},
        {0x30d8, 0x9c},
        {0x30d9, 0x9c, 0xae},
        {0x30da, 0x9c, 0xaf},
        {0x30db, 0x9d},
        {0x30dc, 0x9d, 0xae},
        {0x30dd, 0x9d, 0xaf},
        {0x30de, 0x9e},
        {0x30df, 0x9f},
        {0x30e0, 0xa0},
        {0x30e1, 0xa1},
        {0x30e2, 0xa2},
        {0x30e3, 0xb0},
        {0x30e4, 0xa3},
        {0x30e5, 0xb1},
        {0x30e6, 0xa4},
        {0x30e7, 0xb2},
        {0x30e8, 0xa5},
        {0x30e9, 0xa6},
        {0x30ea, 0xa7},
        {0x30eb, 0xa8},
        {0x30ec, 0xa9},
        {0x30ed, 0xaa},
        {0x30ee, 0xb3},
        {0x30ef, 0xab},
        {0x30f2, 0xac},
        {0x30f3, 0xad},
        {0x30f4, 0x82, 0xae},
        {0x30f5, 0x85},
        {0x30f6, 0x88},
        {0x30f7, 0xab, 0xae},
        {0x30fa, 0xac, 0xae},
        {0x30fb, 0xb4},
        {0x30fc, 0xb5},
        {0xff1f, 0x3f},
        {0xff01, 0x21},
        {0x2010, 0x2d},
        {0xff3e, 0x5e},
        {0x0000, 0x00}
    };

    /**
     * Both the ideographic space U+3000 and the ASCII space count as a match.
     */
    public static Boolean isFullWidthSpace(char ch) {
        if (ch == '\u3000' || ch == ' ')
            return true;
        return false;
    }

    public static Boolean isDigit(char ch) {
        if (ch >= '0' && ch <= '9')
            return true;
        return false;
    }

    public static Boolean isUpperAscii(char ch) {
        if (ch >= 'A' && ch <= 'Z')
            return true;
        return false;
    }

    public static Boolean isLowerAscii(char ch) {
        if (ch >= 'a' && ch <= 'z')
            return true;
        return false;
    }

    /**
     * Subtracting 0x20 moves a-z onto A-Z, for example 'q' (0x71) becomes 'Q' (0x51). Any other
     * char is returned unchanged.
     */
    public static char toUpperAscii(char ch) {
        if (isLowerAscii(ch) == true)
            return (char)(ch - 0x20);
        return ch;
    }

    /**
     * The range U+3041 to U+309E sits exactly 0x60 below the katakana block, and
     * hiraganaToKatakana relies on that offset.
     */
    public static Boolean isHiragana(char ch) {
        if (ch >= '\u3041' && ch <= '\u309e')
            return true;
        return false;
    }

    /**
     * The accepted set is the same as the keys of halfWidthMap, so any char that passes this test
     * has a row there.
     */
    public static Boolean isHalfWidthSymbol(char ch) {
        if (ch >= '\uff65' && ch <= '\uff9f')
            return true;
        else if (ch == '!' || ch == '-' || ch == '\'' || ch == '?' || ch == '^')
            return true;
        return false;
    }

    /**
     * The accepted ranges and the four punctuation code points line up with the keys of kanaMap,
     * which skips U+30F0, U+30F1, U+30F8 and U+30F9.
     */
    public static Boolean isFullWidthKatakana(char ch) {
        if ((ch >= '\u30a1' && ch <= '\u30ef') || (ch >= '\u30f2' && ch <= '\u30f7') || (ch >= '\u30fa' && ch <= '\u30fc'))
            return true;
        else if (ch == '\uff1f' || ch == '\uff01' || ch == '\uff3e' || ch == '\u2010')
            return true;
        return false;
    }

    /**
     * For example, U+3042 plus 0x60 gives U+30A2. A shifted char can still fall outside
     * isFullWidthKatakana, for example U+3090 becomes U+30F0.
     */
    public static char hiraganaToKatakana(char ch) {
        if (CharTable.isHiragana(ch) == true)
            return (char)(ch + 0x60);
        return ch;
    }

    // the table ends with a {0, 0} sentinel row
    public static int[] findHalfWidthMapping(char ch) {
        // The scan is linear and ends at the sentinel, so null means no row. The returned array is
        // the table's own row, so writing into it would change the table.
        for (int i=0; CharTable.halfWidthMap[i][0] != 0; i++) {
            if (ch == CharTable.halfWidthMap[i][0])
                return CharTable.halfWidthMap[i];
        }
        return null;
    }

    // the table ends with a {0, 0} sentinel row
    public static int[] findKanaMapping(char ch) {
        // This works the same as findHalfWidthMapping. A row may have length 3, and callers check
        // for that before reading index 2.
        for (int i=0; CharTable.kanaMap[i][0] != 0; i++) {
            if (ch == CharTable.kanaMap[i][0])
                return CharTable.kanaMap[i];
        }
        return null;
    }
}
