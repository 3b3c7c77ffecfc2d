package com.peltabex.mediation.unity;

/** Wrapper for resources */
public final class R {
  public static final class drawable {
    public static final int close_button_normal = 0x7f020056;
    public static final int close_button_pressed = 0x7f020057;
    public static final int ic_launcher = 0x7f020075;
  }
}
