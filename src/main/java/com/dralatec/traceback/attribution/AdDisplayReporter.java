package com.dralatec.traceback.attribution;

import android.view.View;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

/**
 * Use this to report an ad displayed event.
 */
public final class AdDisplayReporter {

    private static char[] alphabet = {};
    private static char gridSize = '\u0005';

    private String adId;

    public AdDisplayReporter(String adId) {
        this.adId = adId;
    }

    /**
     * Report that the ad was displayed.
     *
     * @param adView the view showing the ad
     */
    protected final void notifyAdDisplayed(View adView) {
        LogUtils.LogDebug(decode("", 25, (byte) 34).intern(), decode("", 12, (byte) 10).intern());
        LocalEventManager.post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + decode("", 1, (byte) 110).intern() + adId, new JSONObject(), adView);
    }

    /**
     * Decodes an obfuscated string constant, two characters at a time, using a square lookup grid.
     */
    private static String decode(String encoded, int length, byte shift) {
        char[] input = encoded.toCharArray();
        char[] table = alphabet;
        char size = gridSize;
        char[] output = new char[length];

        if (length % 2 != 0) {
            length--;
            output[length] = (char) (input[length] - shift);
        }

        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = input[i];
                char second = input[i + 1];

                if (first == second) {
                    output[i] = (char) (first - shift);
                    output[i + 1] = (char) (second - shift);
                    continue;
                }

                int firstRow = first / size;
                int firstColumn = first % size;
                int secondRow = second / size;
                int secondColumn = second % size;

                if (firstColumn == secondColumn) {
                    int firstShiftedRow = (firstRow + size - 1) % size;
                    int secondShiftedRow = (secondRow + size - 1) % size;
                    output[i] = table[firstShiftedRow * size + firstColumn];
                    output[i + 1] = table[secondShiftedRow * size + secondColumn];
                } else if (firstRow == secondRow) {
                    int firstShiftedColumn = (firstColumn + size - 1) % size;
                    int secondShiftedColumn = (secondColumn + size - 1) % size;
                    output[i] = table[firstShiftedColumn + firstRow * size];
                    output[i + 1] = table[secondShiftedColumn + secondRow * size];
                } else {
                    output[i] = table[firstRow * size + secondColumn];
                    output[i + 1] = table[firstColumn + secondRow * size];
                }
            }
        }

        return new String(output);
    }


}
