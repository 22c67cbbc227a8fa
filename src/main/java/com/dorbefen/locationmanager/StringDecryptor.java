/*
 * Turns an encoded string back into text by XORing each char with a key stream from an AES-128
 * style block cipher whose starting block mixes in the hash of a calling frame's class and method
 * name. decryptString builds the shared tables on first use through initTables, which then calls
 * locateCallerFrame to fix the stack depth that every later call reads. The static tables array
 * holds the S-box, four lookup tables, the expanded key, the starting block and that depth at
 * indices 0 to 7. XOR is its own inverse, so the same routine both encodes and decodes.
 */
package com.dorbefen.locationmanager;

public class StringDecryptor {

    /**
     * Null until the first decryptString call, then shared by all later calls; its order by index
     * must match the casts in decryptString.
     */
    private static Object[] tables;

    // Applies the S-box to each byte of a word.
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        boolean secondTried = false;
        boolean firstTried = false;
        if (!firstTried) {
            firstTried = true;
            int low = word & 0xff;
            try {
                // Byte 0 of word maps to bits 0-7, byte 1 to bits 8-15, and so on; the top byte
                // needs no mask because the shift by 24 discards its sign-extended bits.
                fallback = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return fallback;
            } catch (Exception exception) {
            }
        }
        if (!secondTried) {
            secondTried = true;
            int low = word & 0x7f;
            try {
                return sbox[low] >> 8;
            } catch (Exception exception) {
            }
        }
        return fallback;
    }

    // Builds the S-box, lookup tables and expanded key, then stores them in tables.
    private static final void initTables() {
        // powers[n] holds 3 to the power n in GF(2^8): value ^ (value << 1) is value times 3, and
        // (value >>> 7) * 283 reduces by 0x11B once bit 8 is set, so powers runs 1, 3, 5, 15 and
        // so on.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its S-box entry is set directly to 0x63 (99), the affine
        // constant applied to zero.
        sbox[0] = 99;
        try {
            for (int n = 0; n < 255; n++) {
                // powers[255 - n] is the inverse of powers[n], since 3 generates all 255 nonzero
                // elements; copying it into bits 8-15 lets each right shift act as an 8-bit left
                // rotation in the affine step.
                int inverse = powers[255 - n];
                int doubled = inverse | inverse << 8;
                sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int n = 0; n < 256; n++) {
                int s = sbox[n] & 0xff;
                // s2 is s doubled in the field; each entry packs 2s, s, s and 3s from low byte to
                // high, and the other three tables hold that word rotated left by 8, 16 and 24
                // bits (a shift by -8 acts as a shift by 24), so one lookup per byte covers
                // SubBytes and MixColumns.
                int s2 = s << 1 ^ (s >>> 7) * 283;
                int entry = (s2 ^ ((s ^ s2) << 24 ^ s << 16 ^ s << 8)) & ~0;
                table0[n] = entry;
                table1[n] = entry << 8 | entry >>> -8;
                table2[n] = entry << 16 | entry >>> -16;
                table3[n] = entry >>> -24 | entry << 24;
            }
            // rcon holds successive powers of 2 in the field (1, 2, 4 up to 0x80, then 0x1B after
            // reduction); the key schedule reads only the first 10.
            int roundConstant = 1;
            for (int n = 0; n < 30; n++) {
                rcon[n] = roundConstant;
                roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
            }
        } catch (Exception exception) {
        }

        // placeholder key
        byte[] key = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // 44 words make 11 round keys of four words: one for the initial XOR and one for each of
        // 10 rounds; the first four words are the 16 key bytes read little-endian.
        int[] roundKeys = new int[44];
        try {
            int word = 0;
            for (int offset = 0; offset < 16; offset += 4) {
                roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                        | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                word++;
            }
        } catch (Exception exception) {
        }
        try {
            // Each word is the word four back XOR the previous word; at every fourth word the
            // previous word is first rotated by one byte, sent through subWord and mixed with the
            // next round constant. The index expression (n >> 2) * 4 + (n & 3) equals n.
            for (int n = 4; n < 44; n++) {
                int previous = n - 1;
                int temp = roundKeys[(previous >> 2) * 4 + (previous & 3)];
                if (n % 4 == 0) {
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
                }
                int back = n - 4;
                roundKeys[(n >> 2) * 4 + (n & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
            }
        } catch (Exception exception) {
        }

        // decryptString casts against this order; slot 7 stays null until locateCallerFrame fills
        // it.
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        // initial block state
        state[6] = new int[4];
        // tables must be assigned before locateCallerFrame runs, because that method writes
        // tables[7] directly.
        tables = state;
        locateCallerFrame();
    }

    // Stores the stack depth of the frame whose class and method name hash matches; the frame
    // at that depth in decryptString supplies the per-caller key.
    private static final void locateCallerFrame() {
        int failed = 0;
        while (failed == 0) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Depth 0 is skipped, and the method returns at the first frame whose class name
                // plus method name hashes to the constant, so the shallowest match wins.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    try {
                        while (true) {
                            if (appendFailed != 0) {
                                // Set only when appending a name threw; the finally block still
                                // checks the partial text, so a match there overwrites this value.
                                tables[7] = 4;
                                break;
                            }
                            try {
                                builder = builder.append(stackTrace[depth].getClassName());
                                builder = builder.append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception exception) {
                                appendFailed = 2;
                            }
                        }
                    } finally {
                        if (builder.toString().hashCode() == 487241838) {
                            tables[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception exception) {
                failed = 2;
                continue;
            }
            break;
        }
        // Depth 3 is used when no frame matches, and also after getStackTrace throws, because
        // failed then ends the outer loop.
        tables[7] = 3;
    }

    private static final int rotateRight(int value, int bits) {
        // A shift by -bits acts as a left shift by 32 - bits, since Java uses only the low five
        // bits of an int shift count; rotateRight(0x11223344, 8) gives 0x44112233.
        return value << -bits | value >>> bits;
    }

    /**
     * The result depends on the caller: moving a call to another class or method changes the key
     * stream, because it comes from the names of the frame at the stored depth. Empty input comes
     * back empty without running the cipher, and a null s throws NullPointerException at
     * toCharArray.
     */
    static final String decryptString(String s) {
        if (tables == null) {
            initTables();
        }
        // The stack is read inside this method, so the stored depth indexes decryptString's own
        // stack trace.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] initial = (int[]) tables[6];
        // The caller hash is XORed into all four words of the starting block, so different callers
        // get different key streams from the same expanded key.
        int block0 = initial[0] ^ hashCode;
        int block1 = initial[1] ^ hashCode;
        int block2 = initial[2] ^ hashCode;
        int block3 = hashCode ^ initial[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int pos = 0; pos < length; pos++) {
            // every 8 chars the block is encrypted again to produce the next key stream
            if (pos % 8 == 0) {
                try {
                    // After the first round-key XOR, each pass of the loop runs two table rounds;
                    // round starts at 4 and the loop ends at 36, so passes begin at 4, 12, 20 and
                    // 28, which makes eight rounds.
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int round = 4;
                    while (round < 36) {
                        int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = table1[s0 >> 8 & 0xff] ^ table0[s3 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                ^ table3[t3 >>> 24] ^ roundKeys[round];
                        s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                        s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                        s3 = table1[t0 >> 8 & 0xff] ^ table0[t3 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                    }
                    // Ninth round with round keys 36-39; the last round below uses the S-box
                    // alone, without the mixing tables, with keys 40-43, and replaces the block
                    // with its encryption.
                    int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                            ^ roundKeys[round];
                    int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                            ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                            ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    int t3 = table1[s0 >> 8 & 0xff] ^ table0[s3 & 0xff] ^ table2[s1 >> 16 & 0xff]
                            ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24
                            ^ roundKeys[round + 0];
                    block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24
                            ^ roundKeys[round + 1];
                    block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24
                            ^ roundKeys[round + 2];
                    block3 = (sbox[t0 >> 8 & 0xff] & 0xff) << 8 ^ sbox[t3 & 0xff] & 0xff
                            ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24
                            ^ roundKeys[round + 3];
                } catch (Exception exception) {
                    // If the cipher step throws, decoding stops and the chars from this position
                    // on come back unchanged.
                    break;
                }
            }
            try {
                // Each 32-bit block word supplies two chars, its high 16 bits for the even
                // position and its low 16 bits for the odd one, so 8 chars use all 128 bits before
                // the block is refreshed; for example, pos 9 falls in case 1 of the second block
                // and uses the low half of the new block0.
                switch (pos % 8) {
                    case 0:
                        chars[pos] = (char) (block0 >> 16 ^ chars[pos]);
                        break;
                    case 1:
                        // The compound ^= narrows the int result back to char, keeping only the
                        // low 16 bits of block0.
                        chars[pos] ^= block0;
                        break;
                    case 2:
                        chars[pos] = (char) (block1 >> 16 ^ chars[pos]);
                        break;
                    case 3:
                        chars[pos] ^= block1;
                        break;
                    case 4:
                        chars[pos] = (char) (block2 >> 16 ^ chars[pos]);
                        break;
                    case 5:
                        chars[pos] = (char) (block2 ^ chars[pos]);
                        break;
                    case 6:
                        chars[pos] = (char) (block3 >> 16 ^ chars[pos]);
                        break;
                    case 7:
                        chars[pos] = (char) (block3 ^ chars[pos]);
                        break;
                    default:
                        break;
                }
            } catch (Exception exception) {
            }
        }
        return new String(chars);
    }

}
