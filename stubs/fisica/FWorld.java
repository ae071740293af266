/*
 * Stand-in for the Fisica library, which no registry serves: a small replacement written from
 * Drift's calls, handing the physics to JBox2D. It holds only the members that Drift calls.
 */
package fisica;

import java.util.ArrayList;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import processing.core.PApplet;

/**
 * A JBox2D world in pixels. Each step advances 1/60 s, then hands every contact that started in
 * it to the sketch's contactStarted(FContact), when the world may be changed again.
 */
public class FWorld {
  /** Thickness of the edge boxes, in pixels */
  private static final float EDGE = 20;

  public FBox left;
  public FBox right;
  public FBox top;
  public FBox bottom;

  private final World box2d = new World(new Vec2(0, 0));
  private final ArrayList<FBody> bodies = new ArrayList<FBody>();
  private final ArrayList<FContact> startedContacts = new ArrayList<FContact>();
  private int addedCount = 0;
  /** Dragging bodies with the mouse; Drift always turns it off, and nothing drags here. */
  private boolean grabbable = true;

  public FWorld() {
    box2d.setContactListener(new ContactListener() {
      public void beginContact(Contact contact) {
        startedContacts.add(new FContact(contact));
      }

      public void endContact(Contact contact) {
      }

      public void preSolve(Contact contact, Manifold oldManifold) {
      }

      public void postSolve(Contact contact, ContactImpulse impulse) {
      }
    });
  }

  public void setGravity(float x, float y) {
    box2d.setGravity(new Vec2(x / Fisica.PIXELS_PER_METRE, y / Fisica.PIXELS_PER_METRE));
  }

  /** Four static boxes just outside the sketch's borders. */
  public void setEdges() {
    float width = Fisica.applet.width;
    float height = Fisica.applet.height;
    left = addEdge(-EDGE / 2, height / 2, EDGE, height);
    right = addEdge(width + EDGE / 2, height / 2, EDGE, height);
    top = addEdge(width / 2, -EDGE / 2, width, EDGE);
    bottom = addEdge(width / 2, height + EDGE / 2, width, EDGE);
  }

  private FBox addEdge(float x, float y, float width, float height) {
    FBox edge = new FBox(width, height);
    edge.setStatic(true);
    edge.setPosition(x, y);
    add(edge);
    return edge;
  }

  public void setEdgesFriction(float friction) {
    for (FBox edge : new FBox[] {left, right, top, bottom}) {
      if (null != edge) {
        edge.setFriction(friction);
      }
    }
  }

  public void setGrabbable(boolean grabbable) {
    this.grabbable = grabbable;
  }

  public void add(FBody body) {
    body.order = addedCount++;
    body.body = box2d.createBody(body.bodyDef);
    body.fixture = body.body.createFixture(body.fixtureDef);
    bodies.add(body);
  }

  public void remove(FBody body) {
    if (bodies.remove(body)) {
      box2d.destroyBody(body.body);
      body.body = null;
      body.fixture = null;
    }
  }

  public void step() {
    box2d.step(1 / 60.f, 8, 3);

    ArrayList<FContact> contacts = new ArrayList<FContact>(startedContacts);
    startedContacts.clear();
    for (FContact contact : contacts) {
      Fisica.contactStarted(contact);
    }
  }

  /** Draws every body, leaving the sketch's matrix and style as they were. */
  public void draw() {
    PApplet sketch = Fisica.applet;
    sketch.pushStyle();
    for (FBody body : bodies) {
      body.drawBody(sketch);
    }
    sketch.popStyle();
  }

  /** The body under the point in pixels, the last added first, or null. */
  public FBody getBody(float x, float y) {
    Vec2 point = new Vec2(x / Fisica.PIXELS_PER_METRE, y / Fisica.PIXELS_PER_METRE);
    for (int i = bodies.size() - 1; i >= 0; --i) {
      if (bodies.get(i).fixture.testPoint(point)) {
        return bodies.get(i);
      }
    }
    return null;
  }
}
