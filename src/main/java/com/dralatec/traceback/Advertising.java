/*
 * Names the ad formats and the kinds of advertiser id, each with a fixed int code, and
 * AdType.fromInt maps a code back to its type.
 */
package com.dralatec.traceback;

public final class Advertising {

    public enum AdType {
        BANNER(0), NATIVE(1), NATIVE_HTML(2), EXTERNAL(3), INTERSTITIAL(4), REWARDED_VIDEO(5);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans every type in turn; a code that has no type, such as 9, gives null, so callers
         * must check the result.
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(0), AMAZON_ID(1), DOMAIN(2);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
