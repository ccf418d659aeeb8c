/*
 * Moves and draws the player's runner for a timed-key track game. step() adopts the state queued
 * by setState(), moves the runner through update() and advance(), and picks the frame, mirror
 * transform and draw point. render() then passes these to SpriteManager together with hair and
 * cloth overlays. advance() walks speed pixels along TileMap.trackPoints, or along offset loop and
 * exit points while bonusMode is set, and each point passed supplies the next state. handleKey()
 * feeds judgeKey(), which grades timing against the current enemy or target and sets speed,
 * rating, combo and scores in GameWorld, while a separate intro mode runs through initPosition(),
 * updateIntro(), handleMenuKey() and drawFrame().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Player extends Entity {
   /**
    * Shared by every Player because it is static, and setupStage does not reset it. judgeKey sets
    * it to 10, 9 or 8 for graded hits and back to 5 for misses. advance moves that many pixels per
    * call, and a value of 8 or more turns on the speed particles in step and the trail in advance.
    */
   public static short speed = 5;
   /**
    * Walking direction for intro state 0: updateIntro subtracts 8 from x when true and adds 8 when
    * false, and handleMenuKey sets it before starting the walk.
    */
   public boolean movingLeft = false;
   /**
    * Character index 0, 1 or 2. It picks the overlay set in render, the stages that give a drop
    * count in advance, and the score total that drawScorePanel adds to.
    */
   public byte character = 0;
   /**
    * Depth passed with the body sprite in render and with every part in drawFrame. Being static,
    * it is shared by all players. It is 30 normally, drops to 7 at loop step 100, and returns to
    * 30 when the loop ends or setupStage runs.
    */
   public static short spriteDepth = 30;
   /**
    * Depth passed with the speed particles in step: 29 normally, and 2 from loop step 100 until
    * the loop ends.
    */
   public byte particleDepth = 29;
   /**
    * Set by each constructor call. Because it is static, advance and the state 43 handler use the
    * world of the most recently built Player.
    */
   public static GameWorld world;
   /**
    * Clip rectangles {x, y, width, height} indexed by frame. step reloads it at tick 0 with nine
    * standing rows for states 0 and 24 and twelve running rows otherwise, so frame must stay below
    * the row count of the sheet in use.
    */
   public static short[][] bodyFrames;
   /**
    * Intro clip rectangles, filled by initPosition. drawFrame reads them, so initPosition must run
    * before any intro drawing.
    */
   public static short[][] miniFrames;
   /**
    * State queued by setState. When it differs from state, step and updateIntro copy it in and
    * clear tick.
    */
   public static byte nextState;
   /**
    * Screen point of the body for this step. step rebuilds it from zero, and render and every
    * overlay method read it.
    */
   public int drawX;
   public int drawY;
   /**
    * When true, step and handleKey return at once, so the runner neither moves nor reacts to keys;
    * setupStage clears it.
    */
   public static boolean frozen = false;
   /**
    * Image index for the body. render sets 60 in states 0 and 24 and 61 otherwise, matching the
    * two sheets step loads into bodyFrames.
    */
   public byte bodyImage = 0;
   /**
    * Transform code 0 to 3 passed with the body and the overlays. step sets it per state, and the
    * overlay methods pick their x offset by whether it is 1 or 3 and their y offset by whether it
    * is 2 or 3.
    */
   public byte transform = 0;
   /**
    * Standing cloth variant for character 1. drawStandCloth maps 0 to 4 onto images 71 to 75 and
    * any other value onto image 0; accessoryB does the same for character 2.
    */
   public byte accessoryA;
   public byte accessoryB;
   /**
    * True while the runner is in the loop section. State 43 sets it when its short sequence ends,
    * and advance clears it once loopStep passes 101. It switches judgeKey from enemies to targets,
    * and advance from track points to loop and exit points.
    */
   public boolean bonusMode = false;
   /**
    * Position within the loop: 1 on entry, 2 to 95 around the loop points, and 96 to 101 on the
    * exit points. advance resets it to 0 once it passes 101.
    */
   public int loopStep = 0;
   /**
    * Makes world.animStart grow once per loop, at loop step 98. It is cleared again when the loop
    * ends.
    */
   public boolean lapCounted;
   /**
    * Stops state 23 from emitting its particles at ticks 10 and 20 more than once per stage.
    */
   public boolean celebrated = false;
   /**
    * While this is set and the runner is outside bonus mode, step emits one trail particle per
    * step. trailTimer counts these and clears the flag after 10.
    */
   public boolean trailActive;
   public byte trailTimer;
   /**
    * Limits the two launch particles of states 3, 42 and 44 to the first such entry in a stage;
    * setupStage clears it.
    */
   public boolean launchDone = false;
   /**
    * Droplet fall distance in drawDrop, grown by 15 per call while falling and zeroed when the
    * splash ends.
    */
   public byte dropOffset;
   /**
    * Set when a drop should be shown: by advance when a loop ends, by judgeKey for a type-5 note,
    * and by drawDrop itself between repeats. drawDrop clears it when a drop finishes and no repeat
    * is due.
    */
   public boolean dropQueued;
   /**
    * Spout frame in drawDrop. It is -1 when idle, counts up to 5 and is held there.
    */
   public byte dropFrame = -1;
   /**
    * True from spout frame 3 until the droplet reaches the meter surface.
    */
   public boolean dropping = false;
   /**
    * Splash frame. It stays -1 until the droplet lands, then counts up once per call until 6,
    * where the drop resets.
    */
   public byte splashFrame = -1;
   public boolean landed = false;
   /**
    * multiDrop, dropTarget and dropCount repeat the drop animation: each finished drop with
    * dropCount below dropTarget raises dropCount and sets dropQueued again. For example,
    * dropTarget 5 runs drops with dropCount 0 to 5, six in all, before all three fields are
    * cleared.
    */
   public boolean multiDrop;
   public byte dropTarget;
   public byte dropCount;
   /**
    * Best-grade limit on a note's frameStep in judgeKey. With 2, frameStep 0 to 2 earns the best
    * grade, 3, 4 and 5 earn the lower grades, and anything above 5 with the right key is a miss.
    */
   public byte timingWindow = 2;
   /**
    * Spark positions {x, y}, rebuilt on each drawSparks call with one array per direction: 5
    * sparks to the left and 6 in each of the other four directions.
    */
   public static int[][] sparksLeft = new int[5][2];
   public static int[][] sparksUpLeft = new int[6][2];
   public static int[][] sparksUp = new int[6][2];
   public static int[][] sparksUpRight = new int[6][2];
   public static int[][] sparksRight = new int[6][2];
   /**
    * Side length of each spark square: 10 after resetSparks, then 11 minus sparkTick, down to 1.
    */
   public static byte sparkSize = 10;
   /**
    * Accumulated horizontal spread and rise of the spark burst. On every call, drawSparks adds 6
    * to sparkSpreadRight and subtracts 4 from the other two.
    */
   public static short sparkSpreadRight;
   public static short sparkSpreadLeft;
   public static short sparkRise;
   /**
    * Counts drawSparks calls; the 15th call ends the burst instead of drawing.
    */
   public byte sparkTick = 0;
   public boolean sparksDone = false;
   /**
    * Score shown by drawScorePanel. It counts up by 10000 per frame and is then set to
    * pendingScore.
    */
   public int shownScore = 0;
   /**
    * Static count of passed results. drawScorePanel raises it on the call that ends the panel, if
    * requiredScore was reached.
    */
   public static byte passCount = 0;
   /**
    * One flag per stage 0 to 5, so that drawScorePanel raises MainCanvas.profileStage at most once
    * for each stage.
    */
   public boolean countedStage0 = false;
   public boolean countedStage1 = false;
   public boolean countedStage2 = false;
   public boolean countedStage3 = false;
   public boolean countedStage4 = false;
   public boolean countedStage5 = false;
   /**
    * ratingSpeed, ratingVisible and ratingTick drive the rating popup in drawRating; beginDrop
    * shows the popup and clears the speed and tick.
    */
   public byte ratingSpeed;
   public boolean ratingVisible;
   public byte ratingTick;
   /**
    * Row of ratingFrames drawn by drawRating, from 0 to 8. Rows 3, 2, 1 and 0 are graded hits from
    * best down, 6 is a late miss, 4 a wrong key, 5 a note already in state 41, and 7 or 8 the
    * collision in update.
    */
   public byte rating;
   /**
    * Kind of the key being judged; it is -1 between presses.
    */
   public byte pressedKey = -1;

   /**
    * Only stores the world. Position and frames come from setupStage or initPosition, which must
    * run before step or updateIntro.
    */
   public Player(GameWorld gameWorld) {
      world = gameWorld;
   }

   /**
    * Prepares the runner for a stage: it clears the per-stage flags and counters, restores the
    * depths and the standing sheet, and sets the start point for stages 0 to 8. Any other stage
    * keeps the current x and y. speed, character, the accessory bytes, the countedStage flags and
    * passCount are left as they are.
    */
   public final void setupStage(int stage) {
      spriteDepth = 30;
      resetSparks();
      particleDepth = 29;
      // Setting both state and nextState means step sees no change, so tick stays 0 for the first
      // frame of state 0.
      state = 0;
      nextState = 0;
      transform = 0;
      frame = 0;
      sparksDone = false;
      ratingVisible = false;
      trailTimer = 0;
      movingLeft = false;
      dropTarget = 0;
      dropCount = 0;
      multiDrop = false;
      dropOffset = 0;
      shownScore = 0;
      dropFrame = -1;
      landed = false;
      dropping = false;
      trailActive = false;
      ratingSpeed = 0;
      dropQueued = false;
      ratingTick = 0;
      loopStep = 0;
      celebrated = false;
      splashFrame = -1;
      launchDone = false;
      lapCounted = false;
      bonusMode = false;
      celebrated = false;
      trailActive = false;
      bodyFrames = new short[][]{{0, 0, 22, 40}, {22, 0, 26, 33}, {0, 40, 20, 40}, {22, 40, 21, 34}, {48, 0, 22, 26}, {48, 26, 21, 27}, {48, 53, 22, 17}, {70, 0, 22, 17}, {70, 19, 22, 17}};
      tick = 0;
      frozen = false;
      // Only stages 3 and 5 start with a non-zero y.
      switch(stage) {
      case 0:
         x = 720;
         y = 0;
         return;
      case 1:
         x = 71;
         y = 0;
         return;
      case 2:
         x = 516;
         y = 0;
         return;
      case 3:
         x = 1210;
         y = 790;
         return;
      case 4:
         x = 589;
         y = 0;
         return;
      case 5:
         x = 71;
         y = 413;
         return;
      case 6:
         x = 538;
         y = 0;
         return;
      case 7:
         x = 779;
         y = 0;
         return;
      case 8:
         x = 587;
         y = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Picks the body image, lets the character add its overlays, and then passes bodyFrames[frame]
    * at (drawX, drawY) with the current transform and spriteDepth to SpriteManager. It uses the
    * values step left behind, so step must run first in each frame.
    */
   public final void render() {
      // States 0 and 24 use the standing sheet and every other state uses the running sheet. This
      // choice must agree with the sheet step loads into bodyFrames.
      if(state != 0 && state != 24) {
         bodyImage = 61;
      } else {
         bodyImage = 60;
      }

      switch(transform) {
      case 0:
         transform = 0;
         break;
      case 1:
         transform = 1;
         break;
      case 2:
         transform = 2;
         break;
      case 3:
         transform = 3;
         break;
      default:
         break;
      }

      // Character 0 adds only its sliding cloth, and only while moving. Characters 1 and 2 always
      // add their standing cloth (shown only in states 0 and 24), then the hair and sliding cloth
      // while moving, or the standing hair in states 0 and 24.
      switch(character) {
      case 0:
         if(state != 0 && state != 24) {
            // Style values 1 and 2 share piece 2; the others map 0→1, 3→4, 4→7, 5→3, 6→5 and 7→6.
            // styleSecond and styleThird below use the same mapping.
            switch(TileMap.styleFirst) {
            case 0:
               drawSlipCloth((byte)1);
               break;
            case 1:
            case 2:
               drawSlipCloth((byte)2);
               break;
            case 3:
               drawSlipCloth((byte)4);
               break;
            case 4:
               drawSlipCloth((byte)7);
               break;
            case 5:
               drawSlipCloth((byte)3);
               break;
            case 6:
               drawSlipCloth((byte)5);
               break;
            case 7:
               drawSlipCloth((byte)6);
               break;
            default:
               break;
            }
         }
         break;
      case 1:
         drawStandCloth(accessoryA);
         if(state != 0 && state != 24) {
            drawHair(character);
            switch(TileMap.styleSecond) {
            case 0:
               drawSlipCloth((byte)1);
               break;
            case 1:
            case 2:
               drawSlipCloth((byte)2);
               break;
            case 3:
               drawSlipCloth((byte)4);
               break;
            case 4:
               drawSlipCloth((byte)7);
               break;
            case 5:
               drawSlipCloth((byte)3);
               break;
            case 6:
               drawSlipCloth((byte)5);
               break;
            case 7:
               drawSlipCloth((byte)6);
               break;
            default:
               break;
            }
            break;
         }
         drawStandHair(character);
         break;
      case 2:
         drawStandCloth(accessoryB);
         if(state != 0 && state != 24) {
            drawHair(character);
            switch(TileMap.styleThird) {
            case 0:
               drawSlipCloth((byte)1);
               break;
            case 1:
            case 2:
               drawSlipCloth((byte)2);
               break;
            case 3:
               drawSlipCloth((byte)4);
               break;
            case 4:
               drawSlipCloth((byte)7);
               break;
            case 5:
               drawSlipCloth((byte)3);
               break;
            case 6:
               drawSlipCloth((byte)5);
               break;
            case 7:
               drawSlipCloth((byte)6);
               break;
            default:
               break;
            }
            break;
         }
         drawStandHair(character);
         break;
      default:
         break;
      }

      // For example, in state 9 step sets frame 6, so the clip is running row {118, 0, 36, 51}.
      SpriteManager.addSpriteFromShorts(bodyImage, drawX, drawY, bodyFrames[frame], 36, transform, spriteDepth);
   }

   /**
    * Hair sprite for characters 1 (image 112) and 2 (image 113); any other variant draws image
    * 0. Offsets are given per frame of the moving sheet.
    */
   public final void drawHair(byte variant) {
      int image = 0;
      switch(variant) {
      case 1:
         image = 112;
         break;
      case 2:
         image = 113;
         break;
      default:
         break;
      }

      // One clip per running frame 0 to 10; frame 11 reuses clip 10.
      byte[][] clips = new byte[][]{{0, 0, 14, 10}, {0, 11, 13, 8}, {0, 20, 14, 9}, {15, 0, 12, 9}, {14, 9, 10, 9}, {14, 18, 11, 11}, {27, 0, 10, 13}, {27, 13, 9, 11}, {38, 0, 9, 12}, {38, 12, 9, 13}, {38, 25, 9, 9}};
      switch(frame) {
      case 0:
         // For frames 0 to 2, mirroring shifts only x; their y offset does not depend on
         // transform.
         SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 0 : 47), drawY - 10, clips[frame], 36, transform, 32);
         return;
      case 1:
         SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 0 : 46), drawY - 14, clips[frame], 36, transform, 32);
         return;
      case 2:
         SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 1 : 46), drawY - 6, clips[frame], 36, transform, 32);
         return;
      case 3:
         // The x offset takes its second value for transform 1 or 3, and the y offset for
         // transform 2 or 3; drawSlipCloth repeats this pattern.
         SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 44 : 0), drawY + (transform != 0 && transform != 1 ? 0 : -19), clips[frame], 36, transform, 32);
         return;
      case 4:
         // For example, transform 1 draws frame 4 at (drawX + 40, drawY - 26), transform 2 at
         // (drawX, drawY) and transform 3 at (drawX + 40, drawY).
         SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 40 : 0), drawY + (transform != 0 && transform != 1 ? 0 : -26), clips[frame], 36, transform, 32);
         return;
      case 5:
         SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 31 : 0), drawY + (transform != 0 && transform != 1 ? 0 : -35), clips[frame], 36, transform, 32);
         return;
      case 6:
         SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 26 : 0), drawY + (transform != 0 && transform != 1 ? 0 : -38), clips[frame], 36, transform, 32);
         return;
      case 7:
         SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 18 : 0), drawY + (transform != 0 && transform != 1 ? -1 : -45), clips[frame], 36, transform, 32);
         return;
      case 8:
         SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 13 : 4), drawY + (transform != 0 && transform != 1 ? 0 : -48), clips[frame], 36, transform, 32);
         return;
      case 9:
         // Frame 9 keeps x + 8 for every transform and lifts y by 48 only when transform is 0.
         SpriteManager.addSpriteFromBytes(image, drawX + 8, drawY + (transform == 0 ? -48 : 0), clips[frame], 36, transform, 32);
         return;
      case 10:
         // Frames 10 and 11 come only from state 23, which sets transform 0, so they are drawn
         // unmirrored with fixed offsets.
         SpriteManager.addSpriteFromBytes(image, drawX + 5, drawY - 14, clips[10], 36, (byte)0, 32);
         return;
      case 11:
         SpriteManager.addSpriteFromBytes(image, drawX + 3, drawY - 13, clips[10], 36, (byte)0, 32);
         break;
      default:
         break;
      }
   }

   /**
    * Draws the standing cloth for character 1 or 2 over standing frames 0 to 8, always unmirrored.
    */
   public final void drawStandCloth(byte variant) {
      int image = 0;
      // Variants 0 to 4 map onto images 71 to 75; any other value draws image 0.
      switch(variant) {
      case 0:
         image = 71;
         break;
      case 1:
         image = 72;
         break;
      case 2:
         image = 73;
         break;
      case 3:
         image = 74;
         break;
      case 4:
         image = 75;
         break;
      default:
         break;
      }

      byte[][] clips = new byte[][]{{0, 0, 10, 4}, {0, 5, 9, 3}, {0, 8, 12, 4}, {0, 13, 9, 3}, {12, 0, 9, 3}, {13, 4, 12, 6}, {13, 11, 10, 5}, {26, 0, 10, 5}, {26, 6, 10, 5}};
      // only drawn while running or in the start pose
      if(state == 0 || state == 24) {
         // State 0 cycles only frames 0 to 5 and state 24 only frames 6 to 8; the last three
         // frames share one offset.
         switch(frame) {
         case 0:
            SpriteManager.addSpriteFromBytes(image, drawX + 8, drawY - 15, clips[frame], 36, (byte)0, 32);
            return;
         case 1:
            SpriteManager.addSpriteFromBytes(image, drawX + 8, drawY - 10, clips[frame], 36, (byte)0, 32);
            return;
         case 2:
            SpriteManager.addSpriteFromBytes(image, drawX + 3, drawY - 14, clips[frame], 36, (byte)0, 32);
            return;
         case 3:
            SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 10, clips[frame], 36, (byte)0, 32);
            return;
         case 4:
            SpriteManager.addSpriteFromBytes(image, drawX + 6, drawY - 6, clips[frame], 36, (byte)0, 32);
            return;
         case 5:
            SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 7, clips[frame], 36, (byte)0, 32);
            return;
         case 6:
            SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 2, clips[frame], 36, (byte)0, 32);
            return;
         case 7:
            SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 2, clips[frame], 36, (byte)0, 32);
            return;
         case 8:
            SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 2, clips[frame], 36, (byte)0, 32);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Moves the reference point (x + 30, y - 14) speed pixels along a path of points, starting at
    * row index of TileMap.trackPoints. It walks the first leg from point index to index + 1 and,
    * if length is left over, continues along the second leg toward index + 2. Passing the middle
    * point moves TileMap.trackIndex forward by one (or loopStep in bonus mode) and applies that
    * point's third column as the next state.
    */
   public final void advance(int index) {
      // A loop step above 101 means the exit has been run. The loop ends here, before any
      // movement, so the rest of this call already follows the track beyond it.
      if(loopStep > 101) {
         loopStep = 0;
         // index and TileMap.trackIndex both move 5 rows past the loop's entry rows, which keeps
         // the two in step.
         index += 5;
         // Each character owns three stages in order (0 to 2, 3 to 5, 6 to 8). The first gives
         // dropTarget 5, the second 4 and the third 3; any other pairing leaves dropTarget
         // unchanged.
         switch(character) {
         case 0:
            switch(GameWorld.stage) {
            case 0:
               dropTarget = 5;
               break;
            case 1:
               dropTarget = 4;
               break;
            case 2:
               dropTarget = 3;
               break;
            default:
               break;
            }
            break;
         case 1:
            switch(GameWorld.stage) {
            case 3:
               dropTarget = 5;
               break;
            case 4:
               dropTarget = 4;
               break;
            case 5:
               dropTarget = 3;
               break;
            default:
               break;
            }
            break;
         case 2:
            switch(GameWorld.stage) {
            case 6:
               dropTarget = 5;
               break;
            case 7:
               dropTarget = 4;
               break;
            case 8:
               dropTarget = 3;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }

         dropQueued = true;
         multiDrop = true;
         lapCounted = false;
         // The trail starts only if the runner already has speed 8 or more.
         if(speed >= 8) {
            trailActive = true;
         }

         TileMap.trackIndex += 5;
         bonusMode = false;
         spriteDepth = 30;
         particleDepth = 29;
         // The next loop begins again at the first target.
         GameWorld.targetIndex = 0;
         // The loop reward is scored before the counters below are cleared. For example, hitCount
         // 4 and bonusScore 105 add 505.
         addScore(1, 0, GameWorld.hitCount * 100 + GameWorld.bonusScore, 1000);
         GameWorld.bonusScore = 0;
         GameWorld.combo = 0;
         GameWorld.hitCount = 0;
      }

      int startX = x + 30;
      int startY = y - 14;
      // The state applied on reaching the middle point comes from that point's third column.
      short segmentState = TileMap.trackPoints[index + 1][2];
      int fromX = TileMap.trackPoints[index][0];
      int fromY = TileMap.trackPoints[index][1];
      int midX = TileMap.trackPoints[index + 1][0];
      int midY = TileMap.trackPoints[index + 1][1];
      int toX = TileMap.trackPoints[index + 2][0];
      int toY = TileMap.trackPoints[index + 2][1];
      // A first column of -1 two rows ahead marks the end of the track. Outside bonus mode, the
      // runner switches to state 44 and does not move during this call; state 44 later leads to
      // state 43, which starts bonus mode.
      if(!bonusMode && TileMap.trackPoints[index + 2][0] == -1) {
         setState((byte)44);
         return;
      }

      // In bonus mode trackIndex stays put, so row index + 2 is still the row whose first column
      // was -1. Its second and third columns are the origin added to every loop and exit point
      // below.
      if(bonusMode) {
         // Loop step 1 leaves from track point index toward loop points 0 and 1.
         if(loopStep == 1) {
            midX = TileMap.loopPoints[0][0] + TileMap.trackPoints[index + 2][1];
            midY = TileMap.loopPoints[0][1] + TileMap.trackPoints[index + 2][2];
            toX = TileMap.loopPoints[1][0] + TileMap.trackPoints[index + 2][1];
            toY = TileMap.loopPoints[1][1] + TileMap.trackPoints[index + 2][2];
            segmentState = TileMap.loopPoints[0][2];
         }

         // Steps 2 to 95 cycle through the 32 loop points with modulo. For example, loop step 34
         // uses points 0, 1 and 2, the same as step 2.
         if(loopStep > 1 && loopStep < 96) {
            fromX = TileMap.loopPoints[(loopStep - 2) % 32][0] + TileMap.trackPoints[index + 2][1];
            fromY = TileMap.loopPoints[(loopStep - 2) % 32][1] + TileMap.trackPoints[index + 2][2];
            midX = TileMap.loopPoints[(loopStep - 1) % 32][0] + TileMap.trackPoints[index + 2][1];
            midY = TileMap.loopPoints[(loopStep - 1) % 32][1] + TileMap.trackPoints[index + 2][2];
            toX = TileMap.loopPoints[loopStep % 32][0] + TileMap.trackPoints[index + 2][1];
            toY = TileMap.loopPoints[loopStep % 32][1] + TileMap.trackPoints[index + 2][2];
            segmentState = TileMap.loopPoints[(loopStep - 1) % 32][2];
         }

         // Step 96 leaves loop point 31 toward exit point 0, and its state comes from loop row 1
         // (96 % 32 + 1).
         if(loopStep == 96) {
            fromX = TileMap.loopPoints[30][0] + TileMap.trackPoints[index + 2][1];
            fromY = TileMap.loopPoints[30][1] + TileMap.trackPoints[index + 2][2];
            midX = TileMap.loopPoints[31][0] + TileMap.trackPoints[index + 2][1];
            midY = TileMap.loopPoints[31][1] + TileMap.trackPoints[index + 2][2];
            segmentState = TileMap.loopPoints[loopStep % 32 + 1][2];
            toX = TileMap.exitPoints[0][0] + TileMap.trackPoints[index + 2][1];
            toY = TileMap.exitPoints[0][1] + TileMap.trackPoints[index + 2][2];
         }

         if(loopStep == 97) {
            fromX = TileMap.loopPoints[31][0] + TileMap.trackPoints[index + 2][1];
            fromY = TileMap.loopPoints[31][1] + TileMap.trackPoints[index + 2][2];
            midX = TileMap.exitPoints[0][0] + TileMap.trackPoints[index + 2][1];
            midY = TileMap.exitPoints[0][1] + TileMap.trackPoints[index + 2][2];
            segmentState = TileMap.exitPoints[0][2];
            toX = TileMap.exitPoints[1][0] + TileMap.trackPoints[index + 2][1];
            toY = TileMap.exitPoints[1][1] + TileMap.trackPoints[index + 2][2];
         }

         // Steps 98 and 99 walk exit points 0 to 3. At step 98, world.animStart rises once per
         // loop, guarded by lapCounted.
         if(loopStep > 97 && loopStep < 100) {
            fromX = TileMap.exitPoints[loopStep - 98][0] + TileMap.trackPoints[index + 2][1];
            fromY = TileMap.exitPoints[loopStep - 98][1] + TileMap.trackPoints[index + 2][2];
            midX = TileMap.exitPoints[loopStep - 97][0] + TileMap.trackPoints[index + 2][1];
            midY = TileMap.exitPoints[loopStep - 97][1] + TileMap.trackPoints[index + 2][2];
            segmentState = TileMap.exitPoints[loopStep - 97][2];
            toX = TileMap.exitPoints[loopStep - 96][0] + TileMap.trackPoints[index + 2][1];
            toY = TileMap.exitPoints[loopStep - 96][1] + TileMap.trackPoints[index + 2][2];
            if(!lapCounted && loopStep == 98) {
               lapCounted = true;
               world.animStart++;
            }
         }

         // Step 100 heads from the exit points back to track row index + 5 and lowers both depths
         // until the loop ends.
         if(loopStep == 100) {
            fromX = TileMap.exitPoints[loopStep - 98][0] + TileMap.trackPoints[index + 2][1];
            fromY = TileMap.exitPoints[loopStep - 98][1] + TileMap.trackPoints[index + 2][2];
            midX = TileMap.exitPoints[loopStep - 97][0] + TileMap.trackPoints[index + 2][1];
            midY = TileMap.exitPoints[loopStep - 97][1] + TileMap.trackPoints[index + 2][2];
            segmentState = TileMap.exitPoints[loopStep - 97][2];
            toX = TileMap.trackPoints[index + 5][0];
            toY = TileMap.trackPoints[index + 5][1];
            spriteDepth = 7;
            if(speed >= 8) {
               // At speed 8 or more, a particle appears 20 left of and 5 above the reference
               // point.
               GameWorld.addParticle(startX - 20, startY - 5, 4, 0, 0, 0, 8);
            }

            particleDepth = 2;
         }

         // Step 101 joins track rows index + 5 and index + 6. The crossing that follows makes
         // loopStep 102, so the next call ends the loop.
         if(loopStep == 101) {
            fromX = TileMap.exitPoints[loopStep - 98][0] + TileMap.trackPoints[index + 2][1];
            fromY = TileMap.exitPoints[loopStep - 98][1] + TileMap.trackPoints[index + 2][2];
            midX = TileMap.trackPoints[index + 5][0];
            midY = TileMap.trackPoints[index + 5][1];
            segmentState = TileMap.trackPoints[index + 5][2];
            toX = TileMap.trackPoints[index + 6][0];
            toY = TileMap.trackPoints[index + 6][1];
            GameWorld.addParticle(startX + 13, startY - 5, 4, 0, 0, 0, 4);
         }
      }

      // Casting to byte keeps only the low eight bits, so each leg must span at most 127 pixels on
      // each axis for these to be the real lengths.
      byte dyFirst = (byte)Math.abs(fromY - midY);
      byte dySecond = (byte)Math.abs(midY - toY);
      byte dxFirst = (byte)Math.abs(fromX - midX);
      byte dxSecond = (byte)Math.abs(midX - toX);
      int curX = startX;
      int curY = startY;
      boolean firstHorizontal;
      // The axis with the larger change is stepped one pixel at a time and the other is
      // interpolated. On a tie the vertical branch runs and divides by dyFirst, so the two points
      // of a leg must not coincide.
      if(dxFirst > dyFirst) {
         firstHorizontal = true;
      } else {
         firstHorizontal = false;
      }

      boolean secondHorizontal;
      if(dxSecond > dySecond) {
         secondHorizontal = true;
      } else {
         secondHorizontal = false;
      }

      int travelled = 0;
      int extra = 0;
      boolean inSegment = true;
      // walk along the current segment until the step length is used up
      while(travelled < speed && inSegment) {
         if(firstHorizontal) {
            if(fromX < midX) {
               curX++;
            } else {
               curX--;
            }

            // For example, going from (0, 0) to mid (20, 10), curX 4 gives curY = 10 * 4 / 20 = 2.
            // Integer division rounds toward zero.
            curY = Math.abs(dyFirst * (curX - fromX) / dxFirst) * (fromY < midY ? 1 : -1) + fromY;
            // The leg ends once the stepped coordinate reaches the middle point's value.
            inSegment = midX > fromX ? curX < midX : curX > midX;
         } else {
            if(midY > fromY) {
               curY++;
            } else {
               curY--;
            }

            curX = Math.abs(dxFirst * (curY - fromY) / dyFirst) * (midX > fromX ? 1 : -1) + fromX;
            inSegment = midY > fromY ? curY < midY : curY > midY;
         }

         // GameWorld.sqrt of the summed squares is compared with speed, so it serves as the
         // straight-line distance from the start point.
         travelled = GameWorld.sqrt((curY - startY) * (curY - startY) + (curX - startX) * (curX - startX));
         // Crossing the middle point ends this loop after one state change, so at most one point
         // is passed on the first leg.
         if(!inSegment) {
            if(bonusMode) {
               loopStep++;
            } else {
               TileMap.trackIndex++;
            }

            setState((byte)segmentState);
         }
      }

      // carry the remaining distance over into the next segment
      if(travelled < speed) {
         // Here extra is the straight-line distance from the start point, and stepping stops once
         // extra plus travelled reaches speed. Crossings on this leg are not counted; the next
         // call, with trackIndex already moved, treats this leg as its first.
         for(; extra + travelled < speed; extra = GameWorld.sqrt((curY - startY) * (curY - startY) + (curX - startX) * (curX - startX))) {
            if(secondHorizontal) {
               if(toX > midX) {
                  curX++;
               } else {
                  curX--;
               }

               // Same interpolation as on the first leg, measured from the middle point and
               // dividing by dxSecond or dySecond.
               curY = Math.abs(dySecond * (curX - midX) / dxSecond) * (toY > midY ? 1 : -1) + midY;
            } else {
               if(toY > midY) {
                  curY++;
               } else {
                  curY--;
               }

               curX = Math.abs(dxSecond * (curY - midY) / dySecond) * (toX > midX ? 1 : -1) + midX;
            }
         }
      }

      // Removes the reference offset so that x and y keep their usual meaning for drawing.
      x = curX - 30;
      y = curY + 14;
   }

   /**
    * Checks the runner's box against the first level decoration, then advances along the track
    * from TileMap.trackIndex when in a moving state.
    */
   public final void update() {
      if(state != 3) {
         // The runner box is x, y - height / 2, width, height, using the size last loaded by
         // loadOffsets or loadFrameMetrics. The decoration box is 48 by 48 at its stored point
         // moved down by 548.
         if(SpriteManager.rectsOverlap(x, y - height / 2, width, height, TileMap.levelDecorations[0][0], TileMap.levelDecorations[0][1] + 548, 48, 48)) {
            x -= 18;
            // A pendingScore of 3000 or more picks rating 7; anything lower picks rating 8.
            if(GameWorld.pendingScore >= 3000) {
               beginDrop();
               rating = 7;
            } else {
               beginDrop();
               rating = 8;
            }

            SpriteManager.flash(60);
            GameMIDlet.frameDelay = 50;
            // Once in state 3 this check is skipped, so the collision fires only once while that
            // state lasts.
            setState((byte)3);
            tick = 0;
         }
      }

      // Every state listed here moves. States 0, 8, 16, 23, 24 and those from 37 up stay in place,
      // although state 0 moves itself in step and state 43 calls advance directly.
      switch(state) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
         advance(TileMap.trackIndex);
         break;
      default:
         break;
      }
   }

   /**
    * Runs one frame of the runner: movement through update, speed particles, adoption of
    * nextState, sheet reload and trail. It then sets the per-state frame, transform and draw
    * point, and finally applies the horizontal frame shift.
    */
   public final void step() {
      if(frozen) {
         return;
      }

      // Zeroed so that the per-state additions leave exactly (x, y). States 4 and 18 assign
      // instead, with the same result.
      drawX = 0;
      drawY = 0;
      // State 23 skips movement and the collision check.
      if(state != 23) {
         update();
      }

      // At speed 8 or more, states 3, 9, 10, 11, 18 and 19 drop a particle near the runner,
      // shifted by the current frame's offsets. The loadOffsets call here also resets width and
      // height to the running size.
      if(speed >= 8) {
         loadOffsets(frame);
         switch(state) {
         case 3:
            GameWorld.addParticle(x + 7 + (flipped ? -shiftXMirrored : -shiftX), y, 5, 0, 0, 0, particleDepth);
            break;
         case 9:
            GameWorld.addParticle(x + 28 + (flipped ? -shiftXMirrored : -shiftX), y - shiftY / 2, 5, 0, 0, 0, particleDepth);
            break;
         case 10:
            GameWorld.addParticle(x + 17 + (flipped ? -shiftXMirrored : -shiftX), y - shiftY / 2, 5, 0, 0, 0, particleDepth);
            break;
         case 11:
            GameWorld.addParticle(x + 11 + (flipped ? -shiftXMirrored : -shiftX), y - shiftY / 2, 5, 0, 0, 0, particleDepth);
            break;
         case 18:
            GameWorld.addParticle(x - 5 + (flipped ? -shiftXMirrored : -shiftX), y - shiftY / 2, 5, 0, 0, 0, particleDepth);
            break;
         case 19:
            GameWorld.addParticle(x - 2 + (flipped ? -shiftXMirrored : -shiftX), y - shiftY / 2, 5, 0, 0, 0, particleDepth);
            break;
         default:
            break;
         }
      }

      // The queued state is taken after update, so a state set while moving takes effect in this
      // same frame.
      if(nextState != state) {
         tick = 0;
         state = nextState;
      }

      // Runs on the first tick of any state and whenever a looping state wraps tick to 0. A state
      // that only counts tick up reloads once.
      if(tick == 0) {
         if(state != 0 && state != 24) {
            bodyFrames = new short[][]{{1, 0, 61, 28}, {3, 29, 59, 27}, {3, 57, 60, 27}, {62, 0, 56, 28}, {62, 29, 50, 35}, {63, 64, 42, 46}, {118, 0, 36, 51}, {118, 52, 27, 57}, {154, 0, 26, 60}, {154, 60, 27, 61}, {7, 85, 21, 28}, {34, 86, 18, 27}};
         } else {
            bodyFrames = new short[][]{{0, 0, 22, 40}, {22, 0, 26, 33}, {0, 40, 20, 40}, {22, 40, 21, 34}, {48, 0, 22, 26}, {48, 26, 21, 27}, {48, 53, 22, 17}, {70, 0, 22, 17}, {70, 19, 22, 17}};
         }
      }

      // After the trail is enabled, one particle is emitted per step for 10 steps, except in state
      // 0 and in bonus mode.
      if(state != 0 && trailActive && !bonusMode) {
         GameWorld.addParticle(x + 13, y, 4, 0, 0, 0, 29);
         if(++trailTimer >= 10) {
            trailTimer = 0;
            trailActive = false;
         }
      }

      switch(state) {
      case 0:
         // State 0 plays an 11-step bounce over standing frames 0 to 5, moving down by speed each
         // step and using standing-sheet metrics.
         Entity.frameSequence = new byte[]{0, 1, 4, 5, 3, 2, 3, 5, 4, 1, 0};
         frame = Entity.frameSequence[tick];
         loadFrameMetrics(frame);
         y += speed;
         drawX += x;
         drawY += y;
         if(++tick >= Entity.frameSequence.length) {
            tick = 0;
         }
         break;
      // States 1 and 22 show frame 0 and keep whatever transform the previous state left.
      case 1:
         frame = 0;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 2:
         // State 2 shows running frame 9 with transform 2.
         frame = 9;
         transform = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 3:
      case 42:
      case 44:
         frame = 9;
         loadOffsets(frame);
         // Only the first entry of states 3, 42 or 44 in a stage emits the two launch particles,
         // at ticks 0 and 1.
         if(!launchDone) {
            if(tick == 0 || tick == 1) {
               GameWorld.addParticle(x + 13, y - 5, 4, 0, 0, 0, 29);
            }

            if(tick == 1) {
               launchDone = true;
            }
         }

         // State 42 sinks 6 per step, with a particle swaying 2 left or right; state 44 sinks 7,
         // and state 3 stays put.
         if(state == 42) {
            GameWorld.addParticle(x + 13 + (tick % 2 == 0 ? -2 : 2), y + 15, 4, 0, 0, 0, 300);
            y += 6;
         } else if(state == 44) {
            y += 7;
         }

         transform = 0;
         drawX += x;
         drawY += y;
         tick++;
         // After 8 ticks, state 42 moves to 23 and state 44 to 43, while state 3 keeps counting.
         if(tick >= 8) {
            if(state == 42) {
               setState((byte)23);
               break;
            }

            if(state == 44) {
               setState((byte)43);
            }
         }
         break;
      // States 4 to 12 (skipping 8) show running frames 1, 3, 4, 5, 6, 7, 8 and 2 with transform
      // 0. States 13 to 21 (skipping 16) show the same frames in the same order with transform 1.
      // These states arrive as the third column of track points.
      case 4:
         frame = 1;
         loadOffsets(frame);
         drawX = x;
         drawY = y;
         transform = 0;
         tick++;
         break;
      case 5:
         frame = 3;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 0;
         tick++;
         break;
      case 6:
         frame = 4;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 0;
         tick++;
         break;
      case 7:
         frame = 5;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 0;
         tick++;
         break;
      case 9:
         frame = 6;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 0;
         tick++;
         break;
      case 10:
         frame = 7;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 0;
         tick++;
         break;
      case 11:
         frame = 8;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 0;
         tick++;
         break;
      case 12:
         frame = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 0;
         tick++;
         break;
      case 13:
         frame = 1;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 1;
         tick++;
         break;
      case 14:
         frame = 3;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 1;
         tick++;
         break;
      case 15:
         frame = 4;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         transform = 1;
         tick++;
         break;
      case 17:
         frame = 5;
         loadOffsets(frame);
         transform = 1;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 18:
         frame = 6;
         loadOffsets(frame);
         transform = 1;
         drawX = x;
         drawY = y;
         tick++;
         break;
      case 19:
         frame = 7;
         loadOffsets(frame);
         transform = 1;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 20:
         frame = 8;
         loadOffsets(frame);
         transform = 1;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 21:
         frame = 2;
         loadOffsets(frame);
         transform = 1;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 22:
         frame = 0;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 23:
         // State 23 sets the frame delay to 100 and alternates frames 10 and 11 in pairs over 24
         // ticks, then repeats. Particles appear at ticks 10 and 20 of its first pass in a stage
         // only.
         GameMIDlet.frameDelay = 100;
         Entity.frameSequence = new byte[]{10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11};
         frame = Entity.frameSequence[tick];
         transform = 0;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         // pendingScore is held equal to accScore for as long as this state lasts.
         GameWorld.pendingScore = GameWorld.accScore;
         if(!celebrated && (tick == 10 || tick == 20)) {
            GameWorld.addParticle(drawX + 3, drawY + 10, 1, 0, 20, 5, 29);
            if(tick == 20) {
               celebrated = true;
            }
         }

         if(++tick >= Entity.frameSequence.length) {
            tick = 0;
         }
         break;
      case 24:
         // State 24 runs one pass of this six-step sequence of standing frames, then asks
         // MainCanvas for state 25; the player itself stays in state 24.
         Entity.frameSequence = new byte[]{6, 7, 8, 6, 7, 8};
         frame = Entity.frameSequence[tick];
         loadFrameMetrics(frame);
         drawX += x;
         drawY += y;
         if(++tick >= Entity.frameSequence.length) {
            tick = 0;
            MainCanvas.setState((byte)25);
         }
         break;
      // States 25 to 30 show running frames 8, 3, 4, 5, 6 and 7 with transform 3.
      case 25:
         frame = 8;
         loadOffsets(frame);
         transform = 3;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 26:
         frame = 3;
         loadOffsets(frame);
         transform = 3;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 27:
         frame = 4;
         loadOffsets(frame);
         transform = 3;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 28:
         frame = 5;
         loadOffsets(frame);
         transform = 3;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 29:
         frame = 6;
         loadOffsets(frame);
         transform = 3;
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 30:
         frame = 7;
         loadOffsets(frame);
         transform = 3;
         drawX += x;
         drawY += y;
         tick++;
         break;
      // States 31 to 36 show running frames 3 to 8 with transform 2.
      case 31:
         frame = 3;
         transform = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 32:
         frame = 4;
         transform = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 33:
         frame = 5;
         transform = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 34:
         frame = 6;
         transform = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 35:
         frame = 7;
         transform = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 36:
         frame = 8;
         transform = 2;
         loadOffsets(frame);
         drawX += x;
         drawY += y;
         tick++;
         break;
      case 43:
         // State 43 sets the frame delay to 5 and plays frames 8, 6 and 4, or a single frame 0
         // when already in bonus mode. It does not load offsets itself.
         GameMIDlet.frameDelay = 5;
         if(bonusMode) {
            Entity.frameSequence = new byte[1];
         } else {
            Entity.frameSequence = new byte[]{8, 6, 4};
         }

         frame = Entity.frameSequence[tick];
         transform = 1;
         drawX += x;
         drawY += y;
         // When the sequence ends, bonus mode begins: loopStep becomes 1, combo clears, the delay
         // returns to 50 and the stage's targets are loaded. advance then runs at once, because
         // update does not move state 43.
         if(++tick >= Entity.frameSequence.length) {
            bonusMode = true;
            tick = 0;
            loopStep++;
            GameWorld.combo = 0;
            GameMIDlet.frameDelay = 50;
            world.loadTargets(GameWorld.stage);
            advance(TileMap.trackIndex);
         }
         break;
      default:
         break;
      }

      // Shifts by the frame's offset, using the mirrored value when flipped.
      drawX += flipped ? -shiftXMirrored : -shiftX;
   }

   /**
    * Drop animation, run once per frame while a drop is shown. It draws a spout for frames 0–4,
    * then a droplet that falls 15 per call from frame 3, then a three-part splash at the meter
    * surface. The surface sits at baseY + 193 - gaugeValue * 121 / gaugeMax, so gaugeMax must not
    * be zero.
    */
   public final void drawDrop(int baseX, int baseY) {
      // dropFrame starts at -1, so the first call shows spout frame 0. It stops at 5, which is
      // past the last spout clip.
      if(dropFrame < 5) {
         dropFrame++;
      }

      if(dropFrame == 3) {
         dropping = true;
      }

      // Spout clips: frame 0 has one clip, frames 1 and 2 share a second and frames 3 and 4 share
      // a third, all drawn at (baseX + 162, baseY + 72).
      if(dropFrame == 0) {
         SpriteManager.addSprite(26, baseX + 162, baseY + 72, 0, 0, 9, 3, 20, (byte)0, 1000);
      }

      if(dropFrame == 1) {
         SpriteManager.addSprite(26, baseX + 162, baseY + 72, 1, 13, 9, 13, 20, (byte)0, 1000);
      }

      if(dropFrame == 2) {
         SpriteManager.addSprite(26, baseX + 162, baseY + 72, 1, 13, 9, 13, 20, (byte)0, 1000);
      }

      if(dropFrame == 3) {
         SpriteManager.addSprite(26, baseX + 162, baseY + 72, 1, 6, 9, 4, 20, (byte)0, 1000);
      }

      if(dropFrame == 4) {
         SpriteManager.addSprite(26, baseX + 162, baseY + 72, 1, 6, 9, 4, 20, (byte)0, 1000);
      }

      // The droplet falls 15 per call from spout frame 3 until it lands.
      if(!landed && dropping) {
         dropOffset += 15;
      }

      // Example: with gaugeValue 10 and gaugeMax 20 the surface is 60 above baseY + 193. The
      // droplet starts at baseY + 78 and lands once dropOffset reaches 55, which takes 4 calls
      // (60). With an empty meter it needs 115, reached at 120 after 8 calls, which still fits in
      // the byte.
      if(!landed && baseY + 78 + dropOffset >= baseY + 193 - GameWorld.gaugeValue * 121 / GameWorld.gaugeMax) {
         landed = true;
         // gaugeValue is never raised above 20 here.
         if(GameWorld.gaugeValue < 20) {
            GameWorld.gaugeValue++;
         }

         dropping = false;
      }

      // splashFrame goes from -1 to 0 on the landing call, so the splash starts at once.
      if(landed) {
         splashFrame++;
      }

      // The first two splash clips each last three calls. The third is drawn on the call that
      // reaches 6, which also resets the drop, so it shows only once.
      if(splashFrame == 0 || splashFrame == 1 || splashFrame == 2) {
         SpriteManager.addSprite(83, baseX + 162, baseY + 193 - GameWorld.gaugeValue * 121 / GameWorld.gaugeMax, 15, 0, 9, 2, 36, (byte)0, 1000);
      }

      if(splashFrame == 3 || splashFrame == 4 || splashFrame == 5) {
         SpriteManager.addSprite(83, baseX + 162, baseY + 193 - GameWorld.gaugeValue * 121 / GameWorld.gaugeMax, 28, 0, 9, 2, 36, (byte)0, 1000);
      }

      if(splashFrame == 6 || splashFrame == 7 || splashFrame == 8) {
         SpriteManager.addSprite(83, baseX + 162, baseY + 193 - GameWorld.gaugeValue * 121 / GameWorld.gaugeMax, 2, 0, 9, 2, 36, (byte)0, 1000);
      }

      // At splash frame 6 every drop field is reset before a repeat is considered.
      if(splashFrame == 6) {
         landed = false;
         splashFrame = -1;
         dropQueued = false;
         dropOffset = 0;
         dropFrame = -1;
         splashFrame = -1;
         // A repeat leaves multiDrop set and returns with dropQueued true; the last drop clears
         // the whole group.
         if(multiDrop) {
            if(dropCount < dropTarget) {
               dropCount++;
               dropQueued = true;
               return;
            }

            dropTarget = 0;
            dropCount = 0;
            multiDrop = false;
            dropQueued = false;
         }
         return;
      }

      // The droplet is drawn only while falling and only when gaugeMax is 20 or less.
      if(dropping && GameWorld.gaugeMax <= 20) {
         drawDroplet(baseX + 163, baseY + 77 + dropOffset);
      }
   }

   /**
    * Passes one droplet clip at (px, py) with depth 299; drawDrop is its caller here.
    */
   public final void drawDroplet(int px, int py) {
      SpriteManager.addSprite(26, px, py, 1, 27, 7, 12, 36, (byte)0, 299);
   }

   /**
    * Grades a key of kind 0 to 5 against the current note: the enemy at GameWorld.enemyIndex
    * normally, or the target at GameWorld.targetIndex in bonus mode. Nothing happens unless the
    * note is in state 0, or in state 41 outside bonus mode. With the right key, the grade comes
    * from the note's frameStep compared with timingWindow; a wrong key while frameStep is 6 or
    * less gives rating 4. The index then moves to the next note.
    */
   public final void judgeKey(byte key) {
      if(!bonusMode && GameWorld.enemies[GameWorld.enemyIndex].state != 0 && GameWorld.enemies[GameWorld.enemyIndex].state != 41) {
         return;
      }

      if(bonusMode && GameWorld.targets[GameWorld.targetIndex].state != 0) {
         return;
      }

      if(!bonusMode) {
         // A note in state 41 is rated 5 and sent to animation 39 before the key is checked.
         if(GameWorld.enemies[GameWorld.enemyIndex].state == 41) {
            beginDrop();
            rating = 5;
            GameWorld.enemies[GameWorld.enemyIndex].setAnimState((byte)39);
         }

         if(key == GameWorld.enemies[GameWorld.enemyIndex].type) {
            if(GameWorld.enemies[GameWorld.enemyIndex].state == 0) {
               // At most one of the frameStep tests below can match, since each checks a different
               // range.
               if(GameWorld.enemies[GameWorld.enemyIndex].frameStep <= timingWindow) {
                  // Notes other than type 5 raise speed. A type-5 note instead arms the following
                  // enemy with state 41 and queues a drop, provided enemyIndex + 1 is below
                  // enemies.length - 1.
                  if(GameWorld.enemies[GameWorld.enemyIndex].type != 5) {
                     speed = 10;
                     trailActive = true;
                  } else if(GameWorld.enemyIndex + 1 < GameWorld.enemies.length - 1) {
                     GameWorld.enemies[GameWorld.enemyIndex + 1].setAnimState((byte)41);
                     dropQueued = true;
                  }

                  beginDrop();
                  rating = 3;
                  // Best grade: 100 times combo when combo is above 1, otherwise 100, after which
                  // combo grows. For example, combo 3 scores 300 and becomes 4.
                  if(GameWorld.combo > 1) {
                     addScore(1, 0, 100 * GameWorld.combo, 1000);
                  } else {
                     addScore(1, 0, 100, 1000);
                  }

                  GameWorld.combo++;
                  GameWorld.enemies[GameWorld.enemyIndex].setAnimState((byte)40);
                  // Hit notes go to animation 40 and leave a particle 7 left of and 8 below them;
                  // misses go to 39 without one.
                  GameWorld.addParticle(GameWorld.enemies[GameWorld.enemyIndex].x - 7, GameWorld.enemies[GameWorld.enemyIndex].y + 8, 3, 0, 0, 0, 310);
               }

               // One step past the window gives rating 2 and 65 points, and resets combo.
               if(GameWorld.enemies[GameWorld.enemyIndex].frameStep == timingWindow + 1) {
                  if(GameWorld.enemies[GameWorld.enemyIndex].type != 5) {
                     speed = 10;
                     trailActive = true;
                  } else if(GameWorld.enemyIndex + 1 < GameWorld.enemies.length - 1) {
                     GameWorld.enemies[GameWorld.enemyIndex + 1].setAnimState((byte)41);
                     dropQueued = true;
                  }

                  beginDrop();
                  rating = 2;
                  addScore(1, 0, 65, 1000);
                  // Only this grade also adds its 65 points directly to pendingScore.
                  GameWorld.pendingScore += 65;
                  GameWorld.combo = 0;
                  GameWorld.enemies[GameWorld.enemyIndex].setAnimState((byte)40);
                  GameWorld.addParticle(GameWorld.enemies[GameWorld.enemyIndex].x - 7, GameWorld.enemies[GameWorld.enemyIndex].y + 8, 3, 0, 0, 0, 310);
               }

               // Two steps past the window give rating 1 and 40 points, with speed 9 and the trail
               // for notes other than type 5.
               if(GameWorld.enemies[GameWorld.enemyIndex].frameStep == timingWindow + 2) {
                  if(GameWorld.enemies[GameWorld.enemyIndex].type != 5) {
                     speed = 9;
                     trailActive = true;
                  } else if(GameWorld.enemyIndex + 1 < GameWorld.enemies.length - 1) {
                     GameWorld.enemies[GameWorld.enemyIndex + 1].setAnimState((byte)41);
                     dropQueued = true;
                  }

                  beginDrop();
                  rating = 1;
                  addScore(1, 0, 40, 1000);
                  GameWorld.combo = 0;
                  GameWorld.enemies[GameWorld.enemyIndex].setAnimState((byte)40);
                  GameWorld.addParticle(GameWorld.enemies[GameWorld.enemyIndex].x - 7, GameWorld.enemies[GameWorld.enemyIndex].y + 8, 3, 0, 0, 0, 310);
               }

               // Three steps past the window give rating 0 and 10 points, with speed 8 for notes
               // other than type 5 and no trail.
               if(GameWorld.enemies[GameWorld.enemyIndex].frameStep == timingWindow + 3) {
                  if(GameWorld.enemies[GameWorld.enemyIndex].type == 5 && GameWorld.enemyIndex + 1 < GameWorld.enemies.length - 1) {
                     GameWorld.enemies[GameWorld.enemyIndex + 1].setAnimState((byte)41);
                     dropQueued = true;
                  }

                  if(GameWorld.enemies[GameWorld.enemyIndex].type != 5) {
                     speed = 8;
                  }

                  beginDrop();
                  rating = 0;
                  addScore(1, 0, 10, 1000);
                  GameWorld.combo = 0;
                  GameWorld.enemies[GameWorld.enemyIndex].setAnimState((byte)40);
                  GameWorld.addParticle(GameWorld.enemies[GameWorld.enemyIndex].x - 7, GameWorld.enemies[GameWorld.enemyIndex].y + 8, 3, 0, 0, 0, 310);
               }

               // The right key but too late: a miss with rating 6, and speed drops back to 5.
               if(GameWorld.enemies[GameWorld.enemyIndex].frameStep > timingWindow + 3) {
                  speed = 5;
                  GameWorld.combo = 0;
                  beginDrop();
                  rating = 6;
                  GameWorld.enemies[GameWorld.enemyIndex].setAnimState((byte)39);
               }
            }
         } else if(GameWorld.enemies[GameWorld.enemyIndex].state == 0 && GameWorld.enemies[GameWorld.enemyIndex].frameStep <= 6) {
            // Wrong key while frameStep is 6 or less: combo resets, and speed drops to 5 unless
            // the note is type 5.
            if(GameWorld.enemies[GameWorld.enemyIndex].type != 5) {
               speed = 5;
            }

            GameWorld.combo = 0;
            beginDrop();
            rating = 4;
            GameWorld.enemies[GameWorld.enemyIndex].setAnimState((byte)39);
         }

         // A type-5 note also skips past the enemy it armed. On the last entry, enemyIndex stays
         // where it is.
         if(GameWorld.enemyIndex < GameWorld.enemies.length - 1) {
            if(GameWorld.enemies[GameWorld.enemyIndex].type != 5) {
               GameWorld.enemyIndex++;
               return;
            }

            GameWorld.enemyIndex += 2;
            return;
         }
      } else {
         // In bonus mode, only the best grade scores at once (10 times combo, or 10) and counts in
         // hitCount. The lower grades add 65, 40 or 10 to bonusScore, and advance pays both out as
         // hitCount * 100 + bonusScore when the loop ends.
         if(key == GameWorld.targets[GameWorld.targetIndex].type) {
            if(GameWorld.targets[GameWorld.targetIndex].state == 0) {
               if(GameWorld.targets[GameWorld.targetIndex].frameStep <= timingWindow) {
                  speed = 10;
                  trailActive = true;
                  if(GameWorld.combo > 1) {
                     addScore(1, 0, 10 * GameWorld.combo, 1000);
                  } else {
                     addScore(1, 0, 10, 1000);
                  }

                  beginDrop();
                  rating = 3;
                  GameWorld.combo++;
                  GameWorld.hitCount++;
                  GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)40);
                  GameWorld.addParticle(GameWorld.targets[GameWorld.targetIndex].x - 7, GameWorld.targets[GameWorld.targetIndex].y + 8, 3, 0, 0, 0, 310);
               }

               if(GameWorld.targets[GameWorld.targetIndex].frameStep == timingWindow + 1) {
                  speed = 10;
                  trailActive = true;
                  beginDrop();
                  rating = 2;
                  GameWorld.bonusScore += 65;
                  GameWorld.combo = 0;
                  GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)40);
                  GameWorld.addParticle(GameWorld.targets[GameWorld.targetIndex].x - 7, GameWorld.targets[GameWorld.targetIndex].y + 8, 3, 0, 0, 0, 310);
               }

               if(GameWorld.targets[GameWorld.targetIndex].frameStep == timingWindow + 2) {
                  speed = 9;
                  trailActive = true;
                  beginDrop();
                  rating = 1;
                  GameWorld.bonusScore += 40;
                  GameWorld.combo = 0;
                  GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)40);
                  GameWorld.addParticle(GameWorld.targets[GameWorld.targetIndex].x - 7, GameWorld.targets[GameWorld.targetIndex].y + 8, 3, 0, 0, 0, 310);
               }

               if(GameWorld.targets[GameWorld.targetIndex].frameStep == timingWindow + 3) {
                  speed = 8;
                  beginDrop();
                  rating = 0;
                  GameWorld.bonusScore += 10;
                  GameWorld.combo = 0;
                  GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)40);
                  GameWorld.addParticle(GameWorld.targets[GameWorld.targetIndex].x - 7, GameWorld.targets[GameWorld.targetIndex].y + 8, 3, 0, 0, 0, 310);
               }

               if(GameWorld.targets[GameWorld.targetIndex].frameStep > timingWindow + 3) {
                  speed = 5;
                  GameWorld.combo = 0;
                  beginDrop();
                  rating = 6;
                  GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)39);
               }
            }
         } else if(GameWorld.targets[GameWorld.targetIndex].state == 0 && GameWorld.targets[GameWorld.targetIndex].frameStep <= 6) {
            // Wrong key in bonus mode gives rating 4, resets combo, and drops speed to 5 unless
            // the target is type 5.
            beginDrop();
            rating = 4;
            if(GameWorld.targets[GameWorld.targetIndex].type != 5) {
               speed = 5;
            }

            GameWorld.combo = 0;
            GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)39);
         }

         // Unless the target is in state 38, targetIndex advances by one if at least two rows
         // follow it. The next two targets that are still in state 37 are then moved to 38.
         if(GameWorld.targets[GameWorld.targetIndex].state != 38) {
            if(GameWorld.targetIndex + 2 < GameWorld.targets.length) {
               GameWorld.targetIndex++;
            }

            if(GameWorld.targetIndex + 1 < GameWorld.targets.length && GameWorld.targets[GameWorld.targetIndex + 1].state == 37) {
               GameWorld.targets[GameWorld.targetIndex + 1].setAnimState((byte)38);
            }

            if(GameWorld.targetIndex + 2 < GameWorld.targets.length && GameWorld.targets[GameWorld.targetIndex + 2].state == 37) {
               GameWorld.targets[GameWorld.targetIndex + 2].setAnimState((byte)38);
            }
         }
      }
   }

   /**
    * Draws the sliding cloth over running frames 0 to 9 for styles 1 to 7. Frames 10 and 11, and
    * style 0, draw nothing.
    */
   public final void drawSlipCloth(byte style) {
      int image = 0;
      switch(style) {
      case 1:
      case 4:
         {
            // Styles 1 and 4 share this clip table, with images 62 and 65.
            byte[][] clips = new byte[][]{{0, 0, 12, 9}, {0, 10, 13, 9}, {0, 20, 12, 9}, {13, 0, 14, 10}, {13, 10, 13, 11}, {13, 22, 12, 12}, {27, 2, 11, 12}, {27, 16, 11, 13}, {38, 2, 9, 13}, {38, 19, 9, 12}};
            switch(style) {
            case 1:
               image = 62;
               break;
            case 4:
               image = 65;
               break;
            default:
               break;
            }

            switch(frame) {
            case 0:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 19 : 27), drawY - 11, clips[frame], 36, transform, 32);
               return;
            case 1:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 16 : 28), drawY - 12, clips[frame], 36, transform, 32);
               return;
            case 2:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 16 : 29), drawY - 8, clips[frame], 36, transform, 32);
               return;
            case 3:
               // For example, transform 3 draws frame 3 at (drawX + 27, drawY - 5), and transform
               // 0 at (drawX + 14, drawY - 13).
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 27 : 14), drawY + (transform != 0 && transform != 1 ? -5 : -13), clips[frame], 36, transform, 32);
               return;
            case 4:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 23 : 13), drawY + (transform != 0 && transform != 1 ? -8 : -16), clips[frame], 36, transform, 32);
               return;
            case 5:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 20 : 10), drawY + (transform != 0 && transform != 1 ? -11 : -23), clips[frame], 36, transform, 32);
               return;
            case 6:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 17 : 8), drawY + (transform != 0 && transform != 1 ? -14 : -25), clips[frame], 36, transform, 32);
               return;
            case 7:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 11 : 5), drawY + (transform != 0 && transform != 1 ? -17 : -27), clips[frame], 36, transform, 32);
               return;
            case 8:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 11 : 6), drawY + (transform != 0 && transform != 1 ? -19 : -28), clips[frame], 36, transform, 32);
               return;
            case 9:
               SpriteManager.addSpriteFromBytes(image, drawX + 8, drawY + (transform == 0 ? -28 : -21), clips[frame], 36, transform, 32);
               break;
            default:
               break;
            }
            return;
         }
      case 2:
      case 3:
      case 5:
      case 7:
         {
            // Styles 2, 3, 5 and 7 share one table, with images 63, 64, 66 and 68; style 6 has its
            // own table and image 67.
            switch(style) {
            case 2:
               image = 63;
               break;
            case 3:
               image = 64;
               break;
            case 5:
               image = 66;
               break;
            case 7:
               image = 68;
               break;
            default:
               break;
            }

            byte[][] clips = new byte[][]{{0, 0, 15, 9}, {0, 10, 15, 9}, {0, 20, 15, 9}, {15, 0, 15, 10}, {15, 10, 14, 11}, {15, 21, 13, 13}, {30, 0, 11, 14}, {30, 14, 11, 15}, {41, 0, 9, 15}, {41, 16, 9, 15}};
            switch(frame) {
            case 0:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 19 : 30), drawY - 11, clips[frame], 36, transform, 32);
               return;
            case 1:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 18 : 28), drawY - 12, clips[frame], 36, transform, 32);
               return;
            case 2:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform == 0 ? 17 : 31), drawY - 8, clips[frame], 36, transform, 32);
               return;
            case 3:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 27 : 15), drawY + (transform != 0 && transform != 1 ? -4 : -14), clips[frame], 36, transform, 32);
               return;
            case 4:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 23 : 14), drawY + (transform != 0 && transform != 1 ? -7 : -17), clips[frame], 36, transform, 32);
               return;
            case 5:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 20 : 10), drawY + (transform != 0 && transform != 1 ? -10 : -24), clips[frame], 36, transform, 32);
               return;
            case 6:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 17 : 8), drawY + (transform != 0 && transform != 1 ? -13 : -26), clips[frame], 36, transform, 32);
               return;
            case 7:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 11 : 5), drawY + (transform != 0 && transform != 1 ? -16 : -28), clips[frame], 36, transform, 32);
               return;
            case 8:
               SpriteManager.addSpriteFromBytes(image, drawX + (transform != 0 && transform != 2 ? 11 : 6), drawY + (transform != 0 && transform != 1 ? -19 : -28), clips[frame], 36, transform, 32);
               return;
            case 9:
               SpriteManager.addSpriteFromBytes(image, drawX + 8, drawY + (transform == 0 ? -28 : -21), clips[frame], 36, transform, 32);
               return;
            default:
               return;
            }
         }
      case 6:
         {
            byte[][] clips = new byte[][]{{0, 0, 15, 9}, {0, 10, 15, 9}, {0, 20, 15, 9}, {16, 0, 15, 10}, {16, 10, 14, 11}, {16, 21, 11, 14}, {31, 0, 13, 13}, {32, 13, 11, 15}, {29, 28, 9, 15}, {1, 29, 9, 15}};
            switch(frame) {
            case 0:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform == 0 ? 16 : 30), drawY - 11, clips[frame], 36, transform, 32);
               return;
            case 1:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform == 0 ? 16 : 28), drawY - 12, clips[frame], 36, transform, 32);
               return;
            case 2:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform == 0 ? 18 : 27), drawY - 8, clips[frame], 36, transform, 32);
               return;
            case 3:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform != 0 && transform != 2 ? 26 : 18), drawY + (transform != 0 && transform != 1 ? -5 : -13), clips[frame], 36, transform, 32);
               return;
            case 4:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform != 0 && transform != 2 ? 24 : 12), drawY + (transform != 0 && transform != 1 ? -7 : -17), clips[frame], 36, transform, 32);
               return;
            case 5:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform != 0 && transform != 2 ? 19 : 12), drawY + (transform != 0 && transform != 1 ? -10 : -22), clips[frame], 36, transform, 32);
               return;
            case 6:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform != 0 && transform != 2 ? 16 : 7), drawY + (transform != 0 && transform != 1 ? -13 : -25), clips[frame], 36, transform, 32);
               return;
            case 7:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform != 0 && transform != 2 ? 11 : 5), drawY + (transform != 0 && transform != 1 ? -15 : -27), clips[frame], 36, transform, 32);
               return;
            case 8:
               SpriteManager.addSpriteFromBytes(67, drawX + (transform != 0 && transform != 2 ? 11 : 6), drawY + (transform != 0 && transform != 1 ? -17 : -28), clips[frame], 36, transform, 32);
               return;
            case 9:
               SpriteManager.addSpriteFromBytes(67, drawX + 8, drawY + (transform == 0 ? -28 : -18), clips[frame], 36, transform, 32);
               break;
            default:
               break;
            }
            return;
         }
      default:
         break;
      }
   }

   /**
    * Shows a score popup and adds points to accScore. If pendingScore has fallen behind accScore,
    * it is first brought level and the popup at lastEffect is removed, when there is one.
    */
   public final void addScore(int style, int variant, int points, int depth) {
      if(GameWorld.pendingScore < GameWorld.accScore) {
         GameWorld.pendingScore = GameWorld.accScore;
         // A negative lastEffect means there is no popup to remove.
         if(GameWorld.lastEffect >= 0) {
            GameWorld.effects.removeElementAt(GameWorld.lastEffect);
         }
      }

      // The popup is placed at cameraX + viewWidth and cameraY, the right edge of the view.
      GameWorld.addEffect(TileMap.cameraX + TileMap.viewWidth, TileMap.cameraY, points, style, variant, points, depth);
      GameWorld.accScore += points;
   }

   /**
    * Returns the burst to its centre and full size; setupStage clears sparksDone instead.
    */
   public final void resetSparks() {
      sparkSpreadRight = 0;
      sparkSpreadLeft = 0;
      sparkRise = 0;
      sparkTick = 0;
      sparkSize = 10;
   }

   /**
    * Draws one frame of a 29-spark burst around (x + 20, y - 14), each spark jittered on both axes
    * by GameWorld.randomInt(20) - 10.
    */
   public final void drawSparks(Graphics graphics) {
      sparkSpreadRight += 6;
      sparkSpreadLeft -= 4;
      sparkRise -= 4;
      // The 15th call marks the burst done and moves MainCanvas to state 30 without drawing.
      if(++sparkTick >= 15) {
         sparksDone = true;
         MainCanvas.setState((byte)30);
         return;
      }

      // For example, call 1 gives size 10, call 9 gives 2 and call 10 gives 1, after which the
      // size stays 1.
      if(sparkSize != 1) {
         sparkSize = (byte)(11 - sparkTick);
      } else {
         sparkSize = 1;
      }

      // Left sparks use the full left spread and half the rise, up-left sparks half the spread and
      // the full rise, and so on around to the right. At call 5 the right spread is 30, while the
      // left spread and the rise are both -20.
      for(int i = 0; i < sparksLeft.length; i++) {
         sparksLeft[i][0] = x + 20 + sparkSpreadLeft + GameWorld.randomInt(20) - 10;
         sparksLeft[i][1] = y - 14 + sparkRise / 2 + GameWorld.randomInt(20) - 10;
         SpriteManager.addSimpleShape((byte)1, sparksLeft[i][0], sparksLeft[i][1], sparkSize, sparkSize, true, 36, 16777215, 1000);
      }

      for(int i = 0; i < sparksUpLeft.length; i++) {
         sparksUpLeft[i][0] = x + 20 + sparkSpreadLeft / 2 + GameWorld.randomInt(20) - 10;
         sparksUpLeft[i][1] = y - 14 + sparkRise + GameWorld.randomInt(20) - 10;
         SpriteManager.addSimpleShape((byte)1, sparksUpLeft[i][0], sparksUpLeft[i][1], sparkSize, sparkSize, true, 36, 16777215, 1000);
      }

      for(int i = 0; i < sparksUp.length; i++) {
         sparksUp[i][0] = x + 20 + GameWorld.randomInt(20) - 10;
         sparksUp[i][1] = y - 14 + sparkRise + GameWorld.randomInt(20) - 10;
         SpriteManager.addSimpleShape((byte)1, sparksUp[i][0], sparksUp[i][1], sparkSize, sparkSize, true, 36, 16777215, 1000);
      }

      for(int i = 0; i < sparksUpRight.length; i++) {
         sparksUpRight[i][0] = x + 20 + sparkSpreadRight / 2 + GameWorld.randomInt(20) - 10;
         sparksUpRight[i][1] = y - 14 + sparkRise + GameWorld.randomInt(20) - 10;
         SpriteManager.addSimpleShape((byte)1, sparksUpRight[i][0], sparksUpRight[i][1], sparkSize, sparkSize, true, 36, 16777215, 1000);
      }

      for(int i = 0; i < sparksRight.length; i++) {
         sparksRight[i][0] = x + 20 + sparkSpreadRight + GameWorld.randomInt(20) - 10;
         sparksRight[i][1] = y - 14 + sparkRise / 2 + GameWorld.randomInt(20) - 10;
         SpriteManager.addSimpleShape((byte)1, sparksRight[i][0], sparksRight[i][1], sparkSize, sparkSize, true, 36, 16777215, 1000);
      }
   }

   /**
    * Animates the end-of-stage panel, one MainCanvas.frame per call. A box grows over frames 0 to
    * 9 and two bands grow over frames 10 to 17, followed by the label and the score count-up. Once
    * frame passes 100, it adds pendingScore to the character's total and moves MainCanvas to state
    * 59.
    */
   public final void drawScorePanel(Graphics graphics) {
      if(MainCanvas.frame < 10) {
         // For example, frame 4 draws a box 40 high at cameraY + 126.
         SpriteManager.addShape((byte)0, TileMap.cameraX + 18, TileMap.cameraY + 110 + MainCanvas.frame * 4, 140, (MainCanvas.frame + 1) * 8, 10, 10, false, 36, 16776960, 300);
         SpriteManager.addShape((byte)0, TileMap.cameraX + 19, TileMap.cameraY + 110 + MainCanvas.frame * 4, 138, (MainCanvas.frame + 1) * 8 - 2, 15, 15, true, 36, 9707643, 3000);
      } else {
         SpriteManager.addShape((byte)0, TileMap.cameraX + 18, TileMap.cameraY + 110 + 40, 140, 80, 10, 10, false, 36, 16776960, 3000);
         SpriteManager.addShape((byte)0, TileMap.cameraX + 19, TileMap.cameraY + 110 + 40, 138, 79, 15, 15, true, 36, 9707643, 3000);
         if(MainCanvas.frame < 18) {
            // The bands grow 2 per frame, from 2 at frame 10 to 16 at frame 17, then stay at 18.
            SpriteManager.addShape((byte)1, TileMap.cameraX + 20, TileMap.cameraY + 82, 136, (MainCanvas.frame - 9) * 2, 15, 15, true, 20, 16777215, 3001);
            SpriteManager.addShape((byte)1, TileMap.cameraX + 20, TileMap.cameraY + 123, 136, (MainCanvas.frame - 9) * 2, 15, 15, true, 20, 16777215, 3001);
         } else {
            SpriteManager.addShape((byte)1, TileMap.cameraX + 20, TileMap.cameraY + 82, 136, 18, 15, 15, true, 20, 16777215, 3001);
            SpriteManager.addShape((byte)1, TileMap.cameraX + 20, TileMap.cameraY + 123, 136, 18, 15, 15, true, 20, 16777215, 3001);
            // Ten clip rows passed to drawNumber for shownScore.
            byte[][] digits = new byte[][]{{0, 7, 8, 7}, {8, 7, 8, 7}, {17, 7, 8, 7}, {26, 7, 8, 7}, {35, 7, 8, 7}, {44, 7, 8, 7}, {53, 7, 8, 7}, {62, 7, 8, 7}, {71, 7, 8, 7}, {80, 7, 8, 7}};
            SpriteManager.addTextSprite((byte)4, "\u672c\u6b21\u79ef\u5206\uff1a", TileMap.cameraX + 25, TileMap.cameraY + 85, 20, 0, 3002);
            // count the shown score up before showing the result text
            if(shownScore < GameWorld.pendingScore) {
               // For example, with pendingScore 20000 the panel shows 10000 and then 20000 on two
               // frames, after which the result branch runs.
               shownScore += 10000;
            } else {
               // Each of stages 0–5 adds to profileStage once per Player; setupStage does not
               // clear these flags.
               if(!countedStage0 && GameWorld.stage == 0) {
                  MainCanvas.profileStage++;
                  countedStage0 = true;
               }

               if(!countedStage1 && GameWorld.stage == 1) {
                  MainCanvas.profileStage++;
                  countedStage1 = true;
               }

               if(!countedStage2 && GameWorld.stage == 2) {
                  MainCanvas.profileStage++;
                  countedStage2 = true;
               }

               if(!countedStage3 && GameWorld.stage == 3) {
                  MainCanvas.profileStage++;
                  countedStage3 = true;
               }

               if(!countedStage4 && GameWorld.stage == 4) {
                  MainCanvas.profileStage++;
                  countedStage4 = true;
               }

               if(!countedStage5 && GameWorld.stage == 5) {
                  MainCanvas.profileStage++;
                  countedStage5 = true;
               }

               // One of two texts is shown, depending on whether pendingScore has reached
               // MainCanvas.requiredScore.
               SpriteManager.addTextSprite((byte)4, MainCanvas.requiredScore <= GameWorld.pendingScore ? "\u606d\u559c\u987a\u5229\u8fc7\u5173" : "\u8bf7\u518d\u63a5\u518d\u5389", TileMap.cameraX + 60, TileMap.cameraY + 125, 20, 0, 3002);
               shownScore = GameWorld.pendingScore;
               // passCount rises on the call past frame 100 when the required score was reached;
               // that is the same call that leaves the panel below.
               if(MainCanvas.frame > 100 && MainCanvas.requiredScore <= GameWorld.pendingScore) {
                  passCount++;
               }
            }

            GameWorld.drawNumber(shownScore, TileMap.cameraX + 120, TileMap.cameraY + 95, 54, 10, digits, 0, 0, 3003, false);
         }
      }

      // Past frame 100, the result goes into the character's total and frame is no longer counted.
      if(MainCanvas.frame > 100) {
         switch(character) {
         case 0:
            GameWorld.scoreBasic += GameWorld.pendingScore;
            break;
         case 1:
            GameWorld.scoreSpecial += GameWorld.pendingScore;
            break;
         default:
            // Any character other than 0 and 1 adds to scoreBonus.
            GameWorld.scoreBonus += GameWorld.pendingScore;
            break;
         }

         MainCanvas.setState((byte)59);
         return;
      }

      MainCanvas.frame++;
   }

   /**
    * Restarts the rating popup that drawRating shows; each caller sets rating right after.
    */
   public final void beginDrop() {
      ratingVisible = true;
      ratingSpeed = 0;
      ratingTick = 0;
   }

   /**
    * Holds the rating at baseY for nine calls, then moves it down 10 per call, so drawnY = baseY +
    * (ratingTick - 10) * 10.
    */
   public final void drawRating(int baseX, int baseY) {
      byte[][] ratingFrames = new byte[][]{{109, 23, 76, 23}, {0, 0, 54, 22}, {0, 69, 98, 23}, {55, 0, 54, 23}, {0, 23, 54, 23}, {109, 0, 76, 23}, {55, 23, 54, 22}, {0, 46, 98, 23}, {98, 46, 98, 23}};
      // Rows 0 to 9 go to drawNumber, and row 10 is drawn on its own before the combo number.
      byte[][] digitFrames = new byte[][]{{14, 0, 14, 16}, {31, 0, 9, 16}, {42, 0, 14, 17}, {56, 0, 14, 16}, {70, 0, 13, 16}, {84, 0, 14, 16}, {98, 0, 14, 16}, {0, 18, 13, 16}, {13, 18, 14, 16}, {27, 18, 14, 16}, {2, 1, 10, 15}};
      if(++ratingTick >= 10) {
         ratingSpeed = 10;
      }

      int drawnY = baseY + (ratingTick >= 10 ? (ratingTick - 10) * ratingSpeed : 0);
      SpriteManager.addSpriteFromBytes(78, baseX, drawnY, ratingFrames[rating], 17, (byte)0, 100);
      // The best grade with combo above 1 also shows a prefix clip and the combo number.
      if(GameWorld.combo > 1 && rating == 3) {
         SpriteManager.addSpriteFromBytes(53, baseX + 35, drawnY + 3, digitFrames[10], 17, (byte)0, 100);
         GameWorld.drawNumber(GameWorld.combo, baseX + 50, drawnY + 20, 53, 10, digitFrames, 8, 11, 100, false);
      }

      // The popup is hidden once it falls to cameraY + 220. For example, a baseY of cameraY + 100
      // hides it at ratingTick 22.
      if(drawnY >= TileMap.cameraY + 220) {
         ratingVisible = false;
         ratingSpeed = 0;
         ratingTick = 0;
      }
   }

   /**
    * Maps keys to note kinds: up/2 to 0, down/8 to 1, left/4 to 2, right/6 to 3, and centre/5 to 4
    * or 5.
    */
   public final void handleKey(int keyCode) {
      if(frozen) {
         return;
      }

      // Any key not blocked by frozen marks input as active, even one the switch ignores.
      GameWorld.inputIdle = false;
      switch(keyCode) {
      case -5:
      case Canvas.KEY_NUM5:
         // Outside bonus mode, the centre key gives kind 4 when the current enemy is type 4 and
         // kind 5 otherwise; in bonus mode it always gives 4.
         if(!bonusMode) {
            pressedKey = (byte)(GameWorld.enemies[GameWorld.enemyIndex].type == 4 ? 4 : 5);
         } else {
            pressedKey = 4;
         }

         judgeKey(pressedKey);
         pressedKey = -1;
         break;
      case -4:
      case Canvas.KEY_NUM6:
         pressedKey = 3;
         judgeKey(pressedKey);
         pressedKey = -1;
         return;
      case -3:
      case Canvas.KEY_NUM4:
         pressedKey = 2;
         judgeKey(pressedKey);
         pressedKey = -1;
         return;
      case -2:
      case Canvas.KEY_NUM8:
         pressedKey = 1;
         judgeKey(pressedKey);
         pressedKey = -1;
         return;
      case -1:
      case Canvas.KEY_NUM2:
         pressedKey = 0;
         judgeKey(pressedKey);
         pressedKey = -1;
         return;
      default:
         break;
      }
   }

   /**
    * Only a runner in state 0 is sent to state 38; other states ignore the call.
    */
   public final void restart() {
      if(state == 0) {
         setState((byte)38);
      }
   }

   /**
    * Sets the standing-sheet size (22 by 37) and the x, mirrored-x and y shifts for standing frame
    * index 0 to 8.
    */
   public final void loadFrameMetrics(byte index) {
      width = 22;
      height = 37;
      shiftX = 0;
      shiftXMirrored = 0;
      byte[][] metrics = new byte[][]{{0, 0, 0, 3}, {0, 4, -2, -2}, {-4, 2, 0, 3}, {-3, 2, -3, 0}, {-2, 2, -5, -6}, {-3, 2, -5, -5}, {-3, 3, -9, -11}, {-3, 3, -9, -11}, {-3, 3, -9, -11}};
      shiftX = metrics[index][0];
      shiftXMirrored = metrics[index][1];
      shiftY = metrics[index][2];
   }

   /**
    * Standing hair for characters 1 (image 114) and 2 (image 115); frames 6 to 8 share the last
    * clip and offset.
    */
   public final void drawStandHair(byte variant) {
      int image = 0;
      switch(variant) {
      case 1:
         image = 114;
         break;
      case 2:
         image = 115;
         break;
      default:
         break;
      }

      byte[][] clips = new byte[][]{{0, 0, 10, 16}, {11, 0, 10, 15}, {22, 0, 9, 15}, {0, 16, 9, 18}, {10, 16, 11, 17}, {22, 17, 10, 15}, {31, 0, 10, 9}};
      switch(frame) {
      case 0:
         SpriteManager.addSpriteFromBytes(image, drawX + 8, drawY - 20, clips[frame], 36, (byte)0, 32);
         return;
      case 1:
         SpriteManager.addSpriteFromBytes(image, drawX + 7, drawY - 14, clips[frame], 36, (byte)0, 32);
         return;
      case 2:
         SpriteManager.addSpriteFromBytes(image, drawX + 3, drawY - 20, clips[frame], 36, (byte)0, 32);
         return;
      case 3:
         SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 15, clips[frame], 36, (byte)0, 32);
         return;
      case 4:
         SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 11, clips[frame], 36, (byte)0, 32);
         return;
      case 5:
         SpriteManager.addSpriteFromBytes(image, drawX + 4, drawY - 12, clips[frame], 36, (byte)0, 32);
         return;
      case 6:
      case 7:
      case 8:
         SpriteManager.addSpriteFromBytes(image, drawX + 5, drawY - 8, clips[6], 36, (byte)0, 32);
         break;
      default:
         break;
      }
   }

   /**
    * Running-sheet counterpart of loadFrameMetrics: size 61 by 28 and the shifts for running
    * frames 0 to 11.
    */
   public final void loadOffsets(byte index) {
      width = 61;
      height = 28;
      shiftX = 0;
      shiftXMirrored = 0;
      byte[][] offsets = new byte[][]{{0, 0, 0, 0}, {0, -2, -2, 1}, {0, -1, 0, -1}, {-2, -3, -1, 1}, {-4, -7, 3, 4}, {-8, -11, 8, 10}, {-11, -14, 11, 12}, {-16, -18, 14, 15}, {-16, -19, 16, 16}, {-15, -19, 16, 17}, {-18, -22, -17, 17}, {-20, -23, -18, 17}};
      shiftX = offsets[index][0];
      shiftXMirrored = offsets[index][1];
      shiftY = offsets[index][2];
   }

   /**
    * Intro counterpart: size 79 by 40 and the shifts for intro frames 0 to 4.
    */
   public final void loadMiniOffsets(byte index) {
      width = 79;
      height = 40;
      shiftX = 0;
      shiftXMirrored = 0;
      byte[][] offsets = new byte[][]{{2, -1, 0, 0}, {4, 0, 0, 0}, {0, -2, 0, 1}, {1, -2, 0, 2}, {4, 0, 1, 0}};
      shiftX = offsets[index][0];
      shiftXMirrored = offsets[index][1];
      shiftY = offsets[index][2];
   }

   /**
    * Queues a state and clears tick at once; step or updateIntro adopts the state at its next
    * state check.
    */
   public final void setState(byte newState) {
      tick = 0;
      nextState = newState;
   }

   /**
    * Sets up the intro: it loads miniFrames, places the runner at (50, 300) in state 38, which
    * animates without moving, and puts the camera at (0, 100).
    */
   public final void initPosition() {
      miniFrames = new short[][]{{0, 0, 19, 40}, {19, 0, 23, 40}, {42, 0, 16, 41}, {58, 0, 14, 41}, {0, 40, 24, 40}, {73, 0, 24, 40}, {29, 58, 35, 9}, {25, 73, 61, 8}};
      state = 38;
      nextState = 38;
      x = 50;
      drawX = 50;
      y = 300;
      drawY = 300;
      frame = 0;
      tick = 0;
      TileMap.cameraX = 0;
      TileMap.cameraY = 100;
   }

   /**
    * Runs one intro frame. States 0 and 38 share an eight-step cycle of frames 3, 0, 2 and 1, but
    * only state 0 walks 8 pixels per step.
    */
   public final void updateIntro() {
      if(nextState != state) {
         tick = 0;
         state = nextState;
      }

      switch(state) {
      case 0:
      case 38:
         Entity.frameSequence = new byte[]{3, 3, 0, 0, 2, 2, 1, 1};
         frame = Entity.frameSequence[tick];
         loadMiniOffsets(frame);
         if(state == 0) {
            x += movingLeft ? -8 : 8;
         }

         if(x <= 0) {
            x = 0;
         }

         // Keeps the runner inside 0 to 352 - width; with the intro width of 79, x stops at 273.
         if(x > 352 - width) {
            x = 352 - width;
         }

         drawX = x;
         drawY = y;
         if(++tick >= Entity.frameSequence.length) {
            tick = 0;
         }
         break;
      case 45:
         // State 45 holds frame 4 for five steps and then queues state 38.
         Entity.frameSequence = new byte[]{4, 4, 4, 4, 4};
         frame = Entity.frameSequence[tick];
         loadMiniOffsets(frame);
         drawX = x;
         drawY = y;
         if(++tick >= Entity.frameSequence.length) {
            setState((byte)38);
         }
         break;
      default:
         break;
      }

      drawX += flipped ? -shiftXMirrored : -shiftX;
   }

   /**
    * Key codes -7 and -6 save a frame count and state 39, then switch MainCanvas to state 9 or 47.
    * Right and left start a walk only from idle state 38.
    */
   public final void handleMenuKey(int key) {
      switch(key) {
      case -7:
         MainCanvas.savedFrame = tick;
         MainCanvas.setState((byte)9);
         MainCanvas.savedState = 39;
         break;
      case -6:
         MainCanvas.savedFrame = MainCanvas.frame;
         MainCanvas.savedState = 39;
         MainCanvas.setState((byte)47);
         return;
      case -4:
      case Canvas.KEY_NUM6:
         switch(state) {
         case 38:
            movingLeft = false;
            setState((byte)0);
            break;
         default:
            break;
         }
         return;
      case -3:
      case Canvas.KEY_NUM4:
         switch(state) {
         case 38:
            movingLeft = true;
            setState((byte)0);
            break;
         default:
            break;
         }
         return;
      default:
         break;
      }
   }

   /**
    * Draws the intro frame at the point updateIntro computed.
    */
   public final void drawSelf() {
      drawFrame(drawX, drawY, frame, flipped);
   }

   /**
    * Draws intro frame 0 to 4 as three clips from miniFrames with image 118 at spriteDepth.
    */
   public static final void drawFrame(int px, int py, int frameIndex, boolean flipped) {
      // groups of five: part frame, x offset, y offset, mirrored x offset, flip flag
      byte[] parts = null;
      switch(frameIndex) {
      case 0:
         parts = new byte[]{0, 0, 0, 61, 0, 7, 8, -18, 11, 0, 1, 57, 0, 0, 1};
         break;
      case 1:
         parts = new byte[]{1, 0, 0, 60, 0, 7, 11, -18, 11, 0, 1, 60, 0, 0, 1};
         break;
      case 2:
         parts = new byte[]{2, 0, 0, 61, 0, 7, 9, -19, 7, 0, 2, 61, 0, 0, 1};
         break;
      case 3:
         parts = new byte[]{3, 0, -1, 64, 0, 7, 9, -20, 8, 0, 3, 64, 0, 0, 1};
         break;
      case 4:
         parts = new byte[]{4, 0, 0, 59, 0, 6, 24, -16, 24, 0, 5, 59, -1, 0, 0};
         break;
      default:
         break;
      }

      // When flipped, each part uses its mirrored x offset and its flip flag is inverted. For
      // example, frame 0 unflipped puts part 7 at (px + 8, py - 18) unmirrored and part 1 at (px +
      // 57, py) with transform 1; flipped, part 0 moves to px + 61 with transform 1.
      for(int i = 0; i < parts.length; i += 5) {
         SpriteManager.addSprite(118, px + parts[i + (!flipped ? 1 : 3)], py + parts[i + 2], miniFrames[parts[i]][0], miniFrames[parts[i]][1], miniFrames[parts[i]][2], miniFrames[parts[i]][3], 36, !flipped ? (parts[i + 4] == 0 ? (byte)0 : (byte)1) : (parts[i + 4] == 0 ? (byte)1 : (byte)0), spriteDepth);
      }
   }
}
