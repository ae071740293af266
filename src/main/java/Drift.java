/*
 * Runs a 2D Processing and Fisica game in which a player body drifts through zero-gravity scenes,
 * latches onto grabbable walls, crawls along them and launches toward the mouse to reach an exit.
 * Each frame, draw() copies the mouse into the shared Input, lets SceneManager finish any delayed
 * load or tutorial popup, runs Player.update() and then steps the FWorld, which calls
 * contactStarted() for new touches. A contact with a Wall goes to Player.grab() and the tutorial
 * counter, and a contact with an Exit either schedules the next scene or quits. SceneManager owns
 * rebuilding: every load replaces world, player, the walls list and the billboards, so other code
 * reads those fields fresh each frame instead of holding on to them.
 */
import fisica.FBody;
import fisica.FBox;
import fisica.FContact;
import fisica.FWorld;
import fisica.Fisica;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class Drift extends PApplet {
  final static boolean debugBuild = false;
  /**
   * Scene number handed to actuallyLoadScene() in setup(); it has to match one of that switch's
   * cases, 1 to 5.
   */
  final static int startLevel = 1;
  
  /**
   * Replaced, not cleared, by SceneManager.sceneStart() on every load, so bodies added to an older
   * world go away with it.
   */
  FWorld world;
  /**
   * Magnitude the key handlers write into input.velocity; while climbing, Player.update() adds it
   * straight to the position, so 5 means a slide of 5 pixels per frame along the wall.
   */
  float playerSpeed = 5;
  float playerTurnSpeed = .01f; // *player input.velocity.x to get adjustment in radians
  float playerFallOffSpeed = 10.f;
  /**
   * Recreated by every scene case; contactStarted() compares contact bodies against this field by
   * reference to find the player's side of a contact.
   */
  Player player;
  /**
   * Shared between the key handlers, which write velocity, and Player.update(), which reads it.
   */
  Input input;

  /**
   * Group indices tag each body by role; contactStarted() reads getGroupIndex() to tell walls from
   * exits, and the Wall and Exit constructors set their own.
   */
  final static int WALL = 1;
  final static int FREEBODY = 2;
  final static int PLAYER = 3;
  final static int EXIT = 4;
  
  /* Orientation when climbing */
  final static int o_UP = 0;
  /**
   * Orientation values are chosen in Player.update() from the grab normal and read by
   * Wall.hasFallenOff() to pick which axis to bound-check.
   */
  final static int o_DOWN = 1;
  final static int o_LEFT = 2;
  final static int o_RIGHT = 3;

  /**
   * Built once in setup() and kept for the whole run; only the scenes it builds change.
   */
  SceneManager sceneManager;

  /* Used to create a "player's up" vector */
  PVector up;

  /**
   * Drawn in list order each frame before the physics world, so bodies paint over any billboard
   * they overlap.
   */
  ArrayList<Billboard> billboards;

  /* Convenience collection of walls, for use with Wall-specific functions */
  ArrayList<Wall> walls;
  
  /* State */
  boolean paused = false;
  /**
   * When true, Player.draw() overlays the climbed wall's box and the last grab contact with its
   * normal.
   */
  boolean debugDraw = false;
  /**
   * When true, clicks no longer reach the player and draw() prints the name and position of the
   * body under the cursor every frame.
   */
  boolean editMode = false;

  /**
   * Order matters here: Fisica.init() runs before any FWorld is built, and both lists must exist
   * before actuallyLoadScene(), because sceneStart() clears them rather than creating them.
   */
  public void setup() {
    size(1024, 768);
    smooth();

    Fisica.init(this);

    // Velocity starts at zero; aimPoint is overwritten from the mouse on every unpaused frame.
    input = new Input(
    new PVector(0, 0), 
    new PVector(mouseX, mouseY));

    // Reference direction for grab(): atan2(1, 0) = π/2 is subtracted from the contact normal's
    // angle to get the new rotation.
    up = new PVector(0, 1);

    billboards = new ArrayList<Billboard>();
    
    walls = new ArrayList<Wall>();

    sceneManager = new SceneManager();

    // edit the start level constant for debugging
    sceneManager.actuallyLoadScene(startLevel);
  } 

  /**
   * Scene update comes first so a finished load delay swaps world and player before
   * player.update() and world.step() touch them; while paused nothing moves, but everything is
   * still drawn.
   */
  public void draw() {
    background(33);
    
    if (!paused) {
      input.aimPoint.x = mouseX;
      input.aimPoint.y = mouseY;

      /* Monitor scene events */
      sceneManager.update();

      /* Run the player input polling */
      player.update();

      /* Apply the element velocities */
      world.step();
    }
    
    /* Render everything onscreen */
    for (Billboard b : billboards) {
      b.draw();
    }
    
    // World bodies are drawn after the billboards, so the billboards stay behind them.
    world.draw();

    // The player is drawn last so its aim line lies on top of the world.
    player.draw();
    
    
    if (editMode) {
      // getBody() returns the body under the point, or null over empty space, hence the check
      // below.
      FBody body = world.getBody(mouseX, mouseY);
      
      if (null != body) {
        println(body.getName() + " position: " + body.getX() + ", " + body.getY());
      }
    }
  }

  /* 
      Because Fisica is functioning like a game loop, it invokes this everytime 
      a contact is made
  */
  public void contactStarted(FContact contact) {

    // Fisica calls this from inside world.step(); the player may be either body of the pair, so
    // both are compared with the player field.
    FBody body1 = contact.getBody1();
    FBody body2 = contact.getBody2();
    
    FBody otherBody = null;
    // This local shadows the field and stays null unless one side of the contact is the player.
    Player player = null;
    
    if (this.player == body1) {
      player = this.player;
      otherBody = body2;
      
    } else if (this.player == body2) {
      player = this.player;
      otherBody = body1;
    }
    // instanceof is false for null, so this block runs only when the player was found on one side
    // of the contact.
    if (player instanceof Player && otherBody instanceof FBody) {
      if (WALL == otherBody.getGroupIndex()) {
        // grab() itself checks isGrabbable; the tutorial callback below still runs for every wall
        // touch, so ungrabbable walls also add to the grab count.
        player.grab((Wall)otherBody, contact);
        
        /* Tell the SceneManager about it so it can spawn billboards for
         * tutorial popups
         */
        sceneManager.tutorialWallGrabCallback();
        
      } else if (EXIT == otherBody.getGroupIndex()) {
        // Only the Exit constructor sets group EXIT among the bodies built here, so this cast
        // meets an Exit.
        Exit exit = (Exit)otherBody;
        
        // A destination of -1 marks the last exit, and PApplet.exit() ends the sketch.
        if (-1 == exit.destination) {
          exit();
          
        } else {
          /* If there's no loading delay, the transition looks jarring because
           * the player remains visible until the level loads. So vanish the
           * player first if there's a load delay.
           */
          sceneManager.loadScene(exit.destination);
          // loadScene() only schedules the swap about 1000 ms later, so the player is moved
          // offscreen at once to hide it during the wait.
          player.vanish();
        }
      }
    } 
  }

  /**
   * Only arms a launch; the launch itself happens in the next Player.update().
   */
  public void mousePressed() {
    if (!editMode) {
      player.mousePressed();
    }
  }

  /**
   * Each key writes one axis and leaves the other as it was, so pressing UP then RIGHT leaves
   * input.velocity at (5, -5).
   */
  public void keyPressed() {
    // CODED means an arrow key, identified by keyCode rather than key.
    if (CODED == key) {
      if (UP == keyCode) {
        input.velocity.y = -playerSpeed;
        
      } else if (DOWN == keyCode) {
        input.velocity.y = playerSpeed;
        
      } else if (LEFT == keyCode) {
        input.velocity.x = -playerSpeed;
        
      } else if (RIGHT == keyCode) {
        input.velocity.x = playerSpeed;
      }
      
    } else {
      if ('w' == key) {
        input.velocity.y = -playerSpeed;
        
      } else if ('s' == key) {
        input.velocity.y = playerSpeed;
        
      } else if ('a' == key) {
        input.velocity.x = -playerSpeed;
        
      } else if ('d' == key) {
        input.velocity.x = playerSpeed;
        
      } else if ('r' == key) {
        println("Player committed suicide");
        // Rebuilds the current scene at once, without the load delay that exits use.
        sceneManager.reloadScene();
        
      } else if ('p' == key) {
        // Toggling pause stops the updates and the physics step in draw() but not the drawing.
        paused = !paused;
        println("Game " + (paused ? "paused" : "unpaused"));
      }
    }
  }

  public void keyReleased() {
    /* Keep the velocity while one of the control keys is still held */
    boolean clearVelocity = true;
    // Only w, s, a and d are tested through key, so releasing an arrow key is never exempt; when
    // the velocity is cleared, both axes go to zero together.
    if (keyPressed) {
      clearVelocity = 
      !('w' == key || 's' == key || 'a' == key || 'd' == key);
    }
    
    if (clearVelocity) {
      input.velocity.x = 0;
      input.velocity.y = 0;
    }
  }

  /* Wrapper around the FBox primitive that provides GEO parameters */
  class Actor extends FBox {
    /**
     * Kept from the constructor so Wall bounds and the Player's wall snapping can compute
     * half-extents as size / 2.
     */
    PVector size;

    Actor(PVector size) {
      super(size.x, size.y);
      this.size = size;
    }
  }
  
  /**
   * Positioned image layer with a name and a visibility flag, drawn behind the physics world.
   */
  class Billboard {
    PImage image;
    PVector position;
    /**
     * Tutorial billboards start hidden and are switched on by SceneManager; a hidden one is
     * skipped in draw().
     */
    boolean isVisible;
    /**
     * SceneManager looks billboards up by this string, so it has to match one of its billboard_
     * names.
     */
    String name;
    
    Billboard(PImage image) {
      isVisible = true;
      this.image = image;
      position = new PVector(0, 0);
      name = "";
    }
    
    public void draw() {
      if (isVisible) {
        // pushMatrix/popMatrix keep the translate from shifting anything drawn after this
        // billboard.
        pushMatrix();
          translate(position.x, position.y);
          image(image,0,0);
        popMatrix();
      }
    }
  }

  class Exit extends Actor {
    
    /**
     * Scene number loaded when the player touches this exit; -1 makes contactStarted() quit
     * instead.
     */
    int destination = -1;
    
    Exit(PVector size) {
      super(size);
      setGroupIndex(EXIT);
      // Static so the exit stays in place when bodies hit it.
      setStatic(true);
    }
  }

  class Input {
    /**
     * Written by keyPressed/keyReleased and read as the climbing slide and the freefall turn
     * input.
     */
    PVector velocity;
    PVector aimPoint;

    Input(PVector velocity, PVector aimPoint) {
      this.velocity = velocity;
      this.aimPoint = aimPoint;
    }
  }

  /**
   * Player switches between two modes: in freefall it is a dynamic body that the horizontal keys
   * spin, and while climbing it is static and update() moves it by hand along climbingBody. grab()
   * enters climbing, and a click that passes the angle test launches it back into freefall.
   */
  class Player extends SpriteActor {
    /**
     * Starts in freefall so each scene's spawn velocity and spin take effect.
     */
    boolean isInFreefall = true;
    boolean applyImpulse = false;
    boolean vanish = false; // suicide, but for the sprite only
    
    /* Climbing state and debugging data */
    Wall climbingBody;
    /**
     * Kept only for the debug overlay in draw().
     */
    FContact debuggingContact;
    /**
     * Position before this frame's climbing move, restored when the move overlaps another wall or
     * leaves the climbed face.
     */
    PVector oldPosition;
    /**
     * Mouse minus player position, refreshed in draw() while climbing and used as the launch
     * velocity.
     */
    PVector lookVector;
    
    /* The next collision(s) data */
    Float newRotation;
    /**
     * Unit contact normal from the last grab; setFreefall() leaves it as is, so it outlives the
     * climb.
     */
    PVector newNormal;
    
    /**
     * Outcome of the last launch attempt's angle test.
     */
    boolean acceptableAngle = true;
    
    /**
     * millis() when the last launch fired; 0 means no spin is pending.
     */
    float lastImpulseMs = 0;
    
    final static float angularImpulseDelayMs = 50.f;

    /**
     * Which face of climbingBody the player sits on, chosen anew each climbing frame.
     */
    int orientation = o_UP;
    
    Player(PImage image) {
      super(image);
      setGroupIndex(PLAYER);
      setName("Player");

      // Bullet mode gives this fast body continuous collision, so it does not pass through the 10
      // px thin walls between steps.
      setBullet(true);

      oldPosition = new PVector(0, 0);
      lookVector  = new PVector(0, 0);
    }

    /**
     * Called once per unpaused frame by draw() before world.step(), so the static flag and
     * positions set here are what that step simulates.
     */
    public void update() {
      /* Static bodies claim their angle and resist changes to it regardless of
       * current angular velocity; freefall causes the player to turn freely and
       * allows the player to affect player rotation.
       * 
       * So: if climbing, static=true else false
       */
      setStatic(!isInFreefall);
      
      /* The newRotation is configured from the last collision, and is used to
       * set the angle of the player; this creates the effect of rising up a
       * wall or ceiling after a new climable down is struck.
       */
      if (null != newRotation) {
        // Applied once and then cleared, so the rotation snaps only on the frame after a grab.
        setRotation(newRotation);
        newRotation = null;
      }
      
      if (isInFreefall) {
        // While a launch spin is pending, steering is ignored; for a launch at millis 10000, the
        // first update after 10050 adds 45° of spin and resets the timer to 0.
        if (0 < lastImpulseMs) {
          if (angularImpulseDelayMs < (millis() - lastImpulseMs)) {
            adjustAngularVelocity(radians(45));
            lastImpulseMs = 0;
          }
          /* Permit no additional impulses while the thruster(s) are hot */
          
        } else if (0 != input.velocity.x) {
          /* Turn with the horizontal input while in freefall */
          adjustAngularVelocity(input.velocity.x * playerTurnSpeed);
        }
        
      } else {
        // Both fields are needed; right after vanish() climbingBody is null, so this block is
        // skipped.
        if ((null != newNormal) && (null != climbingBody)) {
          oldPosition.x = getX();
          oldPosition.y = getY();
          
          // The larger component of the normal picks vertical or horizontal and its sign picks the
          // face; ties go to UP or DOWN since those are tested first, so a normal of (0.6, -0.8)
          // gives UP.
          if ((0 > newNormal.y) && abs(newNormal.y) >= abs(newNormal.x)) {
            /* UP */
            orientation = o_UP;
            // Snaps onto the wall's face: for a wall centered at y 620 with height 10 and a player
            // 40 high, y = 620 - 5 - 20 = 595, while x slides by input.velocity.x.
            setPosition(getX() + input.velocity.x, climbingBody.getY() 
                - (climbingBody.size.y / 2) - (size.y / 2));
            
          } else if ((0 <= newNormal.y) && abs(newNormal.y) >= abs(newNormal.x)) {
            /* DOWN */
            orientation = o_DOWN;
            setPosition(getX() + input.velocity.x, climbingBody.getY() 
                + (climbingBody.size.y / 2) + (size.y / 2));
                
          } else if ((0 <= newNormal.x) && abs(newNormal.y) <= abs(newNormal.x)) {
            /* RIGHT */
            orientation = o_RIGHT;
            // The side faces also use size.y for the spacing, so the player's height sets its
            // distance from the wall in every orientation.
            setPosition(climbingBody.getX() + (climbingBody.size.x / 2) 
                + (size.y / 2), getY() + input.velocity.y);
            
          } else if ((0 > newNormal.x) && abs(newNormal.y) <= abs(newNormal.x)) {
            /* LEFT */
            orientation = o_LEFT;
            setPosition(climbingBody.getX() - (climbingBody.size.x / 2) 
                - (size.y / 2), getY() + input.velocity.y);
          }
          
          /* Test for collisions and don't allow contact during movement */
          for (Wall wall : walls) {
            // Box overlap with any wall other than the climbed one undoes this frame's move; the
            // climbed wall is excluded because the snapped player always touches it.
            if (wall.collidesWith(this) && !wall.equals(climbingBody)) {
              setPosition(oldPosition.x, oldPosition.y);
            }
          }
          
          // Moving past the end of the face undoes the move, so the player stops at the edge
          // instead of sliding off.
          if (climbingBody.hasFallenOff(this)) {
            setPosition(oldPosition.x, oldPosition.y);
          }

          if (applyImpulse) {
            // An angle under 90° means the aim has a positive part along the normal: with normal
            // (0, -1), aiming straight up gives 0° and launches, while aiming down gives 180° and
            // is refused, leaving applyImpulse set so the launch fires later, once the aim moves
            // into the allowed half.
            if (PVector.angleBetween(newNormal, lookVector) < radians(90)) {
              acceptableAngle = true;
              lastImpulseMs = millis();
              
              /* Set freefalling to true, but the impulse doesn't begin until
               * update() is invoked... 50ms or so later...
               */
              setFreefall(true);

              /* This is where the velocity adjust takes place... the turn 
                 animation begins 50ms later in update() 
               */
              adjustVelocity(lookVector.x, lookVector.y);
              applyImpulse = false;
              
              // Cleared so a stale aim is not reused before draw() measures it again.
              lookVector.x = 0;
              lookVector.y = 0;
              
            } else {
              acceptableAngle = false;
            }
          }
        }
        
        // Reached because vanish() switched off freefall; the player is pushed to (-width,
        // -height) every frame until the next scene replaces it.
        if (vanish) {
          setPosition(-width, -height);
        }
      }
    }

    /**
     * While climbing, draws the aim line, white when a click would launch and red when the angle
     * test would refuse it.
     */
    public void draw() {
      if (!isInFreefall && !vanish) {
        // lookVector is set here, so the launch in the next update() uses the aim from this draw.
        lookVector.x = mouseX - getX();
        lookVector.y = mouseY - getY();
        stroke(255);
        if ((null != newNormal) && 
            radians(90) <= PVector.angleBetween(newNormal, lookVector)) {
          stroke(255, 0, 0);
        }
        line(getX(), getY(), mouseX, mouseY);
      }

      if (debugDraw) {
        if (null != climbingBody) {
          fill(255, 0, 0);
          // CENTER matches Fisica's center-based positions; the mode stays set for any later
          // rect() calls.
          rectMode(CENTER);
          rect(climbingBody.getX(), climbingBody.getY(), 
              climbingBody.size.x, climbingBody.size.y);
        }
      
        if (null != debuggingContact) {
          ellipse(debuggingContact.getX(), debuggingContact.getY(), 10, 10);
          line(debuggingContact.getX(), debuggingContact.getY(), 
               debuggingContact.getX() + debuggingContact.getNormalX(), 
               debuggingContact.getY() + debuggingContact.getNormalY());
        }
      }
    } 
    
    public void vanish() {
      // Switching off freefall sends update() through its climbing branch, where the vanish flag
      // is handled.
      setFreefall(false);
      vanish = true;
    }
    
    public void toggleFreefall() {
      setFreefall(!(isInFreefall));
    }
    
    /**
     * Every switch, in either direction, zeroes both velocities and drops the climb and any armed
     * launch; newNormal, newRotation and lastImpulseMs are left as they are.
     */
    public void setFreefall(boolean isInFreefall) {
      this.isInFreefall = isInFreefall;

      setAngularVelocity(0);
      setVelocity(0, 0);
      /* Clear the state */
      climbingBody = null;
      debuggingContact = null;
      applyImpulse = false;
    }
    
    /* Called by contactStarted() when the player touches a wall */
    public void grab(Wall body, FContact contact) {
      // Ungrabbable walls are ignored here, so the player just bounces off them.
      if (body.isGrabbable) {
        setFreefall(false);
        climbingBody = body;
        newNormal = new PVector(contact.getNormalX(), contact.getNormalY());
        // Normalised so the component tests in update() and the angle test compare directions
        // only.
        newNormal.normalize();
        // For a normal of (0, -1): atan2(-1, 0) - atan2(1, 0) = -π/2 - π/2 = -π; for (1, 0): 0 -
        // π/2 = -π/2.
        newRotation = atan2(newNormal.y, newNormal.x) - atan2(up.y, up.x);
        debuggingContact = contact;
      }
    }

    public void mousePressed() {
      // Clicks during freefall are dropped, so a launch can only be armed while climbing.
      if (!isInFreefall) {
        applyImpulse = true;
      }
    }
  }
  
/**
 * SceneManager builds each scene by number, delays exit-triggered loads by loadDelayDurationMs,
 * and runs the timed scene-1 tutorial popups, all from update() once per frame.
 */
class SceneManager {
  
  /**
   * Number of the last scene built; reloadScene() and the per-scene logic in update() key on it.
   */
  int currentScene = 0;
  int nextScene = 0;
  int numberOfWallGrabs = 0;
  /**
   * millis() when the last tutorial billboard was shown; the next one waits
   * tutorialPopupIntervalMs after it.
   */
  float lastTutorialPopupMs = 0;
  float tutorialPopupIntervalMs = 5000;
  /**
   * 0 means no load is pending; otherwise the millis() at which loadScene() was called.
   */
  float loadDelayStartMs = 0;
  float loadDelayDurationMs = 1000;
  /**
   * These names also serve as image file base names, as in climbControls + ".png".
   */
  final static String billboard_climbControls = "climbControls";
  final static String billboard_additionalControls = "additionalControls";
  final static String billboard_exit = "exitTutorial";
  final static String billboard_theEnd = "theEnd";
  
  /**
   * Name of the billboard queued to appear next, or null when none is queued.
   */
  String nextBillboardName;
  
  public void reloadScene() {
    // Loads at once, skipping the delay.
    actuallyLoadScene(currentScene);
  }
  
  /* Schedules a scene load; update() calls actuallyLoadScene() after the
   * load delay
   */
  public void loadScene(int scene) {
    // A second call before the delay ends restarts the timer and replaces the target scene.
    loadDelayStartMs = millis();
    nextScene = scene;
  }
  
  /* Called by setup(), by update() after the load delay, or by reloadScene().
   * You don't usually call this yourself. If trying to actually *load* a
   * scene, use loadScene().
   */
  public void actuallyLoadScene(int scene) {
    // Each case calls sceneStart() first, then adds every Wall to both world and walls (the list
    // Player.update() checks for overlaps), adds exits only to the world, and creates the player
    // last.
    switch (scene) {
      case 1: 
        sceneStart();

        world.setGravity(0, 0);
        // Scene 1 keeps the world edges that setEdges() creates as extra bounds; later scenes
        // remove them.
        world.setEdges();
        // Stops Fisica from letting the mouse drag bodies, so clicks are left for the player's
        // launch.
        world.setGrabbable(false);
        world.setEdgesFriction(0);

        Billboard climbControlsBillboard = new Billboard(loadImage(billboard_climbControls + ".png"));
        climbControlsBillboard.position.x = 100;
        climbControlsBillboard.position.y = 300;
        climbControlsBillboard.name = billboard_climbControls;
        climbControlsBillboard.isVisible = false;
        billboards.add(climbControlsBillboard);
        
        Billboard additionalControlsBillboard = new Billboard(loadImage(billboard_additionalControls + ".png"));
        additionalControlsBillboard.position.x = 300;
        additionalControlsBillboard.position.y = 300;
        additionalControlsBillboard.name = billboard_additionalControls;
        additionalControlsBillboard.isVisible = false;
        billboards.add(additionalControlsBillboard);

        Billboard exitTutorialBillboard = new Billboard(loadImage(billboard_exit + ".png"));
        exitTutorialBillboard.position.x = 755;
        exitTutorialBillboard.position.y = 229;
        exitTutorialBillboard.name = billboard_exit;
        exitTutorialBillboard.isVisible = false;
        billboards.add(exitTutorialBillboard);

        // A plain FBox with group FREEBODY; contactStarted() ignores it, so it only bounces
        // around; map(1, 0, 1, 60, 255) gives a red of 255.
        FBox freebody = new FBox(25, 25);
        freebody.setGroupIndex(FREEBODY);
        freebody.setName("Freebody1");
        freebody.setPosition(width/2, height/2);
        freebody.setRestitution(0.8f);
        freebody.setVelocity(-10, 10);
        freebody.setAngularVelocity(radians(45));
        freebody.setDamping(0);
        freebody.setNoStroke();
        freebody.setFill(map(1, 0, 1, 60, 255), 80, 120);
        world.add(freebody);
        
        // Left wall  
        Wall wall = new Wall(new PVector(50, height));
        wall.setName("LeftWall");
        wall.setFill(184, 219, 250);
        wall.setPosition(0, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Right wall
        wall = new Wall(new PVector(10, height));
        wall.setName("RightWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Top wall
        wall = new Wall(new PVector(width, height/2));
        wall.setName("TopWall");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(width/2, 0);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Bottom wall
        wall = new Wall(new PVector(width, height/2));
        wall.setName("BottomWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width/2, height);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Spawns moving upward at (0, -100) with some spin, starting in freefall.
        player = new Player(loadImage("robot1.png"));
        player.setPosition(80, 300);
        player.setDensity(1);
        player.setRestitution(1);
        player.setDamping(0);
        player.setAngularDamping(.1f);
        player.setVelocity(0, -100);
        player.setAngularVelocity(radians(30));
        world.add(player);
        break;
      
      case 2: 
        sceneStart();
        
        world.setGravity(0, 0);
        world.setEdges();
        // The edges are made and then removed, leaving the Wall bodies as the only bounds.
        world.remove(world.left);
        world.remove(world.right);
        world.remove(world.top);
        world.remove(world.bottom);
        world.setGrabbable(false);
        world.setEdgesFriction(0);

        // Left wall
        wall = new Wall(new PVector(10, height));
        wall.setName("LeftWall");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(0, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Right wall
        wall = new Wall(new PVector(10, height));
        wall.setName("RightWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Top wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("TopWall");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(width/2, 0);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Bottom wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("BottomWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width/2, height);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Center column
        wall = new Wall(new PVector(900, 300));
        wall.setName("CenterDivider");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(455, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // first obstacle
        wall = new Wall(new PVector(200, 100));
        wall.setName("Obstacle1");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(219, 184);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // second obstacle
        wall = new Wall(new PVector(200, 100));
        wall.setName("Obstacle2");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(510, 55);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // third obstacle
        wall = new Wall(new PVector(200, 100));
        wall.setName("Obstacle3");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(815, 184);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // fourth obstacle
        wall = new Wall(new PVector(200, 100));
        wall.setName("Obstacle4");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(510, 584);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Center barrier against exit
        wall = new Wall(new PVector(10, 300));
        wall.setName("CenterDividerRightBarrier");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(910, 384);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        wall = new Wall(new PVector(910, 10));
        wall.setName("CenterDividerCenterBarrier");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(451, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
 
        // Exit
        Exit exit = new Exit(new PVector(50, 50));
        exit.setName("Exit");
        // Touching this exit schedules scene 3.
        exit.destination = 3;
        exit.setFill(0, 255, 0);
        exit.setPosition(76, 700);
        exit.setDensity(200);
        exit.setRestitution(0.8f);
        exit.setDamping(0);
        exit.setAngularDamping(0);
        exit.setNoStroke();
        world.add(exit);
        
        player = new Player(loadImage("robot1.png"));
        player.setPosition(35, 124);
        player.setDensity(1);
        player.setRestitution(1);
        player.setDamping(0);
        player.setAngularDamping(.1f);
        player.setVelocity(0, 100);
        player.setRotation(radians(150));
        player.setAngularVelocity(radians(30));
        world.add(player);
        break;
      
      case 3: 
        sceneStart();
        
        world.setGravity(0, 0);
        world.setEdges();
        world.remove(world.left);
        world.remove(world.right);
        world.remove(world.top);
        world.remove(world.bottom);
        world.setGrabbable(false);
        world.setEdgesFriction(0);
        
        // For index 0, 1, 2 map() spreads x to 40, 512 and 984, x velocity to 10, 0 and -10 and
        // red to 60, 157.5 and 255.
        final int level3FreeBodyCount = 3;
        for (int freebodyIndex=0; freebodyIndex<level3FreeBodyCount; ++freebodyIndex) {
          freebody = new FBox(25, 25);
          freebody.setGroupIndex(FREEBODY);
          freebody.setName("Freebody" + freebodyIndex);
          freebody.setPosition(map(freebodyIndex, 0, level3FreeBodyCount - 1, 40, width - 40), height/6);
          freebody.setVelocity(map(freebodyIndex, 0, level3FreeBodyCount - 1, 10, -10), 10);
          freebody.setAngularVelocity(radians(10));
          freebody.setRestitution(0.8f);
          freebody.setDamping(0);
          freebody.setNoStroke();
          freebody.setFill(map(freebodyIndex, 0, level3FreeBodyCount - 1, 60, 255), 80, 120);
          world.add(freebody);
        }
        
        // second obstacle
        wall = new Wall(new PVector(200, 200));
        wall.setName("Wall2");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(800, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // first obstacle
        wall = new Wall(new PVector(400, 400));
        // No isGrabbable line, so this block keeps the default and can be climbed.
        wall.setName("Wall1");
        wall.setPosition(width/2, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        wall.setFill(184, 219, 250);
        world.add(wall);
        walls.add(wall);
        
        // Left wall  
        wall = new Wall(new PVector(10, height));
        wall.setName("LeftWall");
        wall.setFill(184, 219, 250);
        wall.setPosition(0, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Right wall
        wall = new Wall(new PVector(10, height));
        wall.setName("RightWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Top wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("TopWall");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(width/2, 0);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Bottom wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("BottomWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width/2, height);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Exit
        exit = new Exit(new PVector(50, 50));
        exit.setName("Exit");
        // Touching this exit schedules scene 4.
        exit.destination = 4;
        exit.setFill(0, 255, 0);
        exit.setPosition(882, 385);
        exit.setDensity(200);
        exit.setRestitution(0.8f);
        exit.setDamping(0);
        exit.setAngularDamping(0);
        exit.setNoStroke();
        world.add(exit);
        
        player = new Player(loadImage("robot1.png"));
        player.setPosition(40, 300);
        player.setDensity(1);
        player.setRestitution(1);
        player.setDamping(0);
        player.setAngularDamping(.1f);
        player.setVelocity(100, 0);
        player.setAngularVelocity(radians(30));
        world.add(player);
        break;
      
      case 4: 
        sceneStart();
        
        world.setGravity(0, 0);
        world.setEdges();
        world.remove(world.left);
        world.remove(world.right);
        world.remove(world.top);
        world.remove(world.bottom);
        world.setGrabbable(false);
        world.setEdgesFriction(0);
        
        // Left wall  
        wall = new Wall(new PVector(10, height));
        wall.setName("LeftWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(0, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Right wall
        wall = new Wall(new PVector(10, height));
        wall.setName("RightWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Top wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("TopWall");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(width/2, 0);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Bottom wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("BottomWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width/2, height);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Room outer wall left
        wall = new Wall(new PVector(10, 500));
        wall.setName("RoomOuterWallLeft");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(122, 375);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Room outer wall right
        wall = new Wall(new PVector(10, 500));
        wall.setName("RoomOuterWallRight");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(912, 375);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Room outer wall top
        wall = new Wall(new PVector(800, 10));
        wall.setName("RoomOuterWallTop");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(517, 120);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Room bottom left grip
        wall = new Wall(new PVector(300, 10));
        wall.setName("RoomOuterWallBottomLeft");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(277, 620);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Inner room bottom left
        wall = new Wall(new PVector(300, 10));
        wall.setName("RoomInnerWallBottomLeft");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(277, 560);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Outer room bottom left - fill hole
        wall = new Wall(new PVector(300, 50));
        wall.setName("RoomOuterWallBottomLeftFill");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(277, 590);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Room bottom right grip
        wall = new Wall(new PVector(300, 10));
        wall.setName("RoomOuterWallBottomRight");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(757, 620);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Room bottom right grip fill
        wall = new Wall(new PVector(300, 50));
        wall.setName("RoomOuterWallBottomRightFill");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(757, 590);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Inner room bottom right
        wall = new Wall(new PVector(300, 10));
        wall.setName("RoomInnerWallBottomRight");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(757, 560);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // inner bottom wall
        wall = new Wall(new PVector(600, 75));
        wall.setName("InnerWallBottom");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(517, 425);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Inner room left wall
        wall = new Wall(new PVector(200, 200));
        wall.setName("InnerRoomLeftWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(317, 325);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Inner room right wall
        wall = new Wall(new PVector(200, 200));
        wall.setName("InnerRoomRightWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(717, 325);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Inner room top left wall
        wall = new Wall(new PVector(200, 10));
        wall.setName("InnerRoomLeftWallTop");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(317, 220);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Inner room top right wall
        wall = new Wall(new PVector(200, 10));
        wall.setName("InnerRoomRightWallTop");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(717, 220);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Exit
        exit = new Exit(new PVector(50, 50));
        exit.setName("Exit");
        // Touching this exit schedules scene 5.
        exit.destination = 5;
        exit.setFill(0, 255, 0);
        exit.setPosition(517, 313);
        exit.setDensity(200);
        exit.setRestitution(0.8f);
        exit.setDamping(0);
        exit.setAngularDamping(0);
        exit.setNoStroke();
        world.add(exit);
        
        player = new Player(loadImage("robot1.png"));
        player.setPosition(35, 124);
        player.setDensity(1);
        player.setRestitution(1);
        player.setDamping(0);
        player.setAngularDamping(.1f);
        player.setVelocity(0, -100);
        player.setRotation(radians(150));
        player.setAngularVelocity(radians(30));
        world.add(player);
        break;
        
        case 5: // Final scene, with gravity
        sceneStart();
        
        // The only scene with gravity, a constant (0, -300) applied to every dynamic body,
        // including the free body and the player.
        world.setGravity(0, -300);
        world.setEdges();
        world.remove(world.left);
        world.remove(world.right);
        world.remove(world.top);
        world.remove(world.bottom);
        world.setGrabbable(false); // single global grabbable property
        world.setEdgesFriction(0);
        
        // Add billboard
        Billboard billboard = new Billboard(loadImage(billboard_theEnd + ".png"));
        billboard.position.x = 10;
        billboard.position.y = 550;
        billboard.name = billboard_theEnd;
        billboard.isVisible = true;
        billboards.add(billboard);
        
        freebody = new FBox(25, 25);
        freebody.setGroupIndex(FREEBODY);
        freebody.setName("Freebody1");
        freebody.setPosition(884, 258);
        freebody.setRestitution(0.8f);
        freebody.setDamping(0);
        freebody.setNoStroke();
        freebody.setFill(map(1, 0, 1, 60, 255), 80, 120);
        world.add(freebody);
        
        // Second obstacle
        wall = new Wall(new PVector(200, 200));
        wall.setName("Wall2");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(800, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // First obstacle
        wall = new Wall(new PVector(400, 400));
        wall.setName("Wall1");
        wall.setPosition(width/2, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        wall.setFill(184, 219, 250);
        world.add(wall);
        walls.add(wall);
        
        // Left wall  
        wall = new Wall(new PVector(10, height));
        wall.setName("LeftWall");
        wall.setFill(184, 219, 250);
        wall.setPosition(0, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Right wall
        wall = new Wall(new PVector(10, height));
        wall.setName("RightWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width, height/2);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);

        // Top wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("TopWall");
        wall.isGrabbable = true;
        wall.setFill(184, 219, 250);
        wall.setPosition(width/2, 0);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Bottom wall
        wall = new Wall(new PVector(width, 10));
        wall.setName("BottomWall");
        wall.isGrabbable = false;
        wall.setFill(66);
        wall.setPosition(width/2, height);
        wall.setDensity(200);
        wall.setRestitution(0.8f);
        wall.setDamping(0);
        wall.setAngularDamping(0);
        wall.setNoStroke();
        world.add(wall);
        walls.add(wall);
        
        // Ungrabbable block above the exit
        Wall exitBottomObstacle = new Wall(new PVector(120, 50));
        exitBottomObstacle.setName("ExitBottomObstacle");
        exitBottomObstacle.isGrabbable = false;
        exitBottomObstacle.setFill(66);
        exitBottomObstacle.setPosition(959, 309);
        exitBottomObstacle.setDensity(200);
        exitBottomObstacle.setRestitution(0.8f);
        exitBottomObstacle.setDamping(0);
        exitBottomObstacle.setAngularDamping(0);
        exitBottomObstacle.setNoStroke();
        world.add(exitBottomObstacle);
        walls.add(exitBottomObstacle);
        
        // Exit
        exit = new Exit(new PVector(119, 50));
        exit.setName("Exit");
        // Marks the final exit: contactStarted() quits instead of loading.
        exit.destination = -1;
        exit.setFill(0, 255, 0);
        exit.setPosition(959, 359);
        exit.setDensity(200);
        exit.setRestitution(0.8f);
        exit.setDamping(0);
        exit.setAngularDamping(0);
        exit.setNoStroke();
        world.add(exit);
        
        player = new Player(loadImage("robot1.png"));
        player.setPosition(40, 300);
        player.setDensity(1);
        player.setRestitution(0.8f);
        player.setDamping(0);
        player.setAngularDamping(.1f);
        player.setVelocity(100, 0);
        player.setAngularVelocity(radians(30));
        world.add(player);
        break;
      
      
      default:
        println("Can't load scene " + scene + " since it doesn't exist.");
        // Unknown numbers skip sceneStart(), so the current world and player stay and currentScene
        // does not change.
        scene = currentScene;
    }
    
    currentScene = scene;
  }
  
  /**
   * The old world is dropped rather than cleared, so each case must set gravity and edges again.
   * The grab count and the pending popup reset so the tutorial restarts on reload.
   */
  public void sceneStart() {
    // Clearing the shared lists here, not in each case, keeps the old scene's walls out of
    // Player.update()'s overlap test and the old billboards off the screen.
    billboards.clear();
    walls.clear();
    world = new FWorld();
    
    numberOfWallGrabs = 0;
    nextBillboardName = null;
  }
  
  /* Will be invoked by draw(), once per frame, automatically. */
  public void update() {
    // Only scene 1 has tutorial logic; other scenes go straight to the load-delay check.
    switch (currentScene) {
      case 1: 
        // With a billboard shown at millis 20000, the next one appears on the first frame after
        // 25000.
        if ((null != nextBillboardName) && 
             (tutorialPopupIntervalMs < (millis() - lastTutorialPopupMs))) {
          boolean billboardChanged = false;
          
          for (Billboard billboard : billboards) {
            if (billboard.name.equals(nextBillboardName)) {
              billboard.isVisible = true;
              billboardChanged = true;
              
              // The chain runs climbControls, then additionalControls, then exitTutorial, then
              // nothing.
              if (billboard.name.equals(billboard_additionalControls)) {
                nextBillboardName = billboard_exit;
                
              } else if (billboard.name.equals(billboard_exit)) {
                /* Add the exit once the last tutorial billboard is shown */
                Exit exit = new Exit(new PVector(50, 50));
                exit.setName("Exit");
                exit.destination = 2;
                exit.setFill(0, 255, 0);
                exit.setPosition(832, 385);
                exit.setDensity(200);
                exit.setRestitution(0.8f);
                exit.setDamping(0);
                exit.setAngularDamping(0);
                exit.setNoStroke();
                world.add(exit);
                nextBillboardName = null;
                
              } else {
                nextBillboardName = null;
              }
              // At most one billboard is revealed per call.
              break;
            }
          }
          
          // The timer moves only when a billboard was found; a queued name missing from the list
          // stays pending.
          if (billboardChanged) {
            lastTutorialPopupMs = millis();
          }
        }     
        break;
    }
    
    /* If an event is pending, evaluate load delay */
    if ((0 < loadDelayStartMs) && 
        (loadDelayDurationMs < (millis() - loadDelayStartMs))) {
      // Reset before loading so the load fires once; loadScene() at millis 12000 loads on the
      // first frame after 13000.
      loadDelayStartMs = 0;
      actuallyLoadScene(nextScene);
    }
  }
  
  public void tutorialWallGrabCallback() {
    // Counts every wall contact in any scene; sceneStart() resets it on each load.
    ++numberOfWallGrabs;
    
    switch (currentScene) {
      case 1: 
        // Only the first grab in scene 1 does anything: it reveals climbControls and queues
        // additionalControls.
        switch (numberOfWallGrabs) {
          case 1:
            for (Billboard billboard : billboards) {
              if (billboard.name.equals(billboard_climbControls)) {
                billboard.isVisible = true;
                lastTutorialPopupMs = millis();
                nextBillboardName = billboard_additionalControls;
              }
            }
            break;
        }
        break;
    }
  }
}
  
  /* Actor sized to and drawn with an image */
  class SpriteActor extends Actor {
    SpriteActor(PImage image) {
      // The body is sized to the image's pixel dimensions, so the sprite and the collision box
      // match.
      super(new PVector(image.width, image.height));
      super.attachImage(image); 
    }
  }
  
  class Wall extends Actor {
    /**
     * Default true; scenes set false for the dark walls the player cannot latch onto.
     */
    boolean isGrabbable = true;
    
    Wall(PVector size) {
      super(size);
      setGroupIndex(WALL);
      // Static so walls stay put when the player or free bodies hit them.
      setStatic(true);
    }
    
    public boolean collidesWith(Actor actor) {
      // Axis-aligned test that ignores both bodies' rotation; touching edges count as overlap,
      // since a wall spanning x 95 to 105 and an actor spanning 105 to 115 pass every check.
      float actorMinX = actor.getX() - (actor.size.x / 2);
      float actorMaxX = actor.getX() + (actor.size.x / 2);
      float actorMinY = actor.getY() - (actor.size.y / 2);
      float actorMaxY = actor.getY() + (actor.size.y / 2);
      
      return !((getMinX() > actorMaxX) || 
              (getMaxX() < actorMinX) || 
              (getMinY() > actorMaxY) ||
              (getMaxY() < actorMinY));
    }
    
    public float getMinX() {
      // The bound helpers are center ± half-size along one axis, with no rotation taken into
      // account.
      return getX() - (size.x / 2);
    }
    
    public float getMaxX() {
      return getX() + (size.x / 2);
    }
    
    public float getMinY() {
      return getY() - (size.y / 2);
    }
    
    public float getMaxY() {
      return getY() + (size.y / 2);
    }
    
    public boolean hasFallenOff(Player player) {
      // Only the player's center is checked against the face's extent; on a wall spanning x 127 to
      // 427, a top-climbing player at x 430 counts as fallen off.
      if ((o_UP == player.orientation) || (o_DOWN == player.orientation)) {
        if ((getMinX() > player.getX()) ||
            (getMaxX() < player.getX())) {
          return true;
        }
      } else if ((o_LEFT == player.orientation) || (o_RIGHT == player.orientation)) {
        if ((getMinY() > player.getY()) ||
            (getMaxY() < player.getY())) {
          return true;
        }
      }
      return false;
    }
  }

  /* Application main */
  static public void main(String args[]) {
    // Starts the sketch full-screen in present mode with a grey surround and no stop button; the
    // last argument has to be this class's name.
    PApplet.main(
            new String[] {"--present", "--bgcolor=#666666",
            "--hide-stop", "Drift"});
  }
}
