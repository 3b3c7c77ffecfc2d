/*
 * Wraps a click listener so any exception it throws is logged instead of escaping. The same click
 * then goes to an optional next listener.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

public final class ChainedClickListener implements View.OnClickListener{
	public ChainedClickListener(android.view.View.OnClickListener nextListener, android.view.View.OnClickListener wrappedListener)
	{
		super();
		this.nextListener = nextListener;
		this.wrappedListener = wrappedListener;
	}
	@Override
	public final void onClick(View view)
	{
		try
		{
			wrappedListener.onClick(view);
		}
		catch(Exception exception)
		{
			ErrorLogger.logError(decodeString(0, 24, '\0').intern(), decodeString(24, 28, '\u8f15').intern(), exception, false);
		}
		// This runs even when the wrapped listener threw, because the catch above swallows the
		// exception. A null next listener ends the chain.
		if(nextListener != null)
			nextListener.onClick(view);
	}

  private static long decodeKey = 7072352894504987206L;
  private static char decodeTable[] = {};

  private static String decodeString(int j, int k, char c)
  {
    char ac[] = new char[k];
    for(int i = 0; i < k;)
    {
      // Each char is the table entry at offset j+i, XORed with the low 32 bits of i times the key
      // and with the mask c. For i=0 the key term is zero.
      ac[i] = (char)(decodeTable[j + i] ^ (int)((long)i * decodeKey) ^ c);
      i++;
    }
    return new String(ac);
  }

	private View.OnClickListener nextListener;
	private View.OnClickListener wrappedListener;
}
