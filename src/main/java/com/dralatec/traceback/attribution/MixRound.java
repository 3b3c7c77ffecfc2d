/*
 * Writes slot (i+3)%4 of both arrays: ds1 gets (ds1[i%4]*0x7FCE + es[(i+2)%4]) mod 0xFFFF, and es
 * gets the quotient built from ds1[(i+3)%4].
 */
package com.dralatec.traceback.attribution;

public final class MixRound {

    public static void mix(char[] ds1, char[] es, int i) {
        char d0 = (char) ((ds1[(i) % 4] * 0x7FCE + es[(i + 2) % 4]) % 0xFFFF);
        char e0 = (char) ((ds1[(i + 3) % 4] * 0x7FCE + es[(i + 2) % 4]) / 0xFFFF);
        es[(i + 3) % 4] = e0;
        ds1[(i + 3) % 4] = d0;
    }

}
