/*
 * Watches views reported by WebViewTracker for instances of a configured class: each new instance
 * starts tracking and its removal stops it. When a matching view is added, it records the view's
 * hash, looks inside it for a WebView with findWebView, registers it, and calls onWebViewEvent. If
 * no WebView exists yet, a layout listener registers one when it appears. attachedViews holds the
 * matching views currently attached, and isDispatched is true when it is empty. The listener is
 * created in the constructor and registered later through a post to the main looper.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.util.List;
import java.util.WeakHashMap;

public final class ViewTracker extends TrackerBase
{
    /**
     * If the class lookup fails, the constructor returns before creating the listener, so this
     * tracker never sees a view.
     */
    private Class targetClass;
    private String viewFilter;
    /**
     * Weak keys let a dropped view's entry vanish once the view is garbage collected; the map also
     * filters out duplicate add events.
     */
    private WeakHashMap<View, Boolean> attachedViews = new WeakHashMap<View, Boolean>();

    public ViewTracker(String i_ViewClassString, String i_Prefix)
    {
        super(i_Prefix);

        try
        {
            targetClass = Class.forName(i_ViewClassString);
        }
        catch (ClassNotFoundException i_Exception)
        {
            LogUtils.LogDebug(decodeString(-234625051, -1799836821).intern(), decodeString(-234625065, -1799836793).intern() + i_ViewClassString + decodeString(-234625076, -1799836762).intern() + i_Exception.getLocalizedMessage());
            return;
        }

        final WebViewTracker viewManager = WebViewTracker.getInstance();
        final ViewTracker viewTracker = this;
        final WebViewTracker.ViewListener listener = new WebViewTracker.ViewListener()
        {
            @Override
            public final void onViewAdded(View i_View)
            {
                // Only descendants of i_View are tested, never i_View itself.
                final View addedView = findChildOfClass(i_View, viewTracker.targetClass);
                if (addedView != null && !attachedViews.containsKey(addedView))
                {
                    attachedViews.put(addedView, true);
                    viewTracker.clearCache();
                    viewTracker.recordHash(Integer.toHexString(addedView.hashCode()));

                    WebView webView = null;
                    // As for activities, the start is reported at once with a null WebView when
                    // there are no WebViews, the view is not ready, and no capture is running.
                    if (!viewTracker.hasWebViews() && !viewTracker.isViewReady() && !viewTracker.isCapturing())
                    {
                        viewTracker.onWebViewEvent(null, addedView);
                    }
                    else
                    {
                        webView = findWebView(addedView);
                        if (webView == null)
                        {
                            // The listener removes itself once a WebView shows up inside the view.
                            // Until then the start has already been reported with null.
                            addedView.addOnLayoutChangeListener
                            (
                                new View.OnLayoutChangeListener()
                                {
                                    @Override
                                    public final void onLayoutChange
                                        (
                                            View v
                                            , int left
                                            , int top
                                            , int right
                                            , int bottom
                                            , int oldLeft
                                            , int oldTop
                                            , int oldRight
                                            , int oldBottom
                                        )
                                    {
                                        WebView newWebView = findWebView(addedView);
                                        if (newWebView != null)
                                        {
                                            addedView.removeOnLayoutChangeListener(this);
                                            viewTracker.registerWebView(newWebView);
                                        }
                                    }
                                }
                            );

                            viewTracker.onWebViewEvent(null, addedView);
                        }
                        else
                        {
                            viewTracker.registerWebView(webView);
                            viewTracker.onWebViewEvent(webView, addedView);
                        }
                    }
                }
            }

            @Override
            public final void onViewRemoved(View i_View)
            {
                View removedChildView = findChildOfClass(i_View, viewTracker.targetClass);
                // remove returns null for a view not in the map, so repeated removals send no
                // second stop. The parent i_View is passed as the source.
                if (removedChildView != null && attachedViews.remove(removedChildView) != null)
                {
                    viewTracker.onWebViewStop(viewTracker.currentWebView(), i_View);
                }
            }
        };

        // The listener is registered on the main thread
        new Handler(Looper.getMainLooper()).post
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    viewManager.registerViewListener(listener);
                }
            }
        );
    }

    /**
     * The id filter is kept for findWebView. Everything else goes to applyConfig with a null
     * argument and false as the last argument.
     */
    final void configure(String i_ExtraData, boolean i_AppendData, boolean i_EncodeData, List<String> i_ExtractFlags, String i_TargetViewIdExpression, boolean i_AddViewHash, boolean i_NoSendEvents, List<String> i_Exclusions)
    {
        applyConfig(i_ExtraData, i_AppendData, i_EncodeData, i_ExtractFlags, i_Exclusions, i_AddViewHash, i_NoSendEvents, null, false);
        this.viewFilter = i_TargetViewIdExpression;
    }

    /**
     * Pre-order depth-first search: each child is tested, then its descendants, then the next
     * sibling. A non-group view or no match gives null.
     */
    private View findChildOfClass(View i_View, Class i_ClassType)
    {
        if (i_View instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup)i_View;
            for (int i = 0; i < viewGroup.getChildCount(); ++i)
            {
                View child = viewGroup.getChildAt(i);
                if (i_ClassType.isAssignableFrom(child.getClass()))
                {
                    return child;
                }
                else
                {
                    View result = findChildOfClass(child, i_ClassType);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    final WebView findWebView(View i_View)
    {
        // Takes the first WebView among the descendants of i_View that passes viewFilter, or null
        // when there is none.
        List<View> foundViews = ViewTraceManager.findViewsInChildren(i_View, WebView.class, viewFilter, true, false);
        return (foundViews.size() > 0) ? (WebView)foundViews.get(0) : null;
    }

    @Override
    protected final void reportWebView(WebView i_View)
    {
        if (hasWebViews())
        {
            super.reportWebView(i_View);
        }
    }

    @Override
    protected final boolean isDispatched()
    {
        // True once no matching view is attached, for example right after the last removal.
        return attachedViews.isEmpty();
    }

    @Override
    protected final boolean isAsync()
    {
        return false;
    }

    @Override
    protected final String getEventName(String i_EventName)
    {
        return formatEventName(i_EventName);
    }

    private static int OBFUSCATED_STR_OFFSET = 1799836821;
    private static int OBFUSCATED_STR_SIZE = 5;
    private static int OBFUSCATED_DECODE_KEY = 234625134;
    private static byte[] OBFUSCATED_DECODE_BYTES = {};

    // Decodes an obfuscated string constant from the byte table
    private static String decodeString(int i_CharOffset, int i_TableOffset)
    {
        final StringBuilder builder = new StringBuilder();
        int length = OBFUSCATED_STR_SIZE - 6;
        boolean lengthInTable = length == -1;

        if (lengthInTable)
        {
            if (OBFUSCATED_DECODE_BYTES != null)
            {
                length = (byte)(OBFUSCATED_DECODE_BYTES[OBFUSCATED_STR_OFFSET + i_TableOffset] + OBFUSCATED_STR_SIZE);
            }
            else
            {
                length = (short)(((short[])null)[OBFUSCATED_STR_OFFSET + i_TableOffset] + OBFUSCATED_STR_SIZE);
            }
        }

        if (length > 0)
        {
            int tableIndex = OBFUSCATED_STR_OFFSET + (i_TableOffset + length - 2) + (lengthInTable ? 1 : 0);
            char currentChar = (char)(OBFUSCATED_DECODE_KEY + i_CharOffset);
            builder.append(currentChar);
            for (int i = 1; i < length; ++i)
            {
                if (OBFUSCATED_DECODE_BYTES != null)
                {
                    currentChar = (char)(OBFUSCATED_DECODE_BYTES[tableIndex] + currentChar);
                }
                else
                {
                    currentChar = (char)(((short[])null)[tableIndex] + currentChar);
                }
                --tableIndex;
                builder.append(currentChar);
            }
        }

        return builder.toString();
    }

}
