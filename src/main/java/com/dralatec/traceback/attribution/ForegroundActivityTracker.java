/*
 * Tracks which activity is in the foreground and whether the app has started activities, through
 * one process-wide tracker chosen by API level. getInstance builds it on the first call and
 * returns that same object afterwards. On API 14 and up it is a LifecycleActivityTracker,
 * registered for the Application's lifecycle callbacks. Below that it is a ProcessActivityTracker,
 * which asks ActivityManager for running processes. The lifecycle tracker broadcasts an EventBus
 * intent for each lifecycle step. It also broadcasts app-to-foreground when its set of started
 * activities grows to one, and app-to-background when the set drains to zero, unless the last stop
 * came from a configuration change.
 */
package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForegroundActivityTracker{
	/**
	 * Key chars that decodeString hands to TeaDecipher.decrypt, in the order A, D, B, C.
	 */
	private static char decodeKeyA = '\uef4c';
	private static char decodeKeyB = '\ua61d';
	private static char decodeKeyC = '\u8fcc';
	private static char decodeKeyD = '\u7b09';
	private static int stateA = 0;
	private static int stateB = 1;
	/**
	 * Returns the cached tracker when one exists; otherwise picks a subclass by API level and
	 * caches it in instance. For example, SDK_INT 21 gives a LifecycleActivityTracker and SDK_INT
	 * 10 gives a ProcessActivityTracker.
	 */
	public static ForegroundActivityTracker getInstance(Application application, Activity activity) {
		switch (instance == null ? 0 : 1) {
		case 0:
			switch (Build.VERSION.SDK_INT < 14 ? 0 : 1) {
			case 1:
				int i = stateA + 63;
				stateB = i % 128;
				switch (i % 2 == 0 ? '^' : '3') {
				case '^':
				default:
					instance = new LifecycleActivityTracker(application, activity);
					return instance;
				case '3':
					instance = new LifecycleActivityTracker(application, activity);
					return instance;
				}
			default:
				// Lifecycle callbacks need API 14, so below it the process-list tracker is used,
				// and the application and activity are not kept.
				instance = new ProcessActivityTracker();
				LogUtils.LogDebug(decodeString("").intern(),
						decodeString("").intern());
				return instance;
			}
		default:
			// Later calls ignore their arguments and return the first tracker.
			return instance;
		}
	}

	public abstract Activity getActivity();

	public abstract boolean hasStartedActivities();

	public abstract void unregister();

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	static final class LifecycleActivityTracker extends ForegroundActivityTracker
	implements android.app.Application.ActivityLifecycleCallbacks {
		private static char decodeKeyE = '\u7f71';
		private static char decodeKeyF = '\u089b';
		private static char decodeKeyG = '\ufe2d';
		private static char decodeKeyH = '\u9c5b';
		private WeakReference<Application> applicationRef;
		private WeakReference<Activity> activityRef;
		/**
		 * Started activities as weak keys, each mapped to TRUE, and read and written under the
		 * lock on this. An activity collected without onActivityStopped drops out of the count by
		 * itself.
		 */
		private WeakHashMap startedActivities = new WeakHashMap();

		/**
		 * Decodes two chars at a time with TeaDecipher.decrypt and keys E, H, F, G. The input
		 * length must be even, or ac[i + 1] runs past the end, and the decoded length char must
		 * not exceed length - 1.
		 */
		private static String decodeString2(String str) {
			char[] ac = str.toCharArray();
			char[] ac1 = new char[ac.length];
			char[] ac2 = new char[2];
			for (int i = 0; i < ac.length; i += 2) {
				ac2[0] = ac[i];
				ac2[1] = ac[i + 1];
				TeaDecipher.decrypt(ac2, decodeKeyE, decodeKeyH, decodeKeyF, decodeKeyG);
				ac1[i] = ac2[0];
				ac1[i + 1] = ac2[1];
			}
			// the first decoded char holds the length of the string
			char c2 = ac1[0];
			return new String(ac1, 1, c2);
		}

		/**
		 * Lifecycle steps that ran before registration are not delivered, so an activity passed in
		 * is recorded here as current and started.
		 */
		public LifecycleActivityTracker(Application application, Activity activity)
		{
			applicationRef = new WeakReference(application);
			if(activity != null)
			{
				activityRef = new WeakReference(activity);
				synchronized(this)
				{
					startedActivities.put(activity, Boolean.valueOf(true));
				}
			}
			application.registerActivityLifecycleCallbacks(this);
		}

		@Override
		public final Activity getActivity()
		{
			Activity activity = null;
			if(activityRef != null)
				activity = activityRef.get();
			return activity;
		}

		@Override
		public final boolean hasStartedActivities()
		{
			boolean flag;
			synchronized(this)
			{
				int i = startedActivities.size();
				flag = false;
				if(i > 0)
					flag = true;
			}
			return flag;
		}

		@Override
		public final void unregister()
		{
			if(applicationRef != null)
			{
				Application application = applicationRef.get();
				if(application != null)
					application.unregisterActivityLifecycleCallbacks(this);
			}
		}

		private static void sendActivityEvent(Activity activity, String s)
		{
			sendActivityEvent(activity, s, null);
		}

		/**
		 * Broadcasts an intent whose action is the event name, carrying the activity's class name
		 * as JSON user info and an object UUID. When a bundle is given, its UUID overwrites the
		 * activity's under the same key. A JSONException is logged, and then no broadcast is sent.
		 */
		private static void sendActivityEvent(Activity activity, String s, Bundle bundle) {
			String tag = decodeString2("").intern();

			String msg = decodeString2("").intern() +
			    s + decodeString2("").intern() + activity;

			LogUtils.LogDebug(tag, msg);

			try {
			  Intent intent = (new Intent(s)).putExtra(LocalEventConsts.EVENT_KEY_USER_INFO,
			      new JSONObject().put(LocalEventConsts.EVENT_KEY_ACTIVITY, activity.getClass().getName()).toString())
			      .putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID, EventUtils.getObjectUuid(activity, s));
			  if (bundle != null) {
			    intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID,
			                    EventUtils.getObjectUuid(bundle, s));
			  }

			  EventBus.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
			} catch (JSONException e) {
			  msg = decodeString2("").intern() + e.getLocalizedMessage();
			  LogUtils.LogError(tag, msg);
			}
		}

		@Override
		public final void onActivityResumed(Activity activity)
		{
			activityRef = new WeakReference(activity);
			sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_RESUMED);
		}

		@Override
		public final void onActivityPaused(Activity activity)
		{
			sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);
		}

		/**
		 * Records the first created activity under the class monitor; notifyAll wakes any thread
		 * waiting on ForegroundActivityTracker.class for it.
		 */
		@Override
		public final void onActivityCreated(Activity activity, Bundle bundle) {
			synchronized (ForegroundActivityTracker.class) {
				if (activityRef == null) {
					activityRef = new WeakReference<>(activity);
					ForegroundActivityTracker.class.notifyAll();
				}
			}
			sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED, bundle);
		}

		@Override
		public final void onActivityStarted(Activity activity)
		{
			if(activityRef == null)
				activityRef = new WeakReference(activity);
			synchronized(this)
			{
				startedActivities.put(activity, Boolean.valueOf(true));
			}
			sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED);
			if(!activity.getLocalClassName().equals(decodeString2("").intern()))
				synchronized(this)
				{
					// A size of 1 means this is the first started activity, so the app came to the
					// foreground. After a rotation, the old instance's stop set
					// changingConfigurations to true, so the new instance's start sends no
					// foreground event.
					if(startedActivities.size() == 1 && !changingConfigurations)
					{
						EventBus.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));
						LogUtils.LogDebug(decodeString2("").intern(),
								decodeString2("").intern());
					} else
						LogUtils.LogDebug(decodeString2("").intern(),
								decodeString2("").intern());
				}
		}

		@Override
		public final void onActivityStopped(Activity activity)
		{
			sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED, null);
			changingConfigurations = activity.isChangingConfigurations();
			// Stays -1 when this stop removed nothing, because the activity was untracked or
			// excluded by class name; nothing is logged then. For example, with two started
			// activities, one stop gives i = 1 and no broadcast, and the next gives i = 0 and a
			// background broadcast.
			int i = -1;
			synchronized(this)
			{
				if(startedActivities.containsKey(activity) && !activity.getLocalClassName().equals(decodeString2("").intern()))
				{
					startedActivities.remove(activity);
					i = startedActivities.size();
				}
			}
			if(i >= 0)
				if(i == 0 && !changingConfigurations)
				{
					EventBus.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
					ActivityMonitor.getInstance().onAppToBackground();
					LogUtils.LogDebug(decodeString2("").intern(),
							decodeString2("").intern());
				} else
					LogUtils.LogDebug(decodeString2("").intern(),
							decodeString2("").intern());
		}

		@Override
		public final void onActivitySaveInstanceState(Activity activity, Bundle bundle)
		{
			sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, bundle);
		}

		@Override
		public final void onActivityDestroyed(Activity activity)
		{
			sendActivityEvent(activity, LocalEventConsts.EVENT_ACTIVITY_DESTROYED, null);
		}
	}


	static final class ProcessActivityTracker extends ForegroundActivityTracker
	{
		private static int decodeMask = -814340322;
		private static int stateA2 = 0;
		private static int stateB2 = 1;

		@Override
		public final Activity getActivity()
		{
			return null;
		}

		/**
		 * Builds a system service name by XOR-mixing chars with the key arrays and decodeMask,
		 * then casts that service to ActivityManager. It returns true only when a running process
		 * at IMPORTANCE_FOREGROUND has the package's name; a null process list gives false.
		 * ActivityMonitor's context must already be set.
		 */
		@Override
		public final boolean hasStartedActivities() {
			Context context = ActivityMonitor.getInstance().getContext();

			int mask = decodeMask;

			char[] chars = "".toCharArray();
			char[] keyA = "".toCharArray();
			char[] keyB = "".toCharArray();
			char[] keyAClone = keyA.clone();
			char[] keyBClone = keyB.clone();
			keyAClone[0] = (char) keyAClone[0];
			keyBClone[2] = (char) keyBClone[2];

			int length = chars.length;
			char[] result = new char[length];
			int i = 0;

			while (i < length) {
			  // MixRound.mix updates the key clones in place before each char is XORed; index i
			  // uses keyAClone[(i + 3) % 4], so i = 0 reads slot 3 and i = 1 reads slot 0.
			  MixRound.mix(keyAClone, keyBClone, i);
			  result[i] = (char) ( (long) chars[i] ^ (long) keyAClone[(i + 3) % 4] ^ mask);
			  i++;
			}
			String serviceName = new String(result).intern();

			ActivityManager actManager = (ActivityManager) context.getSystemService(serviceName);
			List<ActivityManager.RunningAppProcessInfo> processes = actManager.getRunningAppProcesses();
			if (null == processes)
			  return false;
			else {
			  String packageName = ActivityMonitor.getInstance().getContext().getPackageName();

			  for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
			    stateB2 = (stateA2 + 95) % 128;
			    // only foreground processes count
			    if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND != processInfo.importance)
			      continue;
			    stateA2 = (stateB2 + 95) % 128;
			    if (!processInfo.processName.equals(packageName))
			      continue;
			    stateA2 = (stateB2 + 99) % 128;
			    return true;
			  }

			  return false;
			}
		}

		@Override
		public final void unregister()
		{
		}

	}

	private static String decodeString(String str) {
		int i = stateB + 39;
		stateA = i % 128;
		char[] ac = str.toCharArray();
		char[] ac1 = new char[ac.length];
		char[] ac2 = new char[2];
		for (int j = 0; j < ac.length; j += 2) {
			ac2[0] = ac[j];
			ac2[1] = ac[j + 1];
			TeaDecipher.decrypt(ac2, decodeKeyA, decodeKeyD, decodeKeyB, decodeKeyC);
			ac1[j] = ac2[0];
			ac1[j + 1] = ac2[1];
		}
		// the first decoded char holds the length of the string
		return new String(ac1, 1, ac1[0]);
	}

	/**
	 * Written on every onActivityStopped and read by the next onActivityStarted, so a restart
	 * after a configuration change is not reported as a return to the foreground.
	 */
	boolean changingConfigurations;
	private static ForegroundActivityTracker instance;

}
