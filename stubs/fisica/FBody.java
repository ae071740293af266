/*
 * Stand-in for the Fisica library, which no registry serves: a small replacement written from
 * Drift's calls, handing the physics to JBox2D. It holds only the members that Drift calls.
 */
package fisica;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * A body in pixels, seconds and radians, y down. Settings wait in bodyDef and fixtureDef until a
 * world adds the body, and go to the JBox2D body as well once it is there. A velocity set while
 * the body is static is kept in bodyDef and moves the body when it turns dynamic again.
 */
public abstract class FBody {
  final BodyDef bodyDef = new BodyDef();
  final FixtureDef fixtureDef = new FixtureDef();
  Body body;
  Fixture fixture;
  /** Place in its world's adding order. */
  int order;

  private String name;
  private int fillColor = 0xFFFFFFFF;
  private boolean hasStroke = true;
  private PImage image;

  FBody(Shape shape) {
    fixtureDef.shape = shape;
    fixtureDef.density = 1;
    bodyDef.type = BodyType.DYNAMIC;
    bodyDef.userData = this;
  }

  /** Draws the shape centred on the origin, in the sketch's current fill and stroke. */
  abstract void drawShape(PApplet sketch);

  void drawBody(PApplet sketch) {
    sketch.pushMatrix();
    sketch.translate(getX(), getY());
    sketch.rotate((null != body) ? body.getAngle() : bodyDef.angle);
    if (null != image) {
      sketch.imageMode(PApplet.CENTER);
      sketch.image(image, 0, 0);
    } else {
      sketch.fill(fillColor);
      if (hasStroke) {
        sketch.stroke(0);
      } else {
        sketch.noStroke();
      }
      drawShape(sketch);
    }
    sketch.popMatrix();
  }

  private boolean isMoving() {
    return (null != body) && (BodyType.DYNAMIC == body.getType());
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setPosition(float x, float y) {
    bodyDef.position.set(x / Fisica.PIXELS_PER_METRE, y / Fisica.PIXELS_PER_METRE);
    if (null != body) {
      body.setTransform(bodyDef.position, body.getAngle());
    }
  }

  public float getX() {
    return ((null != body) ? body.getPosition() : bodyDef.position).x * Fisica.PIXELS_PER_METRE;
  }

  public float getY() {
    return ((null != body) ? body.getPosition() : bodyDef.position).y * Fisica.PIXELS_PER_METRE;
  }

  public void setRotation(float angle) {
    bodyDef.angle = angle;
    if (null != body) {
      body.setTransform(body.getPosition(), angle);
    }
  }

  public void setVelocity(float vx, float vy) {
    bodyDef.linearVelocity.set(vx / Fisica.PIXELS_PER_METRE, vy / Fisica.PIXELS_PER_METRE);
    if (null != body) {
      body.setLinearVelocity(bodyDef.linearVelocity);
    }
  }

  public void adjustVelocity(float dx, float dy) {
    Vec2 velocity = isMoving() ? body.getLinearVelocity() : bodyDef.linearVelocity;
    setVelocity(velocity.x * Fisica.PIXELS_PER_METRE + dx, velocity.y * Fisica.PIXELS_PER_METRE + dy);
  }

  public void setAngularVelocity(float w) {
    bodyDef.angularVelocity = w;
    if (null != body) {
      body.setAngularVelocity(w);
    }
  }

  public void adjustAngularVelocity(float dw) {
    setAngularVelocity((isMoving() ? body.getAngularVelocity() : bodyDef.angularVelocity) + dw);
  }

  public void setStatic(boolean isStatic) {
    BodyType type = isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
    if (type == bodyDef.type) {
      return;
    }
    bodyDef.type = type;
    if (isStatic) {
      // A static body stops; what is set from now on waits for it to move again.
      bodyDef.linearVelocity.setZero();
      bodyDef.angularVelocity = 0;
    }
    if (null != body) {
      body.setType(type);
      body.setLinearVelocity(bodyDef.linearVelocity);
      body.setAngularVelocity(bodyDef.angularVelocity);
    }
  }

  public void setBullet(boolean isBullet) {
    bodyDef.bullet = isBullet;
    if (null != body) {
      body.setBullet(isBullet);
    }
  }

  public void setDensity(float density) {
    fixtureDef.density = density;
    if (null != fixture) {
      fixture.setDensity(density);
      body.resetMassData();
    }
  }

  public void setRestitution(float restitution) {
    fixtureDef.restitution = restitution;
    if (null != fixture) {
      fixture.setRestitution(restitution);
    }
  }

  void setFriction(float friction) {
    fixtureDef.friction = friction;
    if (null != fixture) {
      fixture.setFriction(friction);
    }
  }

  public void setDamping(float damping) {
    bodyDef.linearDamping = damping;
    if (null != body) {
      body.setLinearDamping(damping);
    }
  }

  public void setAngularDamping(float damping) {
    bodyDef.angularDamping = damping;
    if (null != body) {
      body.setAngularDamping(damping);
    }
  }

  public void setGroupIndex(int index) {
    fixtureDef.filter.groupIndex = index;
    if (null != fixture) {
      fixture.setFilterData(fixtureDef.filter);
    }
  }

  public int getGroupIndex() {
    return fixtureDef.filter.groupIndex;
  }

  public void setFill(float gray) {
    fillColor = Fisica.applet.color(gray);
  }

  public void setFill(float r, float g, float b) {
    fillColor = Fisica.applet.color(r, g, b);
  }

  public void setNoStroke() {
    hasStroke = false;
  }

  public void attachImage(PImage image) {
    this.image = image;
  }
}
