/*
 * Plays the Drift sketch end to end by launching a TestDrift, posting key and mouse events to it,
 * and queuing code that runs on its animation thread just before a frame is drawn. on() is the
 * bridge. It adds a FutureTask to the sketch's queue, which pre() drains at one task a frame, and
 * blocks on the result, so run(), frames(), waitFor() and the other helpers all advance the game
 * in whole frames. start() must run first because it creates sketch and waits for its first frame.
 * stop() disposes every open frame, joins the animation threads and restores System.out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import fisica.FBody;
import fisica.FWorld;
import fisica.Probe;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Each test starts Drift as main() does and plays it through its own handlers and frames, with the
 * physics making the contacts. Code that touches the sketch runs on its animation thread, just
 * before a frame's draw().
 */
public class DriftTest {
  /** Drift that runs queued test code before each frame, and records its exit instead of ending the JVM. */
  public static class TestDrift extends Drift {
    /**
     * Filled by the test thread and drained by the animation thread, so it has to be a concurrent
     * queue.
     */
    final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<FutureTask<?>>();
    /**
     * Volatile because exitActual() sets it on the animation thread while a test polls it from its
     * own thread.
     */
    volatile boolean quit = false;

    @Override
    public void setup() {
      super.setup();
      // Processing now calls pre() once a frame before draw(). Because this comes after
      // super.setup(), no queued task runs before the sketch's own setup is done.
      registerMethod("pre", this);
    }

    /** One task a frame, so that each call of on() lets a frame pass. */
    public void pre() {
      // poll() returns null on an empty queue, so frames with nothing queued just draw. Three
      // queued tasks take three frames.
      FutureTask<?> task = tasks.poll();
      if (null != task) {
        task.run();
      }
    }

    @Override
    protected void exitActual() {
      // Replaces ending the process with a flag, so the JVM running the tests survives a quit.
      quit = true;
    }
  }

  interface Action {
    void run() throws Exception;
  }

  /**
   * --present and --bgcolor give the full-screen window and its grey surround, which
   * mainOpensTheFullScreenWindowAtScene1 checks.
   */
  static final String[] MAIN_ARGS = {"--present", "--bgcolor=#666666", "--hide-stop", "Drift"};

  final PrintStream systemOut = System.out;
  final ByteArrayOutputStream console = new ByteArrayOutputStream();
  TestDrift sketch;

  @Before
  public void start() throws Exception {
    // Auto-flush makes each println reach the buffer at once, so console.toString() checks see
    // output from frames that have already passed.
    System.setOut(new PrintStream(console, true));
    sketch = new TestDrift();
    PApplet.runSketch(MAIN_ARGS, sketch);
    // Going through run() also makes start() wait until the first frame has passed. The 200 ms
    // delay keeps the scene-loading tests short.
    run(() -> sketch.sceneManager.loadDelayDurationMs = 200);
  }

  @After
  public void stop() throws Exception {
    // Each sketch inside a frame is disposed before the frame itself is.
    for (Frame frame : Frame.getFrames()) {
      for (Component component : ((JFrame) frame).getContentPane().getComponents()) {
        ((PApplet) component).dispose();
      }
      frame.dispose();
    }
    // Joining the animation threads, at most 5 s each, stops one test's sketch before the next one
    // starts, without letting a stuck thread hang the run.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if ("Animation Thread".equals(thread.getName())) {
        thread.join(5000);
      }
    }
    System.setOut(systemOut);
  }

  /** Runs the task on the animation thread before the next frame and returns its result. */
  <T> T on(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<T>(task);
    sketch.tasks.add(future);
    try {
      // If the sketch stops drawing, get() throws TimeoutException after 10 s and the test fails
      // instead of hanging.
      return future.get(10, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // An assertion that fails inside a task is an AssertionError wrapped in ExecutionException.
      // Unwrapping it lets JUnit report the assertion itself.
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw (Exception) e.getCause();
    }
  }

  void run(Action action) throws Exception {
    // Action may throw checked exceptions, which Runnable cannot. Returning null adapts it to
    // Callable.
    on(() -> {
      action.run();
      return null;
    });
  }

  void frames(int count) throws Exception {
    for (int i = 0; i < count; ++i) {
      // An empty task still takes its own frame, so frames(n) returns once at least n frames have
      // passed.
      run(() -> { });
    }
  }

  /** Checks the condition once a frame, and fails when it does not hold within 5 s. */
  void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // The deadline is checked only after a false result, so a wait can last 5 s plus one frame.
    long end = System.currentTimeMillis() + 5000;
    while (!on(condition)) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
    }
  }

  void key(int action, char key, int keyCode) {
    // Events are queued by postEvent and handled by the sketch on its own thread. That is why the
    // tests let frames pass before checking their effect.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
  }

  void mouse(int action, float x, float y) {
    // The coordinates are truncated to int, and the button is always LEFT with a click count of 1.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y,
        PConstants.LEFT, 1));
  }

  /**
   * Also returns false for a name that matches no billboard.
   */
  boolean visible(String billboardName) {
    for (Drift.Billboard billboard : sketch.billboards) {
      if (billboard.name.equals(billboardName)) {
        return billboard.isVisible;
      }
    }
    return false;
  }

  /** Scene 1's player drifts up into the light-blue ceiling and hangs there. */
  PVector grabCeiling() throws Exception {
    // A grab is detected by the player's body turning static, as touchingALightBlueWallGrabsIt
    // confirms.
    waitFor("the player grabs the ceiling", () -> Probe.isStatic(sketch.player));
    return on(() -> new PVector(sketch.player.getX(), sketch.player.getY()));
  }

  /** The colour of the reddest pixel of the last frame in the rectangle. */
  int reddest(int x0, int y0, int x1, int y1) throws Exception {
    return on(() -> {
      // Starts from 0, whose red is 0, and only a strictly redder pixel replaces it. So a
      // rectangle with no red at all returns 0, and a tie keeps the first pixel found. Both bounds
      // are inclusive.
      int reddest = 0;
      for (int x = x0; x <= x1; ++x) {
        for (int y = y0; y <= y1; ++y) {
          reddest = (sketch.red(sketch.get(x, y)) > sketch.red(reddest)) ? sketch.get(x, y) : reddest;
        }
      }
      return reddest;
    });
  }

  @Test
  public void mainOpensTheFullScreenWindowAtScene1() throws Exception {
    // Closes the sketch that start() opened, so the search below finds the one main() launches.
    stop();
    Drift.main(new String[0]);
    Drift drift = null;
    // Polls every 10 ms until a displayable frame holds a Drift that has drawn 20 frames.
    for (long end = System.currentTimeMillis() + 5000; null == drift || drift.frameCount < 20;) {
      assertTrue("main() starts no sketch", System.currentTimeMillis() < end);
      for (Frame frame : Frame.getFrames()) {
        for (Component component : ((JFrame) frame).getContentPane().getComponents()) {
          drift = frame.isDisplayable() ? (Drift) component : drift;
        }
      }
      Thread.sleep(10);
    }
    // In present mode the window fills the screen while the sketch itself stays 1024 by 768.
    assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), drift.frame.getSize());
    assertEquals(new Color(0x666666), ((JFrame) drift.frame).getContentPane().getBackground());
    assertEquals(1024, drift.width);
    assertEquals(768, drift.height);
    assertEquals(1, drift.sceneManager.currentScene);
    assertEquals(3, drift.billboards.size());
    for (Drift.Billboard billboard : drift.billboards) {
      assertFalse(billboard.isVisible);
    }
    assertEquals("Freebody1", drift.world.getBody(512, 384).getName());
    assertTrue(drift.player.getY() < 300);
    // Scene 1 starts the player moving up at 100 px/s.
    assertEquals(-100, Probe.velocity(drift.player).y, 0.01);
  }

  /** The change of the player's angular velocity per frame, over a few frames */
  float spinPerFrame() throws Exception {
    // Spin and frameCount are read in the same task, so the two values belong to the same frame.
    Callable<float[]> spin = () -> new float[] {Probe.angularVelocity(sketch.player), sketch.frameCount};
    float[] before = on(spin);
    frames(3);
    float[] after = on(spin);
    // Dividing by the frames that actually passed makes the result independent of frame timing.
    // For example, spin going from 0.10 at frame 40 to 0.30 at frame 44 gives 0.05 per frame.
    return (after[0] - before[0]) / (after[1] - before[1]);
  }

  @Test
  public void keysSteerThePlayerInFreefall() throws Exception {
    // Key codes are the upper-case letters, as in Java's key codes. The expected spin is a change
    // of 0.05 rad/s per frame.
    key(KeyEvent.PRESS, 'd', 'D');
    frames(2);
    assertEquals(5 * .01f, spinPerFrame(), 0.002);
    key(KeyEvent.RELEASE, 'd', 'D');
    key(KeyEvent.PRESS, (char) PConstants.CODED, PConstants.LEFT);
    frames(2);
    assertEquals(-5 * .01f, spinPerFrame(), 0.002);
    // LEFT is still held, so pressing s combines both directions into (-5, 5).
    key(KeyEvent.PRESS, 's', 'S');
    frames(2);
    // get() copies the vector, so the assertion compares a snapshot taken on the animation thread.
    assertEquals(new PVector(-5, 5), on(() -> sketch.input.velocity.get()));
    key(KeyEvent.RELEASE, 's', 'S');
    frames(2);
    assertEquals(new PVector(0, 0), on(() -> sketch.input.velocity.get()));
  }

  @Test
  public void touchingALightBlueWallGrabsIt() throws Exception {
    PVector at = grabCeiling();
    run(() -> {
      assertEquals("TopWall", sketch.player.climbingBody.getName());
      assertFalse(sketch.player.isInFreefall);
      // A delta of 0 demands an exact stop.
      assertEquals(0, Probe.velocity(sketch.player).mag(), 0);
      // Flush under the ceiling's bottom face at y 192, turned to its normal (0, 1).
      assertEquals(192 + 20, at.y, 0.01);
      // The player lies flush against the ceiling's face, at rotation 0.
      assertEquals(0, Probe.rotation(sketch.player), 0.001);
    });
  }

  @Test
  public void greyWallsOnlyBounceThePlayer() throws Exception {
    run(() -> {
      // The player starts 124 px from the right edge, moving toward the grey right wall at 300
      // px/s.
      sketch.player.setPosition(900, 400);
      sketch.player.setVelocity(300, 0);
    });
    // A change in the sign of the x velocity marks the bounce.
    waitFor("the player bounces off the grey right wall", () -> Probe.velocity(sketch.player).x < 0);
    run(() -> {
      assertTrue(sketch.player.isInFreefall);
      assertFalse(Probe.isStatic(sketch.player));
      assertNull(sketch.player.climbingBody);
    });
  }

  @Test
  public void keysSlideTheClimberAlongTheFaceUntilAWallBlocks() throws Exception {
    PVector at = grabCeiling();
    // w pushes into the ceiling itself, so the climber must not move at all.
    key(KeyEvent.PRESS, 'w', 'W');
    frames(3);
    assertEquals(at, on(() -> new PVector(sketch.player.getX(), sketch.player.getY())));
    key(KeyEvent.RELEASE, 'w', 'W');
    key(KeyEvent.PRESS, (char) PConstants.CODED, PConstants.LEFT);
    frames(3);
    // Three frames of sliding should cover 5 to 15 px to the left.
    assertEquals(at.x - 10, on(() -> sketch.player.getX()), 5.01);
    // The left wall ends at x 25, and the player is 30 wide: a slide onto it is undone.
    waitFor("the left wall blocks the slide", () -> sketch.player.getX() < 50);
    frames(3);
    float x = on(() -> sketch.player.getX());
    // Once the left wall blocks the slide, the player's x rests in (40, 45.01] and repeated reads
    // match exactly.
    assertTrue(x > 40 && x <= 45.01);
    assertEquals(x, on(() -> sketch.player.getX()), 0);
    assertEquals(at.y, on(() -> sketch.player.getY()), 0);
  }

  @Test
  public void aClickJumpsOffAtTheCursorsOffsetAndThenSpins() throws Exception {
    PVector at = grabCeiling();
    mouse(MouseEvent.MOVE, at.x + 100, at.y + 300);
    frames(3);
    // The cursor offset is (100, 300). At row 250, which is 38 px below at.y = 212, the aim line
    // is 38 · 100 / 300 ≈ 12.7 px right of the player, inside the 20 px window.
    int line = reddest((int) at.x, 250, (int) at.x + 20, 250);
    // White shows in strong green and blue, telling an allowed aim apart from a red one.
    assertTrue("white aim line", sketch.green(line) > 90 && sketch.blue(line) > 90);
    mouse(MouseEvent.PRESS, at.x + 100, at.y + 300);
    // An array, so the lambda can store a value the later check reads.
    float[] jumpMs = {0};
    waitFor("the jump", () -> {
      // Recorded on every check, so it holds the impulse time from the frame in which freefall is
      // first seen.
      jumpMs[0] = sketch.player.lastImpulseMs;
      return sketch.player.isInFreefall;
    });
    run(() -> {
      assertFalse(Probe.isStatic(sketch.player));
      // The jump velocity equals the cursor's offset from the player, (100, 300) px/s.
      assertEquals(100, Probe.velocity(sketch.player).x, 1);
      assertEquals(300, Probe.velocity(sketch.player).y, 1);
      // No kick comes with the jump, only once 50 ms have passed, however late this frame is.
      assertTrue(0 == Probe.angularVelocity(sketch.player) || sketch.millis() - jumpMs[0] > 50);
    });
    waitFor("the spin kick", () -> Probe.angularVelocity(sketch.player) > 0);
    // The kick is 45°/s, about 0.785 rad/s.
    assertEquals(PApplet.radians(45), on(() -> Probe.angularVelocity(sketch.player)), 0.01);
    frames(10);
    assertTrue("leaves the wall", on(() -> sketch.player.getY()) > at.y + 30);
  }

  @Test
  public void aClickAimedIntoTheWallWaitsUntilTheAimTurnsAway() throws Exception {
    PVector at = grabCeiling();
    // The offset (320, -32) aims up into the ceiling. At x + 70 the line rises 70 · 32 / 320 = 7
    // px, so the column from at.y - 12 to at.y crosses it.
    mouse(MouseEvent.MOVE, at.x + 320, at.y - 32);
    frames(3);
    int line = reddest((int) at.x + 70, (int) at.y - 12, (int) at.x + 70, (int) at.y);
    assertTrue("red aim line", sketch.red(line) > 90 && sketch.green(line) < 60);
    mouse(MouseEvent.PRESS, at.x + 320, at.y - 32);
    frames(3);
    // The click is held back: the player stays static while applyImpulse stays set.
    run(() -> assertTrue(Probe.isStatic(sketch.player) && sketch.player.applyImpulse));
    // Turning the aim downward, to (0, 200), releases the waiting jump at 200 px/s.
    mouse(MouseEvent.MOVE, at.x, at.y + 200);
    waitFor("the jump", () -> !Probe.isStatic(sketch.player));
    assertEquals(200, on(() -> Probe.velocity(sketch.player).y), 1);
  }

  @Test
  public void theFirstWallContactStartsTheTimedTutorial() throws Exception {
    // Popups come 300 ms apart, which keeps the chain short enough for waitFor's 5 s limit.
    run(() -> sketch.sceneManager.tutorialPopupIntervalMs = 300);
    assertFalse(on(() -> visible("climbControls")));
    grabCeiling();
    run(() -> {
      assertTrue(visible("climbControls"));
      assertFalse(visible("additionalControls"));
    });
    waitFor("additionalControls", () -> visible("additionalControls"));
    run(() -> {
      assertFalse(visible("exitTutorial"));
      // (832, 385) is where the exit appears once the chain reaches it.
      assertNull(sketch.world.getBody(832, 385));
    });
    waitFor("exitTutorial", () -> visible("exitTutorial"));
    run(() -> {
      assertEquals("Exit", sketch.world.getBody(832, 385).getName());
      // The chain ends with the exit: no further popup or exit follows.
      assertNull(sketch.sceneManager.nextBillboardName);
    });
  }

  @Test
  public void exitsLeadFromScene1ToScene5WhoseExitQuits() throws Exception {
    run(() -> sketch.sceneManager.tutorialPopupIntervalMs = 50);
    grabCeiling();
    waitFor("the tutorial's exit", () -> null != sketch.world.getBody(832, 385));
    mouse(MouseEvent.PRESS, 832, 385);
    waitFor("the player vanishes", () -> sketch.player.getX() < 0);
    // The player has vanished, but the scene waits for the load delay before it changes.
    assertEquals(1, (int) on(() -> sketch.sceneManager.currentScene));
    waitFor("scene 2", () -> 2 == sketch.sceneManager.currentScene);
    // Scene, then where the player is put and how fast it heads for that scene's exit
    int[][] runs = {{2, 76, 640, 0, 200}, {3, 960, 385, -200, 0}, {4, 517, 200, 0, 200}};
    // Each row places the player on a path into that scene's exit. The scene number must rise by
    // one before the next row runs.
    for (int[] exitRun : runs) {
      run(() -> {
        sketch.player.setPosition(exitRun[1], exitRun[2]);
        sketch.player.setVelocity(exitRun[3], exitRun[4]);
      });
      waitFor("scene " + (exitRun[0] + 1), () -> exitRun[0] + 1 == sketch.sceneManager.currentScene);
    }
    run(() -> assertTrue(visible("theEnd")));
    // Scene 5 is waited for until it pulls the player upward before the last push.
    waitFor("the upward pull", () -> Probe.velocity(sketch.player).y < -20);
    run(() -> {
      sketch.player.setPosition(959, 450);
      sketch.player.setVelocity(0, -200);
    });
    // The flag is read directly, with sleeps, rather than through on().
    for (long end = System.currentTimeMillis() + 5000; !sketch.quit;) {
      assertTrue("scene 5's exit quits", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  @Test
  public void sceneLoadingKeepsTheCurrentSceneForAnUnknownNumberAndTheLastRequest() throws Exception {
    run(() -> {
      // Scene 9 does not exist, so only a message is printed. Of the two delayed loads that
      // follow, only the last request, 4, takes effect.
      sketch.sceneManager.actuallyLoadScene(9);
      sketch.sceneManager.loadScene(3);
      sketch.sceneManager.loadScene(4);
    });
    assertTrue(console.toString().contains("Can't load scene 9 since it doesn't exist."));
    assertEquals(1, (int) on(() -> sketch.sceneManager.currentScene));
    waitFor("the load", () -> 1 != sketch.sceneManager.currentScene);
    assertEquals(4, (int) on(() -> sketch.sceneManager.currentScene));
  }

  @Test
  public void rRebuildsTheSceneAndTheTutorialStartsOver() throws Exception {
    grabCeiling();
    // The world is captured so that a new world object can signal the rebuild.
    FWorld oldWorld = on(() -> sketch.world);
    key(KeyEvent.PRESS, 'r', 'R');
    waitFor("a new world", () -> oldWorld != sketch.world);
    run(() -> {
      assertEquals(1, sketch.sceneManager.currentScene);
      // The player is back at scene 1's start, x 80.
      assertEquals(80, sketch.player.getX(), 0.01);
      assertTrue(sketch.player.getY() > 290);
      assertFalse(visible("climbControls"));
      // No popup from the old chain is still pending.
      assertNull(sketch.sceneManager.nextBillboardName);
    });
    assertTrue(console.toString().contains("Player committed suicide"));
    grabCeiling();
    assertTrue(on(() -> visible("climbControls")));
  }

  @Test
  public void pStopsPhysicsInputAndTimersButKeepsDrawing() throws Exception {
    key(KeyEvent.PRESS, 'p', 'P');
    // Loading a scene while paused must not happen until play resumes.
    waitFor("the pause", () -> sketch.paused);
    assertTrue(console.toString().contains("Game paused"));
    run(() -> sketch.sceneManager.loadScene(2));
    PVector at = on(() -> new PVector(sketch.player.getX(), sketch.player.getY()));
    int frame = on(() -> sketch.frameCount);
    // The move happens during the pause, so aimPoint must not follow it, while frameCount still
    // rises.
    mouse(MouseEvent.MOVE, 300, 400);
    frames(20);
    run(() -> {
      assertEquals(at, new PVector(sketch.player.getX(), sketch.player.getY()));
      assertNotEquals(300, sketch.input.aimPoint.x, 0);
      assertEquals(1, sketch.sceneManager.currentScene);
      assertTrue(sketch.frameCount > frame);
    });
    key(KeyEvent.PRESS, 'p', 'P');
    // After unpausing, the held-back load of scene 2 completes.
    waitFor("the scene timer", () -> 2 == sketch.sceneManager.currentScene);
    assertTrue(console.toString().contains("Game unpaused"));
  }

  @Test
  public void looseBoxesDriftSpinAndBounce() throws Exception {
    // (512, 384) is the centre of the sketch, where a loose box starts.
    FBody box = on(() -> sketch.world.getBody(512, 384));
    PVector at = on(() -> new PVector(box.getX(), box.getY(), Probe.rotation(box)));
    frames(10);
    // Within 10 frames the box has moved left and down and turned clockwise.
    run(() -> assertTrue(box.getX() < at.x && box.getY() > at.y && Probe.rotation(box) > at.z));
    run(() -> {
      // The box starts 100 px below the still player and moves up at 300 px/s.
      box.setPosition(300, 450);
      box.setVelocity(0, -300);
      sketch.player.setPosition(300, 350);
      sketch.player.setVelocity(0, 0);
    });
    waitFor("a bounce off the player", () -> Probe.velocity(box).y > 0);
    // The bounce knocks the player upward and into freefall.
    assertTrue(on(() -> Probe.velocity(sketch.player).y < 0 && sketch.player.isInFreefall));
    run(() -> {
      // The box is placed near the right edge, moving right.
      box.setPosition(990, 384);
      box.setVelocity(300, 0);
    });
    waitFor("a bounce off the right wall", () -> Probe.velocity(box).x < 0);
  }

  @Test
  public void debugDrawShowsTheClimbedWallAndEditModeNamesTheBodyUnderTheCursor() throws Exception {
    run(() -> sketch.debugDraw = true);
    PVector at = grabCeiling();
    frames(2);
    // With debugDraw on, the climbed ceiling shows at (500, 100) in opaque pure red.
    assertEquals(0xFFFF0000, (int) on(() -> sketch.get(500, 100)));
    run(() -> sketch.editMode = true);
    mouse(MouseEvent.MOVE, 500, 100);
    frames(3);
    // Edit mode logs the name and position of the body under the cursor.
    assertTrue(console.toString().contains("TopWall position: 512.0, 0.0"));
    // In edit mode a click does not start a jump: no impulse is set.
    mouse(MouseEvent.PRESS, at.x, at.y + 200);
    frames(3);
    run(() -> assertTrue(Probe.isStatic(sketch.player) && !sketch.player.applyImpulse));
  }

  // The rules that play rests on
  @Test
  public void keyReleasedKeepsTheInputOnlyWhileALetterKeyIsStillHeld() throws Exception {
    // A held letter key keeps the input. A released coded key clears it, and so does a letter once
    // no key is pressed.
    run(() -> {
      sketch.input.velocity.set(5, -5);
      sketch.keyPressed = true;
      sketch.key = 'w';
      sketch.keyReleased();
      assertEquals(new PVector(5, -5), sketch.input.velocity);
      sketch.key = (char) PConstants.CODED;
      sketch.keyCode = PConstants.UP;
      sketch.keyReleased();
      assertEquals(new PVector(0, 0), sketch.input.velocity);
      sketch.input.velocity.set(5, -5);
      sketch.keyPressed = false;
      sketch.key = 'w';
      sketch.keyReleased();
      assertEquals(new PVector(0, 0), sketch.input.velocity);
    });
  }

  @Test
  public void wallBoundsCountTouchingEdgesAndFaceEnds() {
    // These objects are never added to a world, so the checks run on the test thread. The wall
    // spans 0 to 100 on both axes and the player is 30 by 40. At x 115 the player's left edge
    // touches 100, while at 115.5 a 0.5 px gap opens.
    Drift.Wall wall = sketch.new Wall(new PVector(100, 100));
    wall.setPosition(50, 50);
    Drift.Player player = sketch.new Player(new PImage(30, 40));
    player.setPosition(115, 50);
    assertTrue(wall.collidesWith(player));
    player.setPosition(115.5f, 50);
    assertFalse(wall.collidesWith(player));
    player.setPosition(50, 120);
    assertTrue(wall.collidesWith(player));
    player.setPosition(-15, -20);
    assertTrue(wall.collidesWith(player));

    // The wall ends at 100 on x and at 0 on y. Whether the player counts as fallen off depends on
    // both its centre and its orientation.
    player.setPosition(101, 50);
    player.orientation = Drift.o_UP;
    assertTrue(wall.hasFallenOff(player));
    player.orientation = Drift.o_RIGHT;
    assertFalse(wall.hasFallenOff(player));
    player.setPosition(50, -1);
    assertTrue(wall.hasFallenOff(player));
    player.orientation = Drift.o_DOWN;
    assertFalse(wall.hasFallenOff(player));
  }

  @Test
  public void theNormalPicksTheFaceAndATieGoesToTopOrBottom() throws Exception {
    // Runs on the animation thread because update() reads sketch.input.
    run(() -> {
      Drift.Wall wall = sketch.new Wall(new PVector(200, 100));
      wall.setPosition(500, 400);
      Drift.Player player = sketch.new Player(new PImage(30, 40));
      player.isInFreefall = false;
      player.climbingBody = wall;
      // With an input of (5, 5), each case expects a 5 px slide along the face. The position sits
      // against the face: on top, 400 - 50 - 20 = 330; on the right, 500 + 100 + 20 = 620, since
      // turning the player on its side puts its 40 px height across the face.
      sketch.input.velocity.set(5, 5);
      // normal, then the orientation and the position it leads to from (500, 400)
      float[][] cases = {
          {1, -1, Drift.o_UP, 505, 330}, {-1, 1, Drift.o_DOWN, 505, 470},
          {1, 0, Drift.o_RIGHT, 620, 405}, {-1, 0, Drift.o_LEFT, 380, 405}};
      for (float[] c : cases) {
        player.setPosition(500, 400);
        player.newNormal = new PVector(c[0], c[1]);
        // Normalising (1, -1) keeps the two components equal in size, so this case tests the tie.
        player.newNormal.normalize();
        player.update();
        assertEquals((int) c[2], player.orientation);
        assertEquals(new PVector(c[3], c[4]), new PVector(player.getX(), player.getY()));
      }
      // A slide past the end of the face is undone.
      player.setPosition(598, 400);
      player.newNormal = new PVector(0, -1);
      player.update();
      assertEquals(598, player.getX(), 0.001);
    });
  }
}
