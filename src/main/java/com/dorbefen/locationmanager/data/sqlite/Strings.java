package com.dorbefen.locationmanager.data.sqlite;

public class Strings
{
	private static Object[] tables;
	private static final int rotateRight(int word, int shift) {
		return word << (32 - shift) | word >>> shift;
	}
	private static final int subWord(byte[] table, int word) {
		return (table[0xff & word] & 0xff) | ((table[0xff & (word >> 8)] & 0xff) << 8)
				| ((table[0xff & (word >> 16)] & 0xff) << 16)
				| (table[0xff & (word >> 24)] << 24);
	}

	private static final byte[] emptyBytes(long seed) {
		return new byte[] {};
	}

	private static final long mix(long value) {
		return -7214375623473542691L;
	}

	private static final long seed() {
		return 6489241417590360282L;
	}

	private static final void initTables() {
		int[] pow = new int[256];
		byte[] sbox = new byte[256];
		int[] t0 = new int[256];
		int[] t1 = new int[256];
		int[] t2 = new int[256];
		int[] t3 = new int[256];
		int[] rcon = new int[30];
		int a = 1;
		for (int i = 0; i < 256; i++) {
			pow[i] = a;
			int b = (a << 1) ^ (283 * (a >>> 7));
			a = a ^ b;
		}
		sbox[0] = 0x63;
		for (int i = 0; i < 255; i++) {
			int x = pow[255 - i];
			x |= x << 8;
			x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
			x ^= 0x63;
			sbox[pow[i]] = (byte) x;
		}
		for (int i = 0; i < 256; i++) {
			int value = sbox[i];
			value &= 0xff; // byte not signed!
			int doubled = (value << 1) ^ (283 * (value >>> 7));
			int word = (((value ^ doubled) << 24) ^ (value << 16) ^ (value << 8) ^ doubled) & ~0;
			t0[i] = word;
			t1[i] = (word << 8) | (word >>> 24);
			t2[i] = (word << 16) | (word >>> 16);
			t3[i] = (word << 24) | (word >>> 8);
		}
		// initialize round constants
		int n = 1;
		for (int i = 0; i < 30; i++) {
			rcon[i] = n;
			n = (n << 1) ^ (283 * (n >>> 7));
		}
		byte[] key = new byte[16];
		try {
			System.arraycopy(emptyBytes(mix(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63
					& 1L), 0, key, 0, 8);
		} catch (Exception e) {
			// the source is empty, so the first half of the key stays zero
		}
		key[8] = 0;
		key[9] = 0;
		key[10] = 0;
		key[11] = 0;
		key[12] = 0;
		key[13] = 0;
		key[14] = 0;
		key[15] = 0;
		final int ROUNDS = 4 + 6;
		final int ROUND_KEY_WORDS = 4 * (ROUNDS + 1);
		n = 0;
		int[] round_key = new int[ROUND_KEY_WORDS];
		while (true) {
			int k = 0;
			while (k < 16) {
				round_key[((n >> 2) * 4 + n & 3)] = ((key[k] & 0xff) | ((key[k + 1] & 0xff) << 8)
						| ((key[k + 2] & 0xff) << 16) | (key[k + 3] << 24));
				k += 4;
				n++;
			}
			final int reg_map[] = new int[] { 0 };
			int i;
			for (i = 4; i < 4 * (ROUNDS + 1); i++) {
				reg_map[0] = round_key[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
				if (i % 4 == 0)
					reg_map[0] = subWord(sbox, rotateRight(reg_map[0], 8)) ^ rcon[(i / 4) - 1];
				else if (4 > 6 && (i % 4 == 4))
					reg_map[0] = subWord(sbox, reg_map[0]);
				round_key[((i >> 2) * 4 + (i & 3))] = (round_key[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ reg_map[0]);
			}
			break;
		}
		tables = new Object[] { sbox, t0, t1, t2, t3, round_key,
				new int[] { 0, 0, 0, 0 }, null };
		locateCaller();
	}

	private static final void locateCaller() // find the index we need to use to find the caller info
	{
		try {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			int traceLen = trace.length;
			int traceMatch = -1684915058;
			int startIndex = 1;
			while (startIndex < traceLen) {
				StringBuilder sb = new StringBuilder();
				try {
					sb.append(trace[startIndex].getClassName()).append(
							trace[startIndex].getMethodName());
				} catch (Exception e) {
					tables[7] = Integer.valueOf(4);
				}
				if (sb.toString().hashCode() == traceMatch) {
					tables[7] = Integer.valueOf(startIndex);
					return;
				}
				startIndex++;
			}
		} catch (Exception e) {
			tables[7] = Integer.valueOf(3);
		}
	}

	static final String decode(String arg) {
		if (tables == null)
			initTables();
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		int hashCode = (trace[((Integer) tables[7]).intValue()].getClassName() + trace[((Integer) tables[7])
				.intValue()].getMethodName()).hashCode();
		int a = hashCode ^ ((int[]) tables[6])[0];
		int b = hashCode ^ ((int[]) tables[6])[1];
		int c = hashCode ^ ((int[]) tables[6])[2];
		int d = hashCode ^ ((int[]) tables[6])[3];
		int[] w = (int[]) tables[5];
		int[] s0 = (int[]) tables[1];
		int[] s1 = (int[]) tables[2];
		int[] s2 = (int[]) tables[3];
		int[] s3 = (int[]) tables[4];
		byte[] table = (byte[]) tables[0];
		char[] dst = arg.toCharArray();
		int length = dst.length;
		for (int i = 0; i < length; i++) {
			// every eight characters the key stream block is encrypted again
			if ((i % 8) == 0) {
				int k0, k1, k2, k3;
				k0 = a ^ w[0];
				k1 = b ^ w[1];
				k2 = c ^ w[2];
				k3 = d ^ w[3];
				int t0, t1, t2, t3;
				int r = 4;
				while (r < 36) {
					t0 = s0[k0 & 0xFF] ^ s1[(k1 >> 8) & 0xFF]
							^ s2[(k2 >> 16) & 0xFF] ^ s3[(k3 >>> 24)] ^ w[r];
					t1 = s0[k1 & 0xFF] ^ s1[(k2 >> 8) & 0xFF]
							^ s2[(k3 >> 16) & 0xFF] ^ s3[(k0 >>> 24)] ^ w[r + 1];
					t2 = s0[k2 & 0xFF] ^ s1[(k3 >> 8) & 0xFF]
							^ s2[(k0 >> 16) & 0xFF] ^ s3[(k1 >>> 24)] ^ w[r + 2];
					t3 = s0[k3 & 0xFF] ^ s1[(k0 >> 8) & 0xFF]
							^ s2[(k1 >> 16) & 0xFF] ^ s3[(k2 >>> 24)] ^ w[r + 3];
					k0 = s0[t0 & 0xFF] ^ s1[(t1 >> 8) & 0xFF] ^ s2[(t2 >> 16) & 0xFF]
							^ s3[(t3 >>> 24)] ^ w[r + 4];
					k1 = s0[t1 & 0xFF] ^ s1[(t2 >> 8) & 0xFF] ^ s2[(t3 >> 16) & 0xFF]
							^ s3[(t0 >>> 24)] ^ w[r + 5];
					k2 = s0[t2 & 0xFF] ^ s1[(t3 >> 8) & 0xFF] ^ s2[(t0 >> 16) & 0xFF]
							^ s3[(t1 >>> 24)] ^ w[r + 6];
					k3 = s0[t3 & 0xFF] ^ s1[(t0 >> 8) & 0xFF] ^ s2[(t1 >> 16) & 0xFF]
							^ s3[(t2 >>> 24)] ^ w[r + 7];
					r += 8;
				}
				t0 = s0[k0 & 0xFF] ^ s1[(k1 >> 8) & 0xFF] ^ s2[(k2 >> 16) & 0xFF]
						^ s3[(k3 >>> 24)] ^ w[r];
				t1 = s0[k1 & 0xFF] ^ s1[(k2 >> 8) & 0xFF] ^ s2[(k3 >> 16) & 0xFF]
						^ s3[(k0 >>> 24)] ^ w[r + 1];
				t2 = s0[k2 & 0xFF] ^ s1[(k3 >> 8) & 0xFF] ^ s2[(k0 >> 16) & 0xFF]
						^ s3[(k1 >>> 24)] ^ w[r + 2];
				t3 = s0[k3 & 0xFF] ^ s1[(k0 >> 8) & 0xFF] ^ s2[(k1 >> 16) & 0xFF]
						^ s3[(k2 >>> 24)] ^ w[r + 3];
				a = ((table[0xFF & t0]) & 0xff)
						^ (((table[0xFF & (t1 >> 8)]) & 0xff) << 8)
						^ (((table[0xFF & (t2 >> 16)]) & 0xff) << 16) ^ (table[t3 >>> 24] << 24)
						^ w[r + 4];
				b = ((table[0xFF & t1]) & 0xff)
						^ (((table[0xFF & (t2 >> 8)]) & 0xff) << 8)
						^ (((table[0xFF & (t3 >> 16)]) & 0xff) << 16) ^ (table[t0 >>> 24] << 24)
						^ w[r + 5];
				c = ((table[0xFF & t2]) & 0xff)
						^ (((table[0xFF & (t3 >> 8)]) & 0xff) << 8)
						^ (((table[0xFF & (t0 >> 16)]) & 0xff) << 16) ^ (table[t1 >>> 24] << 24)
						^ w[r + 6];
				d = ((table[0xFF & t3]) & 0xff)
						^ (((table[0xFF & (t0 >> 8)]) & 0xff) << 8)
						^ (((table[0xFF & (t1 >> 16)]) & 0xff) << 16) ^ (table[t2 >>> 24] << 24)
						^ w[r + 7];
			}
			switch (i % 8) {
			case 0:
				dst[i] = (char) (dst[i] ^ (a >> 16));
				break;
			case 1:
				dst[i] = (char) (dst[i] ^ a);
				break;
			case 2:
				dst[i] = (char) (dst[i] ^ (b >> 16));
				break;
			case 3:
				dst[i] = (char) (dst[i] ^ b);
				break;
			case 4:
				dst[i] = (char) (dst[i] ^ (c >> 16));
				break;
			case 5:
				dst[i] = (char) (dst[i] ^ c);
				break;
			case 6:
				dst[i] = (char) (dst[i] ^ (d >> 16));
				break;
			case 7:
				dst[i] = (char) (dst[i] ^ d);
				break;
			default:
				break;
			}
		}
		return new String(dst);
	}
}
