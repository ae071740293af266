package fisica;

import org.jbox2d.dynamics.BodyType;

import processing.core.PVector;

/** Test helper: what the JBox2D body behind an FBody is doing, in pixels, seconds and radians. */
public class Probe {
  public static boolean isStatic(FBody body) {
    return BodyType.STATIC == body.body.getType();
  }

  public static PVector velocity(FBody body) {
    return new PVector(body.body.getLinearVelocity().x * Fisica.PIXELS_PER_METRE,
        body.body.getLinearVelocity().y * Fisica.PIXELS_PER_METRE);
  }

  public static float angularVelocity(FBody body) {
    return body.body.getAngularVelocity();
  }

  public static float rotation(FBody body) {
    return body.body.getAngle();
  }
}
