package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.ActivityHandler;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.HashMap;

public final class AdjustAttributionTracker {
    private static int flowIndex = 0;
    private static int flowState = 1;
    private static boolean retryEnabled = true;
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static char[] encodedChars = {};
    private static SafeRunnable retryRunnable = new SafeRunnable() {
        @Override
        public final void safeRun() {
            AdjustAttributionTracker.checkAttribution();
        }
    };

    // Tracks the attribution once Adjust has one, otherwise retries after a delay.
    static void checkAttribution() {
        try {
            AdjustAttribution attribution = findAttribution();
            if (attribution != null) {
                if ((attribution == null ? 'A' : 'N') == 'N') {
                    int next = flowIndex + 21;
                    flowState = next % 128;
                    if (next % 2 == 0) {
                    }
                    ActivityMonitor.getInstance().track(decodeString(new int[]{}, "", true).intern(), attributionToMap(attribution), getAdid());
                }
                handler = null;
                retryRunnable = null;
            } else {
                synchronized (AdjustAttributionTracker.class) {
                    if (retryEnabled) {
                        handler.postDelayed(retryRunnable, 5000L);
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    private static String getAdid() throws UnsupportedEncodingException {
        String adid;
        try {
            adid = Adjust.getAdid();
        } catch (Throwable th) {
            LogUtils.LogError(decodeString(new int[]{}, "", false).intern(),
                    decodeString(new int[]{}, "", true).intern(), th);
            adid = null;
        }
        return adid;
    }

    public static void postAttributionCheck() {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {

            @Override
            public final void safeRun() {
                AdjustAttributionTracker.checkAttribution();
            }
        });
    }

    private static HashMap attributionToMap(AdjustAttribution adjustAttribution) {
        HashMap hashMap = new HashMap();
        for (Field field : adjustAttribution.getClass().getDeclaredFields()) {
            try {
                if (field.get(adjustAttribution) != null) {
                    hashMap.put(field.getName(), (String) field.get(adjustAttribution));
                }
            } catch (Exception e) {
            }
        }
        return hashMap;
    }

    private static AdjustAttribution findAttribution() {
        try {
            Field handlerField = IntegrationUtils.getFirstFieldOfType(Adjust.getDefaultInstance(), ActivityHandler.class);
            handlerField.setAccessible(true);
            ActivityHandler activityHandler = (ActivityHandler) handlerField.get(Adjust.getDefaultInstance());
            if (activityHandler != null) {
                Field attributionField = IntegrationUtils.getFirstFieldOfType(activityHandler, AdjustAttribution.class);
                attributionField.setAccessible(true);
                return (AdjustAttribution) attributionField.get(activityHandler);
            }
        } catch (Throwable th) {
            synchronized (AdjustAttributionTracker.class) {
                retryEnabled = false;
            }
        }
        return null;
    }

    // iArr holds offset, length, shift and rotation; str holds one flag byte per char.
    private static String decodeString(int[] iArr, String str, boolean z) throws UnsupportedEncodingException {
        int i;
        int next = flowState + 49;
        flowIndex = next % 128;
        byte[] bytes = next % 2 != 0 ? str.getBytes("ISO-8859-1") : str.getBytes("ISO-8859-1");
        int i2 = iArr[0];
        int i3 = iArr[1];
        int i4 = iArr[2];
        int i5 = iArr[3];
        char[] cArr = new char[i3];
        System.arraycopy(encodedChars, i2, cArr, 0, i3);
        char[] cArr2;
        if ((bytes != null ? '%' : 'G') != 'G') {
            cArr2 = new char[i3];
            char c = '\u0000';
            for (i = 0; i < i3; i++) {
                int i6 = flowState + 39;
                flowIndex = i6 % 128;
                boolean z2 = i6 % 2 != 0;
                int i7;
                if (z2) {
                    i7 = bytes[i] != (byte) 1 ? 'U' : '\u0001';
                } else {
                    i7 = bytes[i] == (byte) 1 ? '\u0001' : '.';
                }
                if (i7 != 1) {
                    cArr2[i] = (char) ((cArr[i] << 1) - c);
                } else {
                    cArr2[i] = (char) (((cArr[i] << 1) + 1) - c);
                }
                c = cArr2[i];
            }
            cArr = cArr2;
        }
        if (i5 > 0) {
            cArr2 = new char[i3];
            System.arraycopy(cArr, 0, cArr2, 0, i3);
            System.arraycopy(cArr2, 0, cArr, i3 - i5, i5);
            System.arraycopy(cArr2, i5, cArr, 0, i3 - i5);
        }
        char[] cArr3;
        if (z) {
            cArr3 = new char[i3];
            for (i = 0; i < i3; i++) {
                cArr3[i] = cArr[(i3 - i) - 1];
            }
            cArr = cArr3;
        }
        if (i4 > 0) {
            i = 0;
            while (true) {
                if (i >= i3) {
                    break;
                }
                cArr[i] = (char) (cArr[i] - i4);
                i++;
            }
        }
        return new String(cArr);
    }
}
