/*
 * Runs one level of the game: it keeps the shared state of a run in static fields and advances and
 * draws it one frame at a time. These fields are the player, the enemy and target sprite arrays,
 * the score totals, the timer, the particle and effect queues, and the five-stage trail. tick
 * moves the timer, scores, player, targets and enemies forward and checks collisions. paintFrame
 * then queues the frame's drawing through SpriteManager and TileMap and finishes with the HUD.
 * setStage is called with phase numbers to reset the run, load images and build the enemies and
 * the level. saveGame and loadGame write and read progress and album data in one fixed field
 * order, each in its own record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly every field is static, and the constructor writes the static player, so each new
 * GameWorld replaces the player that all the static methods use.
 */
public final class GameWorld
{
    /**
     * Advances a chain of five trail stages by one frame. Stage 0 starts from (ox, oy) and stages
     * 1 to 4 from the col pairs. Each stage moves by (stepX, stepY) per tick of its own counter.
     * Stage n only runs once trailStage has reached n. The gate is raised to n when a point
     * of stage n-1 lies more than 21 from (px, py), measured as |dx| + |dy|. Example: against
     * (100, 40), a point at (120, 40) is 20 away and keeps the gate, while (122, 40) is 22 away
     * and opens the next stage.
     */
    public static final void updateTrails(short ox, short oy, short colX1, short colY1, short colX2, short colY2, short colX3, short colY3, short colX4, short colY4, short px, short py, byte stepX, byte stepY) {

        // The counter goes up on every call, even after stage 0 has been cleared. Each stage's
        // point is its origin plus step times its own tick count, so each stage moves in a
        // straight line at a constant speed.
        trailTick++;

        if (trailPositions != null) {

            // The sum is cast to short, so a point far enough out wraps around instead of growing
            // past the short range.
            final short toX = (short)(ox + stepX * trailTick),
                        toY = (short)(oy + stepY * trailTick);

            for (int i = 0; i < trailPositions.length; ++i) {

                // Every row of a stage gets the same point, so every row passes or fails the
                // distance test together. The row count only sets how many jittered puffs are
                // drawn per tick.
                trailPositions[i][0] = toX;
                trailPositions[i][1] = toY;

                // randomInt(8) gives 0 to 8, so each puff lands up to 8 px right of and below the
                // stage point.
                SpriteManager.addSimpleShape((byte)1, toX + randomInt(8), toY + randomInt(8), 6, 6, true, 36, 0xeeeeee, 49);

                // Stage 0 only raises the gate. It neither clears itself nor breaks, and the next
                // block can run later in this same call because the gate is checked after this
                // one.
                if((Math.abs(trailPositions[i][0] - px) + Math.abs(trailPositions[i][1] - py)) > 21) { trailStage = 1; }
            }
        }

        if (trailPositions1 != null && trailStage >= 1) {

            trailTick1++;

            final short toX = (short)(colX1 + stepX * trailTick1),
                        toY = (short)(colY1 + stepY * trailTick1);

            for (int i = 0; i < trailPositions1.length; ++i) {

                trailPositions1[i][0] = toX;
                trailPositions1[i][1] = toY;

                SpriteManager.addSimpleShape((byte)1, toX + randomInt(8), toY + randomInt(8), 6, 6, true, 36, 0xeeeeee, 49);

                // Opening stage 2 clears the stage 0 array, and the null check on stage 0 then
                // stops it for the rest of the run.
                if((Math.abs(trailPositions1[i][0] - px) + Math.abs(trailPositions1[i][1] - py)) > 21) { trailStage = 2; trailPositions = null; break; }
            }
        }

        if (trailPositions2 != null && trailStage >= 2) {

            trailTick2++;

            final short toX = (short)(colX2 + stepX * trailTick2),
                        toY = (short)(colY2 + stepY * trailTick2);

            for(int i = 0; i < trailPositions2.length; ++i) {

                trailPositions2[i][0] = toX;
                trailPositions2[i][1] = toY;

                SpriteManager.addSimpleShape((byte)1, toX + randomInt(8), toY + randomInt(8), 6, 6, true, 36, 0xeeeeee, 49);

                // Stage 2 clears stage 1 the same way, so at most a few stages are drawn at once.
                if((Math.abs(trailPositions2[i][0] - px) + Math.abs(trailPositions2[i][1] - py)) > 21) { trailStage = 3; trailPositions1 = null; break; }
            }
        }

        if (trailPositions3 != null && trailStage >= 3) {

            trailTick3++;

            final short toX = (short)(colX3 + stepX * trailTick3),
                        toY = (short)(colY3 + stepY * trailTick3);

            for(int i = 0; i < trailPositions3.length; ++i) {

                trailPositions3[i][0] = toX;
                trailPositions3[i][1] = toY;

                SpriteManager.addSimpleShape((byte)1, toX + randomInt(8) + 3, toY + randomInt(8) + 3, 6, 6, true, 36, 0xeeeeee, 49);

                // Stage 3 clears both itself and stage 2, which leaves only stage 4 running.
                if((Math.abs(trailPositions3[i][0] - px) + Math.abs(trailPositions3[i][1] - py)) > 21) { trailStage = 4; trailPositions2 = null; trailPositions3 = null; break; }
            }
        }

        // Stage 4 has no distance test. It runs until shapeRadius drops below 2 and then finishes
        // the chain.
        if(trailPositions4 != null && trailStage >= 4) {

            trailTick4++;

            // shapeRadius starts at 8 (resetTrails) and loses 2 per tick. The ticks give 6, 4 and
            // 2, which are drawn, and the fourth tick gives 0, which ends the stage.
            if (shapeRadius > 1) {
                shapeRadius -= 2;
            }

            if (shapeRadius > 1) {

                // Stage 4 moves twice as fast as the other stages, because its step is doubled.
                final short toX = (short)(colX4 + 2 * stepX * trailTick4),
                            toY = (short)(colY4 + 2 * stepY * trailTick4);

                for (int i = 0; i < trailPositions4.length; ++i) {

                    trailPositions4[i][0] = toX;
                    trailPositions4[i][1] = toY;

                    SpriteManager.addSimpleShape((byte)1, toX + randomInt(8) + 5, toY + randomInt(5) + 5, shapeRadius, shapeRadius, true, 36, 0xeeeeee, 49);
                }

                // Returning here keeps the finishing steps below from running while the puffs are
                // still visible.
                return;
            }

            // Clearing the array makes the null check fail on later calls, so the finishing steps
            // run once. Only resetTrails brings the array back.
            trailPositions4 = null;

            // This reads the enemy before the current index, so enemyIndex must be at least 1 by
            // the time the trail finishes.
            enemies[enemyIndex - 1].setAnimState((byte)38);

            trailDone = true;
        }
    }

    /**
     * The unsigned shift drops the sign bit, so the remainder is never negative. The result lies
     * from 0 up to and including nextMax; for example, randomInt(8) gives 0 to 8. nextMax must not
     * be -1, because that divides by zero.
     */
    public static final int randomInt(int nextMax) { return (random.nextInt() >>> 1) % (nextMax + 1); }

    public final void tick()
    {
        // gameTick reaches 0 again only through resetGame, and paintFrame uses that value to build
        // the track points.
        gameTick++;

        // update timer
        if (player.state != 23) {
            // The timer is frozen only while the player is in state 23. In every other state it
            // counts down once per tick.
            timer--;
        }

        // if timer end
        if (timer <= 0) {

            // pendingScore goes to the total for the character: 0 is basic, 1 is special, and
            // anything else is bonus. setState(28) does not end this call; the rest of the step
            // still runs.
            switch(player.character)
            {
                case 0:
                    scoreBasic += pendingScore;
                    break;
                case 1:
                    scoreSpecial += pendingScore;
                    break;
                default:
                    scoreBonus += pendingScore;
                    break;
            }

            MainCanvas.setState((byte) 28);
        }

        // score capping
        if (scoreBasic >= 999999) {
            // Each total is clamped after the timer payout above, so a total that goes past the
            // cap is stored as exactly 999999.
            scoreBasic = 999999;
        }

        if (scoreSpecial >= 999999) {
            scoreSpecial = 999999;
        }

        if (scoreBonus >= 999999) {
            scoreBonus = 999999;
        }

        // The player steps before the targets update, the spawn check runs and the camera moves,
        // so all of them see this tick's player position.
        player.step();

        updateTargets();

        TileMap.checkSpawnReached();

        if (MainCanvas.state == 7) {
            // In state 7 the camera follows the horizontal centre of the player (x plus half the
            // width) and its top edge.
            screen.followPlayer(player.x + player.width / 2, player.y);
        }

        if (enemies != null) {

            // While a dialog is open the enemies stop moving, but the collision checks below still
            // run against their current positions.
            if(!MainCanvas.dialogOpen)
                updateEnemies();

            if (!player.bonusMode) {
                // Only the enemy at enemyIndex is tested, so enemyIndex must be a valid index into
                // enemies.
                updateEnemyCollisions();
            } else {

                // For as long as loopStep stays 0, targets are rebuilt from scratch on every
                // paused tick.
                if (player.loopStep == 0) {
                    loadTargets(stage);
                }

                // This indexes targets directly. loadTargets leaves targets null for any stage
                // outside 0 to 8, so a bonus tick needs a stage in that range.
                updateTargetCollisions();
            }
        }
    }

    /**
     * restart puts the player back into its starting state; the other per-level state stays as it
     * is.
     */
    public final void updatePlayer() {
        player.restart();
    }

    /**
     * Enemies update in array order, once each per call, when the array exists.
     */
    public final void updateEnemies() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                enemies[i].update();
            }
        }
    }

    /**
     * Targets update every tick, even those that paintTargets does not draw.
     */
    public final void updateTargets() {
        if (targets != null) {
            for (int i = 0; i < targets.length; ++i) {
                targets[i].update();
            }
        }
    }

    public final void paintFrame(Graphics g) {

        // Everything below only queues draw calls, with a layer number as the last argument. The
        // HUD is queued last, and it reads trackPoints, which the block below builds.
        player.render();

        paintParticles(g);

        paintEnemies(g);

        paintTargets();

        screen.drawObjects();

        // The spawn points for the current stage are loaded again on every paint, not only once
        // per level.
        TileMap.loadSpawnPoints(stage);

        TileMap.drawDecorSet();

        TileMap.renderViewport(g, TileMap.cameraX, TileMap.cameraY);

        paintMarkers();

        paintEffects(g);

        // Runs only on the first paint after resetGame sets gameTick to 0. It comes before
        // paintHud, which divides by trackPoints.length.
        if (gameTick == 0) {

            // Three rows of four shorts per decoration. levelDecorations must not be empty, or the
            // HUD progress division divides by zero.
            TileMap.trackPoints = new short[TileMap.levelDecorations.length * 3][4];

            // buildTrackPoints fills the array allocated just above and initTables runs after it,
            // so the allocation must come first.
            TileMap.buildTrackPoints();
            TileMap.initTables();
        }

        paintHud(g, TileMap.cameraX, TileMap.cameraY);
    }

    /**
     * g is not passed on; each enemy draws itself through its own draw call.
     */
    public final void paintEnemies(Graphics g) {

        if (enemies != null) {

            for (int i = 0; i < enemies.length; ++i) {
                enemies[i].draw();
            }
        }
    }

    public final void paintTargets() {

        if (targets != null) {
            for (int i = 0; i < targets.length; ++i) {

                // loadTargets always builds 12 targets, and this bound leaves the twelfth one
                // updated but never drawn.
                if (i < 11) {
                    targets[i].draw();
                }
            }
        }
    }

    /**
     * Only enemies[enemyIndex] is checked, and only in state 37 or 41. The state-37 box runs from
     * 50 px left of the player to 50 px past its right side, and starts 100 px below the player's
     * top. Example: a player at (100, 200) that is 20 by 30 gives the box x 50 to 170, y 300 to
     * 530.
     */
    public static final void updateEnemyCollisions() {

        if (enemies[enemyIndex].state == 37) {
            if (SpriteManager.rectsOverlap(player.x - 50, player.y + 100, player.width + 100, player.height + 200, enemies[enemyIndex].x, enemies[enemyIndex].y, enemies[enemyIndex].width, enemies[enemyIndex].height)) {
                enemies[enemyIndex].setAnimState((byte)38);
            }
        }

        // This reads the state after the check above may have set it to 38. That value is not 41,
        // so one call changes the state at most once.
        if (enemies[enemyIndex].state == 41) {
            if (SpriteManager.rectsOverlap(player.x - 5, player.y + 5, player.width + 10, player.height + 45, enemies[enemyIndex].x, enemies[enemyIndex].y, enemies[enemyIndex].width, enemies[enemyIndex].height)) {
                enemies[enemyIndex].setAnimState((byte)0);
            }
        }
    }

    /**
     * The state-37 box is 100 px wider on each side than the state-37 box for enemies. The
     * target's size is taken as a fixed 16 by 16, not as the target's own width and height.
     */
    public static final void updateTargetCollisions() {

        if (targets[GameWorld.targetIndex].state == 37) {
            if (SpriteManager.rectsOverlap(player.x - 100, player.y + 100, player.width + 200, player.height + 200, GameWorld.targets[GameWorld.targetIndex].x, GameWorld.targets[GameWorld.targetIndex].y, 16, 16)) {

                GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)38);

                // The next two targets are released together with the current one, and each index
                // is bounds-checked so that the last two positions do not run past the array.
                if (GameWorld.targetIndex + 1 < GameWorld.targets.length) {
                    GameWorld.targets[GameWorld.targetIndex + 1].setAnimState((byte)38);
                }

                if (GameWorld.targetIndex + 2 < GameWorld.targets.length) {
                    GameWorld.targets[GameWorld.targetIndex + 2].setAnimState((byte)38);
                }
            }
        }

        if (targets[GameWorld.targetIndex].state == 41) {
            // The state-41 test uses the player's own box stretched 20 px down, so the player must
            // almost touch the target.
            if (SpriteManager.rectsOverlap(player.x, player.y, player.width, player.height + 20, GameWorld.targets[GameWorld.targetIndex].x, GameWorld.targets[GameWorld.targetIndex].y, GameWorld.targets[GameWorld.targetIndex].width, GameWorld.targets[GameWorld.targetIndex].height)) { GameWorld.targets[GameWorld.targetIndex].setAnimState((byte)0); }
        }
    }

    /**
     * Only enemies[0] can catch the player. Its box is narrowed by 20 px on each side and raised
     * 10 px, so the player must be near its middle.
     */
    public static final void checkEnemyTrigger() {

        // enemies must be non-null and hold at least one entry before this is called.
        if (enemies[0].state == 47 && SpriteManager.rectsOverlap(enemies[0].x + 20, enemies[0].y - 10, enemies[0].width - 40, enemies[0].height, player.x, player.y, player.width, player.height)) {

            enemies[0].movingLeft = false;
            enemies[0].movingRight = false;

            if (player.state == 0) {
                // The two conditions are opposites, so exactly one of them runs. When the player
                // is in state 0, enemy 0 takes the player's facing direction.
                if (player.movingLeft) {
                    enemies[0].movingLeft = true;
                    enemies[0].flipped = true;
                }

                if (!player.movingLeft) {
                    enemies[0].movingRight = true;
                    enemies[0].flipped = false;
                }
            }

            enemies[0].setAnimState((byte)50);
            // The player is switched to state 45 and its vertical speed to 15 together with the
            // enemy's state change, so both react on the same tick.
            player.setState((byte)45);
            PlayerSprite.verticalSpeed = 15;
        }

        // Starting at 1 skips enemy 0 itself. Any other enemy in state 38 that overlaps enemy 0
        // moves to state 40.
        for(int i = 1; i < enemies.length; ++i) {

            if (enemies[i].state == 38 && SpriteManager.rectsOverlap(enemies[0].x, enemies[0].y, enemies[0].width, enemies[0].height, enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height)) {
                enemies[i].setAnimState((byte)40);
            }
        }
    }

    public final void loadEnemies(byte stageIndex) {

        // Both fields are cleared first, so a failed load leaves enemies null instead of holding
        // the previous stage's enemies.
        enemies = null;
        spawnData = null;

        // The whole data file is read on every call, and row stageIndex of it is used. stageIndex
        // must be below the number of tables in the file.
        if(stageIndex != 9)
            spawnData = loadLevelData("/initenemy.dat")[stageIndex];
        else {

            // Stage 9 uses a built-in layout: one entry at (20, 228) with third value 15, followed
            // by 115 entries on a 20 px grid. The grid has five full rows at y 100 to 180 and two
            // shorter rows at y 200 and 220.
            spawnData = new short[][] {

                    {20, 228, 15, 0},
                    {20, 100, 14, 0},
                    {40, 100, 14, 0},
                    {60, 100, 14, 0},
                    {80, 100, 14, 0},
                    {100, 100, 14, 0},
                    {120, 100, 14, 0},
                    {140, 100, 14, 0},
                    {160, 100, 14, 0},
                    {180, 100, 14, 0},
                    {200, 100, 14, 0},
                    {220, 100, 14, 0},
                    {240, 100, 14, 0},
                    {260, 100, 14, 0},
                    {280, 100, 14, 0},
                    {300, 100, 14, 0},
                    {320, 100, 14, 0},
                    {340, 100, 14, 0},
                    {20, 120, 14, 0},
                    {40, 120, 14, 0},
                    {60, 120, 14, 0},
                    {80, 120, 14, 0},
                    {100, 120, 14, 0},
                    {120, 120, 14, 0},
                    {140, 120, 14, 0},
                    {160, 120, 14, 0},
                    {180, 120, 14, 0},
                    {200, 120, 14, 0},
                    {220, 120, 14, 0},
                    {240, 120, 14, 0},
                    {260, 120, 14, 0},
                    {280, 120, 14, 0},
                    {300, 120, 14, 0},
                    {320, 120, 14, 0},
                    {340, 120, 14, 0},
                    {20, 140, 14, 0},
                    {40, 140, 14, 0},
                    {60, 140, 14, 0},
                    {80, 140, 14, 0},
                    {100, 140, 14, 0},
                    {120, 140, 14, 0},
                    {140, 140, 14, 0},
                    {160, 140, 14, 0},
                    {180, 140, 14, 0},
                    {200, 140, 14, 0},
                    {220, 140, 14, 0},
                    {240, 140, 14, 0},
                    {260, 140, 14, 0},
                    {280, 140, 14, 0},
                    {300, 140, 14, 0},
                    {320, 140, 14, 0},
                    {340, 140, 14, 0},
                    {20, 160, 14, 0},
                    {40, 160, 14, 0},
                    {60, 160, 14, 0},
                    {80, 160, 14, 0},
                    {100, 160, 14, 0},
                    {120, 160, 14, 0},
                    {140, 160, 14, 0},
                    {160, 160, 14, 0},
                    {180, 160, 14, 0},
                    {200, 160, 14, 0},
                    {220, 160, 14, 0},
                    {240, 160, 14, 0},
                    {260, 160, 14, 0},
                    {280, 160, 14, 0},
                    {300, 160, 14, 0},
                    {320, 160, 14, 0},
                    {340, 160, 14, 0},
                    {20, 180, 14, 0},
                    {40, 180, 14, 0},
                    {60, 180, 14, 0},
                    {80, 180, 14, 0},
                    {100, 180, 14, 0},
                    {120, 180, 14, 0},
                    {140, 180, 14, 0},
                    {160, 180, 14, 0},
                    {180, 180, 14, 0},
                    {200, 180, 14, 0},
                    {220, 180, 14, 0},
                    {240, 180, 14, 0},
                    {260, 180, 14, 0},
                    {280, 180, 14, 0},
                    {300, 180, 14, 0},
                    {320, 180, 14, 0},
                    {340, 180, 14, 0},
                    {60, 200, 14, 0},
                    {80, 200, 14, 0},
                    {100, 200, 14, 0},
                    {120, 200, 14, 0},
                    {140, 200, 14, 0},
                    {160, 200, 14, 0},
                    {180, 200, 14, 0},
                    {200, 200, 14, 0},
                    {220, 200, 14, 0},
                    {240, 200, 14, 0},
                    {260, 200, 14, 0},
                    {280, 200, 14, 0},
                    {300, 200, 14, 0},
                    {320, 200, 14, 0},
                    {340, 200, 14, 0},
                    {60, 220, 14, 0},
                    {80, 220, 14, 0},
                    {100, 220, 14, 0},
                    {120, 220, 14, 0},
                    {140, 220, 14, 0},
                    {160, 220, 14, 0},
                    {180, 220, 14, 0},
                    {200, 220, 14, 0},
                    {220, 220, 14, 0},
                    {240, 220, 14, 0},
                    {260, 220, 14, 0},
                    {280, 220, 14, 0},
                    {300, 220, 14, 0},
                    {320, 220, 14, 0},
                    {340, 220, 14, 0}
            };
        }

        if (spawnData != null) {

            enemies = new PlayerSprite[spawnData.length];

            for (int i = 0; i < spawnData.length; ++i) {

                // The offsets change spawnData in place. That is safe because spawnData is freshly
                // loaded or freshly built on each call, so shifts never pile up. Example for stage
                // 5: (100, 50) becomes (159, 72).
                if (stageIndex == 1) {
                    spawnData[i][0] -= 10;
                    spawnData[i][1] += 22;
                }

                if (stageIndex == 2 || stageIndex == 3 || stageIndex == 4 || stageIndex == 6 || stageIndex == 8) {
                    spawnData[i][1] += 22;
                }

                if (stageIndex == 5) {
                    spawnData[i][0] += 59;
                    spawnData[i][1] += 22;
                }

                if (stageIndex == 7) {

                    spawnData[i][1] += 22;

                    // In stage 7, entries from index 37 on get +22 and then -17, which is a net
                    // +5.
                    if (i > 36) {
                        spawnData[i][1] -= 17;
                    }
                }

                // Enemies reuse the PlayerSprite type and get their settings from their four-value
                // spawn row.
                enemies[i] = new PlayerSprite(this);
                enemies[i].loadSpawn(spawnData[i]);
            }
        }

        // spawnData only holds rows while the enemies are built; after that the sprites keep their
        // own state.
        spawnData = null;
    }

    public final void loadTargets(byte stageIndex) {

        targets = null;

        // Clearing pendingSpawns here means each case below always builds a fresh table. An
        // earlier table, which the track-point shift would have moved, is never reused.
        pendingSpawns = null;

        switch (stageIndex)
        {
            case 1:
            case 4:
            case 7:
            {
                if(pendingSpawns == null) {
                    // Twelve entries repeat the same four points, (17, 82), (60, 123), (103, 82)
                    // and (60, 36), three times. Only the third value changes between the three
                    // stage groups.
                    pendingSpawns = new short[][] {
                            {17, 82, 2, 0},
                            {60, 123, 1, 0},
                            {103, 82, 3, 0},
                            {60, 36, 0, 0},
                            {17, 82, 2, 0},
                            {60, 123, 1, 0},
                            {103, 82, 3, 0},
                            {60, 36, 0, 0},
                            {17, 82, 2, 0},
                            {60, 123, 1, 0},
                            {103, 82, 3, 0},
                            {60, 36, 0, 0}
                    };
                }

                break;
            }
            case 2:
            case 5:
            case 8:
            {
                if(pendingSpawns == null) {
                    pendingSpawns = new short[][] {
                            {17, 82, 2, 0},
                            {60, 123, 4, 0},
                            {103, 82, 3, 0},
                            {60, 36, 4, 0},
                            {17, 82, 2, 0},
                            {60, 123, 4, 0},
                            {103, 82, 3, 0},
                            {60, 36, 4, 0},
                            {17, 82, 2, 0},
                            {60, 123, 4, 0},
                            {103, 82, 3, 0},
                            {60, 36, 4, 0}
                    };
                }

                break;
            }
            case 0:
            case 3:
            case 6:
            {
                if(pendingSpawns == null) {
                    pendingSpawns = new short[][] {
                            {17, 82, 4, 0},
                            {60, 123, 4, 0},
                            {103, 82, 4, 0},
                            {60, 36, 4, 0},
                            {17, 82, 4, 0},
                            {60, 123, 4, 0},
                            {103, 82, 4, 0},
                            {60, 36, 4, 0},
                            {17, 82, 4, 0},
                            {60, 123, 4, 0},
                            {103, 82, 4, 0},
                            {60, 36, 4, 0}
                    };
                }

                break;
            }
        }

        // For a stage outside 0 to 8, no case matches, pendingSpawns stays null and targets is
        // left null.
        if (pendingSpawns != null) {

            targets = new PlayerSprite[pendingSpawns.length];

            for (int i = 0; i < pendingSpawns.length; ++i) {

                // When the current enemy is attached, targets move to the track point two past
                // TileMap.trackIndex, raised by yOffset (500 after setStage(1)). Example: a track
                // point at x 300 and y 1200 puts the point (60, 123) at (360, 823). That entry must
                // exist in trackPoints.
                if (enemies != null && enemies[enemyIndex].hasFlag) {

                    pendingSpawns[i][0] += TileMap.trackPoints[TileMap.trackIndex + 2][1]; // x
                    pendingSpawns[i][1] += (TileMap.trackPoints[TileMap.trackIndex + 2][2] - yOffset); // y
                }

                // Each target gets its own shifted copy of the row, because the shift above
                // changes pendingSpawns in place before the load.
                targets[i] = new PlayerSprite(this);
                targets[i].loadSpawn(pendingSpawns[i]);
            }
        }

        pendingSpawns = null;
    }

    /**
     * Key commands go straight to the player; GameWorld keeps no input state of its own.
     */
    public final void dispatchCommand(int command) { player.handleKey(command); }

    /**
     * The file is a run of big-endian shorts: the table count, then for each table a row count,
     * then for each row its length followed by that many values. Example: 1 | 2 | 3 10 20 30 | 1
     * 40 gives one table whose rows are {10, 20, 30} and {40}.
     */
    public static final short[][][] loadLevelData(String filePath) {

        // "".getClass() is used only to get a Class for getResourceAsStream, so filePath is looked
        // up from the resource root.
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(filePath));

        short[][][] table = null;

        int i = 0, j = 0, k = 0;

        try {

            table = new short[dis.readShort()][][];

            for (; i < table.length; ++i) {

                table[i] = new short[dis.readShort()][];

                for (j = 0; j < table[i].length; ++j) {

                    table[i][j] = new short[dis.readShort()];

                    for (k = 0; k < table[i][j].length; ++k) {
                        table[i][j][k] = dis.readShort();
                    }
                }
            }

            dis.close();

        } catch (IOException ioe) {

            // If a read fails, the table is returned as built so far. Rows and tables that were
            // not reached stay null, and the whole result is null if even the first count could
            // not be read.
            ioe.printStackTrace();
        }

        return table;
    }

    public final void paintHud(Graphics g, int camX, int camY) {

        SpriteManager.addImage(17, camX, camY + 5, 20, (byte)0, 100);
        // The progress bar is up to 91 px wide, 91 * trackIndex / trackPoints.length; 30 of 60
        // entries gives 45. The character marker sits at the bar's end.
        SpriteManager.addSimpleShape((byte)1, camX + 3, camY + 8, 91 * TileMap.trackIndex / TileMap.trackPoints.length, 2, true, 20, 0xc8f600, 101);

        // Each of characters 0 to 2 picks its own cell in the sheet for the progress marker. Any
        // other character value draws no marker.
        switch (player.character)  {

            case 0:
                SpriteManager.addSprite(13, camX + 91 * TileMap.trackIndex / TileMap.trackPoints.length, camY + 4, 26, 0, 14, 12, 20, (byte)0, 102);
                break;
            case 1:
                SpriteManager.addSprite(13, camX + 91 * TileMap.trackIndex / TileMap.trackPoints.length, camY + 4, 0, 0, 14, 12, 20, (byte)0, 102);
                break;
            case 2:
                SpriteManager.addSprite(13, camX + 91 * TileMap.trackIndex / TileMap.trackPoints.length, camY + 4, 14, 0, 12, 13, 20, (byte)0, 102);
                break;
            default:
                break;
        }

        // The glyph sheet has two rows of ten cells. drawNumber only asks for digits 0 to 9, so
        // only the top row is used here.
        final byte[][] timerFont = new byte[][] {
                {0, 0, 8, 7},
                {8, 0, 8, 7},
                {17, 0, 8, 7},
                {26, 0, 8, 7},
                {35, 0, 8, 7},
                {44, 0, 8, 7},
                {53, 0, 8, 7},
                {62, 0, 8, 7},
                {71, 0, 8, 7},
                {80, 0, 8, 7},
                {0, 7, 8, 7},
                {8, 7, 8, 7},
                {17, 7, 8, 7},
                {26, 7, 8, 7},
                {35, 7, 8, 7},
                {44, 7, 8, 7},
                {53, 7, 8, 7},
                {62, 7, 8, 7},
                {71, 7, 8, 7},
                {80, 7, 8, 7}
        };

        SpriteManager.addImage(16, camX + 5, camY + 20, 20, (byte)0, 119);

        // The timer is shown divided by 10, so a timer of 1800 shows 180. Digits run leftward from
        // camX + 40, one every 8 px.
        drawNumber(timer / 10, camX + 40, camY + 30, (8 * 6) + 6, 8, timerFont, 0, 0, 120, false);

        // gauge
        SpriteManager.addSprite(39, camX + 159, camY + 69, 0, 0, 17, 129, 20, (byte)0, 119);
        // The fill height is 121 * gaugeValue / gaugeMax; with gaugeMax 20, a gaugeValue of 10
        // gives 60. gaugeMax must be nonzero, and setStage(1) sets it to 20.
        SpriteManager.addSprite(39, camX + 162, camY + 192, 18, 4, 9, 121 * gaugeValue / gaugeMax, 36, (byte)0, 300);
        // The marker sits at the top of the fill: 193 minus the same height, so a gaugeValue of 10
        // puts it at camY + 133.
        SpriteManager.addSprite(83, camX + 162, camY + 193 - (gaugeValue * 121 / gaugeMax), 2, 0, 9, 2, 36, (byte)0, 130);

        // Each of characters 0 to 2 gets its own portrait image; any other value draws none.
        switch(player.character) {

            case 0:
                SpriteManager.addImage(40, camX + 135, camY + 25, 20, (byte)0, 120);
                break;
            case 1:
                SpriteManager.addImage(41, camX + 135, camY + 25, 20, (byte)0, 120);
                break;
            case 2:
                SpriteManager.addImage(42, camX + 135, camY + 25, 20, (byte)0, 120);
                break;
        }

        final byte[][] scoreFont = new byte[][] {
                {0, 0, 8, 7},
                {8, 0, 8, 7},
                {17, 0, 8, 7},
                {26, 0, 8, 7},
                {35, 0, 8, 7},
                {44, 0, 8, 7},
                {53, 0, 8, 7},
                {62, 0, 8, 7},
                {71, 0, 8, 7},
                {80, 0, 8, 7}
        };

        // The score's last digit sits at camX + 166, and the other digits grow leftward from
        // there.
        drawNumber(pendingScore, camX + 176 - 10, camY + 10, 54, 10, scoreFont, 0, 0, 1000, false);
    }

    public final void paintMarkers() {

        // Four 45 by 45 cells, which are the four quarters of a 90 by 90 sheet, played in order.
        final byte[][] markerFrames = {
            {0, 0, 45, 45},
            {45, 0, 45, 45},
            {0, 45, 45, 45},
            {45, 45, 45, 45}
        };

        final byte[] markerAnimation = { 0, 1, 2, 3 };

        short[][] goalPositions = null,
                  flagPositions = null;

        int i;

        // Every stage from 0 to 8 sets both arrays. Any other stage leaves them null, and the
        // loops below need them.
        switch(stage)
        {
            case 0:
            {
                goalPositions = new short[][] {
                    {47, 899},
                    {192, 1486}
                };

                flagPositions = new short[][] {
                    {46, 894},
                    {190, 1478}
                };

                break;
            }
            case 1:
            {
                goalPositions = new short[][] {
                        {112, 1334},
                        {783, 1992}
                };

                flagPositions = new short[][] {
                        {108, 1333},
                        {782, 1992}
                };

                break;
            }
            case 2:
            {
                goalPositions = new short[][] {
                        {75, 1209},
                        {1177, 1689}
                };

                flagPositions = new short[][] {
                        {73, 1209},
                        {1176, 1689}
                };

                break;
            }
            case 3:
            {
                goalPositions = new short[][] {
                        {336, 852},
                        {48, 2000}
                };

                flagPositions = new short[][] {
                        {335, 847},
                        {47, 1995}
                };

                break;
            }
            case 4:
            {
                goalPositions = new short[][] {
                        {196, 1459},
                        {1158, 2353}
                };

                flagPositions = new short[][] {
                        {191, 1454},
                        {1157, 2348}
                };

                break;
            }
            case 5:
            {
                goalPositions = new short[][] {
                        {254, 1688},
                        {1309, 2263}
                };

                flagPositions = new short[][] {
                        {249, 1683},
                        {1308, 2258}
                };

                break;
            }
            case 6:
            {
                goalPositions = new short[][] {
                        {1201, 804},
                        {49, 2285}
                };

                flagPositions = new short[][] {
                        {1196, 799},
                        {48, 2277}
                };

                break;
            }
            case 7:
            {
                goalPositions = new short[][] {
                        {49, 1116},
                        {50, 1639}
                };

                flagPositions = new short[][] {
                        {44, 1111},
                        {49, 1634}
                };

                break;
            }
            case 8:
            {
                goalPositions = new short[][] {
                        {194, 1356},
                        {49, 1983}
                };

                flagPositions = new short[][] {
                        {189, 1351},
                        {48, 1978}
                };

                break;
            }
        }

        // Starting at animStart skips the goals before it. All goals share one animation frame.
        for(i = animStart; i < goalPositions.length; ++i) {
            SpriteManager.addSpriteFromBytes(84, goalPositions[i][0], goalPositions[i][1], markerFrames[markerAnimation[animFrame]], 20, (byte)0, 100);
        }

        // Both flags are drawn every frame, whatever animStart is.
        for(i = 0; i < flagPositions.length; ++i) {
            SpriteManager.addSprite(58, flagPositions[i][0], flagPositions[i][1], 165, 69, 48, 52, 20, (byte)0, 6);
        }

        // animFrame moves forward once per paint and wraps after four frames, from 0 to 3.
        if(++animFrame >= markerAnimation.length)
            animFrame = 0;
    }

    /**
     * This clears only per-run state. scoreBasic, scoreSpecial and scoreBonus, which saveGame
     * writes, are left untouched, and so are the stage and the timer.
     */
    public final void resetGame() {

        enemies = null;

        TileMap.lastPhotoA = -1;
        TileMap.lastPhotoB = -1;
        TileMap.lastPhotoC = -1;

        targets = null;

        TileMap.levelCompleted = false;

        MainCanvas.resultApplied = false;

        accScore = 0;

        enemyIndex = 0;

        MainCanvas.shuffleDone = false;

        MainCanvas.selectedOption = 0;

        MainCanvas.exitRequested = false;

        animStart = 0;

        animFrame = 0;

        // resetTrails restores the trail arrays that updateTrails clears as its stages finish.
        resetTrails();

        targetIndex = 0;

        hitCount = 0;

        bonusScore = 0;

        pendingScore = 0;
        combo = 0;

        SpriteManager.clearAll();

        particles.removeAllElements();

        TileMap.trackIndex = 0;

        player.loopStep = 0;

        // Setting gameTick to 0 makes the next paintFrame rebuild the track points before the HUD
        // divides by their count.
        gameTick = 0;

        TileMap.spawnIndex = 0;
    }

    /**
     * state selects a loading phase. 1 resets the run and sets the timer and timingWindow, 3 sets
     * up the player, 6 loads enemies, and 11 loads the level. The getImage results are discarded;
     * the calls matter only for what they do inside SpriteManager.
     */
    public final void setStage(int state) {

        switch(state) {

            case 1:
            {
                // The reset runs before the new timer and gauge values are written, so nothing it
                // clears overwrites them.
                resetGame();

                SpriteManager.getImage(101);
                SpriteManager.getImage(103);
                SpriteManager.getImage(104);
                SpriteManager.getImage(105);
                SpriteManager.getImage(106);
                SpriteManager.getImage(107);
                SpriteManager.getImage(108);
                SpriteManager.getImage(109);
                SpriteManager.getImage(110);

                SpriteManager.getImage(1);
                SpriteManager.getImage(2);
                SpriteManager.getImage(3);
                SpriteManager.getImage(4);
                SpriteManager.getImage(5);
                SpriteManager.getImage(6);
                SpriteManager.getImage(7);
                SpriteManager.getImage(8);

                // loadTargets subtracts yOffset when it places targets on the track, and paintHud
                // divides by gaugeMax.
                yOffset = 500;
                gaugeMax = 20;

                // Stage 0 gets 1800 ticks, stages 1 and 2 get 3000, and stages 3 to 8 get 3500.
                // timingWindow cycles 2, 1, 0 within each group of three stages, and each group
                // loads its own four images, plus image 40 for stage 0.
                switch (stage)
                {
                    case 0:
                    {
                        timer = 1800;

                        player.timingWindow = 2;

                        SpriteManager.getImage(40);
                        SpriteManager.getImage(32);
                        SpriteManager.getImage(35);
                        SpriteManager.getImage(38);
                        SpriteManager.getImage(30);

                        break;
                    }
                    case 1:
                    {
                        player.timingWindow = 1;

                        timer = 3000;
                        SpriteManager.getImage(32);
                        SpriteManager.getImage(35);
                        SpriteManager.getImage(38);
                        SpriteManager.getImage(30);

                        break;
                    }
                    case 2:
                    {
                        timer = 3000;

                        player.timingWindow = 0;

                        SpriteManager.getImage(32);
                        SpriteManager.getImage(35);
                        SpriteManager.getImage(38);
                        SpriteManager.getImage(30);

                        break;
                    }
                    case 3:
                    {
                        timer = 3500;

                        player.timingWindow = 2;

                        SpriteManager.getImage(33);
                        SpriteManager.getImage(28);
                        SpriteManager.getImage(36);
                        SpriteManager.getImage(27);

                        break;
                    }
                    case 4:
                    {
                        player.timingWindow = 1;

                        timer = 3500;
                        SpriteManager.getImage(33);
                        SpriteManager.getImage(28);
                        SpriteManager.getImage(36);
                        SpriteManager.getImage(27);

                        break;
                    }
                    case 5:
                    {
                        player.timingWindow = 0;

                        timer = 3500;
                        SpriteManager.getImage(33);
                        SpriteManager.getImage(28);
                        SpriteManager.getImage(36);
                        SpriteManager.getImage(27);

                        break;
                    }
                    case 6:
                    {
                        player.timingWindow = 2;

                        timer = 3500;
                        SpriteManager.getImage(34);
                        SpriteManager.getImage(29);
                        SpriteManager.getImage(37);
                        SpriteManager.getImage(31);

                        break;
                    }
                    case 7:
                    {
                        player.timingWindow = 1;

                        timer = 3500;
                        SpriteManager.getImage(34);
                        SpriteManager.getImage(29);
                        SpriteManager.getImage(37);
                        SpriteManager.getImage(31);

                        break;
                    }
                    case 8:
                    {
                        player.timingWindow = 0;

                        timer = 3500;
                        SpriteManager.getImage(34);
                        SpriteManager.getImage(29);
                        SpriteManager.getImage(37);
                        SpriteManager.getImage(31);

                        break;
                    }
                }

                break;
            }
            case 3:
            {
                SpriteManager.getImage(61);

                SpriteManager.getImage(100);

                SpriteManager.getImage(58);

                SpriteManager.getImage(14);
                SpriteManager.getImage(83);
                SpriteManager.getImage(17);
                SpriteManager.getImage(15);
                SpriteManager.getImage(59);
                SpriteManager.getImage(13);
                SpriteManager.getImage(54);
                SpriteManager.getImage(16);

                SpriteManager.getImage(9);
                SpriteManager.getImage(10);
                SpriteManager.getImage(11);
                SpriteManager.getImage(12);

                SpriteManager.getImage(84);

                SpriteManager.getImage(80);
                SpriteManager.getImage(81);
                SpriteManager.getImage(111);
                SpriteManager.getImage(82);

                SpriteManager.getImage(39);

                SpriteManager.getImage(26);
                SpriteManager.getImage(51);
                SpriteManager.getImage(52);
                SpriteManager.getImage(53);

                SpriteManager.getImage(70);
                SpriteManager.getImage(78);

                // The player is set up after its images have been requested, and it is given the
                // current stage.
                player.setupStage(stage);

                break;
            }
            case 6:
            {
                SpriteManager.getImage(19);
                SpriteManager.getImage(20);
                SpriteManager.getImage(21);
                SpriteManager.getImage(22);
                SpriteManager.getImage(23);
                SpriteManager.getImage(24);
                SpriteManager.getImage(25);

                SpriteManager.getImage(62);
                SpriteManager.getImage(63);
                SpriteManager.getImage(64);
                SpriteManager.getImage(65);
                SpriteManager.getImage(66);
                SpriteManager.getImage(67);
                SpriteManager.getImage(68);

                SpriteManager.getImage(71);
                SpriteManager.getImage(72);
                SpriteManager.getImage(73);
                SpriteManager.getImage(74);
                SpriteManager.getImage(75);

                // Enemies are built only in phase 6, so the enemy images above are requested
                // first.
                loadEnemies(stage);

                break;
            }
            case 11:
            {
                // The level itself is loaded only in phase 11. Phase numbers that no case names do
                // nothing.
                screen.loadLevel(stage);

                break;
            }
        }
    }

    /**
     * trailPoints works as a shift register. Each call moves every entry one place toward index 0,
     * dropping the oldest, and writes the newest point, which is 30 px right of and 14 px above
     * the player's position, into the last slot.
     */
    public final static void recordTrail() {

        for(int i = 0; i < trailPoints.length - 1; ++i) {

            trailPoints[i][0] = trailPoints[i + 1][0];
            trailPoints[i][1] = trailPoints[i + 1][1];
        }

        trailPoints[trailPoints.length - 1][0] = player.x + 30;
        trailPoints[trailPoints.length - 1][1] = player.y - 14;
    }

    public static final void paintTrail(Graphics g) {

        recordTrail();

        // Points are turned into screen positions by subtracting the camera. The clip is reset to
        // 176 by 208 before each circle.
        for (int n = 0; n < trailPoints.length; ++n) {

            g.setColor(0xeeeeee);
            g.setClip(0, 0, 176, 208);

            // The upper size bound grows with the index: 0 to 3 px at n = 0 and 0 to 6 px at n =
            // 19. Newer points can therefore be drawn larger.
            final int size = randomInt((n / 5) + 3);

            // Both x and y jitter by -8 to +8 px, so the trail shimmers on every frame.
            g.fillArc(trailPoints[n][0] - TileMap.cameraX + randomInt(16) - 8, trailPoints[n][1] - TileMap.cameraY + (8 - randomInt(16)), size, size, 0, 360);
        }
    }

    public static final void paintEffects(Graphics g) {

        int ei;

        // Each entry is {x, y, amount, increment, step, spare, spare}, as addEffect builds it.
        for(ei = 0; ei < effects.size(); ++ei) {

            int[] e = (int[]) effects.elementAt(ei);

            final byte[][] digitFrames = new byte[][] {
                    {0, 7, 8, 7},
                    {8, 7, 8, 7},
                    {17, 7, 8, 7},
                    {26, 7, 8, 7},
                    {35, 7, 8, 7},
                    {44, 7, 8, 7},
                    {53, 7, 8, 7},
                    {62, 7, 8, 7},
                    {71, 7, 8, 7},
                    {80, 7, 8, 7}
            };

            // The step grows before it is taken off, so the drain speeds up. Example: amount 10,
            // increment 2 and step 0 give step 2 and amount 8, then step 4 and amount 4, then step
            // 6 and amount -2.
            e[4] += (e[3]);
            e[2] -= (e[4]);

            // Each step is added to pendingScore, so the shown score counts up while the effect
            // drains.
            pendingScore += e[4];

            drawNumber(e[2], TileMap.cameraX + TileMap.viewWidth - 10, TileMap.cameraY + 20, 54, 10, digitFrames, 0, 0, 1000, false);

            if (e[2] <= 0) {

                // When an effect finishes, pendingScore is reset to accScore, which replaces
                // whatever the steps added.
                pendingScore = accScore;

                effects.removeElementAt(ei);

                // The index goes back by one after the removal, so the entry that moved into this
                // slot is not skipped.
                --ei;
            }
        }
    }

    public static final void paintParticles(Graphics g) {

        int pi;

        for (pi = 0; pi < particles.size(); ++pi)
        {
            // Each entry is {x, y, frame, type, direction, width, height, 50, 30, color, layer},
            // as addParticle builds it.
            final int particle[] = (int[]) particles.elementAt(pi);

            int imageIndex = -1;
            byte[] anim = null;

            // The animated types share the static frames, anim and offset fields. Each case sets
            // them just before the common draw below, and only types 0, 1, 3, 4, 5, 8, 9 and 12
            // set up what that draw or its own case needs.
            switch(particle[3])
            {

                // Types 0 and 12 leave imageIndex at -1.
                case 0:

                    frames = new byte[][] {

                        {0, 0, 35, 24},
                        {35, 0, 43, 33},
                        {0, 33, 45, 27}
                    };

                    anim = new byte[] { 0, 1, 2 };

                    offsetY = new byte[] { 0, 9, 9 };

                    offsetX = new byte[] { 0, -4, -5 };
                    reverseOffsetX = offsetX;

                    break;
                case 1:

                    // Later thresholds override earlier ones, so the highest threshold reached
                    // sets the color. Below 30, the color stays at the 0xffffff that addParticle
                    // gives.
                    if (particle[5] >= 30) {
                        particle[9] = 16777215;
                    }

                    if (particle[5] >= 40) {
                        particle[9] = 11272179;
                    }

                    if (particle[5] >= 50) {
                        particle[9] = 5693644;
                    }

                    if (particle[5] >= 60) {
                        particle[9] = 3066035;
                    }

                    // Index 7 (50) is the reference width used for centring. A width of 60 shifts
                    // x left by (50 - 60) / 2 = -5, which keeps the ellipse centred while it
                    // grows.
                    SpriteManager.addShape((byte)2, particle[0] + ((particle[7] - particle[5]) / 2), (particle[1] - ((particle[8] - particle[6]) / 2)), particle[5], particle[6], 360, 360, false, 17, particle[9], 29);

                    // The width grows 2 px and the height 1 px per frame until the width reaches
                    // 70. A start width of 50 draws ten frames, at 50 to 68.
                    particle[5] += 2;
                    particle[6] += 1;

                    if (particle[5] >= 70) {

                        particles.removeElementAt(pi);

                        --pi;
                    }

                    break;
                case 3:
                case 4:

                    frames = new byte[][] {

                            {37, 41, 20, 20},
                            {0, 41, 36, 37},
                            {0, 0, 41, 36}
                    };

                    // Each of the three cells is shown for two frames, so this animation lasts six
                    // calls.
                    anim = new byte[] { 1, 1, 2, 2, 0, 0 };

                    offsetY = new byte[] { 0, 0, 0, 0, -8, 0 };

                    offsetX = new byte[] { 0, 0, -3, 0, 10, 0 };
                    reverseOffsetX = offsetX;

                    // Types 3 and 4 share the animation and differ only in the image they draw
                    // from.
                    imageIndex = (particle[3] == 4) ? 111 : 80;

                    break;
                case 5:

                    frames = new byte[][] {

                            {0, 0, 11, 9},
                            {11, 0, 18, 13},
                            {29, 0, 21, 17}
                    };

                    anim = new byte[] { 0, 1, 2 };

                    offsetY = new byte[] { 0, 0, 0 };

                    offsetX = new byte[] { 0, -3, -3 };
                    reverseOffsetX = offsetX;

                    imageIndex = 82;

                    break;
                case 8:

                    frames = new byte[][] {
                            {80, 0, 8, 11},
                            {0, 0, 7, 11},
                            {8, 0, 8, 11},
                            {17, 0, 8, 11},
                            {26, 0, 9, 11},
                            {36, 0, 8, 11},
                            {45, 0, 8, 11},
                            {53, 0, 8, 11},
                            {62, 0, 8, 11},
                            {71, 0, 8, 11}
                    };

                    imageIndex = 52;

                    // Type 8 is not drawn here. It only counts calls and is removed after three.
                    if(++particle[2] >= 3) {

                        particles.removeElementAt(pi);

                        --pi;
                    }

                    break;
                case 9:

                    frames = new byte[][] {

                            {10, 1, 23, 20},
                            {33, 0, 24, 23},
                            {57, 0, 27, 22}
                    };

                    anim = new byte[] { 1, 2, 0 };

                    offsetY = new byte[] { 0, 1, 0 };

                    offsetX = new byte[] { 0, -1, -1 };
                    reverseOffsetX = offsetX;

                    imageIndex = 120;

                    break;
                case 12:

                    frames = new byte[][] {
                            {0, 0, 20, 20},
                            {20, 3, 14, 17}
                    };

                    anim = new byte[] { 0, 1 };

                    offsetY = new byte[] { 0, 0 };

                    offsetX = new byte[] { 0, 3 };
                    reverseOffsetX = offsetX;

                    break;
                default:
                    break;
            }

            // Every case sets reverseOffsetX to the same array as offsetX, so the direction value
            // only chooses the flip flag.
            if (particle[3] != 8 && particle[3] != 1) {

                // The offsets add up across calls, because the position is written back into the
                // entry. For type 5, x moves 0, then -3, then -3, ending 6 px left of its start.
                SpriteManager.addSpriteFromBytes(imageIndex, particle[0] += particle[4] == 0 ? offsetX[particle[2]] : reverseOffsetX[particle[2]], particle[1] += offsetY[particle[2]], frames[anim[particle[2]]], 36, (particle[4] == 0) ? (byte)0 : (byte)1, particle[10]);

                // The frame index goes up after each draw, and the entry is removed once it has
                // played every anim step.
                if (++particle[2] == anim.length) {

                    particles.removeElementAt(pi);

                    --pi;
                }
            }
        }
    }

    // effect entry: the amount drains by step each frame while step grows by increment
    public static final void addEffect(int x, int y, int amount, int increment, int step, int spareA, int spareB) {
        effects.addElement(new int[] { x, y, amount, increment, step, spareA, spareB });
    }

    public static final void addParticle(int x, int y, int type, int dir, int width, int height, int slot) {
        // Index 2 starts the frame counter at 0. Indexes 7 and 8 hold the 50 by 30 reference size,
        // and index 9 the starting color, which type 1 uses.
        particles.addElement(new int[] { x, y, 0, type, dir, width, height, 50, 30, 0xffffff, slot });
    }

    // integer square root by Newton iteration
    public static final int sqrt(int a)
    {

        int b;

        if (a <= 0)
            return 0;

        // Scaling by 10000 gives 100 times the root, and the final division by 100 turns it back
        // into a whole root. a must stay at or below 214748, or the product overflows int.
        a *= 10000;

        b = 10000;

        int i;

        do {

            i = b;
            // + binds tighter than >>, so this is the usual (b + a / b) / 2 step. Example for a =
            // 2: the guesses fall 10000, 5001, 2502 and so on down to 141, which repeats, and 141
            // / 100 returns 1.
            b = b + (a / b) >> 1;

        } while (b < i);

        return i / 100;
    }

    public static final void drawDigit(int spriteId, int x, int y, int digit, byte[][] font, int spareX, int spareY, int slot, boolean transparent) {
        // digit indexes font directly, so it must lie within the font's row count.
        SpriteManager.addSpriteFromBytes(spriteId, x, y, font[digit], 36, (byte)0, slot);
    }

    public static final void drawNumber(int num, int x, int y, int spriteId, int fontWidth, byte[][] font, int spareX, int spareY, int slot, boolean transparent) {

        // Negative values are drawn as 0, and 0 itself draws a single glyph.
        if(num < 0)
            num = 0;

        // The last digit is drawn at x, and each recursive call steps fontWidth to the left.
        // Example: 305 at x 100 with width 8 draws 5 at 100, 0 at 92 and 3 at 84.
        drawDigit(spriteId, x, y, num % 10, font, spareX, spareY, slot, transparent);

        if(num / 10 > 0)
            drawNumber(num / 10, x - fontWidth, y, spriteId, fontWidth, font, spareX, spareY, slot, transparent);
    }

    /**
     * One shared generator feeds every randomInt call, in the trail, the particles and the HUD
     * alike.
     */
    public static Random random = new Random();

    /**
     * openStore sets this handle, and saveGame and loadGame each close it before they return
     * normally.
     */
    public RecordStore store;

    /**
     * Both arrays are rebuilt by loadEnemies and loadTargets, and both are set back to null by
     * resetGame.
     */
    public static PlayerSprite[] enemies,
                                 targets;

    public static short[][] pendingSpawns,
                            spawnData;

    public static Vector effects = new Vector();
    /**
     * This is worked out once, when the class loads and effects is still empty, so it starts at
     * -1.
     */
    public static int lastEffect = effects.size() - 1;

    /**
     * timer counts ticks down; paintHud shows it divided by 10. pendingScore is the score the HUD
     * shows during the run, and it is added to one of the three totals when the timer runs out.
     */
    public static int gameTick = 0,
                      timer,
                      accScore = 0,
                      pendingScore = 0,
                      scoreBasic = 0,
                      scoreSpecial = 0,
                      scoreBonus = 0,
                      bonusScore = 0;

    public static boolean trailDone, finished, inputIdle;

    /**
     * gaugeMax must be nonzero before paintHud runs. shapeRadius is the size of the last trail
     * stage, and trailStage is the gate that updateTrails raises from 0 to 4.
     */
    public static byte stage,
                       gaugeValue,
                       gaugeMax,
                       shapeRadius = 8,
                       trailStage = 0,
                       hitCount = 0,
                       targetIndex = 0,
                       enemyIndex = 0;

    /**
     * These two are per instance, unlike most of the other state. They set which goal markers are
     * drawn and which animation frame is used.
     */
    public byte animFrame, animStart;

    public static short combo = 0,
                        yOffset;

    /**
     * Each trail stage has its own tick count, so a stage that opens later starts from its own
     * origin.
     */
    public static int trailTick,
                      trailTick1,
                      trailTick2,
                      trailTick3,
                      trailTick4;

    /**
     * The 20 entries are the points of the player trail, oldest first.
     */
    public static int[][] trailPoints = new int[20][2];

    /**
     * Each array's row count is the number of puffs its stage draws per tick: 4, 4, 4, 6 and 8.
     */
    public static short[][] trailPositions = new short[4][2],
                            trailPositions1 = new short[4][2],
                            trailPositions2 = new short[4][2],
                            trailPositions3 = new short[6][2],
                            trailPositions4 = new short[8][2];

    /**
     * These hold whatever paintParticles last set them to, and each animated particle type
     * replaces them before it draws.
     */
    public static byte[] offsetX = null,
                         offsetY = null,
                         reverseOffsetX = null;

    public static Vector particles = new Vector();

    public static byte[][] frames = null;

    /**
     * The viewport is created at 176 by 220, and tick and setStage use it for camera following and
     * level loading.
     */
    public TileMap screen = new TileMap(176, 220);

    public static Player player;

    /**
     * The player gets this world so that it can reach the shared state.
     */
    public GameWorld() {
        player = new Player(this);
    }

    /**
     * Any error, such as the store not existing yet, is printed and ignored, so the first save
     * still goes ahead.
     */
    public final void deleteStore(boolean primary){
        try {

            if(primary)
                RecordStore.deleteRecordStore("DLM");
            else
                RecordStore.deleteRecordStore("DLM_pic");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The store is created if it is missing. If opening fails, store keeps its earlier value.
     */
    private void openStore(boolean primary){
        try {
            if(primary)
                store = RecordStore.openRecordStore("DLM", true);
            else
                store = RecordStore.openRecordStore("DLM_pic", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveGame(boolean primary) throws Exception {

        // Deleting and then recreating the store leaves a single record, the first one added,
        // which loadGame reads as record 1.
        deleteStore(primary);

        openStore(primary);

        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytesOut);

        if (!primary) {

            // The album record holds three count bytes followed by the raw bytes of the first
            // three albumSlots arrays. loadGame reads the arrays back at their current lengths, so
            // those lengths must match.
            out.writeByte(MainCanvas.albumCountA);
            out.writeByte(MainCanvas.albumCountB);
            out.writeByte(MainCanvas.albumCountC);

            for(int i = 0; i < 3; ++i)
                out.write(MainCanvas.albumSlots[i]);

        } else {

            // The progress record is: stage byte, three int totals, four flags, nine unlock flags,
            // profile byte, three style bytes, six counted flags and the character byte, 37 bytes
            // in all. loadGame must read the fields in exactly this order.
            out.writeByte(stage);

            out.writeInt(scoreBasic);
            out.writeInt(scoreSpecial);
            out.writeInt(scoreBonus);

            out.writeBoolean(MainCanvas.course2Cleared);
            out.writeBoolean(MainCanvas.course3Cleared);

            out.writeBoolean(MainCanvas.customizeReady);
            out.writeBoolean(MainCanvas.shopReady);

            // Exactly 3 by 3 unlock flags are written. loadGame loops over unlocked.length rows,
            // so unlocked must have three rows.
            for(int x = 0; x < 3; ++x) {

                for(int y = 0; y < 3; ++y)
                    out.writeBoolean(MainCanvas.unlocked[x][y]);
            }

            out.writeByte(MainCanvas.profileStage);

            out.writeByte(TileMap.styleFirst);
            out.writeByte(TileMap.styleSecond);
            out.writeByte(TileMap.styleThird);

            out.writeBoolean(player.countedStage0);
            out.writeBoolean(player.countedStage1);
            out.writeBoolean(player.countedStage2);
            out.writeBoolean(player.countedStage3);
            out.writeBoolean(player.countedStage4);
            out.writeBoolean(player.countedStage5);

            out.writeByte(player.character);
        }

        // The bytes are taken before the streams are closed. Closing them does not change the
        // array already taken.
        byte[] data = bytesOut.toByteArray();

        bytesOut.close();
        out.close();

        // The store is closed only after a successful add. An exception anywhere above leaves it
        // open and goes to the caller.
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Returns true only if every field was read. If a read fails partway, the fields read before
     * the failure keep their new values and the rest keep their old ones.
     */
    public final boolean loadGame(boolean primary) {

        openStore(primary);

        try {

            ByteArrayInputStream bytesIn = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(bytesIn);

            if (!primary) {

                MainCanvas.albumCountA = in.readByte();
                MainCanvas.albumCountB = in.readByte();
                MainCanvas.albumCountC = in.readByte();

                for(int i = 0; i < 3; ++i)
                    in.read(MainCanvas.albumSlots[i]);

            } else {

                stage = in.readByte();

                scoreBasic = in.readInt();
                scoreSpecial = in.readInt();
                scoreBonus = in.readInt();

                MainCanvas.course2Cleared = in.readBoolean();
                MainCanvas.course3Cleared = in.readBoolean();

                MainCanvas.customizeReady = in.readBoolean();
                MainCanvas.shopReady = in.readBoolean();

                for(int x = 0; x < MainCanvas.unlocked.length; ++x) {

                    for(int y = 0; y < 3; ++y)
                        MainCanvas.unlocked[x][y] = in.readBoolean();
                }

                MainCanvas.profileStage = in.readByte();

                TileMap.styleFirst = in.readByte();
                TileMap.styleSecond = in.readByte();
                TileMap.styleThird = in.readByte();

                player.countedStage0 = in.readBoolean();
                player.countedStage1 = in.readBoolean();
                player.countedStage2 = in.readBoolean();
                player.countedStage3 = in.readBoolean();
                player.countedStage4 = in.readBoolean();
                player.countedStage5 = in.readBoolean();

                player.character = in.readByte();
            }

            bytesIn.close();
            in.close();
            store.closeRecordStore();

            return true;

        } catch (Exception ex) {

            try {
                // The store is closed on the failure path too, and any error from that close is
                // ignored so the method can still return false.
                store.closeRecordStore();
            } catch (RecordStoreException rse) {

            }

            ex.printStackTrace();
        }

        return false;
    }

    /**
     * This puts back the arrays, counters, gate and radius that updateTrails uses up. Without it,
     * a cleared stage would stay cleared into the next run.
     */
    public static final void resetTrails() {

        shapeRadius = 8;
        trailPositions = new short[4][2];
        trailPositions1 = new short[4][2];
        trailPositions2 = new short[4][2];
        trailPositions3 = new short[6][2];
        trailPositions4 = new short[8][2];
        trailTick = 0;
        trailTick1 = 0;
        trailTick2 = 0;
        trailTick3 = 0;
        trailTick4 = 0;
        trailStage = 0;
        trailDone = false;
    }
}
