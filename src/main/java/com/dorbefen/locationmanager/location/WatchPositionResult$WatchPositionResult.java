/*
 * Decrypts strings by XORing each character with a keystream made by AES-128 block encryption. On
 * the first call, initTables builds the S-box, four forward T-tables and 44 round-key words,
 * stores them in the shared static state array, and then locateCallerIndex fixes which stack-frame
 * index decrypt will hash. Each decrypt call hashes that frame's class and method name into the
 * seed words to form the first block. It encrypts that block and re-encrypts the previous output
 * every eight characters, so the result depends on which method calls it.
 */
package com.dorbefen.locationmanager.location;

public class WatchPositionResult$WatchPositionResult {

    // 처음 복호화할 때 채워지는 상태 (0: S-box, 1..4: forward T-tables,
    // 5: round keys, 6: 키 시드, 7: 호출자 프레임 인덱스)
    private static Object[] state;

    /**
     * Java keeps only the low five bits of a shift distance, so -n acts as 32-n; for n=8,
     * 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int v, int n) {
        return (v << (-n)) | (v >>> n);
    }

    /**
     * Replaces each of the four bytes of w through the S-box, keeping every byte in its own
     * position; the code after the first loop is reached only if that lookup throws.
     */
    private static final int subWord(byte[] sbox, int w) {
        int r = sbox[14] << 16;
        int i = 0;
        while (i == 0) {
            i++;
            try {
                r =  (sbox[w & 0xff] & 0xff)               |
                    ((sbox[(w >> 8) & 0xff] & 0xff) << 8)  |
                    ((sbox[(w >> 16) & 0xff] & 0xff) << 16) |
                     (sbox[(w >> 24) & 0xff])              << 24;
                return r;
            } catch (Exception ex) {
            }
        }
        int j = 0;
        while (j == 0) {
            j++;
            try {
                return sbox[w & 0x7f] >> 8;
            } catch (Exception ex) {
            }
        }
        return r;
    }

    /**
     * The output has the same length as cipherText, and since XOR undoes itself, running it twice
     * from the same caller gives back the input.
     */
    static final String decrypt(String cipherText) {
        if (state == null) initTables();

        // 호출자 프레임의 클래스명 + 메서드명 해시가 키 시드에 섞인다
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The frame index comes from state[7], so the same cipher text decrypts to different
        // characters when called from a different class or method.
        String frame = trace[(int) state[7]].getClassName() + trace[(int) state[7]].getMethodName();
        int h = frame.hashCode();

        int[] seed = (int[]) state[6];
        int k0 = seed[0] ^ h, k1 = seed[1] ^ h, k2 = seed[2] ^ h, k3 = h ^ seed[3];
        int[] rk = (int[]) state[5];
        int[] T0 = (int[]) state[1], T1 = (int[]) state[2], T2 = (int[]) state[3], T3 = (int[]) state[4];
        byte[] sbox = (byte[]) state[0];

        char[] input = cipherText.toCharArray();
        int p = 0;
        int i = 0;
        while (i == 0) {
            i++;
            try {
                // An exception here ends the outer loop through i++, and the characters already
                // processed are returned as they stand.
                while (p < input.length) {
                    // Each block's output becomes the next block's input, as in AES
                    // output-feedback mode: characters 0-7 use the first encryption of seed^h, and
                    // at p=8 that output is encrypted again.
                    if (p % 8 == 0) {
                        // 8자마다 현재 블록을 AES-128 로 암호화해 키스트림을 갱신
                        int s0 = k0 ^ rk[0], s1 = k1 ^ rk[1], s2 = k2 ^ rk[2], s3 = k3 ^ rk[3];
                        int rr = 4;
                        // Each pass does two full rounds, so rr takes the values 4, 12, 20 and 28
                        // for eight rounds; the two rounds after the loop use words 36-39 and
                        // 40-43, for ten in all.
                        while (rr < 36) {
                            int t0 = T0[s0 & 0xff] ^ T1[(s1 >> 8) & 0xff] ^ T2[(s2 >> 16) & 0xff] ^ T3[s3 >>> 24] ^ rk[rr];
                            int t1 = T0[s1 & 0xff] ^ T1[(s2 >> 8) & 0xff] ^ T2[(s3 >> 16) & 0xff] ^ T3[s0 >>> 24] ^ rk[rr+1];
                            int t2 = T0[s2 & 0xff] ^ T1[(s3 >> 8) & 0xff] ^ T2[(s0 >> 16) & 0xff] ^ T3[s1 >>> 24] ^ rk[rr+2];
                            int t3 = T0[s3 & 0xff] ^ T1[(s0 >> 8) & 0xff] ^ T2[(s1 >> 16) & 0xff] ^ T3[s2 >>> 24] ^ rk[rr+3];
                            rr += 4;
                            s0 = T0[t0 & 0xff] ^ T1[(t1 >> 8) & 0xff] ^ T2[(t2 >> 16) & 0xff] ^ T3[t3 >>> 24] ^ rk[rr];
                            s1 = T0[t1 & 0xff] ^ T1[(t2 >> 8) & 0xff] ^ T2[(t3 >> 16) & 0xff] ^ T3[t0 >>> 24] ^ rk[rr+1];
                            s2 = T0[t2 & 0xff] ^ T1[(t3 >> 8) & 0xff] ^ T2[(t0 >> 16) & 0xff] ^ T3[t1 >>> 24] ^ rk[rr+2];
                            s3 = T0[t3 & 0xff] ^ T1[(t0 >> 8) & 0xff] ^ T2[(t1 >> 16) & 0xff] ^ T3[t2 >>> 24] ^ rk[rr+3];
                            rr += 4;
                        }
                        int t0 = T0[s0 & 0xff] ^ T1[(s1 >> 8) & 0xff] ^ T2[(s2 >> 16) & 0xff] ^ T3[s3 >>> 24] ^ rk[rr];
                        int t1 = T0[s1 & 0xff] ^ T1[(s2 >> 8) & 0xff] ^ T2[(s3 >> 16) & 0xff] ^ T3[s0 >>> 24] ^ rk[rr+1];
                        int t2 = T0[s2 & 0xff] ^ T1[(s3 >> 8) & 0xff] ^ T2[(s0 >> 16) & 0xff] ^ T3[s1 >>> 24] ^ rk[rr+2];
                        int t3 = T0[s3 & 0xff] ^ T1[(s0 >> 8) & 0xff] ^ T2[(s1 >> 16) & 0xff] ^ T3[s2 >>> 24] ^ rk[rr+3];
                        rr += 4;
                        // 마지막 라운드: S-box 치환만 적용
                        k0 = (sbox[t0 & 0xff] & 0xff) ^ (sbox[(t1 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t2 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ rk[rr];
                        k1 = (sbox[t1 & 0xff] & 0xff) ^ (sbox[(t2 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t3 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ rk[rr+1];
                        k2 = (sbox[t2 & 0xff] & 0xff) ^ (sbox[(t3 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t0 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ rk[rr+2];
                        k3 = (sbox[t3 & 0xff] & 0xff) ^ (sbox[(t0 >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t1 >> 16) & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ rk[rr+3];
                    }
                    int ks = 0;
                    // Runs one pass; if the XOR throws, ks becomes 1 so the loop exits and that
                    // character is left unchanged.
                    while (ks == 0) {
                        try {
                            // Each 32-bit word supplies two characters, its high half first and
                            // then its low half, because the char cast keeps the low 16 bits; p=2
                            // uses k1>>16 and p=3 uses k1.
                            switch (p % 8) {
                                case 0: input[p] = (char) (input[p] ^ (k0 >> 16)); break;
                                case 1: input[p] = (char) (input[p] ^ k0);         break;
                                case 2: input[p] = (char) (input[p] ^ (k1 >> 16)); break;
                                case 3: input[p] = (char) (input[p] ^ k1);         break;
                                case 4: input[p] = (char) (input[p] ^ (k2 >> 16)); break;
                                case 5: input[p] = (char) (input[p] ^ k2);         break;
                                case 6: input[p] = (char) (input[p] ^ (k3 >> 16)); break;
                                case 7: input[p] = (char) (input[p] ^ k3);         break;
                            }
                        } catch (Exception ex) {
                            ks = 1;
                            continue;
                        }
                        break;
                    }
                    p++;
                }
            } catch (Exception ex) {
                i++;
            }
        }
        return new String(input);
    }

    /**
     * Stores in state[7] the first frame index from 1 upward whose class plus method name hashes
     * to a fixed value; the fallback 3 is stored only when fetching the trace throws.
     */
    private static final void locateCallerIndex() {
        int i = 0;
        while (i == 0) {
            try {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                int len = trace.length;
                int n = 1;
                // n: 해시가 일치하는 호출자 프레임 후보
                while (n < len) {
                    StringBuilder sb = new StringBuilder();
                    try {
                        try {
                            sb.append(trace[n].getClassName());
                            sb.append(trace[n].getMethodName());
                        } catch (Exception ex) {
                            state[7] = 4;
                        }
                    } finally {
                        // Runs even when an append failed, so a partly built name is still tested.
                        if (sb.toString().hashCode() == -2108900957) {
                            state[7] = n;
                            return;
                        }
                    }
                    n++;
                }
            } catch (Exception ex) {
                i++;
                continue;
            }
            return;
        }
        state[7] = 3;
    }

    /**
     * Builds every table in GF(2^8) reduced by 283 (0x11B), then fills state and locates the
     * caller frame.
     */
    private static final void initTables() {
        // S-box/T-tables/라운드 키를 채운 뒤 호출자 프레임 인덱스를 확정
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] T0 = new int[256], T1 = new int[256], T2 = new int[256], T3 = new int[256];
        int[] rcon = new int[30];

        int x = 1;
        int idx = 0;
        while (idx < 256) {
            pow[idx] = x;
            // Multiplies x by 3 in GF(2^8); 3 generates every nonzero element, so x runs 1, 3, 5,
            // 15, ... and pow[255-b] is the inverse of pow[b].
            x ^= (x << 1) ^ ((x >>> 7) * 283);
            idx++;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant.
        sbox[0] = 0x63;
        int done = 0;
        while (done == 0) {
            try {
                done++;
                int b = 0;
                while (b < 255) {
                    int inv = pow[255 - b];
                    // Copying the byte into the upper 8 bits makes each right shift act as an
                    // 8-bit rotation, and the byte cast keeps the low 8 bits of the affine result.
                    int s = inv | (inv << 8);
                    sbox[pow[b]] = (byte) (s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63);
                    b++;
                }

                b = 0;
                while (b < 256) {
                    int s = sbox[b] & 0xff;
                    // s2 is s times 2; w holds 2s, s, s and 3s from the low byte up, and T1 to T3
                    // are that word rotated left by 8, 16 and 24 bits.
                    int s2 = (s << 1) ^ ((s >>> 7) * 283);
                    int w = s2 ^ (s ^ s2) << 24 ^ s << 16 ^ s << 8;
                    w &= -0x1;
                    T0[b] = w;
                    T1[b] = (w << 8) | (w >>> -8);
                    T2[b] = (w << 16) | (w >>> -16);
                    T3[b] = (w >>> -24) | (w << 24);
                    b++;
                }

                b = 0;
                x = 1;
                // Holds round constants 1, 2, 4 and so on, built by the same doubling; key
                // expansion reads only indices 0 to 9.
                while (b < 30) {
                    rcon[b] = x;
                    x = (x << 1) ^ ((x >>> 7) * 283);
                    b++;
                }
            } catch (Exception ex) {
            }
        }

        byte[] key = new byte[16];
        done = 0;
        while (done == 0) {
            try {
                done++;
                key[0] = 0x00; key[1] = 0x00; key[2] = 0x00; key[3] = 0x00;
                key[4] = 0x00; key[5] = 0x00; key[6] = 0x00; key[7] = 0x00;
                key[8] = 0x00; key[9] = 0x00; key[10] = 0x00; key[11] = 0x00;
                key[12] = 0x00; key[13] = 0x00; key[14] = 0x00; key[15] = 0x00;
            } catch (Exception ex) {
            }
        }

        int[] rk = new int[44];
        done = 0;
        while (done == 0) {
            try {
                done++;
                int i = 0;
                int w = 0;
                // Loads the key bytes little-endian into words 0-3; the index expression
                // (w>>2)*4+(w&3) always equals w.
                while (i < 16) {
                    rk[(w >> 2) * 4 + (w & 3)] = (key[i] & 0xff)
                        | ((key[i+1] & 0xff) << 8)
                        | ((key[i+2] & 0xff) << 16)
                        | (key[i+3] << 24);
                    i += 4;
                    w++;
                }
                w = 4;
                // Expands to 44 words, each being the word four back XORed with the previous word;
                // every fourth word first gets RotWord, SubWord and Rcon.
                while (w < 44) {
                    int tmp = rk[((w - 1) >> 2) * 4 + ((w - 1) & 3)];
                    if (w % 4 == 0) {
                        // RotWord + SubWord + Rcon
                        tmp = subWord(sbox, rotateRight(tmp, 8)) ^ rcon[(w / 4 - 1)];
                    }
                    rk[(w >> 2) * 4 + (w & 3)] = rk[((w - 4) >> 2) * 4 + ((w - 4) & 3)] ^ tmp;
                    w++;
                }
            } catch (Exception ex) {
            }
        }

        // state must exist before locateCallerIndex runs, since locateCallerIndex writes state[7].
        state = new Object[8];
        state[0] = sbox;
        state[1] = T0;
        state[2] = T1;
        state[3] = T2;
        state[4] = T3;
        state[5] = rk;
        state[6] = new int[] {0, 0, 0, 0};

        locateCallerIndex();
    }
}
