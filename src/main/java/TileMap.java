import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so there is one map, camera and tile buffer per process. levelLabelList is
 * the only per-instance field; loadMap fills it and loadLevel uses it.
 */
public final class TileMap {
    public static int viewWidth;
    public static int viewHeight;
    public static byte tileWidth;
    public static byte tileHeight;
    public static short[][] levelDecorations;
    public static short[][] spawnPoints;
    public static short[][] decorationProps;
    public static short[][] trackPoints;
    public static byte loopPoints[][];
    public static byte exitPoints[][];
    public static short trackIndex = 0;
    public static short spriteDepth;
    public static byte spriteTransform;
    public static short spriteFrame[] = new short[20];
    public static byte spriteImageId;
    public static byte objectType = 0;
    public static int stageDimensions[] = new int[2];
    public static short mapMarkers[];
    public String levelLabelList[];
    public static int cameraX;
    public static int cameraY;
    public static byte levelTileData[];
    public static byte currentLevel;
    public static byte spawnIndex;
    public static byte highlightX1 = 0;
    public static byte highlightX2 = 0;
    public static byte highlightY1 = 0;
    public static byte highlightY2 = 0;
    public static byte lastPhotoA = -1;
    public static byte lastPhotoB = -1;
    public static byte lastPhotoC = -1;
    public static boolean levelCompleted;
    public static byte styleFirst = 0;
    public static byte styleSecond = 1;
    public static byte styleThird = 2;
    public static Image pixelBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static boolean isBufferDirty;
    public static int lastTileX;
    public static int lastTileY;
    public static int lastEndX;
    public static int lastEndY;

    /**
     * Releases the reference to the in-memory tile map so the collection may be
     * garbage collected.
     */
    public final void clearTiles() {
        levelTileData = null;
    }

    /**
     * Fills the loop and exit point tables of the bonus path.
     */
    public static final void initTables() {
    loopPoints = new byte[][]{
        {70, 20, 22},
        {63, 23, 13},
        {54, 28, 14},
        {50, 33, 15},
        {46, 37, 17},
        {42, 46, 18},
        {38, 49, 19},
        {32, 60, 20},
        {23, 71, 3},
        {25, 82, 11},
        {27, 91, 10},
        {32, 99, 9},
        {38, 106, 7},
        {47, 112, 6},
        {57, 117, 5},
        {66, 120, 4},
        {69, 122, 1},
        {74, 120, 12},
        {84, 117, 31},
        {94, 112, 32},
        {103, 106, 33},
        {109, 99, 34},
        {112, 91, 35},
        {114, 82, 36},
        {117, 71, 2},
        {114, 61, 25},
        {112, 52, 30},
        {104, 43, 29},
        {97, 36, 28},
        {88, 30, 27},
        {75, 20, 26},
        {72, 18, 21}
    };

    exitPoints = new byte[][]{
        {70, 32, 18},
        {70, 56, 20},
        {70, 87, 3},
        {70, 110, 3}
    };

}


    /**
     * Each decoration row i owns three trackPoints rows, i*3 to i*3+2, so trackPoints needs at
     * least three times as many rows as levelDecorations. Each row holds {x, y, frame}, with y
     * already shifted by GameWorld.yOffset. Two types differ: type 13 writes {-1, x, y} into its
     * first row only, and type 14 uses fixed offsets with no yOffset. Column 2 picks the layout.
     * Column 5 picks one of two mirrored variants: 0 takes the first value of each ternary and the
     * first frame set, any other value takes the second. Types 0 and 10 share the final branch,
     * and any other unlisted type leaves its three rows unchanged.
     */
    public static final void buildTrackPoints(
    ) {
        for (int i = 0; i < levelDecorations.length; i++) {
        
            if (0 != levelDecorations[i][2] &&  10 != levelDecorations[i][2]) {
                if (1 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + ( 0==levelDecorations[i][5]?38:24));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + ( 0==levelDecorations[i][5]?26:58) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 28);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 41 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + ( 0==levelDecorations[i][5]?24:38));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?58:26) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 18;
                        trackPoints[i * 3 + 1][2] = 19;
                        trackPoints[i * 3 + 2][2] = 20;
                    } else {
                        trackPoints[i * 3][2] = 36;
                        trackPoints[i * 3 + 1][2] = 35;
                        trackPoints[i * 3 + 2][2] = 34;
                    }
                } else if (2 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?38:24));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?44:11) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 28);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 29 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?24:38));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?11:44) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 29;
                        trackPoints[i * 3 + 1][2] = 30;
                        trackPoints[i * 3 + 2][2] = 25;
                    }else{
                        trackPoints[i * 3][2] = 11;
                        trackPoints[i * 3 + 1][2] = 10;
                        trackPoints[i * 3 + 2][2] = 9;
                    }

                } else if (3 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?39:25));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?58:26) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] +35);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 41 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?25:39));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?26:58) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 25;
                        trackPoints[i * 3 + 1][2] = 30;
                        trackPoints[i * 3 + 2][2] = 29;
                    } else {
                        trackPoints[i * 3][2] = 9;
                        trackPoints[i * 3 + 1][2] = 10;
                        trackPoints[i * 3 + 2][2] = 11;
                    }
                } else if (4 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?39:25));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?11:44) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 35);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 28 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?25:39));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?44:11) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 19;
                        trackPoints[i * 3 + 1][2] = 18;
                        trackPoints[i * 3 + 2][2] = 17;
                    } else {
                        trackPoints[i * 3][2] = 34;
                        trackPoints[i * 3 + 1][2] = 35;
                        trackPoints[i * 3 + 2][2] = 36;
                    }
                } else if (5 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?58:24));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?24:39) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 41);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 30 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?24:58));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?39:24) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 13;
                        trackPoints[i * 3 + 1][2] = 14;
                        trackPoints[i * 3 + 2][2] = 15;
                    } else {
                        trackPoints[i * 3][2] = 32;
                        trackPoints[i * 3 + 1][2] = 31;
                        trackPoints[i * 3 + 2][2] = 12;
                    }
                } else if (6 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?58:24));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?39:23) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 41);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 33 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?24:58));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?23:39) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 21;
                        trackPoints[i * 3 + 1][2] = 26;
                        trackPoints[i * 3 + 2][2] = 27;
                    } else {
                        trackPoints[i * 3][2] = 6;
                        trackPoints[i * 3 + 1][2] = 5;
                        trackPoints[i * 3 + 2][2] = 4;
                    }
                } else if (7 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?45:11));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?39:24) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 28);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 30 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?11:45));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?24:39) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 27;
                        trackPoints[i * 3 + 1][2] = 26;
                        trackPoints[i * 3 + 2][2] = 21;
                    } else {
                        trackPoints[i * 3][2] = 4;
                        trackPoints[i * 3 + 1][2] = 5;
                        trackPoints[i * 3 + 2][2] = 6;
                    }
                } else if (8 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?45:11));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?23:39) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 28);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 33 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?11:45));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?39:23) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 15;
                        trackPoints[i * 3 + 1][2] = 14;
                        trackPoints[i * 3 + 2][2] = 13;
                    } else {
                        trackPoints[i * 3][2] = 12;
                        trackPoints[i * 3 + 1][2] = 31;
                        trackPoints[i * 3 + 2][2] = 32;
                    }
                } else if (9 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?41:7));
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 24);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?7:41));
                    // Type 9 puts all three on one row 25 px below the entry, 17 px apart (x
                    // offsets 41, 24, 7, swapped by column 5).
                    trackPoints[i * 3 + 0][1] = trackPoints[i * 3 + 1][1] = trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + 25 + GameWorld.yOffset);
                          if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3 + 0][2] =  trackPoints[i * 3 + 1][2] =  trackPoints[i * 3 + 2][2] = 22;
                    } else {
                        trackPoints[i * 3 + 0][2] =  trackPoints[i * 3 + 2][2] =  trackPoints[i * 3 + 1][2] = 1;
               
                    }
                } else if (11 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?42:22));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0 == levelDecorations[i][5] ? 24 : 44) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 31);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 32 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0 == levelDecorations[i][5] ? 22 : 42));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0 == levelDecorations[i][5] ? 44 : 24) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 17;
                        trackPoints[i * 3 + 1][2] = 17;
                        trackPoints[i * 3 + 2][2] = 17;
                    } else {
                        trackPoints[i * 3][2] = 33;
                        trackPoints[i * 3 + 1][2] = 33;
                        trackPoints[i * 3 + 2][2] = 33;
                    }
                } else if (12 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?42:22));
                    trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?44:24) + GameWorld.yOffset);
                    trackPoints[i * 3 + 1][0] = (short) (levelDecorations[i][0] + 31);
                    trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 32 + GameWorld.yOffset);
                    trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + (0==levelDecorations[i][5]?22:42));
                    trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?24:44) + GameWorld.yOffset);
                    if (0 == levelDecorations[i][5]) {
                        trackPoints[i * 3][2] = 28;
                        trackPoints[i * 3 + 1][2] = 28;
                        trackPoints[i * 3 + 2][2] = 28;
                    } else {
                        trackPoints[i * 3][2] = 7;
                        trackPoints[i * 3 + 1][2] = 7;
                        trackPoints[i * 3 + 2][2] = 7;
                    }
                } else if (13 == levelDecorations[i][2]) {
                    // Column 0 holds -1 here instead of an x position, and the entry's x and y
                    // move to columns 1 and 2.
                    trackPoints[i * 3][0] = -1;
                    trackPoints[i * 3][1] = levelDecorations[i][0];
                    trackPoints[i * 3][2] = (short) (levelDecorations[i][1] + GameWorld.yOffset);
                }else if (14 == levelDecorations[i][2]) {
                    trackPoints[i * 3][0] =  trackPoints[i * 3 + 1][0] =  trackPoints[i * 3 + 2][0] = (short) (levelDecorations[i][0] + 62);
                   
                    trackPoints[i * 3 + 0][1] =  (short) (levelDecorations[i][1] + (300+50));
                    trackPoints[i * 3 + 1][1] =  (short) (levelDecorations[i][1] + (300+55));
                    trackPoints[i * 3 + 2][1] =  (short) (levelDecorations[i][1] + (300+70));
                    trackPoints[i * 3][2] = 42;
                   
                    trackPoints[i * 3 + 1][2] = 42;
                    trackPoints[i * 3 + 2][2] = 23;

                    // Placing a type 14 entry also sets GameMIDlet.frameDelay to 100.
                    GameMIDlet.frameDelay = 100;
                } 
            } else {
                // All three share x + 24. The middle one sits at y + 26, and the outer two at y +
                // 10 and y + 32, swapped by column 5. The frame is 3 when column 5 is 0, otherwise
                // 2.
                trackPoints[i * 3 + 2][0] = trackPoints[i * 3 + 1][0] = trackPoints[i * 3][0] = (short) (levelDecorations[i][0] + 24);
                trackPoints[i * 3 + 1][1] = (short) (levelDecorations[i][1] + 26 + GameWorld.yOffset);
                trackPoints[i * 3][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?10:32) + GameWorld.yOffset);
                trackPoints[i * 3 + 2][1] = (short) (levelDecorations[i][1] + (0==levelDecorations[i][5]?32:10) + GameWorld.yOffset);
           
                 trackPoints[i * 3 + 1][2] =  trackPoints[i * 3 + 2][2] =  trackPoints[i * 3][2] = (short) (0==levelDecorations[i][5]?3:2);
            }
        }

     
    }

    /**
     * The format is a short row count, then for each row a short length followed by that many
     * shorts. Relative names resolve against String's package, so the path needs a leading slash.
     * On an IOException the trace is printed and the part-built table is returned: rows not yet
     * read stay null, and the result is null if the first read fails.
     */
    public static final short[][] readShortTable(String resourceName) {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(resourceName));
        short[][] arr = null;

        int rowLength, i, j;
        try {
            arr = new short[dataInputStream.readShort()][];
            for (i = 0; i < arr.length; i++) {
                rowLength = dataInputStream.readShort();
                arr[i] = new short[rowLength];
                for (j = 0; j < arr[i].length; j++) {
                    arr[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * The corrections depend on GameWorld.stage, not on level. Stages 1 and 5 move every x
     * right by 59. Stage 7 moves y up by 17 for rows after index 100. The table is read fresh on
     * each call, so the shifts do not add up across loads.
     */
    public static final void loadDecorData(int level) {
        levelDecorations = null;
     
        levelDecorations = readShortTable( "/decorategamerank" + level + ".dat");
    
          if (levelDecorations == null) {
            return;
        }

        for (int i = 0; i < levelDecorations.length; i++) {
     
            if(GameWorld.stage==1||GameWorld.stage==5)
            levelDecorations[i][0] += 59;
            if(GameWorld.stage==7 && i>100)
                levelDecorations[i][1] -= 17;
        }
    }


    /**
     * Render all staged decoration definitions.
     */
    public final void drawObjects() {
      
        if (levelDecorations == null) {
            return;
        }

        for (int i = 0; i < levelDecorations.length; i++) {
            drawStructure(levelDecorations[i]);
        }

    }

    /**
     * A level outside 0 to 8 leaves spawnPoints null. Each spawn is queued at once as image 9,
     * anchored bottom-left. checkSpawnReached goes through them in this order.
     */
    public static final void loadSpawnPoints(int i) {
        spawnPoints = null;
        switch (i) {
            case 0:
                spawnPoints = new short[][]{
                    {47, 793},
                    {767, 1690}
                };
                break;
            case 1:
                spawnPoints = new short[][]{
                    {877, 825},
                    {1069, 2075}
                };
                break;
            case 2:
                spawnPoints = new short[][]{
                    {696, 1147},
                    {71, 1945}
                };
                break;
            case 3:
                spawnPoints = new short[][]{
                    {335, 724},
                    {1198, 1696}
                };
                break;
            case 4:
                spawnPoints = new short[][]{
                    {962, 1069},
                    {1249, 1389}
                };
                break;
            case 5:
                spawnPoints = new short[][]{
                    {1019, 963},
                    {1164, 1490}
                };
                break;
            case 6:
                spawnPoints = new short[][]{
                    {768, 1150},
                    {1152, 1719}
                };
                break;
            case 7:
                spawnPoints = new short[][]{
                    {911, 1655},
                    {1105, 2577}
                };
                break;
            case 8:
                spawnPoints = new short[][]{
                    {1248, 1725},
                    {47, 1833}
                };
                break;
        }
        if (spawnPoints == null) {
            return;
        }
        for (int j = 0; j < spawnPoints.length; j++) {
            drawSpawn(spawnPoints[j][0], spawnPoints[j][1]);
        }

    }

    public static final void drawSpawn(int i, int j) {
        SpriteManager.addImage(9, i, j, Graphics.BOTTOM | Graphics.LEFT, ((byte) 0), 100);
    }

    /**
     * Sets other than 9 come from row i of zhuangshi.dat, and set 9 is built in. The loop then
     * shifts entries in place. Set 2 moves every x right by 30. Sets 2 and 3 move y down by 1500
     * past index 81, sets 4 to 6 past index 99, set 7 past index 75, and set 8 past index 147. Set
     * 9 moves every y down by 112.
     */
    public static final void loadDecorSet(int i) {
        decorationProps = null;
        if (i != 9) {
            decorationProps = GameWorld.loadLevelData("/zhuangshi.dat")[i];

        } else {
            decorationProps = new short[][]{
                {73, 171, 13, 11},
                {129, 208, 13, 11},
                {39, 204, 13, 11},
                {33, 155, 13, 11},
                {340, 158, 13, 11},
                {118, 161, 13, 11},
                {177, 167, 14, 11},
                {314, 178, 14, 11},
                {118, 197, 14, 11},
                {230, 185, 14, 11},
                {285, 156, 14, 11},
                {16, 175, 15, 11},
                {240, 203, 15, 11},
                {126, 150, 15, 11},
                {337, 199, 15, 11},
                {169, 182, 15, 11},
                {76, 190, 15, 11}
            };
        }
        int j = 0;
        if (decorationProps == null) {
            return;
        }
        for (j = 0; j < decorationProps.length; j++) {
            if (i == 2) {
                decorationProps[j][0] += 30;
                if (j > 81) {
                    decorationProps[j][1] += 1500;
                }
            }
            if (i == 3) {
                if (j > 81) {
                    decorationProps[j][1] += 1500;
                }

            }
            if (i == 4 || i == 5 || i == 6) {
                if (j > 99) {
                    decorationProps[j][1] += 1500;
                }

            }
            if (i == 7) {
                if (j > 75) {
                    decorationProps[j][1] += 1500;
                }

            }
            if (i == 8) {
                if (j > 147) {
                    decorationProps[j][1] += 1500;
                }

            }
            if (i == 9) {

                decorationProps[j][1] += 112;

            }

        }

    }

    public static final void drawDecorSet() {
        if (decorationProps == null) {
            return;
        }
        for (int i = 0; i < decorationProps.length; i++) {
            drawTypedSprite(decorationProps[i]);
        }

    }

    public static final void drawTypedSprite(short[] structure) {
        // Entries are {x, y, type, depth}. spriteTransform is not read from the entry; the value
        // left by the last drawStructure call is used. Any type outside 0 to 15 keeps the
        // rectangle and image from the previous call. The rectangle is anchored at the entry's
        // bottom-left, and no yOffset is added, unlike drawStructure.
        objectType = (byte) structure[2];
        spriteDepth = structure[3];
        // 根据 objectType 选择相应的处理方式
        switch (objectType) {
            case 0:
                spriteFrame = new short[]{0, 0, 95, 58};
                spriteImageId = 101;
                break;
            case 1:
                spriteFrame = new short[]{0, 0, 71, 23};
                spriteImageId = 103;
                break;
            case 2:
                spriteFrame = new short[]{0, 0, 61, 62};
                spriteImageId = 104;
                break;
            case 3:
                spriteFrame = new short[]{0, 0, 65, 68};
                spriteImageId = 105;
                break;
            case 4:
                spriteFrame = new short[]{0, 0, 49, 33};
                spriteImageId = 106;
                break;
            case 5:
                spriteFrame = new short[]{0, 0, 26, 25};
                spriteImageId = 107;
                break;
            case 6:
                spriteFrame = new short[]{26, 0, 26, 25};
                spriteImageId = 107;
                break;
            case 7:
                spriteFrame = new short[]{0, 3, 55, 52};
                spriteImageId = 108;
                break;
            case 8:
                spriteFrame = new short[]{55, 0, 25, 55};
                spriteImageId = 108;
                break;
            case 9:
                spriteFrame = new short[]{80, 0, 26, 55};
                spriteImageId = 108;
                break;
            case 10:
                spriteFrame = new short[]{106, 3, 54, 52};
                spriteImageId = 108;
                break;
            case 11:
                spriteFrame = new short[]{0, 0, 24, 72};
                spriteImageId = 109;
                break;
            case 12:
                spriteFrame = new short[]{0, 3, 72, 24};
                spriteImageId = 110;
                break;
            case 13: 
                 
                spriteFrame = new short[]{0, 0, 8,11};
                spriteImageId = 102;
                break;
            case 14: 
           
                  spriteFrame = new short[]{9, 0, 11, 11};
                spriteImageId = 102;

                break;
            case 15: 
               
                   spriteFrame = new short[]{20, 6, 9, 5};
                spriteImageId = 102;

                break;
            default:
                break;
        }

        // 绘制图像
        SpriteManager.addSpriteFromShorts(
                spriteImageId,
                structure[0],
                structure[1],
                spriteFrame,
                Graphics.BOTTOM | Graphics.LEFT,
                spriteTransform,
                spriteDepth
        );
    }

    /**
     * spawnPoints must be non-null here. Spawns are reached in order: spawnIndex only grows, and
     * the length check stops it past the last one. The x test allows 30 px either side. The y test
     * is one-sided: any player y of at least spawn y - 50 passes. levelCompleted is set false
     * before state 23, while playPhotoFlash sets it true before the same state.
     */
    public static final void checkSpawnReached() {

        if (spawnIndex < spawnPoints.length && Math.abs(spawnPoints[spawnIndex][0] - GameWorld.player.x) <= 30 && spawnPoints[spawnIndex][1] - GameWorld.player.y <= 50) {
            levelCompleted = false;
            MainCanvas.setState((byte) 23);
            spawnIndex++;
        }

    }

    /**
     * Draw a single decoration entry by choosing the prefab block definition.
     *
     * @param structure array describing the decoration: x, y, type, depth and
     * transform
     */
    public static final void drawStructure(short[] structure) {
        // Entries are {x, y, type, depth, transform}. Transforms 0 to 3 are kept as read, and other
        // values pass through unchanged. Types 0 to 12 and 15 draw from image 58, type 13 from
        // image 15 and type 14 from image 100. A type outside 0 to 15 keeps the rectangle left by
        // the previous call, and above 15 the image too.
        objectType = (byte) structure[2];
        spriteDepth = structure[3];
        spriteTransform = (byte) structure[4];
        switch (spriteTransform) {
            case 0:
                spriteTransform = 0;
                break;
            case 1:
                spriteTransform = 1;
                break;
            case 2:
                spriteTransform = 2;
                break;
            case 3:
                spriteTransform = 3;
                break;
        }
        switch (objectType) {
            case 0:
                spriteFrame = new short[]{137, 5, 48, 48};
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                spriteFrame = new short[]{0, 0, 62, 69};
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                spriteFrame = new short[]{62, 0, 68, 62};
                break;
            case 9:
                spriteFrame = new short[]{50, 73, 48, 47};
                break;
            case 10:
                spriteFrame = new short[]{165, 69, 48, 52};
                break;
            case 11:
            case 12:
                spriteFrame = new short[]{99, 64, 63, 63};
                break;
            case 13:
                spriteFrame = new short[]{0, 0, 70, 140};
                spriteImageId = 15;
                break;
            case 14:
                spriteFrame = new short[]{0, 0, 120, 72};
                spriteImageId = 100;
                break;
            case 15:
                spriteFrame = new short[]{0, 73, 48, 16};
                break;
            default:
                break;
        }
        if (objectType <= 12 || 15 == objectType) {
            spriteImageId = 58;
        }

        if (14 != objectType && 13 != objectType) {
            SpriteManager.addSpriteFromShorts(spriteImageId,
                    structure[0],
                    structure[1] + GameWorld.yOffset,
                    spriteFrame,
                    Graphics.TOP | Graphics.LEFT,
                    spriteTransform,
                    spriteDepth);

        } else {
            if (13 == objectType) {
                SpriteManager.addSpriteFromShorts(spriteImageId,
                        structure[0],
                        structure[1] + GameWorld.yOffset,
                        spriteFrame,
                        Graphics.TOP | Graphics.LEFT,
                        spriteTransform,
                        spriteDepth);
                // The second half is the same 70-pixel-wide piece mirrored with transform 1 and
                // placed 70 px to the right, so the halves meet at x + 70.
                SpriteManager.addSpriteFromShorts(spriteImageId,
                        structure[0] + 70,
                        structure[1] + GameWorld.yOffset,
                        spriteFrame,
                        Graphics.TOP | Graphics.LEFT,
                        (byte) 1,
                        spriteDepth);
                // The extra pieces are shown only outside the running bonus sequence.
                if (GameWorld.player.loopStep < 99 && GameWorld.player.loopStep != 0) {
                    return;
                }
            } else {
                // Type 14 hands off to drawScene with yOffset applied and draws nothing else here.
                drawScene(structure[0], structure[1] + GameWorld.yOffset);
                return;
            }
            // Two 24 x 70 pieces are taken from (46, 70) of image 15 and drawn at x + 46 and x +
            // 70, 70 px down. The second is mirrored, so they form one symmetric 48-pixel piece.
            SpriteManager.addSprite(15,
                    structure[0] + 46,
                    structure[1] + GameWorld.yOffset + 70,
                    46,
                    70,
                    24,
                    70,
                    Graphics.TOP | Graphics.LEFT,
                    (byte) 0,
                    100);
            SpriteManager.addSprite(15,
                    structure[0] + 46 + 24,
                    structure[1] + GameWorld.yOffset + 70,
                    46,
                    70,
                    24,
                    70,
                    Graphics.TOP | Graphics.LEFT,
                    (byte) 1,
                    100);
        }
    }

    /**
     * Draws the tiled bonus structure and its two randomly shifting highlights.
     *
     * @param anchorX screen anchor x
     * @param anchorY screen anchor y
     */
    public static final void drawScene(int anchorX, int anchorY) {
        byte[][] cellFrames = {
            {0, 0, 24, 24},   // Cell 0
            {24, 0, 24, 24},  // Cell 1
            {48, 0, 24, 24},  // Cell 2
            {72, 0, 24, 24},  // Cell 3
            {96, 0, 24, 24},  // Cell 4
            {0, 24, 24, 24},  // Cell 5
            {24, 24, 24, 24}, // Cell 6
            {48, 24, 24, 24}, // Cell 7
            {72, 24, 24, 24}, // Cell 8
            {96, 24, 24, 24}, // Cell 9
            {0, 48, 24, 24},  // Cell 10
            {24, 48, 24, 24}, // Cell 11
            {48, 48, 24, 24}, // Cell 12
            {72, 48, 24, 24}, // Cell 13
            {96, 48, 24, 24}  // Cell 14
        };

        // Cells to draw: {cell, x offset, y offset, unused, mirrored}
        short[] cells = {
            0, 0, -120, 96, 0,
            1, 24, -120, 72, 0,
            2, 48, -120, 48, 0,
            3, 72, -120, 24, 0,
            4, 96, -120, 0, 0,
            5, 96, -96, 0, 0,
            5, 96, -72, 0, 0,
            5, 96, -48, 0, 0,
            5, 96, -24, 0, 0,
            5, 0, -96, 96, 0,
            5, 0, -72, 96, 0,
            5, 0, -48, 96, 0,
            5, 0, -24, 96, 0,
            14, 96, 0, 0, 0,
            10, 0, 0, 96, 0,
            11, 24, 0, 72, 0,
            12, 48, 0, 48, 0,
            13, 72, 0, 24, 0,
            8, 72, -96, 24, 0,
            8, 72, -72, 24, 0,
            8, 72, -48, 24, 0,
            8, 72, -24, 24, 0,
            6, 24, -96, 72, 0,
            6, 24, -72, 72, 0,
            6, 24, -48, 72, 0,
            6, 24, -24, 72, 0,
            6, 48, -96, 48, 0,
            6, 48, -72, 48, 0,
            6, 48, -48, 48, 0,
            6, 48, -24, 48, 0
        };

        // Each five-short entry draws one 24 x 24 cell of image 100 at the anchor plus its offset,
        // anchored bottom-left. Offsets 0 to 96 and -120 to 0 lay out a 5 x 6 grid whose
        // bottom-left corner is the anchor. The fourth value is never read, and cells.length
        // must stay a multiple of 5.
        for (int i = 0; i < cells.length; i += 5) {
            SpriteManager.addSprite(100, anchorX + cells[i + 1], anchorY + cells[i + 2],
                    cellFrames[cells[i + 0]][0], cellFrames[cells[i + 0]][1], // source x and y
                    cellFrames[cells[i + 0]][2], cellFrames[cells[i + 0]][3], // width and height
                    Graphics.BOTTOM | Graphics.LEFT, cells[i + 4] == 0 ? (byte) 0 : (byte) 1, 9);
        }
        // The two highlights are re-rolled only on ticks divisible by 15 and hold still in
        // between. The highlight values are static, so every structure drawn this way shares
        // them. Each roll is split into thirds: below 10, below 20, and the rest.
        if (MainCanvas.tickCount % 15 == 0) {

            byte rollX1 = (byte) GameWorld.randomInt(30);
            byte rollY1 = (byte) GameWorld.randomInt(30);

            if (rollX1 < 10) {
                highlightX1 = 0;
            } else if (rollX1 < 20) {
                highlightX1 = 1;
            } else {
                highlightX1 = 2;
            }

            if (rollY1 < 10) {
                highlightY1 = 0;
            } else if (rollY1 < 20) {
                highlightY1 = 1;
            } else {
                highlightY1 = 2;
            }

            byte rollX2 = (byte) GameWorld.randomInt(30);
            byte rollY2 = (byte) GameWorld.randomInt(30);

            if (rollX2 < 10) {
                highlightX2 = 0;
            } else if (rollX2 < 20) {
                highlightX2 = 1;
            } else {
                highlightX2 = 2;
            }

            if (rollY2 < 10) {
                highlightY2 = 0;
            } else if (rollY2 < 20) {
                highlightY2 = 1;
            } else {
                highlightY2 = 2;
            }
        }
        // The offsets (f + 1) * 24 put each highlight in grid columns 1 to 3 and rows 1 to 3 above
        // the bottom row. They never land on the outer columns or the bottom row, and the two may
        // land on the same cell.
        SpriteManager.addSprite(
                100,
                anchorX + (highlightX1 + 1) * 24,
                anchorY - (highlightY1 + 1) * 24,
                48, 24, // source X and Y
                20, 20, // width and height
                Graphics.BOTTOM | Graphics.LEFT,
                (byte) 0,
                10);
        SpriteManager.addSprite(
                100,
                anchorX + (highlightX2 + 1) * 24,
                anchorY - (highlightY2 + 1) * 24,
                48, 24, // source X and Y
                20, 20, // width and height
                Graphics.BOTTOM | Graphics.LEFT,
                (byte) 0,
                10);
    }

    /**
     * The view size must be set before createBuffer, which pads it to whole tiles.
     */
    public TileMap(int vw, int vh) {
        viewWidth = vw;
        viewHeight = vh;
        setCamera(0, 0);
        createBuffer();

    }

    public static final void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;

    }

    // Loads the map, decorations and camera start for the given level.
    public final void loadLevel(int level) {
        // The order matters. clearTiles drops the old tiles and the decorations load next. Then
        // the camera start is set, and loadMap fills levelLabelList, which loadMapImages needs.
        // Levels 2 to 8 share map2.dat and differ only in camera start and decoration data. A
        // level outside 0 to 8 loads no map, and levelTileData stays null.
        currentLevel = (byte) level;
        clearTiles();
        loadDecorData(currentLevel);
        loadDecorSet(currentLevel);
        switch (currentLevel) {
            case 0:
                cameraX = 649;
                cameraY = 0;
                loadMap("map0.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 1:
                cameraX = 0;
                cameraY = 0;
                loadMap("map1.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 2:
                cameraX = 445;
                cameraY = 0;
                loadMap("map2.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 3:
                cameraX = 1140;
                cameraY = 790;
                loadMap("map2.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 4:
                cameraX = 519;
                cameraY = 0;
                loadMap("map2.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 5:
                cameraX = 0;
                cameraY = 413;
                loadMap("map2.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 6:
                cameraX = 468;
                cameraY = 0;
                loadMap("map2.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 7:
                cameraX = 709;
                cameraY = 0;
                loadMap("map2.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
            case 8:
                cameraX = 516;
                cameraY = 0;
                loadMap("map2.dat");
                SpriteManager.loadMapImages(levelLabelList, 1);
                break;
        }
    }

    public final void playPhotoFlash() {

        // MainCanvas.frame is raised before the tests. Frame values below 5 fill the view white,
        // and values below 20 draw the photo for the player's character. At 20 the level is marked
        // completed, the state switches to 23 and frame is set to selectedIndex. A character
        // outside 0 to 2 draws nothing during the photo frames.
        MainCanvas.frame++;
        if (MainCanvas.frame < 20) {
            if (MainCanvas.frame < 5) {
                SpriteManager.addSimpleShape((byte) 1, cameraX, cameraY,
                        viewWidth, viewHeight, true, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 1);
                return;
            }
            switch (GameWorld.player.character) {
                case 0:
                    drawPhoto(styleFirst, MainCanvas.selectedIndex);
                    break;
                case 1:
                    drawPhoto(styleSecond, MainCanvas.selectedIndex);
                    break;
                case 2:
                    drawPhoto(styleThird, MainCanvas.selectedIndex);

                    break;
            }

            return;
        }
        levelCompleted = true;
        MainCanvas.setState((byte) 23);
        MainCanvas.frame = MainCanvas.selectedIndex;
    }

    /**
     * Each style draws two images. Their frames depend on whether gaugeValue is strictly above
     * gaugeMax / 2 in integer division, so with gaugeMax 9 a value of 5 picks the upper set. Style
     * 7 draws only one image. Every y includes index * 60, so the whole photo moves 60 px per
     * index step. With a character outside 0 to 2, the four body images use image 0.
     */
    public static final void drawPhoto(int style, int index) {
        int costumeImage = 1;
        
        switch (style) {
            case 0:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 86 : 1;
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4 + 11, cameraY - 357 + index * 60 - 5, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 93:19;
                SpriteManager.addImage(costumeImage, cameraX + 41 + 7, cameraY + index * 60 - 275, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
            case 1:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 87 : 2;
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4 + 9, cameraY - 357 + index * 60 - 16, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 94:20;
                SpriteManager.addImage(costumeImage, cameraX + 41 + 6, cameraY + index * 60 - 275, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
            case 2:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 88 : 3;
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4 + 10, cameraY - 357 + index * 60 - 12, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 95:21;
                SpriteManager.addImage(costumeImage, cameraX + 41 + 8, cameraY + index * 60 - 275, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
            case 3:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 89 : 4;
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4 + 6, cameraY - 357 + index * 60 - 14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                 costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 96:22;
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4, cameraY + index * 60 - 270, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
            case 4:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 90 : 5;
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4 + 12, cameraY - 357 + index * 60 - 11, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 97:23;
                SpriteManager.addImage(costumeImage, cameraX + 41 + 6, cameraY + index * 60 - 277, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
            case 5:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 91 : 6;
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4 + 11, cameraY - 357 + index * 60 - 14, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 98:24;
          
                SpriteManager.addImage(costumeImage, cameraX + 41 + 6, cameraY + index * 60 - 277, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
            case 6:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 92 : 7;
          
                SpriteManager.addImage(costumeImage, cameraX + 41 - 4 + 10, cameraY - 357 + index * 60 - 11, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 99:25;
            
                SpriteManager.addImage(costumeImage, cameraX + 41 + 6, cameraY + index * 60 - 277, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
            case 7:
                costumeImage = GameWorld.gaugeValue > GameWorld.gaugeMax / 2 ? 85 : 8;
          
                SpriteManager.addImage(costumeImage, cameraX + 41 + 6, cameraY + index * 60 - 277, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5);
                break;
        }
   
         
        int lowerBodyImage = 0, waistImage = 0, upperBodyImage = 0, headImage = 0;
        switch (GameWorld.player.character) {
            case 0:
                lowerBodyImage = 35;
                waistImage = 30;
                upperBodyImage = 38;
                headImage = 32;
                break;
            case 1:
                lowerBodyImage = 33;
                waistImage = 28;
                upperBodyImage = 36;
                headImage = 27;
                break;
            case 2:
                lowerBodyImage = 34;
                waistImage = 29;
                upperBodyImage = 37;
                headImage = 31;
                break;
        }
        SpriteManager.addImage(lowerBodyImage, cameraX + 41, cameraY + index * 60, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 4);
        SpriteManager.addImage(waistImage, cameraX + 41 + 4, cameraY - 308 + index * 60, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 4);
        SpriteManager.addImage(upperBodyImage, cameraX + 41 - 4, cameraY - 357 + index * 60, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 4);
        SpriteManager.addImage(headImage, cameraX + 41 - 22, cameraY - 427 + index * 60, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 4);
        SpriteManager.addImage(11, cameraX + 0, cameraY + 0, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
        SpriteManager.addImage(11, cameraX + 0 + 88, cameraY + 0, Graphics.TOP | Graphics.LEFT, (byte) 1, 1);
        SpriteManager.addImage(12, cameraX + 0 + 2, cameraY + 189, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 2);
        SpriteManager.addImage(12, cameraX + 0 + 88, cameraY + 189, Graphics.BOTTOM | Graphics.LEFT, (byte) 1, 2);

        // { X, Y, water frame, mirrored }
        short waterPieces[][] = {
            {56, -19, 0, 0},
            {78, -227, 0, 0},
            {71, -279, 0, 0},
            {91, -436, 0, 0},
            {-38, -543, 0, 1},
            {-38, -483, 0, 1},
            {-38, -380, 0, 1},
            {-38, -316, 0, 1},
            {-38, -249, 0, 1},
            {-18, -164, 0, 1},
            {-18, -100, 0, 1},
            {56, -86, 1, 0},
            {76, -364, 1, 0},
            {86, -510, 1, 0},
            {86, -571, 1, 0},
            {-19, -25, 1, 1}
        };

        byte waterFrames[][] = {
            // { X, Y, width, height }
            {0, 0, 48, 112},
            {48, 0, 48, 112},};

        // waterPieces rows are {x, y, water frame, mirrored}. The frame selects one of the two
        // 48 x 112 rectangles, so it must be 0 or 1.
        for (int i = 0; i < waterPieces.length; i++) {
            SpriteManager.addSpriteFromBytes(
                    81,
                    cameraX + 41 + waterPieces[i][0],
                    cameraY + waterPieces[i][1] + index * 60, waterFrames[waterPieces[i][2]],
                    Graphics.BOTTOM | Graphics.LEFT, waterPieces[i][3] == 0 ? (byte) 0 : (byte) 1,
                    3);

        }
}

    /**
     * This runs for frame values below 40 with frameDelay 5, then sets frameDelay back to 50 and
     * switches to state 7. The photo index is the frame counter itself, so the photo moves 60 px
     * down each frame. playPhotoFlash leaves frame at selectedIndex.
     */
    public static final void drawPhotoPrompt() {
        MainCanvas.frame++;
        if (MainCanvas.frame < 40) {
            SpriteManager.addImage(10, cameraX + 88, cameraY + 104, Graphics.HCENTER | Graphics.VCENTER, (byte) 0, 1000);
            GameMIDlet.frameDelay = 5;
            SpriteManager.addTextSprite((byte) 4, "\u6309\u6570\u5b575\u62cd\u7167", cameraX + 5, cameraY + 5, Graphics.LEFT | Graphics.TOP, 0xFFFF00, 100);
            switch (GameWorld.player.character) {
                case 0:
                    drawPhoto(styleFirst, MainCanvas.frame);
                    break;
                case 1:
                    drawPhoto(styleSecond, MainCanvas.frame);
                    break;
                case 2:
                    drawPhoto(styleThird, MainCanvas.frame);

                    break;
            }
            return;
        } else {
            GameMIDlet.frameDelay = 50;
        }
        MainCanvas.setState((byte) 7);
    }

    /**
     * Centers the camera on the player's world coordinates.
     *
     * @param px player x
     * @param py player y
     */
    public final void followPlayer(int px, int py) {

        // Abort early when the player is still above the camera clamp.
        if (GameWorld.player.y < (cameraY - 116)) {
            return;
        }

        if (GameWorld.player.bonusMode) {
            if (GameWorld.player.loopStep > 1 && GameWorld.player.loopStep <= 99) {

                // Bonus mode coasts the camera toward its waypoint instead of locking onto the player.
                if (cameraX < trackPoints[trackIndex + 2][1] - 17) {
                    // In bonus steps 2 to 99 the camera moves only right by 3 px and down by 5 px
                    // per call. It stops at the waypoint minus 17 and minus 38 and never moves
                    // back. Columns 1 and 2 of the trackPoints row are read as x and y, which is
                    // the layout buildTrackPoints writes for type 13.
                    cameraX += 3;
                }
                if (cameraY < trackPoints[trackIndex + 2][2] - 38) {
                    cameraY += 5;
                }
                if (GameWorld.player.ratingVisible) {
                    GameWorld.player.drawRating(88 + cameraX,
                            cameraY + 170);
                }

                return;
            }
        }
        int targetX = 0, targetY = 0;
        // The target puts the player 82 px from the left and 116 px from the top of the view. Only
        // the lower bound is clamped, at 0. The short casts wrap values past 32767.
        targetY = ((py - 116));
        targetX = px - 82;

        cameraY = (short) (targetY);
        cameraX = (short) targetX;
        if (cameraY <= 0) {
            cameraY = 0;
        }
        if (cameraX <= (0)) {
            cameraX = 0;
        }
        if (GameWorld.player.ratingVisible) {
            GameWorld.player.drawRating(88 + cameraX,
                    cameraY + 170);
        }

        // The countdown shows only in state 7 and while timer is 100 or less, as timer / 10, so 95
        // shows 9. The eleven four-value rows are passed to drawNumber as they are.
        if (MainCanvas.state == 7 && GameWorld.timer <= 100) {
            byte[][] digitFrames = {
                {14, 0, 14, 16},
                {31, 0, 9, 16},
                {42, 0, 14, 17},
                {56, 0, 14, 16},
                {70, 0, 13, 16},
                {84, 0, 14, 16},
                {98, 0, 14, 16},
                {0, 18, 13, 16},
                {13, 18, 14, 16},
                {27, 18, 14, 16},
                {2, 1, 10, 15},};
            GameWorld.drawNumber(GameWorld.timer / 10, cameraX + 88,
                    cameraY + 110, 53,
                    10,
                    digitFrames, 0, 0, 1000, false);
        }

        if (GameWorld.player.dropQueued) {
            GameWorld.player.drawDrop(cameraX, cameraY);
        }

    }

    /**
     * Examine the collision tile layer and return the packed tile id.
     *
     * @param pixelX world x in pixels
     * @param pixelY world y in pixels
     * @return the tile id, or -1 outside the map
     */
    public static final byte tileAt(int pixelX, int pixelY) {
        // Tiles are stored column by column: index = column * rows + row, with the row count from
        // stageDimensions[1]. With 24-pixel tiles and 50 rows, pixel (50, 30) is column 2, row 1,
        // index 101. tileWidth and tileHeight must be non-zero; they come from the map file.
        int mapGridX = pixelX / tileWidth;
        int mapGridY = pixelY / tileHeight;
        int mapIndex = (mapGridX * stageDimensions[1]) + mapGridY;
        // Safeguard against lookups that overrun the dense tile array, and against rows past the
        // last one, which would read into the next column.
        if (mapGridY >= stageDimensions[1] || mapIndex < 0 || mapIndex >= levelTileData.length) {
            return -1;
        }
        return levelTileData[mapIndex];
    }

    // Extract the rotation bits from a packed tile id.
    public static final int tileRotation(int tileId) {
       
        // Bits 6 and 7 hold the rotation, and bits 0 to 5 hold the tile index (see tileIndex). The
        // byte 0x85 is read as -123. The arithmetic shift gives -2 and the mask leaves 2, so sign
        // extension does not reach the result.
        return (tileId >> 6) & 3;
    }

    // Convert a signed byte from the map stream into its unsigned value.
    public static final int unsignedByte(byte value) {
        // For example, -56 becomes 200, and 0 to 127 pass through unchanged. This lets map sides
        // of up to 255 tiles be read from single bytes.
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    // Parallax-scroll the decorative tiles that line the horizon.
    public static final void drawScrollingBackground(int imageId, int drawY, int velocity, int zOrder) {
        // velocity is a percentage of camera movement: scrollX = cameraX * velocity / 100, so
        // camera 500 at velocity 20 gives 100. The loop then steps scrollX by whole image widths
        // until it is less than one width left of the camera. With a 60-pixel image, 100 becomes
        // 460. This keeps the parallax phase while starting the strip at or before the view's left
        // edge. With velocity above 100, scrollX starts right of the camera and the loop does not
        // run. tileCount adds 100 copies beyond the view width.
        int imgW = SpriteManager.getImage(imageId).getWidth();
        int imgH = SpriteManager.getImage(imageId).getHeight();
        int tileCount = viewWidth / imgW + 100;
        int scrollX = (cameraX * velocity * 10) / 1000;
        while (((cameraX - scrollX)) >= imgW) {
            scrollX += imgW;
        }

        for (int i = 0; i < tileCount; i++) {
            SpriteManager.addSprite(imageId, scrollX + i * imgW,
                    drawY, 0, 0, imgW, imgH, Graphics.TOP | Graphics.LEFT, (byte) 0, zOrder);
        }

        // State 39 adds three sprites from image 134 that drift with tickCount. They move 1, 3 and
        // 10 px per tick and repeat every 352, 888 and 352 ticks, shifted left by one view width.
        if (MainCanvas.state == 39) {
            SpriteManager.addSprite(134, ((cameraX + 8) * velocity * 10) / 1000 + MainCanvas.tickCount % 352 - viewWidth,
                    cameraY + 141,
                    0, 0, // source x, y
                    30, 32, // width, height
                    Graphics.BOTTOM | Graphics.LEFT,
                    (byte) 0,
                    1);

            SpriteManager.addSprite(134, (cameraX - 70) * velocity * 10 / 1000 + MainCanvas.tickCount % 888 * 3 - viewWidth,
                    cameraY + 146,
                    30, 0, // source x, y
                    27, 32, // width, height
                    Graphics.BOTTOM | Graphics.LEFT,
                    (byte) 0,
                    1);
            SpriteManager.addSprite(134, (cameraX + 133) * velocity * 10 / 1000 + MainCanvas.tickCount % 352 * 10 - viewWidth,
                    cameraY + 142,
                    0, 0, // source x, y
                    30, 32, // width, height
                    Graphics.BOTTOM | Graphics.LEFT,
                    (byte) 0,
                    1);
        }

    }

    // Load one stage definition from the compact binary map archive.
    public final void loadMap(String path) {

        // Clear any references to the previous level before loading new data.
        levelTileData = null;
        // If reading fails part way, the fields keep what was read up to that point and the
        // exception is only printed.
        mapMarkers = null;

        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
        try {
        
            // The file holds, in order: a column count byte and a row count byte (both unsigned),
            // tile width and tile height bytes, then columns * rows tile bytes column by column.
            // After that comes a short entry count, and for each entry a length byte, that many
            // name bytes and a short marker.
            stageDimensions[0] = unsignedByte(dataInputStream.readByte());
            stageDimensions[1] = unsignedByte(dataInputStream.readByte());
            tileWidth = dataInputStream.readByte();
            tileHeight = dataInputStream.readByte();
        
            levelTileData = new byte[stageDimensions[0] * stageDimensions[1]];
            dataInputStream.readFully(levelTileData);
          
            short listSize = dataInputStream.readShort();
            levelLabelList = new String[listSize];
            mapMarkers = new short[listSize];

            for (int i = 0; i < listSize; i++) {
                byte itemNameLength = dataInputStream.readByte();
                byte[] nameBytes = new byte[itemNameLength];
                dataInputStream.readFully(nameBytes);
                // Names are decoded with the platform default encoding. They fill levelLabelList,
                // which loadLevel passes to SpriteManager.loadMapImages after this returns.
                levelLabelList[i] = new String(nameBytes);
                mapMarkers[i] = dataInputStream.readShort();
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ioException) {
            }
        }
    }

    /**
     * Allocate the reusable tile render target that caches the world backdrop.
     */
    // Buffer page is large enough to contain viewport plus two-tile padding.
    public final void createBuffer() {
        // pixelBuffer is static and made only once, so a later TileMap with another view size
        // keeps the first buffer and its size. The size is worked out with 24-pixel tiles. loadMap
        // later sets tileWidth and tileHeight from the map file and does not resize the buffer.
        if (pixelBuffer == null) {
            isBufferDirty = true;
            tileWidth = 24;
            tileHeight = 24;
            // Pad the buffer so it can render partial tiles at the viewport edges.
            bufferWidth = viewWidth + ((tileWidth << 1) - (viewWidth % tileWidth));
            // The padding makes the buffer a whole number of tiles and at least one tile larger
            // than the view. 176 % 24 is 8, so the width becomes 176 + 48 - 8 = 216, nine tiles.
            // 220 % 24 is 4, so the height becomes 220 + 48 - 4 = 264, eleven tiles. A view that
            // is already a multiple of the tile size gets two full tiles added.
            bufferHeight = viewHeight + ((tileHeight << 1) - (viewHeight % tileHeight));
            // Persist the buffer across frames to prevent redundant tile drawing.
            pixelBuffer = Image.createImage(bufferWidth, bufferHeight);
        }
    }

    /**
     * Copy a rectangular window out of the tile buffer bitmap.
     *
     * @param g destination graphics context supplied by the platform
     * @param srcX source x coordinate in the tile buffer
     * @param srcY source y coordinate in the tile buffer
     * @param width screen width of the rectangle to copy
     * @param height screen height of the rectangle to copy
     * @param x destination x coordinate on the real screen
     * @param y destination y coordinate on the real screen
     */
    public static final void blitBuffer(Graphics g, int srcX, int srcY, int width, int height, int x, int y) {
        // Drawing the whole buffer at (x - srcX, y - srcY) under a clip of the target rectangle
        // copies only the source window. For example, srcX 100 to x 0 draws the buffer at -100.
        // The clip is then reset to the full view.
        g.setClip(x, y, width, height);
        g.drawImage(pixelBuffer, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, viewWidth, viewHeight);

    }

    private static final int BLOCK_RANGE_X = 10; // 块范围阈值
    private static final int BLOCK_RANGE_Y = 12; // Y 轴块范围阈值

    /**
     * Render the visible tile strips and blit the appropriate buffer regions.
     *
     * @param g destination graphics context for the current frame
     * @param viewX camera x in world pixels
     * @param viewY camera y in world pixels
     */
    public static final void renderViewport(Graphics g, int viewX, int viewY) {
        Graphics bufferGraphics = pixelBuffer.getGraphics();
        int startX = viewX / tileWidth;
        // The tile ranges are inclusive. With a 176-pixel view and 24-pixel tiles, endX is startX
        // + 8, which is 9 columns, exactly bufferWidth / tileWidth for the padded 216-pixel
        // buffer. A 220-pixel height gives 11 rows for the 264-pixel buffer.
        int endX = startX + viewWidth / tileWidth + 1;
        int startY = viewY / tileHeight;
        int endY = startY + viewHeight / tileHeight + 1;

        // Rebuild the scrolling buffer when initializing or when the view jumps far enough to warrant a full repaint.
        if (isBufferDirty || Math.abs(lastTileX - startX) > BLOCK_RANGE_X
                || Math.abs(lastTileY - startY) > BLOCK_RANGE_Y) {
            // The whole buffer is repainted on the first frame after createBuffer, and whenever
            // the view jumps more than BLOCK_RANGE_X columns or BLOCK_RANGE_Y rows. Smaller moves
            // repaint only the strips that came into view, below. The last* fields must be updated
            // with every repaint, or the next strip is worked out from an old range.
            isBufferDirty = false; // Clear the redraw flag
            drawTiles(bufferGraphics, startX, startY, endX, endY);
            lastTileX = startX;
            lastTileY = startY;
            lastEndX = endX;
            lastEndY = endY;
        }

        // Update buffer when startX changes (horizontal movement)
        if (lastTileX != startX) {
            int updateStartX, updateEndX;
            // Calculate which blocks to update based on direction of change
            if (lastTileX < startX) {
                // Moving right - update blocks from last end + 1 to new end
                updateStartX = lastEndX + 1;
                // Moving right repaints from one past the previous last column up to the new last
                // column, over the new row range. Moving left repaints from the new first column
                // up to one before the old first column.
                updateEndX = endX;
            } else {

                updateStartX = startX;
                updateEndX = lastTileX - 1;
            }
            // Update only the newly exposed columns of the buffer
            drawTiles(bufferGraphics, updateStartX, startY, updateEndX, endY);

            // Columns are handled before rows, and the row strip spans the full new column range.
            // On a diagonal move the corner of new columns and new rows is painted in both passes.
            lastTileX = startX;
            lastEndX = endX;
        }

        // Update buffer when startY changes (vertical movement)
        if (lastTileY != startY) {
            int updateStartY, updateEndY;

            // Calculate which blocks to update based on direction of change
            if (lastTileY < startY) {

                updateStartY = lastEndY + 1;
                updateEndY = endY;
            } else {
                updateStartY = startY;
                updateEndY = lastTileY - 1;
            }

            // Update only the newly exposed rows of the buffer
            drawTiles(bufferGraphics, startX, updateStartY, endX, updateEndY);

            lastTileY = startY;
            lastEndY = endY;
        }

        // The buffer wraps around, so find the view's position inside it.
        int anchorX = viewX % bufferWidth;
        int anchorY = viewY % bufferHeight;
        int currentBlockX = (viewX + viewWidth) % bufferWidth;
        int currentBlockY = (viewY + viewHeight) % bufferHeight;

        // If the view doesn't cross the buffer edges, blit it in one pass; otherwise split it into two or four parts.
        if (currentBlockX > anchorX) {
            // If currentBlockX is greater than anchorX, the view's right edge did not wrap past
            // the buffer edge, so the columns copy in one piece. The same test on Y decides the
            // rows. When a side is split, the part up to the buffer edge goes first, and the
            // wrapped rest from buffer origin goes to the screen position just past it.
            if (currentBlockY > anchorY) {
                blitBuffer(g,
                        anchorX, anchorY,
                        viewWidth, viewHeight,
                        0, 0);
            } else {
                blitBuffer(g,
                        anchorX, anchorY,
                        viewWidth, viewHeight - currentBlockY,
                        0, 0);
                blitBuffer(g,
                        anchorX, 0,
                        viewWidth, currentBlockY,
                        0, viewHeight - currentBlockY);
            }
        } else {
            // X wrapped here. With anchorX 100 and currentBlockX 60, the first copy takes buffer
            // columns 100 to 215 into screen x 0 to 115, and the second takes buffer columns 0 to
            // 59 into screen x 116 to 175. If the right edge lands exactly on the buffer edge,
            // currentBlockX is 0 and the second copy has zero width.
            if (currentBlockY > anchorY) {
                blitBuffer(g,
                        anchorX, anchorY,
                        viewWidth - currentBlockX, viewHeight,
                        0, 0);
                blitBuffer(g,
                        0, anchorY,
                        currentBlockX, viewHeight,
                        viewWidth - currentBlockX, 0);
            } else {
                // Both axes wrapped, so the view is built from the four corners of the buffer.
                // Each corner is placed at the screen offset where its wrapped part begins.
                blitBuffer(g,
                        anchorX, anchorY,
                        (viewWidth - currentBlockX), (viewHeight - currentBlockY),
                        0, 0);
                blitBuffer(g,
                        anchorX, 0,
                        (viewWidth - currentBlockX), currentBlockY,
                        0, viewHeight - currentBlockY);
                blitBuffer(g,
                        0, anchorY,
                        currentBlockX, viewHeight - currentBlockY,
                        viewWidth - currentBlockX, 0);
                blitBuffer(g,
                        0, 0,
                        currentBlockX, currentBlockY,
                        viewWidth - currentBlockX, viewHeight - currentBlockY);
            }
        }

    }

    // Strip the metadata bits from a packed tile id to recover the tile set index.
    public static final int tileIndex(int tileId) {
        // The result is always 0 to 63. For 0x85, read as -123, it gives 5.
        return tileId & 63;
    }

    /**
     * Paint the visible tile rectangle into the off-screen buffer.
     *
     * @param g buffer graphics used during rendering
     * @param startCol starting tile x index
     * @param startRow starting tile y index
     * @param endCol ending tile x index
     * @param endRow ending tile y index
     */
    public static final void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        // The start positions use the same modulo that renderViewport uses to read back, so a
        // tile's place in the buffer depends only on its column and row. Inside the loops the
        // offsets wrap by subtraction, which is enough because each step adds one tile.
        int blockStartX = startCol * tileWidth % bufferWidth;
        int blockStartY = startRow * tileHeight % bufferHeight;
        for (int column = startCol; column <= endCol; column++) {
            int currentBlockY = blockStartY;
            for (int row = startRow; row <= endRow; row++) {
                byte tileId = tileAt(column * tileWidth, row * tileHeight);

                int tileImage = tileIndex(tileId);
                int rotation = tileRotation(tileId);

                // tileIndex and tileRotation are also computed for -1 but are used only when the
                // lookup found a tile. Cells outside the map are painted solid red.
                if (tileId != -1) {
                    // Clipping to the cell keeps a rotated or oversized tile image from drawing
                    // into the cells next to it in the buffer.
                    g.setClip(blockStartX, currentBlockY, tileWidth, tileHeight);
                    // Tile images start at sprite id 140, so indexes 0 to 63 map to ids 140 to
                    // 203.
                    int tileSpriteId = 140 + tileImage;
                    SpriteManager.drawAligned(g, tileSpriteId, blockStartX, currentBlockY,
                            0, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, rotation);
                    g.setClip(cameraX, cameraY, 176, 220);
                } else {
                    // Missing tiles are filled red.
                    g.setClip(blockStartX, currentBlockY, tileWidth, tileHeight);
                    g.setColor(0xff0000);
                    g.fillRect(blockStartX, currentBlockY, tileWidth, tileHeight);
                    g.setClip(cameraX, cameraY, 176, 220);
                }
                currentBlockY += tileHeight;
                if (currentBlockY >= bufferHeight) {
                    currentBlockY -= bufferHeight;
                }
            }

            blockStartX += tileWidth;
            if (blockStartX >= bufferWidth) {
                blockStartX -= bufferWidth;
            }
        }
    }

}
