package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

public final class NetworkReceiver extends BroadcastReceiver {
    private static char decodeKey = '\ua0c9';
    private static String logTag = decodeString(1828049191, '\u65ba', "", "\u0000\u0000\u0000\u0000", "").intern();
    private static boolean connected = false;

    @Override
    public final void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        String expectedAction = decodeString(0, '\u0000', "", "\u0000\u0000\u0000\u0000", "").intern();
        boolean actionMatches = action.equals(expectedAction);
        switch (actionMatches ? 0 : 1) {
            case 1:
                return;
            default:
                String receivedMessage = decodeString(-277059108, '\u4337', "", "\u0000\u0000\u0000\u0000", "").intern();
                LogUtils.LogDebug(logTag, receivedMessage);
                String extraName = decodeString(0, '\u23f9', "", "\u0000\u0000\u0000\u0000", "").intern();
                boolean disconnected = intent.getBooleanExtra(extraName, false);
                switch (disconnected ? 1 : 0) {
                    case 1:
                        String disconnectedMessage = decodeString(-1796656447, '\ud377', "", "\u0000\u0000\u0000\u0000", "").intern();
                        LogUtils.LogDebug(logTag, disconnectedMessage);
                        EventBus.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
                        setConnected(false);
                        return;
                    default:
                        (new Thread() {
                            @Override
                            public final void run() {
                                boolean available = NetworkReceiver.checkNetworkAvailable();
                                switch (available ? 1 : 0) {
                                    case 0:
                                        NetworkReceiver.setConnected(false);
                                        EventBus.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
                                        break;
                                    case 1:
                                        NetworkReceiver.setConnected(true);
                                        EventBus.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED));
                                }
                            }
                        }).start();
                }
        }
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    private static synchronized void setConnected(boolean value) {
        connected = value;
    }

    public static boolean checkNetworkAvailable() {
        SdkCore instance = SdkCore.getInstance();
        Context context = instance.getContext();
        String service = decodeString(0, '\u0000', "", "\u0000\u0000\u0000\u0000", "").intern();
        Object objService = context.getSystemService(service);
        ConnectivityManager connectivityManager = (ConnectivityManager) objService;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            boolean isNetworkConnected = activeNetwork.isConnected();
            if (isNetworkConnected) {
                String head = decodeString(0, '\u0000', "", "\u0000\u0000\u0000\u0000", "").intern() + activeNetwork.getTypeName();
                String tail = decodeString(-1532533259, '\u0000', "", "\u0000\u0000\u0000\u0000", "").intern();
                String result = head + tail;
                LogUtils.LogDebug(logTag, result);
                return true;
            }
        }

        return false;
    }

    // Decodes an obfuscated string constant using a rolling key state.
    private static String decodeString(int decodeSeed, char keyChar, String decodeHelper, String secondaryHelper, String srcString) {
        char[] srcStrCharArray = srcString.toCharArray();
        char[] decodeHelperCharArray = secondaryHelper.toCharArray();
        char[] secondaryHelperCharArray = decodeHelper.toCharArray();
        char[] secondaryHelperCharArrayClone = secondaryHelperCharArray.clone();
        char[] decodeHelperCharArrayClone = decodeHelperCharArray.clone();
        char keyXoredHelper = (char) (secondaryHelperCharArrayClone[0] ^ keyChar);
        secondaryHelperCharArrayClone[0] = keyXoredHelper;
        char decodeSeedPlusHelper = (char) (decodeHelperCharArrayClone[2] + decodeSeed);
        decodeHelperCharArrayClone[2] = decodeSeedPlusHelper;
        int len = srcStrCharArray.length;
        char[] result = new char[len];
        int pos = 0;

        while (true) {
            switch (pos < len ? 1 : 0) {
                case 0:
                    return new String(result);
                case 1:
                    int index = pos;
                    MixRound.mix(secondaryHelperCharArrayClone, decodeHelperCharArrayClone, index);
                    int mixedIndex = (index + 3) % 4;
                    char finalChar = secondaryHelperCharArrayClone[mixedIndex];
                    char xoredWithSrcStr = (char) (srcStrCharArray[index] ^ finalChar);
                    char newChar = (char) ((long) xoredWithSrcStr ^ decodeKey);
                    result[index] = newChar;
                    ++pos;
            }
        }
    }
}
