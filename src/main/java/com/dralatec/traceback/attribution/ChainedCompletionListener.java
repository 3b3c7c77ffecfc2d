/*
 * Guards a media player's completion listener: an exception from the wrapped listener is logged
 * rather than thrown. The completion event is then passed to an optional next listener, in that
 * order.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

public final class ChainedCompletionListener implements android.media.MediaPlayer.OnCompletionListener {
  /**
   * This constructor is package-private, so instances can only be created within this package.
   */
  ChainedCompletionListener(android.media.MediaPlayer.OnCompletionListener nextListener, android.media.MediaPlayer.OnCompletionListener wrappedListener) {
    super();
    this.nextListener = nextListener;
    this.wrappedListener = wrappedListener;
  }

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer) {
    try {
      wrappedListener.onCompletion(mediaPlayer);
    } catch (Exception ex) {
      ErrorLogger.logError(decodeString(0, 29).intern(), decodeString(29, 33).intern(), ex, false);
    }
    // This is reached whether or not the wrapped call failed, so the next listener is notified
    // unless it is null.
    if (nextListener != null) {
      nextListener.onCompletion(mediaPlayer);
    }
  }

  private static long decodeKey = 3357748529642234991L;
  private static char decodeTable[] = {};

  private static String decodeString(int j, int k)
  {
    char ac[] = new char[k];
    for(int i = 0; i < k;)
    {
      // Unlike the click listener's version there is no extra mask. Each char is the table entry
      // at j+i XORed with i times the key, cut to int and then to char.
      ac[i] = (char)(decodeTable[j + i] ^ (int)((long)i * decodeKey));
      i++;
    }
    return new String(ac);
  }
  private android.media.MediaPlayer.OnCompletionListener nextListener;
  private android.media.MediaPlayer.OnCompletionListener wrappedListener;
}
