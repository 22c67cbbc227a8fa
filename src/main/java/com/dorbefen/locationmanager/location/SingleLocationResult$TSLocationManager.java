/*
 * Decodes strings by XORing their chars with a key stream made by running AES-128 in
 * output-feedback form, seeded with a hash of one stack frame's class and method name. The first
 * decrypt() call runs initTables(), which builds the S-box, four round tables and the expanded key
 * into the shared tables array and then calls locateCallerIndex() to record which stack depth to
 * read. Every decrypt() call reads that depth, mixes the name hash into the starting block and
 * makes one new block for each eight chars. XOR undoes itself, so the same steps map plain text to
 * the encoded form for the same frame.
 */
package com.dorbefen.locationmanager.location;

public class SingleLocationResult$TSLocationManager {
    // [0] S-box, [1..4] round tables, [5] expanded key, [6] initial block, [7] stack depth of the keyed frame
    private static Object[] tables;

    // Finds the stack depth of the frame whose class and method name hash to the expected value.
    private static final void locateCallerIndex() {
        // The outer loop makes one pass: a normal pass returns on a match or at its end, and only
        // a thrown exception sets failed, which ends the loop and stores depth 3.
        boolean failed = false;
        while (!failed) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Scanning starts at index 1 and stops at the first matching frame, so the
                // shallowest match wins.
                for (int index = 1; index < length; index++) {
                    StringBuilder sb = new StringBuilder();
                    boolean appendFailed = false;
                    try {
                        while (true) {
                            if (appendFailed) {
                                // If appending either name throws, depth 4 is stored, but the
                                // finally block still runs its hash check, and a match there
                                // overwrites it.
                                tables[7] = Integer.valueOf(4);
                                break;
                            }
                            try {
                                sb = sb.append(stackTrace[index].getClassName());
                                sb = sb.append(stackTrace[index].getMethodName());
                                break;
                            } catch (Exception e) {
                                appendFailed = true;
                            }
                        }
                    } finally {
                        // Class and method name are joined with no separator before hashing, the
                        // same way decrypt() builds its seed, so both must keep that form.
                        if (sb.toString().hashCode() == 1699267848) {
                            tables[7] = Integer.valueOf(index);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                failed = true;
                continue;
            }
            return;
        }
        tables[7] = Integer.valueOf(3);
    }

    // Applies the S-box to each byte of the word.
    private static final int subWord(byte[] sbox, int i) {
        int result = sbox[14] << 16;
        try {
            // Each byte of the word is looked up on its own and put back in the same place; the
            // top byte needs no mask because the left shift by 24 drops the widened sign bits. The
            // key expansion is its only caller.
            return (sbox[i & 255] & 255)
                    | ((sbox[(i >> 8) & 255] & 255) << 8)
                    | ((sbox[(i >> 16) & 255] & 255) << 16)
                    | (sbox[(i >> 24) & 255] << 24);
        } catch (Exception e) {
        }
        try {
            return sbox[i & 127] >> 8;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns a new string of the same length, so an empty input skips the loop and comes back
     * empty.
     */
    static final String decrypt(String encryptedString) {
        if (tables == null) {
            initTables();
        }
        // The key stream is seeded with the name of the frame at the depth found by
        // locateCallerIndex().
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // decrypt()'s trace lacks the initTables and locateCallerIndex frames, so this depth reads
        // a frame two calls further out than the one matched there. The key stream therefore depends
        // on the caller's class and method and on the call depth, and moving a call site garbles
        // the output.
        int hash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // Every word of the starting block is XORed with the hash, so two call sites share a key
        // stream only if their joined names hash alike.
        int r0 = seed[0] ^ hash;
        int r1 = seed[1] ^ hash;
        int r2 = seed[2] ^ hash;
        int r3 = hash ^ seed[3];
        int[] kE = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = encryptedString.toCharArray();
        int length = chars.length;
        for (int pos = 0; pos < length; pos++) {
            // A block is made at positions 0, 8, 16 and so on, so a 10-char string uses two
            // blocks: chars 0 to 7 from the first and chars 8 and 9 from the second.
            if (pos % 8 == 0) {
                // Encrypt the running block with AES-128 to get the next eight key stream chars.
                try {
                    // Whitening with round key words 0 to 3 before the table rounds.
                    int s0 = r0 ^ kE[0];
                    int s1 = r1 ^ kE[1];
                    int s2 = r2 ^ kE[2];
                    int s3 = r3 ^ kE[3];
                    int index = 4;
                    // Each pass does two rounds while index runs 4, 12, 20, 28, so the loop covers
                    // eight rounds with key words 4 to 35. The ninth round below uses words 36 to
                    // 39 and the last one uses 40 to 43, ten rounds in all.
                    while (index < 36) {
                        // Bytes are taken diagonally across the four state words, which folds
                        // ShiftRows into the table lookups; k3 lists te1 first, but XOR order does
                        // not change the result.
                        int k0 = te0[s0 & 255] ^ te1[(s1 >> 8) & 255] ^ te2[(s2 >> 16) & 255]
                                ^ te3[s3 >>> 24] ^ kE[index];
                        int k1 = te0[s1 & 255] ^ te1[(s2 >> 8) & 255] ^ te2[(s3 >> 16) & 255]
                                ^ te3[s0 >>> 24] ^ kE[index + 1];
                        int k2 = te0[s2 & 255] ^ te1[(s3 >> 8) & 255] ^ te2[(s0 >> 16) & 255]
                                ^ te3[s1 >>> 24] ^ kE[index + 2];
                        int k3 = te1[(s0 >> 8) & 255] ^ te0[s3 & 255] ^ te2[(s1 >> 16) & 255]
                                ^ te3[s2 >>> 24] ^ kE[index + 3];
                        index += 4;
                        s0 = te0[k0 & 255] ^ te1[(k1 >> 8) & 255] ^ te2[(k2 >> 16) & 255]
                                ^ te3[k3 >>> 24] ^ kE[index];
                        s1 = te0[k1 & 255] ^ te1[(k2 >> 8) & 255] ^ te2[(k3 >> 16) & 255]
                                ^ te3[k0 >>> 24] ^ kE[index + 1];
                        s2 = te0[k2 & 255] ^ te1[(k3 >> 8) & 255] ^ te2[(k0 >> 16) & 255]
                                ^ te3[k1 >>> 24] ^ kE[index + 2];
                        s3 = te1[(k0 >> 8) & 255] ^ te0[k3 & 255] ^ te2[(k1 >> 16) & 255]
                                ^ te3[k2 >>> 24] ^ kE[index + 3];
                        index += 4;
                    }
                    int k0 = te0[s0 & 255] ^ te1[(s1 >> 8) & 255] ^ te2[(s2 >> 16) & 255]
                            ^ te3[s3 >>> 24] ^ kE[index];
                    int k1 = te0[s1 & 255] ^ te1[(s2 >> 8) & 255] ^ te2[(s3 >> 16) & 255]
                            ^ te3[s0 >>> 24] ^ kE[index + 1];
                    int k2 = te0[s2 & 255] ^ te1[(s3 >> 8) & 255] ^ te2[(s0 >> 16) & 255]
                            ^ te3[s1 >>> 24] ^ kE[index + 2];
                    int k3 = te1[(s0 >> 8) & 255] ^ te0[s3 & 255] ^ te2[(s1 >> 16) & 255]
                            ^ te3[s2 >>> 24] ^ kE[index + 3];
                    index += 4;
                    // The last round has no MixColumns, so plain S-box bytes replace the round
                    // tables. The results overwrite r0 to r3, so the next block encrypts this
                    // block's output.
                    r0 = ((((sbox[k0 & 255] & 255)
                            ^ ((sbox[(k1 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(k2 >> 16) & 255] & 255) << 16))
                            ^ (sbox[k3 >>> 24] << 24))
                            ^ kE[index];
                    r1 = ((((sbox[k1 & 255] & 255)
                            ^ ((sbox[(k2 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(k3 >> 16) & 255] & 255) << 16))
                            ^ (sbox[k0 >>> 24] << 24))
                            ^ kE[index + 1];
                    r2 = ((((sbox[k2 & 255] & 255)
                            ^ ((sbox[(k3 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(k0 >> 16) & 255] & 255) << 16))
                            ^ (sbox[k1 >>> 24] << 24))
                            ^ kE[index + 2];
                    r3 = ((((sbox[k3 & 255] & 255)
                            ^ ((sbox[(k0 >> 8) & 255] & 255) << 8))
                            ^ ((sbox[(k1 >> 16) & 255] & 255) << 16))
                            ^ (sbox[k2 >>> 24] << 24))
                            ^ kE[index + 3];
                } catch (Exception e) {
                    // If a lookup throws, the chars changed so far are returned and the rest stay
                    // as they came in.
                    return new String(chars);
                }
            }
            try {
                // Each 32-bit word covers two chars, high 16 bits for the even slot and low 16 for
                // the odd, since the char cast keeps only the low 16. For pos 11, pos % 8 is 3, so
                // the char is XORed with the low half of r1.
                switch (pos % 8) {
                    case 0:
                        chars[pos] = (char) (chars[pos] ^ r0 >> 16);
                        break;
                    case 1:
                        chars[pos] = (char) (chars[pos] ^ r0);
                        break;
                    case 2:
                        chars[pos] = (char) (chars[pos] ^ r1 >> 16);
                        break;
                    case 3:
                        chars[pos] = (char) (chars[pos] ^ r1);
                        break;
                    case 4:
                        chars[pos] = (char) (chars[pos] ^ r2 >> 16);
                        break;
                    case 5:
                        chars[pos] = (char) (chars[pos] ^ r2);
                        break;
                    case 6:
                        chars[pos] = (char) (chars[pos] ^ r3 >> 16);
                        break;
                    case 7:
                        chars[pos] = (char) (chars[pos] ^ r3);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
        return new String(chars);
    }

    /**
     * Java masks int shift counts to five bits, so a shift by -8 acts as a left shift by 24, and
     * rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int i, int shift) {
        return (i << (-shift)) | (i >>> shift);
    }

    private static final void initTables() {
        int[] powTable = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powTable[i] = x;
            // x ^ (x << 1) is x times 3 in GF(2^8), and when bit 7 was set, XOR with 283 clears
            // bit 8 to reduce by the field polynomial. From 1 the table runs 1, 3, 5, 15.
            x = (x ^ (x << 1)) ^ (((x >>> 7) & 1) * 283);
        }
        // Zero has no inverse, so its entry is set straight to the affine constant 99.
        sbox[0] = (byte) 99;
        try {
            for (int i = 0; i < 255; i++) {
                // 3 has order 255, so powTable[255 - i] is the inverse of powTable[i]; for i = 0
                // both are 1.
                int y = powTable[255 - i];
                // Copying the byte into bits 8 to 15 lets the right shifts act as 8-bit rotations,
                // and the byte cast keeps only the low 8 bits.
                y |= y << 8;
                y ^= ((y >> 4) ^ (y >> 5)) ^ ((y >> 6) ^ (y >> 7));
                sbox[powTable[i]] = (byte) (y ^ 99);
            }
            for (int i = 0; i < 256; i++) {
                int y = sbox[i] & 255;
                // y2 is y times 2, reduced so it stays within 8 bits.
                int y2 = (y << 1) ^ ((y >>> 7) * 283);
                // Packs the MixColumns column for this S-box output little-endian: 2y in the low
                // byte, y in the next two, and 3y in the top byte.
                int t = (y2 ^ ((y ^ y2) << 24 ^ y << 16 ^ y << 8)) & -1;
                te0[i] = t;
                // te1, te2 and te3 are te0 rotated left by 8, 16 and 24 bits, the negative shift
                // counts masking to 24, 16 and 8.
                te1[i] = t << 8 | t >>> -8;
                te2[i] = t << 16 | t >>> -16;
                te3[i] = t >>> -24 | t << 24;
            }
            x = 1;
            // Round constants are repeated doublings of 1 in the field, running 1, 2, 4 up to 128
            // and then 27; the key expansion reads only the first ten.
            for (int i = 0; i < 30; i++) {
                rcon[i] = x;
                x = ((x >>> 7) * 283) ^ (x << 1);
            }
        } catch (Exception e) {
        }
        byte[] keyMaterial = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] kE = new int[44];
        try {
            // Bytes are packed four per word, low byte first. The offset ((index >> 2) * 4) +
            // (index & 3) equals index for any non-negative value, e.g. 6 gives 4 + 2, so words
            // are stored in order.
            for (int m = 0, index = 0; m < 16; m += 4, index++) {
                int offset = ((index >> 2) * 4) + (index & 3);
                kE[offset] = (((keyMaterial[m] & 255) | ((keyMaterial[m + 1] & 255) << 8))
                        | ((keyMaterial[m + 2] & 255) << 16)) | (keyMaterial[m + 3] << 24);
            }
        } catch (Exception e) {
        }
        try {
            // Builds eleven round keys of four words each. Each word is the word four back XORed
            // with the previous word, and every fourth word is first rotated, put through the
            // S-box and mixed with a round constant: index2 4 takes rcon[0], and 40 takes rcon[9].
            for (int index2 = 4; index2 < 44; index2++) {
                int j = index2 - 1;
                int f = kE[((j >> 2) * 4) + (j & 3)];
                if (index2 % 4 == 0) {
                    f = subWord(sbox, rotateRight(f, 8)) ^ rcon[(index2 / 4) - 1];
                }
                int back = index2 - 4;
                kE[((index2 >> 2) * 4) + (index2 & 3)] = kE[((back >> 2) * 4) + (back & 3)] ^ f;
            }
        } catch (Exception e) {
        }
        // Slot 7 stays null until locateCallerIndex() fills it below.
        Object[] built = new Object[8];
        built[0] = sbox;
        built[1] = te0;
        built[2] = te1;
        built[3] = te2;
        built[4] = te3;
        built[5] = kE;
        built[6] = new int[]{0, 0, 0, 0};
        tables = built;
        // This must run after tables is assigned, because locateCallerIndex() stores into tables[7].
        locateCallerIndex();
    }
}
