/*
 * Tracks activities whose class matches a configured class, either exactly or as a subclass, and
 * reports start and stop events for the WebViews found inside them through the TrackerBase hooks.
 * Each lifecycle entry point first checks the activity's class with isTrackedClass and does
 * nothing for other classes. handlePause searches the hierarchy up to depthLimit, registers the
 * found WebViews, and calls onWebViewEvent; if none are present yet, a layout listener on the
 * content view catches them later. The flags restoredFromState, tracking, paused, stateSaved and
 * dispatched are shared across these calls, and restoredFromState is carried through a saved-state
 * Bundle so a recreated activity does not send a second full start.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityTracker extends TrackerBase
{
    /**
     * Loaded by name in the constructor and left null if the lookup fails, in which case
     * isTrackedClass rejects every activity.
     */
    private Class targetClass;
    private String viewIdFilter;
    private int depthLimit;
    private boolean reportHash;
    private boolean exactClassMatch;
    /**
     * True from the first full start in onWebViewEvent until a stop; it is written to the
     * saved-state Bundle so a recreated activity keeps it.
     */
    private boolean restoredFromState = false;
    /**
     * Returned by isDispatched; set on every stop path and cleared on a fresh start or restore.
     */
    private boolean dispatched = false;
    /**
     * Set once handlePause has run or a restored start was found; the finishing checks in
     * onActivityPause and onActivityResume need it.
     */
    private boolean tracking = false;
    /**
     * Set by saveState and cleared by handlePause; while it is set, onActivityPause does not send
     * a stop.
     */
    private boolean paused = false;
    /**
     * Set when restoreState received a Bundle, so the next handlePause searches again even though
     * restoredFromState is true; that run clears it.
     */
    private boolean stateSaved = false;

    ActivityTracker(String i_ActivityClassName, String i_Prefix)
    {
        super(i_Prefix);

        try
        {
            targetClass = Class.forName(i_ActivityClassName);
        }
        catch (ClassNotFoundException i_Exception)
        {
            // The tracker is still built, with a null targetClass, so it never matches anything.
            LogUtils.LogError(decodeString(0, '\u6292', 30).intern(), decodeString(30, '\uc4d8', 29).intern() + i_ActivityClassName + decodeString(59, '\0', 2).intern() + i_Exception.getLocalizedMessage());
        }
    }

    /**
     * Shared options go to applyConfig; the search depth, id filter, hash flag and match mode stay
     * here. Until this runs, depthLimit is 0 and viewIdFilter is null for every search.
     */
    final void configure(String i_ExtraData, boolean i_AppendData, boolean i_EncodeData, List<String> i_ExtractFlags, String i_TargetViewIdExpression, int i_SearchDepthLimit, boolean i_AddViewHash, List<String> i_Exclusions, boolean i_ExactClassMatch, boolean i_SaveToDisk, boolean i_LogEvents, boolean i_SignalApp)
    {
        applyConfig(i_ExtraData, i_AppendData, i_EncodeData, i_ExtractFlags, i_Exclusions, i_SaveToDisk, i_LogEvents, null, i_SignalApp);
        this.viewIdFilter = i_TargetViewIdExpression;
        this.depthLimit = i_SearchDepthLimit;
        this.reportHash = i_AddViewHash;
        this.exactClassMatch = i_ExactClassMatch;
    }

    /**
     * Resets dispatched and tracking, then takes restoredFromState from the Bundle, where a
     * missing key reads as false. Example: a Bundle saved after a start holds true, so tracking
     * and stateSaved both become true and the next handlePause re-searches without a full start.
     */
    final void restoreState(Activity i_Activity, Bundle i_SavedState)
    {
        if (i_Activity != null)
        {
            String activityClassName = i_Activity.getClass().getName();
            if (isTrackedClass(activityClassName))
            {
                dispatched = false;
                tracking = false;

                if (i_SavedState != null)
                {
                    restoredFromState = i_SavedState.getBoolean(RESTORED_STATE_KEY);

                    if (restoredFromState)
                    {
                        tracking = true;
                    }

                    stateSaved = true;
                }
                else
                {
                    restoredFromState = false;
                }
            }
        }
    }

    final void saveState(Activity i_Activity, Bundle io_Bundle)
    {
        if (i_Activity != null)
        {
            String activityClassName = i_Activity.getClass().getName();
            if (isTrackedClass(activityClassName))
            {
                if (io_Bundle != null)
                {
                    // Lets restoreState on the recreated activity know whether a start already
                    // went out.
                    io_Bundle.putBoolean(RESTORED_STATE_KEY, restoredFromState);
                }

                // Blocks the stop in onActivityPause until handlePause clears the flag again.
                paused = true;
            }
        }
    }

    final void handlePause(Activity i_Activity)
    {
        if (i_Activity != null)
        {
            String activityClassName = i_Activity.getClass().getName();
            if (isTrackedClass(activityClassName))
            {
                // This class-name event goes to ActivityMonitor for every matching activity,
                // before any WebView work.
                sendEvent(decodeString(61, '\u448b', 11).intern(), i_Activity.getClass().getName());
                paused = false;
                tracking = true;

                // A fresh start always searches. A restored one searches only if restoreState saw
                // a Bundle, and finishing activities are skipped. Example: restoredFromState true
                // with stateSaved false skips straight to clearing stateSaved.
                if ((!restoredFromState || stateSaved) && !i_Activity.isFinishing())
                {
                    clearCache();
                    // After the cache is cleared, the activity's identity hash in hex is the first
                    // value recorded.
                    recordHash(Integer.toHexString(i_Activity.hashCode()));

                    // With no WebViews, a view that is not ready, and no capture running, the
                    // start is reported at once with a null WebView and no hierarchy search.
                    if (!hasWebViews() && !isViewReady() && !isCapturing())
                    {
                        onWebViewEvent(null, i_Activity);
                        return;
                    }

                    ArrayList<View> foundViews = ViewTraceManager.findViews(i_Activity, WebView.class, depthLimit, viewIdFilter, false, false);
                    // The listener is installed when nothing was found yet, or whenever
                    // isAttached() is true, even if views were found.
                    if (foundViews.size() == 0 || isAttached())
                    {
                        // Keep watching the content view for web views added later
                        View topView = i_Activity.findViewById(android.R.id.content);
                        if (topView != null)
                        {
                            final ActivityTracker tracker = this;
                            topView.addOnLayoutChangeListener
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
                                            // Each layout pass searches again, using the tracker's
                                            // depthLimit and viewIdFilter as they are at that
                                            // moment.
                                            ArrayList<View> newViews = ViewTraceManager.findViews(i_Activity, WebView.class, tracker.depthLimit, tracker.viewIdFilter, false, false);
                                            if (newViews.size() > 0)
                                            {
                                                View findContent = i_Activity.findViewById(android.R.id.content);
                                                // The listener removes itself only when isAttached()
                                                // is false. Otherwise it stays and processes
                                                // WebViews again on every later layout.
                                                if (findContent != null && !tracker.isAttached())
                                                {
                                                    findContent.removeOnLayoutChangeListener(this);
                                                }

                                                WebView webView = tracker.processWebViews(newViews, tracker.reportHash);
                                                tracker.dispatchEventOnce(new JSONObject(), webView, i_Activity);
                                            }
                                        }
                                    }
                                );
                        }

                        // With no WebView yet, the start is still reported with null; the listener
                        // registers a WebView that appears later.
                        if (foundViews.size() == 0)
                        {
                            onWebViewEvent(null, i_Activity);
                            return;
                        }
                    }

                    WebView webView = processWebViews(foundViews, reportHash);
                    onWebViewEvent(webView, i_Activity);
                }

                // stateSaved applies only to the first handlePause after a restore.
                stateSaved = false;
            }
        }
    }

    private WebView processWebViews(ArrayList<View> i_WebViews, boolean i_ReportBack)
    {
        WebView lastWebView = null;
        for (View view : i_WebViews)
        {
            WebView webView = (WebView)view;
            if (lastWebView == null)
            {
                lastWebView = webView;
            }

            registerWebView(webView);
        }

        if (i_ReportBack)
        {
            recordHash(Integer.toHexString(lastWebView.hashCode()));
        }

        return lastWebView;
    }

    @Override
    protected final void reportWebView(WebView i_View)
    {
        // The view is passed to the base class only when hasWebViews() is true.
        if (hasWebViews())
        {
            super.reportWebView(i_View);
        }
    }

    protected final void onStopped(Activity i_Activity)
    {
        if (i_Activity != null)
        {
            String activityClassName = i_Activity.getClass().getName();
            if (isTrackedClass(activityClassName))
            {
                // A second class-name event goes through sendEvent when a matching activity stops.
                sendEvent(decodeString(72, '\uee0e', 10).intern(), i_Activity.getClass().getName());
            }
        }
    }

    protected final void trackEvent(String i_EventName)
    {
        isTrackedClass(i_EventName);
    }

    protected final void onActivityPause(Activity i_Activity)
    {
        if (i_Activity != null)
        {
            String activityClassName = i_Activity.getClass().getName();
            if (isTrackedClass(activityClassName))
            {
                // A stop is sent only for a tracked, unpaused activity that is finishing. It sets
                // the same flags as onWebViewStop but calls the base stop directly.
                if (tracking && !paused)
                {
                    if (i_Activity.isFinishing())
                    {
                        WebView lastWebView = currentWebView();
                        restoredFromState = false;
                        dispatched = true;

                        super.onWebViewStop(lastWebView, i_Activity);
                    }
                }
            }
        }
    }

    protected final void onActivityResume(Activity i_Activity)
    {
        if (i_Activity != null)
        {
            String activityClassName = i_Activity.getClass().getName();
            if (isTrackedClass(activityClassName))
            {
                // Same finishing stop as onActivityPause, but it requires a start to have gone out
                // rather than the activity being unpaused.
                if (tracking && restoredFromState)
                {
                    if (i_Activity.isFinishing())
                    {
                        WebView lastWebView = currentWebView();
                        restoredFromState = false;
                        dispatched = true;

                        super.onWebViewStop(lastWebView, i_Activity);
                    }
                }
            }
        }
    }

    @Override
    protected final String getEventName(String i_EventName)
    {
        return formatEventName(i_EventName);
    }

    @Override
    protected final boolean isAsync()
    {
        return false;
    }

    /**
     * Puts the class name under a single key and hands the object to the ActivityMonitor
     * singleton. A JSONException is logged and the event is still dispatched.
     */
    private static void sendEvent(String i_EventName, String i_ClassName)
    {
        JSONObject jsonSource = new JSONObject();
        try
        {
            jsonSource.put(decodeString(82, '\0', 7).intern(), i_ClassName);
        } catch (JSONException i_Exception) {
            LogUtils.LogError(decodeString(0, '\u6292', 30).intern(), decodeString(97, '\u17d7', 36).intern() + i_Exception.getLocalizedMessage());
        }

        ActivityMonitor monitor = ActivityMonitor.getInstance();
        monitor.dispatch(i_EventName, jsonSource);
    }

    @Override
    protected final boolean isDispatched()
    {
        return dispatched;
    }

    /**
     * Unknown names are logged and rejected. With exactClassMatch, only the identical class
     * passes; otherwise the target or any subclass does. Example: with a base activity as target,
     * a subclass matches unless exact matching is on. A null targetClass rejects every name.
     */
    private boolean isTrackedClass(String i_ClassName)
    {
        Class activityClass = null;
        try
        {
            activityClass = Class.forName(i_ClassName);
        }
        catch (ClassNotFoundException i_Exception)
        {
            LogUtils.LogError(decodeString(0, '\u6292', 30).intern(), decodeString(133, '\0', 37).intern() + i_ClassName + decodeString(59, '\0', 2).intern() + i_ClassName);
            return false;
        }

        boolean validClass;
        if (targetClass != null && exactClassMatch)
        {
            validClass = targetClass.equals(activityClass);
        }
        else
        {
            validClass = targetClass != null && targetClass.isAssignableFrom(activityClass);
        }

        return validClass;
    }

    @Override
    protected final void onWebViewEvent(WebView i_View, Object i_Source)
    {
        // After the first start, later starts still reach dispatchEvent but carry the do-not-send
        // flag. The first start sets restoredFromState and clears dispatched before the base
        // handles it.
        if (restoredFromState)
        {
            JSONObject eventExtras = new JSONObject();
            try
            {
                eventExtras.put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true);
            } catch (JSONException i_Exception) {
                LogUtils.LogError(decodeString(0, '\u6292', 30).intern(), decodeString(170, '\0', 32).intern() + i_Exception.getLocalizedMessage());
            }

            super.dispatchEvent(eventExtras, i_View, i_Source);
        }
        else
        {
            restoredFromState = true;
            dispatched = false;
            super.onWebViewEvent(i_View, i_Source);
        }
    }

    @Override
    protected final void onWebViewStop(WebView i_View, Object i_Source)
    {
        // Clearing restoredFromState makes the next onWebViewEvent a full start again.
        restoredFromState = false;
        dispatched = true;
        super.onWebViewStop(i_View, i_Source);
    }

    private static long OBFUSCATED_DECODE_SEED = -2624215416898480511L;
    private static char[] OBFUSCATED_DECODE_TABLE = {};
    /**
     * Key under which saveState and restoreState keep restoredFromState in the Bundle.
     */
    private static String RESTORED_STATE_KEY = decodeString(202, '\u46c6', 28).intern();

    // Decodes an obfuscated string constant from the table
    private static String decodeString(int i_Offset, char i_Shift, int i_Length)
    {
        char[] chars = new char[i_Length];
        int posIndex = 0;
        do
        {
            if (posIndex < i_Length)
            {
                chars[posIndex] = (char)(OBFUSCATED_DECODE_TABLE[i_Offset + posIndex] ^ (OBFUSCATED_DECODE_SEED * (long)posIndex) ^ (i_Shift));
                ++posIndex;
            }
            else
            {
                break;
            }
        }
        while (true);

        return new String(chars);
    }

}
