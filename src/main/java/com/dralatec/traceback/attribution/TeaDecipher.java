/*
 * Reverses sixteen mixing rounds on a two-char block in place, keyed by a to d, with all
 * arithmetic wrapping at 16 bits.
 */
package com.dralatec.traceback.attribution;

public final class TeaDecipher {

    public static void decrypt(char[] v, char a, char b, char c, char d) {
        final int n = 16;
        char y = v[0];
        char z = v[1];
        // 0xE370 is the low 16 bits of 16 * 0x9E37, so sum steps back to zero after the last
        // round.
        char sum = 0xE370, delta = 0x9E37;
        for (int i = 0; i < n; i++) {
            z -= ((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d);
            y -= ((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b);
            sum -= delta;
        }
        v[0] = y;
        v[1] = z;
    }

}
