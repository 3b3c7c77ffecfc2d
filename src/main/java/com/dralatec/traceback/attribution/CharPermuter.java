/*
 * Reorders chars so those picked by set bits of n fill four front slots, and the rest follow in
 * input order.
 */
package com.dralatec.traceback.attribution;

public final class CharPermuter {

    public static char[] permute(long n, char[] ds) {
        char[] ds2 = new char[ds.length];
        int i = 0;
        for (int j = 0, k = 4; j < ds.length; j++) {
            // For example, n=0b101 with "abcdef" gives "acefbd". a and c go to the front, and b
            // and d fill slots 4 and 5. Once the back is full, e and f also go to the front.
            if ((((n >>> j) & 0x1) == 1 && i < 4) || k >= ds2.length) {
                ds2[i] = ds[j];
                i++;
            } else {
                ds2[k] = ds[j];
                k++;
            }
        }
        return ds2;
    }

}
