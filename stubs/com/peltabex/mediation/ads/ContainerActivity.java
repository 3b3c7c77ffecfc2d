/* Stand-in for the Fuse mediation SDK, which no registry serves: only the members the integration calls. */
package com.peltabex.mediation.ads;

import android.app.Activity;

/** The activity that shows a full-screen ad. */
public class ContainerActivity extends Activity {
    private AdDisplayRequest displayRequest;
}
