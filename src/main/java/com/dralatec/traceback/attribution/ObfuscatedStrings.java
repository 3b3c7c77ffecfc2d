package com.dralatec.traceback.attribution;

/** Obfuscated Strings */
public final class ObfuscatedStrings {
    private static void initialize() {
        decryptionKey = -7342306802372263811L;
        cipherTable = new char[]{};
    }

    private static long decryptionKey;
    private static char[] cipherTable;

    public static String decodedString01;
    public static String decodedString02;
    public static String decodedString03;
    public static String decodedString04;
    public static String decodedString05;
    public static String decodedString06;
    public static String decodedString07;
    public static String decodedString08;
    public static String decodedString09;
    public static String decodedString10;
    public static String decodedString11;
    public static String decodedString12;
    public static String decodedString13;
    public static String decodedString14;
    public static String decodedString15;
    public static String decodedString16;
    public static String decodedString17;
    public static String decodedString18;
    public static String decodedString19;
    public static String decodedString20;
    public static String decodedString21;
    public static String decodedString22;
    public static String decodedString23;
    public static String decodedString24;
    public static String decodedString25;
    public static String decodedString26;
    public static String decodedString27;
    public static String decodedString28;
    public static String decodedString29;
    public static String decodedString30;
    public static String decodedString31;
    public static String decodedString32;
    public static String decodedString33;
    public static String decodedString34;
    public static String decodedString35;
    public static String decodedString36;
    public static String decodedString37;
    public static String decodedString38;
    public static String decodedString39;
    public static String decodedString40;
    public static String decodedString41;
    public static String decodedString42;
    public static String decodedString43;
    public static String decodedString44;
    public static String decodedString45;
    public static String decodedString46;
    public static String decodedString47;
    public static String decodedString48;
    public static String decodedString49;
    public static String decodedString50;
    public static String decodedString51;
    public static String decodedString52;
    public static String decodedString53;
    public static String decodedString54;
    public static String decodedString55;
    public static String decodedString56;
    public static String decodedString57;
    public static String decodedString58;
    public static String decodedString59;
    public static String decodedString60;
    public static String decodedString61;
    public static String decodedString62;
    public static String decodedString63;
    public static String decodedString64;
    public static String decodedString65;
    public static String decodedString66;
    public static String decodedString67;
    public static String decodedString68;
    public static String decodedString69;
    public static String decodedString70;
    public static String decodedString71;
    public static String decodedString72;
    public static String decodedString73;
    public static String decodedString74;
    public static String decodedString75;

    static {
        initialize();

        decodedString01 = decrypt(0, '\ud670', 47).intern();
        decodedString02 = decrypt(47, '\u2d4d', 48).intern();
        decodedString03 = decrypt(95, '\u0000', 48).intern();
        decodedString04 = decrypt(143, '\u0000', 48).intern();
        decodedString05 = decrypt(191, '\u0000', 48).intern();
        decodedString06 = decrypt(239, '\u3899', 50).intern();
        decodedString07 = decrypt(289, '\u0000', 58).intern();
        decodedString08 = decrypt(347, '\u5bbd', 54).intern();
        decodedString09 = decrypt(401, '\u9a35', 59).intern();
        decodedString10 = decrypt(460, '\u415d', 43).intern();
        decodedString11 = decrypt(503, '\u6248', 52).intern();
        decodedString12 = decrypt(555, '\uc637', 51).intern();
        decodedString13 = decrypt(606, '\u0000', 48).intern();
        decodedString14 = decrypt(654, '\uae15', 48).intern();
        decodedString15 = decrypt(702, '\u0000', 49).intern();
        decodedString16 = decrypt(751, '\u33c1', 52).intern();
        decodedString17 = decrypt(803, '\u0000', 48).intern();
        decodedString18 = decrypt(851, '\u8c61', 8).intern();
        decodedString19 = decrypt(859, '\u84c7', 10).intern();
        decodedString20 = decrypt(869, '\u0000', 8).intern();
        decodedString21 = decrypt(877, '\u0000', 11).intern();
        decodedString22 = decrypt(888, '\u6859', 4).intern();
        decodedString23 = decrypt(892, '\u0000', 4).intern();
        decodedString24 = decrypt(896, '\u0000', 4).intern();
        decodedString25 = decrypt(900, '\u431e', 2).intern();
        decodedString26 = decrypt(902, '\u0000', 3).intern();
        decodedString27 = decrypt(905, '\u0000', 13).intern();
        decodedString28 = decrypt(918, '\ua763', 13).intern();
        decodedString29 = decrypt(931, '\u08b6', 9).intern();
        decodedString30 = decrypt(940, '\u14d5', 8).intern();
        decodedString31 = decrypt(948, '\u0000', 7).intern();
        decodedString32 = decrypt(955, '\u0000', 8).intern();
        decodedString33 = decrypt(963, '\u0000', 6).intern();
        decodedString34 = decrypt(969, '\u6f00', 6).intern();
        decodedString35 = decrypt(975, '\u0000', 6).intern();
        decodedString36 = decrypt(981, '\u0000', 6).intern();
        decodedString37 = decrypt(987, '\u0000', 14).intern();
        decodedString38 = decrypt(1001, '\u7b60', 14).intern();
        decodedString39 = decrypt(1015, '\u0000', 11).intern();
        decodedString40 = decrypt(1026, '\ue5ea', 2).intern();
        decodedString41 = decrypt(1028, '\u0000', 6).intern();
        decodedString42 = decrypt(1034, '\ue6f8', 6).intern();
        decodedString43 = decrypt(1040, '\u0000', 8).intern();
        decodedString44 = decrypt(1048, '\u0000', 6).intern();
        decodedString45 = decrypt(1054, '\u0000', 6).intern();
        decodedString46 = decrypt(1060, '\ue811', 5).intern();
        decodedString47 = decrypt(1065, '\ue4b7', 5).intern();
        decodedString48 = decrypt(1070, '\u97fc', 5).intern();
        decodedString49 = decrypt(1075, '\u5d06', 5).intern();
        decodedString50 = decrypt(1080, '\u0f37', 9).intern();
        decodedString51 = decrypt(1089, '\u0000', 7).intern();
        decodedString52 = decrypt(1096, '\u0000', 6).intern();
        decodedString53 = decrypt(1102, '\u28ce', 4).intern();
        decodedString54 = decrypt(1106, '\u10e9', 4).intern();
        decodedString55 = decrypt(1110, '\uc021', 10).intern();
        decodedString56 = decrypt(1120, '\u0000', 5).intern();
        decodedString57 = decrypt(1125, '\u0000', 7).intern();
        decodedString58 = decrypt(1132, '\u762f', 23).intern();
        decodedString59 = decrypt(1155, '\u0000', 17).intern();
        decodedString60 = decrypt(1172, '\ud2e5', 23).intern();
        decodedString61 = decrypt(1195, '\ua115', 14).intern();
        decodedString62 = decrypt(1209, '\u0472', 15).intern();
        decodedString63 = decrypt(1224, '\ua56d', 17).intern();
        decodedString64 = decrypt(1241, '\ubc5e', 16).intern();
        decodedString65 = decrypt(1257, '\u0000', 14).intern();
        decodedString66 = decrypt(1284, '\u65d3', 16).intern();
        decodedString67 = decrypt(1300, '\u0000', 14).intern();
        decodedString68 = decrypt(1314, '\u0000', 16).intern();
        decodedString69 = decrypt(1330, '\u68e4', 16).intern();
        decodedString70 = decrypt(1382, '\ubba8', 18).intern();
        decodedString71 = decrypt(1400, '\u40ce', 18).intern();
        decodedString72 = decrypt(1418, '\uf6cb', 20).intern();
        decodedString73 = decrypt(1438, '\u731f', 22).intern();
        decodedString74 = decrypt(1460, '\u0000', 20).intern();
        decodedString75 = decrypt(1480, '\u0000', 19).intern();

    }

    // Each output char is the table char XORed with index * decryptionKey and the per-string key.
    private static String decrypt(int offset, char key, int length) {
        char[] chars = new char[length];
        int index = 0;
        for (;;) {
            if (index < length) {
                chars[index] = (char)(cipherTable[offset + index] ^ (decryptionKey * index) ^ key);
                index += 1;
                continue;
            }

            break;
        }
        return new String(chars);
    }
}
