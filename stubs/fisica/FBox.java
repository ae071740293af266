/*
 * Stand-in for the Fisica library, which no registry serves: a small replacement written from
 * Drift's calls, handing the physics to JBox2D. It holds only the members that Drift calls.
 */
package fisica;

import org.jbox2d.collision.shapes.PolygonShape;

import processing.core.PApplet;

/** A rectangular body, sized in pixels and centred on its position. */
public class FBox extends FBody {
  private final float boxWidth;
  private final float boxHeight;

  public FBox(float width, float height) {
    super(new PolygonShape());
    ((PolygonShape) fixtureDef.shape).setAsBox(width / 2 / Fisica.PIXELS_PER_METRE,
        height / 2 / Fisica.PIXELS_PER_METRE);
    boxWidth = width;
    boxHeight = height;
  }

  @Override
  void drawShape(PApplet sketch) {
    sketch.rectMode(PApplet.CENTER);
    sketch.rect(0, 0, boxWidth, boxHeight);
  }
}
