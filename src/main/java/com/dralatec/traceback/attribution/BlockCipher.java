package com.dralatec.traceback.attribution;

/**
 * Stand-in for the block cipher of SdkConfig's hidden-string decoder. The SDK's strings stay hidden, so no
 * working cipher is written: decipher leaves the block as it is. It is only reached with data that is held empty.
 */
final class BlockCipher {

    static void decipher(char[] block, int[] key) {
    }
}
