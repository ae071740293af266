/*
 * Stand-in for the Fisica library, which no registry serves: a small replacement written from
 * Drift's calls, handing the physics to JBox2D. It holds only the members that Drift calls.
 */
package fisica;

import org.jbox2d.collision.WorldManifold;
import org.jbox2d.dynamics.contacts.Contact;

/**
 * A contact that started during a step, copied out of JBox2D (which reuses its objects). body1 is
 * the body that was added to the world first, and the normal points from body1 toward body2.
 */
public class FContact {
  private final FBody body1;
  private final FBody body2;
  private final float normalX;
  private final float normalY;
  private final float x;
  private final float y;

  FContact(Contact contact) {
    FBody bodyA = (FBody) contact.getFixtureA().getBody().getUserData();
    FBody bodyB = (FBody) contact.getFixtureB().getBody().getUserData();
    WorldManifold manifold = new WorldManifold();
    contact.getWorldManifold(manifold);

    // JBox2D's normal points from fixture A to fixture B: turn it round when B came first.
    float sign = (bodyA.order < bodyB.order) ? 1 : -1;
    body1 = (0 < sign) ? bodyA : bodyB;
    body2 = (0 < sign) ? bodyB : bodyA;
    normalX = sign * manifold.normal.x;
    normalY = sign * manifold.normal.y;
    x = manifold.points[0].x * Fisica.PIXELS_PER_METRE;
    y = manifold.points[0].y * Fisica.PIXELS_PER_METRE;
  }

  public FBody getBody1() {
    return body1;
  }

  public FBody getBody2() {
    return body2;
  }

  public float getNormalX() {
    return normalX;
  }

  public float getNormalY() {
    return normalY;
  }

  public float getX() {
    return x;
  }

  public float getY() {
    return y;
  }
}
