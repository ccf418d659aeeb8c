/**
 * Loads, animates and draws one on-screen object whose behaviour is chosen by a type code from 0
 * to 15 read from spawn data. loadSpawn sets position, type, start frame and start state, and
 * builds that type's table of frame rectangles once, sharing it through the static frameData
 * cache. update is a per-tick state machine keyed on type and then on state: it advances
 * frameStep, picks a frame, loads hit offsets for the frame, moves the object and ends by turning
 * x and y into the draw position posX and posY. draw reads that position and the current frame and
 * submits a sprite through SpriteManager, so on a given tick it shows what the last update left
 * behind. verticalSpeed, frameData, game and Entity.frameSequence are static, so every instance
 * reads and writes the same values.
 */
public final class PlayerSprite extends Entity {
	
    /**
     * Horizontal drift flags used only by type 15 in states 46, 47 and 50: each set flag moves x
     * by 5 per tick, and the side bounces swap them so at most one ends up set after a bounce.
     */
    public boolean movingLeft, movingRight;    
    
    /**
     * Static, so one speed is shared by every instance; type 15 subtracts it from y while going up
     * and adds it while falling, and each state clamps or resets it.
     */
    public static byte verticalSpeed = 10;
    
    /**
     * Per-type cache of frame rectangles, indexed by type and then frame, each row being x, y,
     * width and height; loadSpawn fills slots 0 to 15 on the first spawn of each type and later
     * spawns reuse them.
     */
    public static byte[][][] frameData = new byte[40][][];

    /**
     * Draw position recomputed from x and y at the end of each update that runs to the end, and
     * read by draw.
     */
    public int posX, posY;    
    
    /**
     * Static, so it holds a single world for all instances.
     */
    public static GameWorld game;
    
    /**
     * While false, update and draw both return at once, so the object neither changes nor appears.
     */
    public boolean active = true;    
        
    /**
     * Only the first instance created while the static field is still null stores its world; later
     * constructions keep that one.
     */
    public PlayerSprite(GameWorld game) {
        GameWorld.randomInt(10);
        if (PlayerSprite.game == null) {
            PlayerSprite.game = game;
        }
    }
    
    /**
     * spawnData needs at least four entries: x, y, type and a flag. The type must be 0 to 15 for a
     * frame table and a start state to be set; any other type leaves both unchanged.
     */
    public final void loadSpawn(short[] spawnData) {
        posX = x = spawnData[0];
        // The y read from spawn data is shifted by the world's vertical offset, so with yOffset 20
        // a spawn y of 100 becomes 120.
        posY = y = spawnData[1] + GameWorld.yOffset;
        type = (byte) spawnData[2];
        
        // On stage 9 every spawn starts with flipped cleared, whatever value it had before.
        if (GameWorld.stage == 9) {
            flipped = false;
        }
        
        // Types 14 and 15 take back the vertical offset so they sit at the raw spawn y, and type
        // 15 also moves 13 right: a spawn of 40, 100 with type 15 gives x 53 and y 100 for any
        // yOffset.
        if (type == 14 || type == 15) {
            y -= GameWorld.yOffset;
            posY = y;
            if (type == 15) {
                x += 13;
                posX = x;
            }
        }

        // Any non-zero fourth entry sets the flag; zero clears it.
        hasFlag = spawnData[3] != 0;
        
        // frame rectangles: x, y, width, height
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            // Twenty-one rectangles in groups of four, one group for each of types 0, 1, 2 and 3
            // and one shared by 4 and 5, followed by a single extra frame 20 that state 39 shows.
            if (frameData[type] == null) {
                frameData[type] = new byte[][]{
                    {66, 48, 13, 14},
                    {0, 45, 17, 17},
                    {0, 1, 21, 21},
                    {21, 1, 21, 21},

                    {92, 48, 13, 14},
                    {33, 45, 17, 17},
                    {84, 1, 21, 21},
                    {0, 23, 21, 21},

                    {105, 48, 13, 14},
                    {50, 44, 16, 18},
                    {22, 22, 20, 22},
                    {43, 22, 20, 22},

                    {79, 48, 13, 14},
                    {17, 44, 16, 18},
                    {42, 0, 20, 22},
                    {63, 0, 20, 22},

                    {116, 39, 9, 9},
                    {106, 22, 16, 16},
                    {63, 22, 21, 22},
                    {84, 22, 21, 22},
                    {105, 0, 22, 22},
                };                
            }   
            // The start frame is the first frame of the type's group, the type times four, with 4
            // and 5 both starting at 16.
            switch (type) {
                case 0:
                frame = 0;
                break;
                
                case 1:
                frame = 4;
                break;

                case 2:
                frame = 8;
                break;

                case 3:
                frame = 12;
                break;

                case 4:
                case 5:
                frame = 16;
                break;
            }
            // update has no branch for state 37, so the object stays still and draw skips it until
            // something outside this class changes the state.
            state = 37;
            break;
            
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            // Five rectangles; the update branch maps types 6 to 13 onto them, with 11, 12 and 13
            // reusing the frames of 9, 8 and 7.
            if (frameData[type] == null) {
                frameData[type] = new byte[][]
                {
                    {28, 0, 18, 32},
                    {0, 0, 28, 28},
                    {0, 32, 32, 18},
                    {32, 32, 28, 28},

                    {46, 0, 18, 32},
                };
            }
            // The start frame is not set here, so it keeps its previous value until the first
            // update picks the type's frame.
            state = 38;            
            break;
            
            case 14:
            // Type 14 has a single frame.
            if (frameData[type] == null) {
                frameData[type] = new byte[][]
                {
                    {0, 0, 10, 13},
                };
            }
            state = 38;
            break;
            
            case 15:
            // Eleven rectangles, matching the eleven rows of hit data in loadJumpPhysics, which is
            // read with the same frame index.
            if (frameData[type] == null) {
                frameData[type] = new byte[][]
                {
                    {0, 20, 12, 40},
                    {13, 21, 11, 37},
                    {25, 21, 10, 42},
                    {36, 1, 15, 46},
                    {51, 7, 31, 20},
                    {36, 48, 17, 19},

                    {0, 61, 19, 17},
                    {52, 28, 17, 19},
                    {54, 47, 19, 17},

                    {0, 0, 15, 20},
                    {16, 0, 15, 20},
                };
            }            
            state = 38;
            break;
        }
    } 
    
    /**
     * Resets frameStep whenever the state changes so the new state's sequence starts at its first
     * entry; code that changes state writes through here, except loadSpawn, which sets state
     * directly and leaves frameStep as it was.
     */
    public final void setAnimState(byte animState) {
        frameStep = 0;
        state = animState;
    }  
    
    
    /**
     * Used by types 0 to 5. The size is fixed at 21 by 22 and the offsets and hit size come from
     * the row for the given frame, so frame must be 0 to 20; for example frame 16 gives offsets
     * -6, -6 and hit size -8.
     */
    public final void loadPhysics(byte frame) {
    	width = 21;
		height = 22;
        offsetX = 0;
        offsetY = 0;

        // Rows follow the same grouping as the frame table for types 0 to 5: four per group and
        // one last row for frame 20.
        byte[][] hitData = new byte[][]
        {
        	{-4, -4, -5, -3},
			{-2, -2, -3, -2},
			{ 0,  0, -1,  0},
			{ 0,  0, -1,  0},

			{-4, -4, -5, -3},
			{-2, -2, -3, -2},
			{ 0,  0, -1,  0},
			{ 0,  0, -1,  0},

			{-4, -4, -5, -3},
			{-3, -2, -3, -1},
			{ 0, -1, -1,  1},
			{ 0, -1, -1,  1},            

			{-4, -4, -5, -3},
			{-3, -2, -3, -1},
			{-1,  0, -1,  1},
			{-1,  0, -1,  1},            

			{-6, -6, -8, -5},
			{-3, -2, -4, -2},
			{ 0,  0, -1,  1},
			{ 0,  0, -1,  1},            

			{ 0,  1, -1,  1},
        };
        
        // The zero offsets set just above are always overwritten here; an out-of-range frame
        // throws before any of the three fields changes.
        offsetX = hitData[frame][0];
        offsetY = hitData[frame][1];
        hitSize = hitData[frame][2];     	
    }

    /**
     * Hit data for type 15, with a fixed 23 by 40 size; frame must be 0 to 10. For example frame 3
     * gives offsetX 8, offsetY -16 and hitSize 6.
     */
    public final void loadJumpPhysics(byte frame) {
        width = 23;
        height = 40;

        offsetX = 0;
        offsetY = 0;        
        final byte[][] hitData2 = new byte[][]
        {
            {0, -11, 0, 0},
            {1, -13, -3, 0},
            {2, -15, 2, 0},
            {8, -16, 6, 0},
            {0, 8, -20, 0},

            {-6, 0, -21, 0},
            {-4, 0, -23, 0},
            {-6, 0, -21, 0},
            {-4, 0, -23, 0},
            {-8, 0, -20, 0},
            {-8, 0, -20, 0},
        };

        // As in loadPhysics, only the first three columns of the row are read.
        offsetX = hitData2[frame][0];
        offsetY = hitData2[frame][1];
        hitSize = hitData2[frame][2];
    }

    /**
     * Runs one tick of the object's state machine. The end of the method copies x and y into posX
     * and posY, but the branches that return early skip that copy, so on those ticks draw uses the
     * previous position.
     */
    public final void update() {
        if (!active) {
            return;
        }

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            switch (state) {
                // State 0 holds the last frame of the type's group, for example 3 for type 0 and
                // 19 for types 4 and 5.
                case 0:
                switch (type) {
                    case 0:
                    frame = 3;
                    break;

                    case 1:
                    frame = 7;
                    break;

                    case 2:
                    frame = 11;
                    break;

                    case 3:
                    frame = 15;
                    break;

                    case 4:
                    case 5:
                    frame = 19;
                    break;
                }
                loadPhysics(frame);
            	// frameStep counts every tick in state 0. From the seventh tick on, judgeKey
            	// runs on this and every later tick until the state is changed.
            	if (++frameStep >= 7) {
            		GameWorld.player.judgeKey(type);
            	}
                break;
                
                // Each type plays the first three frames of its group, one per tick, then moves to
                // 41. frameStep must be 0 when this state begins, for example through
                // setAnimState, or the index can run past the three-entry sequence.
                case 38:
                switch (type) {
                    case 0:
                    Entity.frameSequence = new byte[]{0, 1, 2};
                    frame = Entity.frameSequence[frameStep];
                    break;

                    case 1:
                    Entity.frameSequence = new byte[]{4, 5, 6};
                    frame = Entity.frameSequence[frameStep];
                    break;

                    case 2:
                    Entity.frameSequence = new byte[]{8, 9, 10};
                    frame = Entity.frameSequence[frameStep];
                    break;

                    case 3:
                    Entity.frameSequence = new byte[]{12, 13, 14};
                    frame = Entity.frameSequence[frameStep];
                    break;

                    case 4:
                    case 5:
                    Entity.frameSequence = new byte[]{16, 17, 18};
                    frame = Entity.frameSequence[frameStep];
                    break;
                }
                loadPhysics(frame);
                frameStep++;
                // After the third tick frameStep is 3, equal to the length, so the state becomes
                // 41 and frameStep returns to 0.
                if (frameStep >= Entity.frameSequence.length) {
                    setAnimState((byte) 41);
                }
                break;
                
                
                // Shows the extra frame 20 for ten ticks and then moves to state 40, which has no
                // branch here for these types, so the object stops changing and is no longer
                // drawn.
                case 39:
                frame = 20;
                frameStep++;
                if (frameStep >= 10) {
                    setAnimState((byte) 40);
                }
                break;                
                              
                
                // Holds the third frame of the group, the same frame the state 38 sequence ended
                // on, and keeps loading its hit data each tick.
                case 41:
                switch (type) {
                    case 0:
                    frame = 2;
                    break;
                    
                    case 1:
                    frame = 6;
                    break;
                    
                    case 2:
                    frame = 10;
                    break;
                    
                    case 3:
                    frame = 14;
                    break;
                    
                    case 4:
                    case 5:
                    frame = 18;
                    break;
                }
                loadPhysics(frame);
                break;                
            }
            break;
            
            // Types 6 to 13 share one branch for states 38 and 41. Only state 41 emits trails, and
            // only while the game is not finished; both states set the frame from the type and
            // count frameStep up each tick.
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            switch (state) {
            	case 38:
            		case 41:
                {
                    if (state == 41) {
                    if (!GameWorld.finished) {
                        switch (type) {
                            case 6:
                            // The trail reset runs only on the first tick after the state is
                            // entered, when frameStep is still 0; later ticks add to the same
                            // trail.
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }                            
                            // Each type passes six copies of one point offset from its own
                            // position, then a two-value step. Types 11, 12 and 13 use the step of
                            // 9, 8 and 7 with the x part negated, for example -12, 0 for type 8
                            // against 12, 0 for type 12.
                            GameWorld.updateTrails(
                            	(short) (x + 4), (short) (y - 32),
			                    (short) (x + 4), (short) (y - 32),
			                    (short) (x + 4), (short) (y - 32),
			                    (short) (x + 4), (short) (y - 32),
			                    (short) (x + 4), (short) (y - 32),
			                    (short) (x + 4), (short) (y - 32),
			                    (byte) 0, (byte) -12);                            
                            break;
                            
                            case 7:
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }                            
                            GameWorld.updateTrails(
                            	(short) (x + 5), (short) (y - 21),
			                    (short) (x + 5), (short) (y - 21),
			                    (short) (x + 5), (short) (y - 21),
			                    (short) (x + 5), (short) (y - 21),
			                    (short) (x + 5), (short) (y - 21),
			                    (short) (x + 5), (short) (y - 21),
			                    (byte) -5, (byte) -5);
                            break;
                            
                            case 8:
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }                            
                            GameWorld.updateTrails(
                            	(short) (x + 4), (short) (y - 12),
			                    (short) (x + 4), (short) (y - 12),
			                    (short) (x + 4), (short) (y - 12),
			                    (short) (x + 4), (short) (y - 12),
			                    (short) (x + 4), (short) (y - 12),
			                    (short) (x + 4), (short) (y - 12),
			                    (byte) -12, (byte) 0);
                            break;
                            
                            case 9:
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }
                            GameWorld.updateTrails(
                            	(short) (x - 1), (short) (y - 11),
			                    (short) (x - 1), (short) (y - 11),
			                    (short) (x - 1), (short) (y - 11),
			                    (short) (x - 1), (short) (y - 11),
			                    (short) (x - 1), (short) (y - 11),
			                    (short) (x - 1), (short) (y - 11),
			                    (byte) -6, (byte) 6);
                            break;
                            
                            case 10:
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }                            
                            GameWorld.updateTrails(
                            	(short) (x + 1), (short) (y - 4),
			                    (short) (x + 1), (short) (y - 4),
			                    (short) (x + 1), (short) (y - 4),
			                    (short) (x + 1), (short) (y - 4),
			                    (short) (x + 1), (short) (y - 4),
			                    (short) (x + 1), (short) (y - 4),
			                    (byte) 0, (byte) 12);
                            break;
                            
                            case 11:
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }                            
                            GameWorld.updateTrails(
                            	(short) (x + 18), (short) (y - 1),
			                    (short) (x + 18), (short) (y - 1),
			                    (short) (x + 18), (short) (y - 1),
			                    (short) (x + 18), (short) (y - 1),
			                    (short) (x + 18), (short) (y - 1),
			                    (short) (x + 18), (short) (y - 1),
			                    (byte) 6, (byte) 6);
                            break;
                            
                            case 12:
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }                            
                            GameWorld.updateTrails(
                            	(short) (x + 28), (short) (y - 9),
			                    (short) (x + 28), (short) (y - 9),
			                    (short) (x + 28), (short) (y - 9),
			                    (short) (x + 28), (short) (y - 9),
			                    (short) (x + 28), (short) (y - 9),
			                    (short) (x + 28), (short) (y - 9),
			                    (byte) 12, (byte) 0);
                            break;
                            
                            case 13:
                            if (frameStep == 0) {
                                GameWorld.resetTrails();
                            }                            
                            GameWorld.updateTrails(
                            	(short) (x + 18), (short) (y - 28),
			                    (short) (x + 18), (short) (y - 28),
			                    (short) (x + 18), (short) (y - 28),
			                    (short) (x + 18), (short) (y - 28),
			                    (short) (x + 18), (short) (y - 28),
			                    (short) (x + 18), (short) (y - 28),
			                    (byte) 6, (byte) -6);
                            break;
                        }

                    }
                    }

                    // Types with the same frame are pairs that share a sprite; draw tells them
                    // apart only by the 0 or 1 it passes for types 6 to 10 against 11 to 13.
                    switch (type) {
                        case 6:
                        frame = 0;
                        break;

                        case 7:
                        case 13:
                        frame = 1;
                        break;

                        case 8:
                        case 12:
                        frame = 2;
                        break;

                        case 9:
                        case 11:
                        frame = 3;
                        break;

                        case 10:
                        frame = 4;
                        break;
                    }
                
                    // frameStep only rises here and is never used as an index, so it serves just
                    // to mark the first tick for the trail reset.
                    frameStep++;
                }
                break;
            }
            break;
            
            case 14:
            switch (state) { 
                // Waiting state: shows frame 0 and changes nothing else.
                case 38:
                frame = 0;
                break;
                
                // After eight ticks in state 40 the item returns to state 37 and awards 50 to the
                // score picked by the player's character. Characters outside 0 to 2 get nothing.
                case 40:
                frameStep++;
                if (frameStep >= 8) {
                    setAnimState((byte) 37);
                    switch (GameWorld.player.character) {
                            case 0:
                            GameWorld.scoreBasic += 50;
                            break;
                            
                            case 1:
                            GameWorld.scoreSpecial += 50;
                            break;
                            
                            case 2:
                            GameWorld.scoreBonus += 50;
                            break;
                    }
                }
                break;
            }
            break;
            
            // Type 15 moves through a chain of states: 38 waits, 48 makes a fixed hop, 47 falls,
            // 49 lands, 51 hands control to the canvas; 50 and 46 make a second rise that ends in
            // 47 again.
            case 15:
            switch (state) { 
                case 38:
                frame = 0;
                loadJumpPhysics(frame);
                
                frameStep++;
                
                // frameStep rises once per tick, so on the 21st tick of waiting, if it started at
                // 0, x jumps to 20 and the hop in state 48 begins.
                if (frameStep > 20) {
                    x = 20;
                    setAnimState((byte) 48);
                } 
                  
                break;
                
                // frameStep must stay below 8 on entry, because it indexes this eight-entry
                // sequence directly.
                case 46: // rising
                Entity.frameSequence = new byte[] {5, 5, 6, 6, 7, 7, 8, 8};
                frame = Entity.frameSequence[frameStep];
                
                loadJumpPhysics(frame);
                
                
                if (movingLeft) {
                    x -= 5;
                } 
                
                if (movingRight) {
                    x += 5;
                } 
                
                // The speed drops by 1 only on ticks where the canvas tick count is a multiple of
                // three, so from 10 it takes about three ticks per step to reach the exit value of
                // 3.
                y -= verticalSpeed;
                
                
                if (MainCanvas.tickCount % 3 == 0) {
                    verticalSpeed--;               
                }
                // Running out of speed ends the rise, sets the speed to 6 for the fall and returns
                // before the bounce checks and the position copy at the end of update.
                if (verticalSpeed <= 3) {
                    setAnimState((byte) 47);
                    verticalSpeed = 6;
                    return;
                }  else if (x <= 0) {
                    movingLeft = false;
                    movingRight = true;
                    flipped = !flipped;
                } else if (x + width >= 352) {
                    movingLeft = true;
                    movingRight = false;
                    flipped = !flipped;
                } 
                          
                // Reaching y 80 or above also starts the fall, but keeps the current speed.
                // Because frameStep is counted up after setAnimState clears it, the fall starts at
                // index 1 of its sequence.
                if (y <= 80) {
                    setAnimState((byte) 47);
                } 
                
                // The eight-frame sequence loops for as long as the rise lasts.
                frameStep++;
                if (frameStep >= Entity.frameSequence.length) {
                    frameStep = 0;
                } 
                break;
                
                case 47: // falling
                Entity.frameSequence = new byte[] {5, 5, 6, 6, 7, 7, 8, 8};
                frame = Entity.frameSequence[frameStep];
                
                loadJumpPhysics(frame);
                
                
                if (movingLeft) {
                    x -= 5;
                } 
                
                if (movingRight) {
                    x += 5;
                } 
                
                // The speed goes up by 1 while it is 20 or less, so after reaching 21 it is set
                // back to 20 on the next tick and then rises again, going between 20 and 21.
                y += verticalSpeed;               
                
                if (verticalSpeed <= 20) {
                    verticalSpeed += 1;
                } else {
                    verticalSpeed = 20;
                }
           
                if (x <= 0) {
                    movingLeft = false;
                    movingRight = true;
                    flipped = !flipped;
                } else if (x + width >= 352) {
                    movingLeft = true;
                    flipped = !flipped;
                    movingRight = false;
                }
                          
                // The fall ends on the line y 300: y is clamped to it, the landing state starts,
                // and the early return skips the frame counter and the position copy for this
                // tick.
                if (y >= 300) {
                    y = 300;
                    setAnimState((byte) 49);
                    return;
                } 
               
                frameStep++;
                if (frameStep >= Entity.frameSequence.length) {
                    frameStep = 0;
                } 
                break;
                
                // A fixed hop over eight ticks with no speed involved: the steps add up to 48
                // right and 48 up, the first four ticks only change the frame, and then the fall
                // begins.
                case 48:
                Entity.frameSequence = new byte[] {1, 1, 2, 2, 3, 3, 4, 4};

                frame = Entity.frameSequence[frameStep];

                // stepX and stepY are indexed by frameStep, so both must have as many entries as
                // the frame sequence.
                byte[] stepX = new byte[]{0, 0, 0, 0, 8, 8, 16, 16};
                byte[] stepY = new byte[]{0, 0, 0, 0, -8, -8, -16, -16};
                
                loadJumpPhysics(frame);

                x += stepX[frameStep];
                y += stepY[frameStep];
                
                frameStep++;
                if (frameStep >= stepX.length) {
                    setAnimState((byte) 47);
                }
                break;                
               
                // Sixteen ticks going between frames 9 and 10 every four ticks, then state 51.
                case 49: // landing
                Entity.frameSequence = new byte[]{9, 9, 9, 9, 10, 10, 10, 10,
                    9, 9, 9, 9, 10, 10, 10, 10};
                frame = Entity.frameSequence[frameStep];
                
                loadJumpPhysics(frame);
                
                // Only the first landing tick adds the particle, placed at the current x on the
                // landing line y 300.
                if (frameStep == 0) {
                    GameWorld.addParticle(
                            x, 
                            300, 
                            9, 0, 30, 30, 100);
                }
                
                frameStep++;
                if (frameStep >= Entity.frameSequence.length) {
                    setAnimState((byte) 51);
                }
                break;
                
                // Rises with a speed that drops by 1 each tick while it is 5 or more and is
                // otherwise set back to 5, so once it runs down it goes between 4 and 5. After
                // eight ticks it hands over to the rising state 46.
                case 50: // jumping
                Entity.frameSequence = new byte[]{1, 1, 2, 2, 3, 3, 4, 4};

                frame = Entity.frameSequence[frameStep];
                
                loadJumpPhysics(frame);
                
                if (movingLeft) {
                    x -= 5;
                } 
                
                if (movingRight) {
                    x += 5;
                } 
                
                y -= verticalSpeed;
                
                if (verticalSpeed >= 5) {
                    verticalSpeed--;
                } else {
                    verticalSpeed = 5;
                }
                if (x <= 0) {
                    movingLeft = false;
                    movingRight = true;
                    flipped = !flipped;
                } else if (x + width >= 352) {
                    movingLeft = true;
                    movingRight = false;
                    flipped = !flipped;
                }
                
                // setAnimState clears frameStep, so state 46 starts at index 0 and with whatever
                // speed is left here.
                frameStep++;
                if (frameStep >= Entity.frameSequence.length) {
                    setAnimState((byte) 46);
                } 
                break;
                
                // Holds frame 9 and calls MainCanvas.setState only on the first tick of this
                // state; frameStep keeps counting afterwards so the call is not repeated.
                case 51:                
                frame = 9;   
                
                if(frameStep == 0)
                    MainCanvas.setState((byte) 40);
                frameStep++;
                break;                
            }
            break;
        }
        
        // The draw position starts at x and y, then moves left by offsetY when not flipped or by
        // offsetX when flipped. For type 0 at frame 0, with offsets -4 and -4, posX becomes x + 4
        // either way.
        posX = x;
        posY = y;

        posX += !flipped ? -offsetY : -offsetX;        
    }
    
    /**
     * Picks one of three digit strips by type: 0 has cells 9 by 11 on row 0, 1 has 10 by 14 on row
     * 12, 2 has 13 by 17 on row 27. Each strip is ten cells placed side by side, and the chosen
     * table is passed to GameWorld.drawNumber along with the digit, the position and the two spare
     * values.
     */
    public final void drawKeyDigit(byte digit, int posX, int posY,
            int spareX, int spareY, byte type) {
        byte[][] digitFrames = null;
        // A type outside 0 to 2 matches no case, so digitFrames stays null when it is passed on.
        switch (type) {
            case 0:
            digitFrames = new byte[][]{
                {0, 0, 9, 11},
                {9, 0, 9, 11},
                {18, 0, 9, 11},
                {27, 0, 9, 11},
                {36, 0, 9, 11},
                {45, 0, 9, 11},
                {54, 0, 9, 11},
                {63, 0, 9, 11},
                {72, 0, 9, 11},
                {81, 0, 9, 11},
            };
            break;
            case 1:
            digitFrames = new byte[][]{
                {0, 12, 10, 14},
                {10, 12, 10, 14},
                {20, 12, 10, 14},
                {30, 12, 10, 14},
                {40, 12, 10, 14},
                {50, 12, 10, 14},
                {60, 12, 10, 14},
                {70, 12, 10, 14},
                {80, 12, 10, 14},
                {90, 12, 10, 14},
            };
            break;

            case 2:
            digitFrames = new byte[][]{
                {0, 27, 13, 17},
                {13, 27, 13, 17},
                {26, 27, 13, 17},
                {39, 27, 13, 17},
                {52, 27, 13, 17},
                {65, 27, 13, 17},
                {78, 27, 13, 17},
                {91, 27, 13, 17},
                {104, 27, 13, 17},
                {117, 27, 13, 17},
            };
            break;
        }
        GameWorld.drawNumber(digit, posX, posY, 14, 5, digitFrames, spareX, 
                spareY, 30, false);
    }        
    
    /**
     * Submits at most one sprite through SpriteManager for this tick, using the posX, posY and
     * frame left by the last update; it changes no state.
     */
    public final void draw() {
        if (!active) {
            return;
        }

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            switch (state) { 
                case 0:
                case 38:
                case 39:
                case 41:
                // state 39 blinks on every other tick
                if (state != 39 || (state == 39) && (MainCanvas.tickCount & 1) == 0) {
                        SpriteManager.addSpriteFromBytes(59, 
                                posX, posY,
                                frameData[type][frame],
                                36, (byte) 0, 30);
                    }
                
                // The local posX and posY declared next hide the fields, so the sprite position is
                // read through this.posX and this.posY. Once frameStep passes 8, which state 0
                // allows because it keeps counting, no case matches and the digit uses size 0 at
                // position 0, 0.
                if (state == 0) {
                int digitSize = 0;
                int posX = 0, posY = 0;                
                // The key digit grows in three-tick steps: frameStep 0–2 uses strip 0, 3–5 strip 1
                // and 6–8 strip 2, and each step has its own offset from the sprite position.
                switch (frameStep) {
                    case 0:
                    case 1:
                    case 2:
                    digitSize = 0;
                    posX = this.posX + 6;
                    posY = this.posY - 6;
                    break;                
                    case 3:
                    case 4:
                    case 5:
                    digitSize = 1;
                    posX = this.posX + 6;
                    posY = this.posY - 5;
                    break;                    
                    case 6:
                    case 7:
                    case 8:
                    digitSize = 2;
                    posX = this.posX + 4;
                    posY = this.posY - 2;
                    break;                    
                }
                // Each type draws a fixed digit: 2 for type 0, 8 for 1, 4 for 2, 6 for 3 and 5 for
                // types 4 and 5. Any other type draws none.
                switch (type) {
                    case 0:
                    drawKeyDigit((byte) 2, posX, posY, 0, 0, (byte) digitSize);
                    break;

                    case 1:
                    drawKeyDigit((byte) 8, posX, posY, 0, 0, (byte) digitSize);
                    break;

                    case 2:
                    drawKeyDigit((byte) 4, posX, posY, 0, 0, (byte) digitSize);
                    break;

                    case 3:
                    drawKeyDigit((byte) 6, posX, posY, 0, 0, (byte) digitSize);
                    break;

                    case 4:
                    case 5:
                    drawKeyDigit((byte) 5, posX, posY, 0, 0, (byte) digitSize);
                    break;
                }
            }
            break;                
            }
            break;
            
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            // Types 6 to 10 and 11 to 13 draw with the same frame data, the same first argument
            // and the same last value; the only difference is the byte argument, 0 for the first
            // group and 1 for the second.
            switch (type) {
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                switch (state) {
            		case 38:
            			case 41:
                        SpriteManager.addSpriteFromBytes(70, 
                            posX, posY,
                            frameData[type][frame],
                            36, (byte) 0, 50);
                    
                    break;
                }
                break;
                
                case 11:
                case 12:
                case 13:
                switch (state) {
            		case 38:
            			case 41:
                        SpriteManager.addSpriteFromBytes(70,
                            posX, posY,
                            frameData[type][frame],
                            36, (byte) 1, 50);  
                    
                    break;
                }
                break;
            }
            
            break;
            
            case 14:
            switch (state) {
                case 38:
                    SpriteManager.addSpriteFromBytes(131,  posX, 
                        posY, 
                        frameData[type][frame], 
                        36, (byte) 0, 20);
                break;
                
                // State 40 draws a separate 9 by 9 sprite from the other source only while
                // frameStep is 0, so it appears at most once in each stay in that state.
                case 40:
                if (frameStep == 0) {
                    SpriteManager.addSprite(
                        120, 
                        posX,
                        posY,
                        0, 9, 9, 9,
                        36, (byte) 0, 20);                     
                    
                }    
                break;
            }
            
            break;
            
            // Type 15 draws in every state, passing 0 when flipped and 1 otherwise.
            case 15:
            SpriteManager.addSpriteFromBytes(119,  posX, 
                posY, 
                frameData[type][frame], 
                36, (flipped ? (byte) 0 : (byte) 1), 50);             
            break;
        }
    }
}
