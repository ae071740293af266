/*
 * Stand-in for the Fisica library, which no registry serves: a small replacement written from
 * Drift's calls, handing the physics to JBox2D. It holds only the members that Drift calls.
 */
package fisica;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import processing.core.PApplet;

/** Keeps the sketch that the worlds draw with and report their contacts to. */
public class Fisica {
  /** JBox2D works in metres; the sketch in pixels. A power of two keeps the scaling exact. */
  static final float PIXELS_PER_METRE = 32;

  static PApplet applet;
  private static Method contactStarted;

  public static void init(PApplet sketch) {
    applet = sketch;
    try {
      contactStarted = sketch.getClass().getMethod("contactStarted", FContact.class);
    } catch (NoSuchMethodException e) {
      contactStarted = null; // the sketch takes no contacts
    }
  }

  static void contactStarted(FContact contact) {
    if (null == contactStarted) {
      return;
    }
    try {
      contactStarted.invoke(applet, contact);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
