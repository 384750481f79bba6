package app.listeners;

import d.g.a.c.i.b_2;

public final class EmptyMapCallback implements b_2.c_2 {

  /**
   * Stateless, so one shared instance serves every map registration.
   */
  public static final EmptyMapCallback instance = new EmptyMapCallback();
}
