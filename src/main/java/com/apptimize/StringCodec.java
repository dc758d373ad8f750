/*
 * Base64 in groups. encodeGroup turns up to three bytes into four alphabet characters. decodeGroup
 * reverses one group using a 128-entry table built from the alphabet. encode runs the standard
 * alphabet over a whole array. The URL_SAFE bit of options picks the alphabet that has - and _ in
 * place of + and /.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * Base64 groups: three bytes to four characters and back, in the standard or the URL-safe alphabet.
 */
class StringCodec {
    static final int URL_SAFE = 16;
    static final byte WHITE_SPACE = -5;
    static final byte EQUALS_SIGN = -1;
    static final byte INVALID = -9;

    private static final byte[] STANDARD_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    private static final byte[] URL_SAFE_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
    private static final byte[] STANDARD_TABLE = table(STANDARD_ALPHABET);
    private static final byte[] URL_SAFE_TABLE = table(URL_SAFE_ALPHABET);

    private static byte[] table(byte[] alphabet) {
        byte[] table = new byte[128];
        Arrays.fill(table, INVALID);
        // The table maps each alphabet character to its 6-bit index. Whitespace, = and every other
        // character get marker values instead.
        table[' '] = table['\t'] = table['\n'] = table['\r'] = WHITE_SPACE;
        table['='] = EQUALS_SIGN;
        for (int i = 0; i < alphabet.length; i++) {
            table[alphabet[i]] = (byte) i;
        }
        return table;
    }

    private static byte[] alphabet(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_ALPHABET : STANDARD_ALPHABET;
    }

    static byte[] getDecodeTable(int options) {
        return (options & URL_SAFE) != 0 ? URL_SAFE_TABLE : STANDARD_TABLE;
    }

    // Encodes the first numSigBytes (1 to 3) of source into four characters, padded with '='.
    static byte[] encodeGroup(byte[] dest, byte[] source, int numSigBytes, int options) {
        byte[] alphabet = alphabet(options);
        int bits = 0;
        for (int i = 0; i < 3; i++) {
            // Packs up to three bytes into a 24-bit number and zero-fills the missing ones. The &
            // 0xff stops negative bytes from being sign-extended.
            bits = (bits << 8) | (i < numSigBytes ? source[i] & 0xff : 0);
        }
        for (int i = 0; i < 4; i++) {
            // For example, Man (77, 97, 110) gives bits 0x4D616E and indexes 19, 22, 5, 46, which
            // is TWFu. With one byte, M gives TQ==.
            dest[i] = i <= numSigBytes ? alphabet[(bits >>> (18 - 6 * i)) & 0x3f] : (byte) '=';
        }
        return dest;
    }

    // Decodes four characters into up to three bytes and returns how many were written.
    static int decodeGroup(byte[] source, int srcOffset, byte[] dest, int destOffset, int options) {
        byte[] table = getDecodeTable(options);
        // Padding sets the count: xx== gives 1 byte, xxx= gives 2, and anything else gives 3. Four
        // characters must be present from srcOffset.
        int count = source[srcOffset + 2] == '=' ? 1 : source[srcOffset + 3] == '=' ? 2 : 3;
        int bits = 0;
        for (int i = 0; i < 4; i++) {
            // Only the characters that carry data are looked up. Padding slots add zero bits.
            bits = (bits << 6) | (i <= count ? table[source[srcOffset + i] & 127] & 0x3f : 0);
        }
        for (int i = 0; i < count; i++) {
            // Bytes are taken from the top of the 24-bit value, so TWFu gives 77, 97, 110.
            dest[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
        }
        return count;
    }

    static String encode(byte[] data) {
        StringBuilder result = new StringBuilder();
        byte[] group = new byte[4];
        for (int i = 0; i < data.length; i += 3) {
            // The last group gets only the bytes that are left. Five bytes give one full group and
            // then a two-byte group padded with one =, eight characters in all. An empty array
            // gives an empty string.
            encodeGroup(group, Arrays.copyOfRange(data, i, Math.min(i + 3, data.length)), Math.min(3, data.length - i), 0);
            result.append(new String(group));
        }
        return result.toString();
    }
}
