/* Stand-in for the Fuse mediation SDK, which no registry serves: only the members the integration calls. */
package com.peltabex.mediation.ads;

/** A request to show an ad of a zone, with the adapter that shows it. */
public class AdDisplayRequest {
    private AdZone adZone;
    private AdAdapter adapter;

    public AdZone getAdZone() {
        return adZone;
    }

    public static class AdZone {
        public int id;
        public String name;
    }
}
