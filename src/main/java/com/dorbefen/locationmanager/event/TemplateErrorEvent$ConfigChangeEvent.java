package com.dorbefen.locationmanager.event;

/**
 * Decodes the obfuscated string constants of this package. The keystream comes from
 * repeatedly encrypting a seed block with AES-128; the seed is mixed with the hash of
 * the calling frame's class and method name.
 */
public class TemplateErrorEvent$ConfigChangeEvent
{
	// [0] S-box, [1..4] encryption T-tables, [5] round keys, [6] seed block, [7] caller frame index
	private static Object[] tables;

	/**
	 * Walks the current thread's stack from frame 1 upward, joins each frame's class name and
	 * method name, and stores the index of the first frame whose joined string has the fixed hash
	 * in tables[7]. decrypt reads that index later to choose the frame whose name mixes into the
	 * keystream.
	 */
	private static final void findCallerIndex()
	{
		try
		{
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			for (int index = 1; index < elements.length; index++)
			{
				StringBuilder builder = new StringBuilder();
				try
				{
					builder.append(elements[index].getClassName());
					builder.append(elements[index].getMethodName());
				}
				catch (Exception e)
				{
					tables[7] = 4;
				}
				if (builder.toString().hashCode() == 1139617103)
				{
					tables[7] = index;
					return;
				}
			}
		}
		catch (Exception e)
		{
			tables[7] = 3;
		}
	}

	// Applies the S-box to each byte of the word.
	private static final int subWord(byte[] sbox, int word)
	{
		int result = sbox[14] << 16;
		try
		{
			// Each byte of the word is looked up separately and put back in place. The top byte
			// needs no mask because shifting it left by 24 drops its sign-extended bits.
			return (sbox[word & 0xff] & 0xff) | (sbox[word >> 8 & 0xff] & 0xff) << 8
					| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
		}
		catch (Exception e)
		{
		}
		try
		{
			return sbox[word & 0x7f] >> 8;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	private static final int rotateRight(int value, int distance)
	{
		// Java masks shift distances to five bits, so << -distance acts as << (32 - distance).
		// With distance 8, 0x11223344 becomes 0x44112233.
		return value << -distance | value >>> distance;
	}

	private static final void initTables()
	{
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] te0 = new int[256];
		int[] te1 = new int[256];
		int[] te2 = new int[256];
		int[] te3 = new int[256];
		int[] rcon = new int[30];

		// powers of 3 in GF(2^8)
		int x = 1;
		for (int i = 0; i < 256; i++)
		{
			powers[i] = x;
			// Multiplying by 3 is x ^ 2x. When bit 7 is set, (x >>> 7) * 283 xors in 0x11B, which
			// clears bit 8 and keeps x within 1..255.
			x ^= x << 1 ^ (x >>> 7) * 283;
		}

		// S-box: multiplicative inverse followed by the affine transform
		sbox[0] = 99;
		for (int i = 0; i < 255; i++)
		{
			// powers repeats every 255 steps, so powers[255 - i] is the multiplicative inverse of
			// powers[i]. Zero has no inverse, which is why sbox[0] is set on its own.
			int inverse = powers[255 - i];
			// Copying the byte into bits 8 to 15 makes each right shift act as an 8-bit rotation,
			// and the byte cast keeps only the low byte.
			int v = inverse | inverse << 8;
			sbox[powers[i]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
		}

		// precomputed tables.
		for (int i = 0; i < 256; i++)
		{
			int s = sbox[i] & 0xff;
			int doubled = (s >>> 7) * 283 ^ s << 1;
			// Packs the column for s from low byte to high as 2s, s, s, 3s. te1 to te3 are byte
			// rotations of te0 for the other three row positions.
			int t = doubled ^ (s << 8 ^ ((s ^ doubled) << 24 ^ s << 16));
			te0[i] = t;
			te1[i] = t << 8 | t >>> 24;
			te2[i] = t << 16 | t >>> 16;
			te3[i] = t << 24 | t >>> 8;
		}

		int r = 1;
		for (int i = 0; i < 30; i++)
		{
			rcon[i] = r;
			// Repeated doubling gives 1, 2, 4, …, 0x80, 0x1B. The key schedule reads only indexes
			// 0 to 9, through rcon[n / 4 - 1] with n up to 40.
			r = (r >>> 7) * 283 ^ r << 1;
		}

		// AES-128 key
		byte[] key = new byte[16];

		int[] roundKeys = new int[44];
		for (int offset = 0, word = 0; offset < 16; offset += 4, word++)
		{
			// Packs bytes low byte first, which matches the low-byte-first indexing used by the
			// T-table rounds.
			roundKeys[word] = (key[offset + 1] & 0xff) << 8 | key[offset] & 0xff
					| (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
		}
		for (int n = 4; n < 44; n++)
		{
			int temp = roundKeys[n - 1];
			// Every fourth word gets a rotation, a substitution and a round constant, and the
			// others only xor with the word four back. Together they fill 44 words, which make
			// eleven round keys.
			if (n % 4 == 0)
			{
				temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
			}
			roundKeys[n] = temp ^ roundKeys[n - 4];
		}

		Object[] state = new Object[8];
		state[0] = sbox;
		state[1] = te0;
		state[2] = te1;
		state[3] = te2;
		state[4] = te3;
		state[5] = roundKeys;
		state[6] = new int[4];
		tables = state;
		// Must follow the assignment to tables, because findCallerIndex writes into tables[7].
		findCallerIndex();
	}

	static final String decrypt(String encrypted)
	{
		if (tables == null)
		{
			initTables();
		}
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		int callerIndex = ((Integer) tables[7]).intValue();
		// Mixing in this frame's hash ties the keystream to the caller, so the same input string
		// decodes differently when called from another class or method.
		int hashCode = (ste[callerIndex].getClassName() + ste[callerIndex].getMethodName()).hashCode();

		int[] seed = (int[]) tables[6];
		// The seed words xored with the hash form the first block. After that, each block's output
		// is encrypted again to make the next one.
		int k0 = seed[0] ^ hashCode;
		int k1 = seed[1] ^ hashCode;
		int k2 = seed[2] ^ hashCode;
		int k3 = hashCode ^ seed[3];

		int[] w = (int[]) tables[5];
		int[] te1 = (int[]) tables[1];
		int[] te2 = (int[]) tables[2];
		int[] te3 = (int[]) tables[3];
		int[] te4 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];

		char[] src = encrypted.toCharArray();
		for (int i = 0; i < src.length; i++)
		{
			// One 128-bit block covers eight 16-bit chars, so a 10-char string needs two blocks.
			if (i % 8 == 0)
			{
				// encrypt the current block to get the next 128 bits of keystream
				int t0 = k0 ^ w[0];
				int t1 = k1 ^ w[1];
				int t2 = k2 ^ w[2];
				int t3 = k3 ^ w[3];
				int k = 4;
				// Each pass does two rounds, with k running 4, 12, 20, 28 and stopping at 36. With
				// the round below and the final S-box round on w[40..43], that makes ten rounds.
				while (k < 36)
				{
					int a0 = te1[t0 & 0xff] ^ te2[t1 >> 8 & 0xff] ^ te3[t2 >> 16 & 0xff] ^ te4[t3 >>> 24] ^ w[k];
					int a1 = te1[t1 & 0xff] ^ te2[t2 >> 8 & 0xff] ^ te3[t3 >> 16 & 0xff] ^ te4[t0 >>> 24] ^ w[k + 1];
					int a2 = te1[t2 & 0xff] ^ te2[t3 >> 8 & 0xff] ^ te3[t0 >> 16 & 0xff] ^ te4[t1 >>> 24] ^ w[k + 2];
					int a3 = te2[t0 >> 8 & 0xff] ^ te1[t3 & 0xff] ^ te3[t1 >> 16 & 0xff] ^ te4[t2 >>> 24] ^ w[k + 3];
					k += 4;
					t0 = te1[a0 & 0xff] ^ te2[a1 >> 8 & 0xff] ^ te3[a2 >> 16 & 0xff] ^ te4[a3 >>> 24] ^ w[k];
					t1 = te1[a1 & 0xff] ^ te2[a2 >> 8 & 0xff] ^ te3[a3 >> 16 & 0xff] ^ te4[a0 >>> 24] ^ w[k + 1];
					t2 = te1[a2 & 0xff] ^ te2[a3 >> 8 & 0xff] ^ te3[a0 >> 16 & 0xff] ^ te4[a1 >>> 24] ^ w[k + 2];
					t3 = te2[a0 >> 8 & 0xff] ^ te1[a3 & 0xff] ^ te3[a1 >> 16 & 0xff] ^ te4[a2 >>> 24] ^ w[k + 3];
					k += 4;
				}
				int a0 = te1[t0 & 0xff] ^ te2[t1 >> 8 & 0xff] ^ te3[t2 >> 16 & 0xff] ^ te4[t3 >>> 24] ^ w[k];
				int a1 = te1[t1 & 0xff] ^ te2[t2 >> 8 & 0xff] ^ te3[t3 >> 16 & 0xff] ^ te4[t0 >>> 24] ^ w[k + 1];
				int a2 = te1[t2 & 0xff] ^ te2[t3 >> 8 & 0xff] ^ te3[t0 >> 16 & 0xff] ^ te4[t1 >>> 24] ^ w[k + 2];
				int a3 = te2[t0 >> 8 & 0xff] ^ te1[t3 & 0xff] ^ te3[t1 >> 16 & 0xff] ^ te4[t2 >>> 24] ^ w[k + 3];
				k += 4;
				// final round uses the plain S-box
				k0 = (sbox[a0 & 0xff] & 0xff) ^ (sbox[a1 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[a2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a3 >>> 24] << 24 ^ w[k];
				k1 = (sbox[a1 & 0xff] & 0xff) ^ (sbox[a2 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[a3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a0 >>> 24] << 24 ^ w[k + 1];
				k2 = (sbox[a2 & 0xff] & 0xff) ^ (sbox[a3 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[a0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a1 >>> 24] << 24 ^ w[k + 2];
				k3 = (sbox[a0 >> 8 & 0xff] & 0xff) << 8 ^ (sbox[a3 & 0xff] & 0xff)
						^ (sbox[a1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[a2 >>> 24] << 24 ^ w[k + 3];
			}

			// each keystream word covers two chars: high half, then low half
			switch (i % 8) {
				case 0:
					src[i] = (char) (k0 >> 16 ^ src[i]);
					break;
				case 1:
					src[i] = (char) (k0 ^ src[i]);
					break;
				case 2:
					src[i] = (char) (k1 >> 16 ^ src[i]);
					break;
				case 3:
					src[i] = (char) (k1 ^ src[i]);
					break;
				case 4:
					src[i] = (char) (k2 >> 16 ^ src[i]);
					break;
				case 5:
					src[i] = (char) (k2 ^ src[i]);
					break;
				case 6:
					src[i] = (char) (k3 >> 16 ^ src[i]);
					break;
				case 7:
					src[i] = (char) (k3 ^ src[i]);
					break;
				default:
					break;
			}
		}
		// The output has the same length as the input, and an empty string comes back empty
		// without any block being encrypted.
		return new String(src);
	}
}
