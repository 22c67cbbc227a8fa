/*
 * Turns encoded string constants back into text by XORing each character with a keystream from an
 * AES-128 style block cipher run in output-feedback fashion. On first use, decrypt calls
 * initKeyTables, which builds the S-box, four round tables, the expanded key and the seed words,
 * publishes them in the shared keyTables array, and only then calls locateCallerIndex to store a
 * stack frame index in slot 7. Each decrypt call hashes the class and method name at that frame
 * into the starting block, so the keystream depends on where the call comes from. The keystream
 * never depends on the characters, so the same XOR both encodes and decodes.
 */
package com.dorbefen.locationmanager.util;

/**
 * Decrypts string constants with an AES-based keystream whose seed is mixed with the
 * class and method name of the calling frame.
 */
public class StringDecryptor {
    // [0] S-box, [1..4] round tables, [5] expanded key, [6] seed words, [7] caller frame index
    private static Object[] keyTables;

    /**
     * A negative shift count uses only its low five bits, so value << -distance equals value <<
     * (32 - distance); with distance 8 the low byte moves to the top, a right rotation by one
     * byte.
     */
    private static final int rotateRight(int value, int distance) {
        return value << -distance | value >>> distance;
    }

    // Finds the stack depth at which the caller of decrypt() appears; falls back to 3.
    private static final void locateCallerIndex() {
        // Stays 0 unless reading the stack throws; setting it to 2 ends the outer loop and reaches
        // the fallback below.
        int attempt = 0;
        while (attempt == 0) {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;

                // Frame 0 is the getStackTrace call itself, so the search starts at 1 and keeps
                // the first frame whose class name plus method name hashes to the constant.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int failed = 0;
                    try {
                        while (true) {
                            if (failed != 0) {
                                // Reached on the pass after an append threw; slot 7 gets 4, but
                                // the finally block below may still overwrite it if the partial
                                // name matches.
                                keyTables[7] = 4;
                                break;
                            }
                            try {
                                builder = builder.append(stackTrace[frame].getClassName());
                                builder = builder.append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception e) {
                                failed = 2;
                            }
                        }
                    } finally {
                        // Runs even after a failed append, so a partially built name is also
                        // tested; the return here leaves the method with slot 7 set to the
                        // matching frame.
                        if (builder.toString().hashCode() == 479038031) {
                            keyTables[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while walking the stack sends control to the fallback index 3
                // after the loop.
                attempt = 2;
                continue;
            }
            // Reached when every frame was checked without an exception; slot 7 then holds only
            // what a match or a failed append wrote.
            return;
        }

        keyTables[7] = 3;
    }

    /**
     * Needs keyTables[7] to hold an Integer, since it is unboxed below. A null argument throws at
     * toCharArray, and an empty string returns an empty copy.
     */
    static final String decrypt(String encrypted) {
        if (keyTables == null) {
            initKeyTables();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The caller's class and method name are hashed with String.hashCode and mixed into every
        // word of the first block, so a different call site produces a different keystream.
        int callerHash = (stackTrace[((Integer) keyTables[7]).intValue()].getClassName() + stackTrace[((Integer) keyTables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) keyTables[6];
        int block0 = seed[0] ^ callerHash;
        int block1 = seed[1] ^ callerHash;
        int block2 = seed[2] ^ callerHash;
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) keyTables[5];
        int[] table0 = (int[]) keyTables[1];
        int[] table1 = (int[]) keyTables[2];
        int[] table2 = (int[]) keyTables[3];
        int[] table3 = (int[]) keyTables[4];
        byte[] sbox = (byte[]) keyTables[0];
        // Works on a copy of the characters, so the argument string is untouched.
        char[] chars = encrypted.toCharArray();
        int length = chars.length;

        for (int pos = 0; pos < length; pos++) {
            // Every eight characters the four-word block is encrypted again and replaced by its
            // own ciphertext; one block yields 128 bits, which is exactly eight 16-bit chars.
            if (pos % 8 == 0) {
                // encrypt the current block to get the keystream for the next eight characters
                try {
                    // Initial AddRoundKey with round key words 0 to 3.
                    int state0 = block0 ^ roundKeys[0];
                    int state1 = block1 ^ roundKeys[1];
                    int state2 = block2 ^ roundKeys[2];
                    int state3 = block3 ^ roundKeys[3];
                    int round = 4;

                    // Each pass applies two table rounds. round goes 4, 12, 20, 28 and stops at
                    // 36, so eight rounds are done here, round key words 4 to 35.
                    while (round < 36) {
                        int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24] ^ roundKeys[round];
                        int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                        int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                        int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                        state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff] ^ table3[temp3 >>> 24] ^ roundKeys[round];
                        state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff] ^ table3[temp0 >>> 24] ^ roundKeys[round + 1];
                        state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff] ^ table3[temp1 >>> 24] ^ roundKeys[round + 2];
                        state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff] ^ table3[temp2 >>> 24] ^ roundKeys[round + 3];
                        round += 4;
                    }

                    // The ninth table round uses words 36 to 39; after round += 4 the final round
                    // uses words 40 to 43, the last of the 44 expanded words.
                    int last0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24] ^ roundKeys[round];
                    int last1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                    int last2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                    int last3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                    round += 4;
                    // The final round skips MixColumns, so it uses plain S-box bytes. The top byte
                    // needs no mask because shifting left by 24 discards the sign-extended bits.
                    block0 = sbox[last0 & 0xff] & 0xff ^ (sbox[last1 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last3 >>> 24] << 24 ^ roundKeys[round];
                    block1 = sbox[last1 & 0xff] & 0xff ^ (sbox[last2 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last0 >>> 24] << 24 ^ roundKeys[round + 1];
                    block2 = sbox[last2 & 0xff] & 0xff ^ (sbox[last3 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last1 >>> 24] << 24 ^ roundKeys[round + 2];
                    block3 = sbox[last3 & 0xff] & 0xff ^ (sbox[last0 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[last1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[last2 >>> 24] << 24 ^ roundKeys[round + 3];
                } catch (Exception e) {
                    // A failure here stops decoding, and the remaining characters keep their
                    // encoded values.
                    break;
                }
            }

            try {
                // Even positions take the high 16 bits of a block word and odd positions the low
                // 16 bits; for example pos 9 gives 9 % 8 = 1, the low half of block0 in the second
                // keystream block.
                switch (pos % 8) {
                    case 0:
                        chars[pos] = (char) (chars[pos] ^ block0 >> 16);
                        break;
                    case 1:
                        // The compound assignment narrows implicitly, so only the low 16 bits of
                        // block0 reach the char.
                        chars[pos] ^= block0;
                        break;
                    case 2:
                        chars[pos] = (char) (chars[pos] ^ block1 >> 16);
                        break;
                    case 3:
                        chars[pos] ^= block1;
                        break;
                    case 4:
                        chars[pos] = (char) (chars[pos] ^ block2 >> 16);
                        break;
                    case 5:
                        chars[pos] = (char) (chars[pos] ^ block2);
                        break;
                    case 6:
                        chars[pos] = (char) (chars[pos] ^ block3 >> 16);
                        break;
                    case 7:
                        chars[pos] = (char) (chars[pos] ^ block3);
                }
            } catch (Exception e) {
                // leave this character unchanged
            }
        }

        // Builds a new String from the decoded array.
        return new String(chars);
    }

    /**
     * Applies the S-box to each of the four bytes of a word, the SubWord step of key expansion.
     * The first loop returns for any int word, because every index is masked to 0..255.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[14] << 16;
        int fallbackDone = 0;
        int lookupDone = 0;

        while (lookupDone == 0) {
            lookupDone = 3;
            int low = word & 0xff;
            try {
                result = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
            }
        }

        // Reached only if the lookup above threw; it then returns an S-box byte shifted right by
        // 8, and if that also throws it returns the sbox[14] value set at the start.
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Builds every table in memory and assigns keyTables only after all of them are complete, so
     * decrypt never sees a partially filled array through that field.
     */
    private static final void initKeyTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;

        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            // Multiplies value by 3 in GF(2^8) with the reducing polynomial 283, so powers[i] is 3
            // to the power i; for example 1 becomes 3, then 3 becomes 5.
            value ^= value << 1 ^ (value >>> 7) * 283;
        }

        // Zero has no multiplicative inverse, so its S-box entry is set directly to 99, the affine
        // constant.
        sbox[0] = 99;
        int tablesBuilt = 0;

        while (true) {
            if (tablesBuilt == 0) {
                tablesBuilt = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        // Since 3 to the power 255 is 1, powers[255 - index] is the inverse of
                        // powers[index].
                        int inverse = powers[255 - index];
                        inverse |= inverse << 8;
                        // Duplicating the byte into bits 8 to 15 turns the four right shifts into
                        // left rotations by 4, 3, 2 and 1 bits; XORing them with 99 is the AES
                        // affine transform.
                        sbox[powers[index]] = (byte) (inverse ^ (inverse >> 4 ^ inverse >> 5 ^ inverse >> 6 ^ inverse >> 7) ^ 99);
                    }

                    for (int index = 0; index < 256; index++) {
                        int substituted = sbox[index] & 255;
                        int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                        int column = substituted ^ doubled;
                        // Packs the bytes 2s, s, s and 3s from low to high, one MixColumns column
                        // for substituted byte s; the reduction in doubled keeps it within eight
                        // bits.
                        column = doubled ^ substituted << 8 ^ substituted << 16 ^ column << 24;
                        table0[index] = column;
                        // table1 to table3 are table0 rotated left by 8, 16 and 24 bits, one per
                        // byte position of the state word.
                        table1[index] = column << 8 | column >>> 24;
                        table2[index] = column << 16 | column >>> 16;
                        table3[index] = column << 24 | column >>> 8;
                    }

                    int roundConstant = 1;

                    // Each constant is the previous one doubled in GF(2^8); key expansion reads
                    // only indices 0 to 9.
                    for (int index = 0; index < 30; index++) {
                        roundConstants[index] = roundConstant;
                        roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                    }
                } catch (Exception e) {
                    continue;
                }
            }

            // cipher key
            byte[] key = new byte[16];
            // The key bytes are all written inside this block before expansion reads them.
            int keyWritten = 0;

            while (true) {
                if (keyWritten == 0) {
                    keyWritten++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw e;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }

                // 44 words hold eleven four-word round keys, as AES-128 needs.
                int[] roundKeys = new int[44];
                int expansionDone = 0;

                expansion:
                while (expansionDone == 0) {
                    expansionDone += 3;
                    int keyOffset = 0;
                    int wordIndex = 0;

                    loading:
                    while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (keyOffset < 16) {
                                    // For wordIndex 0 to 3 the expression evaluates to wordIndex
                                    // itself; for example 2 gives (0 + 2) & 3 = 2.
                                    int slot = (wordIndex >> 2) * 4 + wordIndex & 3;
                                    try {
                                        int low = key[keyOffset] & 0xff;
                                        roundKeys[slot] = (key[keyOffset + 1] & 0xff) << 8 | low | (key[keyOffset + 2] & 0xff) << 16 | key[keyOffset + 3] << 24;
                                        keyOffset += 4;
                                        wordIndex++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }

                            // Reached once the four key words are loaded: each later word is the
                            // word four back XORed with the previous word, which every fourth word
                            // first rotates, substitutes and XORs with a round constant.
                            int word = 4;
                            while (word < 44) {
                                int previous = word - 1;
                                int previousSlot = (previous >> 2) * 4 + (previous & 3);
                                try {
                                    int temp = roundKeys[previousSlot];
                                    if (word % 4 == 0) {
                                        temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[word / 4 - 1];
                                    }
                                    int back = word - 4;
                                    roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(back >> 2) * 4 + (back & 3)] ^ temp;
                                    word++;
                                } catch (Exception e) {
                                    continue expansion;
                                }
                            }
                            // Leaves the loading loop once all 44 words are filled; the break
                            // after it then ends the expansion loop.
                            break loading;
                        }
                    }
                    break;
                }

                // Slot 7 is left empty here and filled by locateCallerIndex after keyTables is
                // published.
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                // seed words
                tables[6] = new int[]{0, 0, 0, 0};
                keyTables = tables;
                // Runs after the assignment above because locateCallerIndex writes into
                // keyTables[7].
                locateCallerIndex();
                return;
            }
        }
    }
}
