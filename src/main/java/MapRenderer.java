/*
 * Loads a tile map resource into two tile layers, a packed two-bit attribute array and a script
 * blob, then draws the visible part into an off-screen image and copies it to the screen, either
 * whole or through a dirty box. All state is static and shared. setup must run first, because it
 * supplies the canvas, the target image and the tile sheet. loadMap fills the arrays. selectTile
 * places the player and builds the actor and sprite lists for the 7x7 block that holds it (blockX,
 * blockY). From then on, moveActor resolves movement against tiles, sprites and tile scripts, and
 * scrollView animates block changes one tile per call. Scripts are found by hashing tile
 * coordinates in findEntry and are stepped with seekScript and nextScriptCommand, whose conditions
 * read the flag bits in flagsLow and flagsHigh.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rentevo.midp.FrameSprite;
import rentevo.midp.Painter;
import rentevo.midp.Utils;

/**
 * Every member is static, so only one map and one set of actors is live at a time, and every
 * method reads or writes the shared fields below.
 */
public class MapRenderer {

    /**
     * Story flags read by getFlag and set by setFlag: ids 0 to 63 live in flagsLow and ids from 64
     * up in flagsHigh, with the id minus 64 as the bit.
     */
    static long flagsLow, flagsHigh;
    /**
     * Indexed by the map number, the first digit of the map name; each value packs one 4-bit music
     * number per part, with part 0 in the lowest nibble.
     */
    static final int[] musicCodes = { 49, 53687073, 256, 3355444, 13361 };
    /**
     * Map size in tiles, taken from the first two header bytes, so 0 to 255; a cell's index in the
     * layer and attribute arrays is col + row * mapWidth.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Offset inside mapImage where the view is drawn; markDirtyRelative and redraw use it to turn
     * map pixels into image pixels.
     */
    public static int screenX;
    public static int screenY;
    /**
     * Off-screen copy of the rendered view; redraw and scrollView copy it to the screen graphics.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * Block of 7x7 tiles that holds the player: block b covers columns 7b+1 to 7b+7, and the view
     * starts one tile earlier at column 7b, so it shows 9 columns with a border column on each
     * side.
     */
    static int blockX;
    static int blockY;
    /**
     * Maps a tile type (a nonzero layer byte) to the 1-based tile number read from the map header.
     */
    private static short[] tileIndexMap = new short[128];
    /**
     * Maps a tile type to its cell in tileSheet, or -1 when the type is not present in the area
     * last prepared by loadTileImagesFor.
     */
    private static int[] tileImageIndex = new int[128];
    private static Image tileSheet;
    /**
     * Scratch marks used by loadTileImagesFor to record which tile types occur in a rectangle.
     */
    private static boolean[] visitedTypes = new boolean[128];
    private static byte[] scratchBuffer = new byte[400];
    /**
     * Per-cell tile types: layerA is drawn first and layerB over it; 0 means no tile.
     */
    private static byte[] layerA;
    private static byte[] layerB;
    /**
     * Two attribute bits per cell: bit 1 blocks every unit, and bit 2 blocks non-player units and
     * also selects the layerB tiles that drawOverlay repaints.
     */
    private static byte[] tileAttrs;
    /**
     * Actors spawned from command 0 entries, up to 20, kept packed at the front; removeActor
     * shifts later ones down.
     */
    private static Unit[] actors = new Unit[20];
    private static int actorCount = 0;
    /**
     * Monster sprites, up to 10, packed the same way as actors.
     */
    static Monster[] sprites = new Monster[10];
    static int spriteCount = 0;
    /**
     * Dirty box in mapImage pixels, with exclusive right and bottom edges. It is reset to min 0xa2
     * and max 0, an inverted box, so the first rectangle added narrows the mins and widens the
     * maxes.
     */
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    /**
     * Set by markDirty; the next redraw renders the whole view instead of copying the dirty box.
     */
    private static boolean redrawAll;
    /**
     * Open-addressed table of script entry offsets keyed by tile coordinates; -1 marks an empty
     * slot. loadMap fills it and findEntry reads it.
     */
    private static short[] scriptHash = new short[151];
    /**
     * Script bytes that follow the map layers. Byte 0 holds the entry count and entries start at
     * offset 3. Each entry is x, y, a little-endian 2-byte body length, then the body of commands.
     */
    static byte[] scriptData;
    /**
     * Cursor and end of the script being run; scriptPos -1 means no script is selected.
     */
    private static int scriptPos;
    private static int scriptEnd;
    private static ChaosBladeCanvas owner;
    private static String mapName;
    /**
     * Tile whose script last fired for the player, or -1. moveActor skips that tile's script until
     * the player leaves it, so standing still does not re-trigger it.
     */
    private static int selectedTileX;
    private static int selectedTileY;
    private static Unit player;
    /**
     * Set when a controlled unit first bumps into a command 0 or 9 cell; a second bump in a row
     * then runs that cell's next script command.
     */
    static boolean pushing = false;
    /**
     * Top-left of the view in map pixels, always tileX * 18 and tileY * 18 after refreshActors or
     * scrollView.
     */
    public static int pixelX;
    public static int pixelY;
    public static int tileX;
    public static int tileY;
    /**
     * Entry offset of a command 33 entry found in the current block, or -1; it runs once no
     * sprites remain.
     */
    private static int pendingTrigger;
    /**
     * Unit direction of the running block scroll, set by setScrollDirection and added to tileX,
     * tileY and then blockX, blockY by scrollView.
     */
    static int scrollDirX;
    static int scrollDirY;
    /**
     * Three horizontal bands of the part of mapImage that survives a scroll step; captured at step
     * 0, redrawn shifted by one tile each step and captured again afterwards.
     */
    static Image layerImageA;
    static Image layerImageB;
    static Image layerImageC;
    static Graphics layerGraphicsA;
    static Graphics layerGraphicsB;
    static Graphics layerGraphicsC;
    /**
     * Number of scrollView calls made in the current scroll; the block changes when it reaches 7.
     */
    static int scrollStep;
    /**
     * Where in mapImage the new strip of tiles is drawn during a scroll; scrollHeight and
     * scrollStrip are passed to drawLayers as that strip's width and height.
     */
    static int scrollOriginX;
    static int scrollOriginY;
    static int scrollHeight;
    static int scrollStrip;
    /**
     * Origin and size (scrollWidth by scrollSpan) of the region of mapImage that is kept and
     * shifted during a scroll.
     */
    static int scrollSrcX;
    static int scrollSrcY;
    static int scrollWidth;
    static int scrollSpan;

    /**
     * Must run before loadMap, which opens resources through the canvas. It also loads the tile
     * sheet that drawTile cuts 18x18 cells from.
     */
    public static void setup(int x, int y, ChaosBladeCanvas canvas, Image targetImage) {
        screenX = x;
        screenY = y;
        owner = canvas;
        mapImage = targetImage;
        mapGraphics = mapImage.getGraphics();
        tileSheet = ChaosBladeCanvas.loadImage("/map.png");
    }

    public static String getMapName() {
        return mapName;
    }

    /**
     * Resets all per-map state, then reads the ".MAP" resource. The resource holds three header
     * bytes (width, height, tile count n), then n little-endian shorts for tileIndexMap, then
     * width*height bytes each for layerA and layerB, then the packed attributes, and finally up to
     * 20000 bytes of scripts. On any exception the canvas is put in the LOAD_FAILED state and the
     * method returns before indexing scripts.
     */
    public static void loadMap(String name) {
        mapName = name;
        dirtyMinY = dirtyMinX = 0xa2;
        dirtyMaxY = dirtyMaxX = 0;
        selectedTileX = selectedTileY = -1;
        // Clearing the hash first matters because findEntry stops only at an empty slot; stale
        // offsets would point into the old script data.
        for (int i = 0; i < scriptHash.length; i++) {
            scriptHash[i] = -1;
        }
        // Removing from the end keeps each removal from shifting the remaining entries.
        for (int i = actorCount - 1; i >= 0; i-- ) {
            removeActor(i);
        }
        for (int i = spriteCount - 1; i >= 0; i-- ) {
            removeSprite(i);
        }
        int imageCount = tileImageIndex.length;
        for (int i = 0; i < imageCount; i++ ) {
            tileImageIndex[i] = -1;
        }
        layerA = null;
        layerB = null;
        tileAttrs = null;
        scriptData = null;
        // The old arrays are dropped before the collector runs and the thread yields, so their
        // memory can be reclaimed before the new arrays are allocated; the same pattern repeats
        // throughout this class.
        System.gc();
        Thread.yield();
        // The map name must have at least 3 characters. Characters 0 and 2 are read as decimal
        // digits, and the first one indexes musicCodes, so it must be 0 to 5.
        int mapNumber = name.charAt(0) - 48;
        int partNumber = name.charAt(2) - 48;
        // Parts 0 and 1 of map 2 turn player input off; every other map turns it back on.
        if (mapNumber == 2 && partNumber < 2) {
            Unit.inputEnabled = false;
        } else {
            Unit.inputEnabled = true;
        }
        // Map 5 and parts 0 to 1 of map 2 keep the current music setting; all others choose music
        // from musicCodes.
        if (mapNumber != 5 && (mapNumber != 2 || partNumber >= 2)) {
            // Picks 4-bit field number partNumber. For example, musicCodes[0] = 49 gives 1 for
            // part 0 and 3 for part 1, and 0 (no music) for higher parts.
            int i = (musicCodes[mapNumber] >>> partNumber * 4) & 15;
            if (i > 0) {
                // For example, map 0 part 1 gives nibble 3 and the file "/b3.mmf".
                ChaosBladeCanvas.musicFile = Utils.takeBuffer().append("/b").append(i).append(".mmf").toString();
            } else {
                ChaosBladeCanvas.musicFile = null;
            }
            ChaosBladeCanvas.loadedMapIndex = 0;
        }
        try {
            DataInputStream stream = null;
            int count = 0;
            int cellCount = 0;
            int size = 0;
            byte[] buffer = new byte[20000];
            // The resource path is "/" plus the trimmed map name plus ".MAP"; a missing resource
            // ends in the exception handler.
            stream = new DataInputStream(owner.getClass().getResourceAsStream(Utils.takeBuffer().append('/').append(name.trim()).append(".MAP").toString()));
            stream.readFully(buffer, 0, 3);
            mapWidth = buffer[0] & 255;
            mapHeight = buffer[1] & 255;
            size = buffer[2] & 255;
            stream.readFully(buffer, 0, size * 2);
            for (count = 0; count < size; count++ ) {
                // The low byte is masked and the high byte is not, so bytes 0x05, 0x01 give 261,
                // while a high byte of 0x80 or more gives a negative value.
                tileIndexMap[count] = (short) ((buffer[count * 2] & 255) | (buffer[count * 2 + 1] << 8));
            }
            buffer = null;
            System.gc();
            Thread.yield();
            cellCount = mapWidth * mapHeight;
            layerA = new byte[cellCount];
            layerB = new byte[cellCount];
            // two attribute bits per cell, packed four to a byte
            size = (cellCount % 4 > 0) ? 1 : 0;
            size += (cellCount / 4);
            tileAttrs = new byte[size];
            stream.readFully(layerA, 0, cellCount);
            stream.readFully(layerB, 0, cellCount);
            stream.readFully(tileAttrs, 0, size);
            buffer = new byte[20000];
            count = 0;
            // Stops when the stream ends (read returns -1) or the buffer is full, because a
            // request for zero bytes returns 0; scripts longer than 20000 bytes are cut off.
            for (int read; (read = stream.read(buffer, count, buffer.length - count)) > 0;) {
                count += read;
            }
            // A map with no trailing bytes leaves scriptData null, which skips the indexing below.
            if (count > 0) {
                scriptData = new byte[count];
                for (int i = 0; i < count; i++ ) {
                    scriptData[i] = buffer[i];
                }
            }
            buffer = null;
            System.gc();
            Thread.yield();
            stream.close();
            stream = null;
        } catch (Exception e) {
            owner.nextState = ChaosBladeCanvas.LOAD_FAILED;
            owner.state = ChaosBladeCanvas.LOAD_FAILED;
            return;
        }
        System.gc();
        Thread.yield();
        if (scriptData != null) {
            int scriptHashLength = scriptHash.length;
            // The count byte is signed, so at most 127 entries are indexed.
            int entryCount = scriptData[0];
            short scriptPosition = 3;
            for (int entry = 0; entry < entryCount; entry++ ) {
                // quadratic probing on the entry's tile coordinates
                int start = (scriptData[scriptPosition] + scriptData[scriptPosition + 1]) % scriptHashLength;
                int offSet = start;
                int probe = 0;
                while (scriptHash[offSet] != -1) {
                    probe++ ;
                    offSet = (start + (probe * probe)) % scriptHashLength;
                }
                scriptHash[offSet] = scriptPosition;
                // Moves past the 4 header bytes and the body: an entry at offset 3 with body
                // length 10 is followed by one at offset 17.
                scriptPosition = (short) (scriptPosition + (((scriptData[scriptPosition + 2] & 255) | ((scriptData[scriptPosition + 3] & 255) << 8)) + 4));
            }
        }
    }

    /**
     * Each byte holds four cells, starting from the low bits: index 6 reads bits 4 and 5 of byte
     * 1.
     */
    private static int tileAttr(int index) {
        return ((tileAttrs[index / 4] & 255) >> ((index % 4) * 2)) & 3;
    }

    /**
     * Follows the probe sequence from loadMap and returns the entry offset plus 2, the position of
     * its length field, which seekScript, peekCommand and skipHeader expect. It returns -1 once an
     * empty slot is reached.
     */
    private static int findEntry(int x, int y) {
        int scriptHashLength = scriptHash.length;
        int start = (x + y) % scriptHashLength;
        int probe = 0;
        int offset = start;
        while (scriptHash[offset] != -1) {
            int entry = scriptHash[offset];
            if (scriptData[entry] == x && scriptData[entry + 1] == y) {
                offset = entry + 2;
                return (offset);
            }
            probe++ ;
            offset = (start + (probe * probe)) % scriptHashLength;
        }
        return (-1);
    }

    /**
     * Only the stored x byte is overwritten with -1, so lookups no longer match while the slot
     * stays occupied, and probe chains that pass through it still reach later entries.
     */
    static void removeEntry(int x, int y) {
        int offset = findEntry(x, y);
        if (offset != -1) {
            scriptData[offset - 2] = -1;
        }
    }

    /**
     * Stores the unit that moveActor treats as the player obstacle and that selectTile and command
     * 10 reposition.
     */
    public static void setPlayer(Unit unit) {
        player = unit;
        unit.activate();
    }

    /**
     * Places the player on tile (x,y) and picks its block with (x-1)/7, so tiles 1 to 7 are block
     * 0 and tiles 8 to 14 are block 1. It rebuilds actors and sprites with every unengaged sprite
     * dropped, marks the tile as already triggered, selects its script for the caller to read with
     * nextScriptCommand, and requests a full redraw.
     */
    public static void selectTile(int x, int y, boolean spawn) {
        blockX = (x - 1) / 7;
        blockY = (y - 1) / 7;
        player.setPosition(x, y);
        refreshActors(spawn, true);
        selectedTileX = x;
        selectedTileY = y;
        seekScript(findEntry(x, y));
        markDirty();
    }

    public static void markDirty() {
        redrawAll = true;
    }

    /**
     * Covers the whole view in the dirty box, so the next partial redraw copies the full view area
     * of mapImage.
     */
    public static void markViewDirty() {
        dirtyMinY = 0;
        dirtyMinX = 0;
        dirtyMaxX = ChaosBladeCanvas.viewWidth;
        dirtyMaxY = ChaosBladeCanvas.viewHeight;
    }

    /**
     * Directions 0 to 3 scroll the view down, left, up and right. The kept region of mapImage is
     * set to everything but the 18-pixel edge the view moves toward, and the strip is placed on
     * the opposite edge, where new tiles appear. Any other value leaves both directions at 0.
     */
    public static void setScrollDirection(int direction) {
        scrollDirX = scrollDirY = scrollOriginX = scrollOriginY = 0;
        scrollHeight = scrollWidth = ChaosBladeCanvas.viewWidth;
        scrollStrip = scrollSpan = ChaosBladeCanvas.viewHeight;
        scrollSrcX = scrollSrcY = 0;
        switch (direction) {
        // For example, with a 144-pixel view height, rows 18 to 143 are kept and move up, and an
        // 18-pixel strip of new tiles is drawn at y = 126.
        case 0:
            scrollDirY = 1;
            scrollOriginY = ChaosBladeCanvas.viewHeight - 18;
            scrollSpan = scrollOriginY;
            scrollStrip = 18;
            scrollSrcY = 18;
            break;
        case 1:
            scrollDirX = -1;
            scrollWidth = ChaosBladeCanvas.viewWidth - 18;
            scrollHeight = 18;
            break;
        case 2:
            scrollDirY = -1;
            scrollSpan = ChaosBladeCanvas.viewHeight - 18;
            scrollStrip = 18;
            break;
        case 3:
            scrollDirX = 1;
            scrollOriginX = ChaosBladeCanvas.viewWidth - 18;
            scrollWidth = scrollOriginX;
            scrollHeight = 18;
            scrollSrcX = 18;
        }
        scrollStep = 0;
    }

    /**
     * Turns w and h into exclusive right and bottom edges: (10, 20, 18, 18) gives edges 28 and 38.
     * Rectangles that lie entirely outside the view are ignored; the rest only grow the box.
     */
    public static void markDirtyRect(int x, int y, int w, int h) {
        h += y;
        w += x;
        if (x >= ChaosBladeCanvas.viewWidth || w <= 0 || y >= ChaosBladeCanvas.viewHeight || h <= 0) {
            return;
        }
        dirtyMinX = Math.min(x, dirtyMinX);
        dirtyMinY = Math.min(y, dirtyMinY);
        dirtyMaxX = Math.max(w, dirtyMaxX);
        dirtyMaxY = Math.max(h, dirtyMaxY);
    }

    /**
     * Converts map pixels to mapImage pixels: with pixelX 126 and screenX 0, map x = 200 becomes
     * 74.
     */
    public static void markDirtyRelative(int x, int y, int w, int h) {
        markDirtyRect(x + screenX - pixelX, y + screenY - pixelY, w, h);
    }

    /**
     * Returns 0 when the cell is free and 1 when it is blocked. It returns 2 when the player steps
     * onto a cell whose command is 0 or 9, and that tile's script is selected as a side effect. It
     * returns 4 for a non-player that is outside the 9x9 view window and not engaged, or whose
     * actionState is 8.
     */
    private static int checkCollision(int col, int row, Unit unit) {
        boolean isPlayer = unit.isPlayer;
        int entry = findEntry(col, row);
        int command = peekCommand(entry);
        if (command != 0 && command != 9) {
            // The player checks tiles in every case. A non-player checks tiles only when it is
            // engaged and not in action state 8, or when it lies in the 9x9 window that starts at
            // the view's top-left tile; otherwise it gets 4. The cast requires every non-player
            // unit passed here to be a Monster.
            if (isPlayer || ((Monster) unit).engaged && unit.actionState != 8 || col >= tileX && col < tileX + 9 && row >= tileY && row < tileY + 9) {
                int index = col + (row * mapWidth);
                int attr = tileAttr(index);
                if ((attr & 1) != 0 || (!isPlayer && (attr & 2) != 0)) {
                    return (1);
                } else {
                    return (0);
                }
            } else {
                return (4);
            }
        } else {
            // Cells with command 0 or 9 are solid to other units. For the player, the cell's
            // script is selected so that the pushing logic in moveActor can read its next command.
            if (isPlayer) {
                seekScript(entry);
                return (2);
            } else {
                return (1);
            }
        }
    }

    /**
     * The unit's box is 18x18 with its left edge at x - 9 and its top at y - 14. The horizontal
     * move is resolved first, against tile collision in the one or two rows the box spans, then
     * against blocking sprites and, for uncontrolled units, the player; the vertical move is
     * resolved the same way. The method then slides or sidesteps blocked units, handles block
     * changes and tile scripts for controlled units, and finally shifts the unit.
     */
    public static void moveActor(int x, int y, int moveX, int moveY, int direction, boolean controlled, boolean noSlide, Unit unit) {
        int left = x - 9;
        int top = y + 4 - 18;
        int centerX = x;
        int centerY = top + 9;
        int stepX = 0;
        int stepY = 0;
        // The column the moved edge enters, or -1 past the map's left or top edge. For example,
        // left 30 with moveX 3 gives (30 + 17 + 3) / 18 = 2, and with moveX -3 gives 27 / 18 = 1.
        int targetCol = (moveX > 0 ? (left + 18 - 1 + moveX) / 18 : ((left + moveX) >= 0 ? (left + moveX) / 18 : -1));
        int targetRow = (moveY > 0 ? (top + 18 - 1 + moveY) / 18 : ((top + moveY) >= 0 ? (top + moveY) / 18 : -1));
        // Columns and rows the box overlaps now; a tile-aligned box has equal min and max, so only
        // one neighbour is checked.
        int minCol = left / 18;
        int maxCol = (left + 18 - 1) / 18;
        int minRow = top / 18;
        int maxRow = (top + 18 - 1) / 18;
        if (moveX != 0) {
            int hit = checkCollision(targetCol, minRow, unit);
            if (minRow != maxRow) {
                hit |= checkCollision(targetCol, maxRow, unit);
            }
            // Bit 2 comes only from the player meeting a script cell. stepX snaps the box against
            // that cell; for example, targetCol 3 moving right from left 36 gives 54 - 18 - 36 =
            // 0, which means the unit is already touching the cell.
            if ((hit & 2) != 0) {
                stepX = (targetCol * 18) + (moveX > 0 ? -18 : 18) - left;
                // The first bump only sets pushing. A second bump in a row runs the selected
                // script's next command and clears pushing.
                if (stepX == 0 && !noSlide) {
                    if (pushing) {
                        pushing = false;
                        unit.resetToDirection();
                        int command = nextScriptCommand();
                        if (command != -1) {
                            owner.setPendingState(command);
                        }
                        return;
                    } else {
                        unit.resetToDirection();
                        pushing = true;
                        return;
                    }
                }
            } else if ((hit & 5) != 0) {
                if ((hit & 4) != 0) {
                    noSlide = true;
                }
                stepX = (targetCol * 18) + (moveX > 0 ? -18 : 18) - left;
            } else {
                stepX = moveX;
            }
            if (stepX != 0) {
                // Trims the step so the box stops flush against any other blocking sprite within
                // 18 pixels vertically. For example, a sprite at pixelX 100 with x = 90 and stepX
                // 3 gives offsetX 7 and stepX -8, leaving x at 82, exactly 18 pixels to the left.
                for (int i = 0; i < spriteCount; i++ ) {
                    if (sprites[i] != unit && (sprites[i]).blocking) {
                        int offsetY = sprites[i].pixelY - y;
                        if (offsetY < 18 && offsetY > -18) {
                            int offsetX = sprites[i].pixelX - (x + stepX);
                            if (offsetX > 0 && offsetX < 18) {
                                stepX -= (18 - offsetX);
                            } else if (offsetX < 0 && offsetX > -18) {
                                stepX += (18 + offsetX);
                            }
                            if (!noSlide && stepX == 0) {
                                if (controlled) {
                                    unit.resetToDirection();
                                    return;
                                } else if ((direction - 2) % 4 == 0) {
                                    unit.step(offsetY > 0 ? 4 : 0);
                                    return;
                                }
                            }
                        }
                    }
                }
                // Uncontrolled units also treat the player as an obstacle when its row is within
                // 18 pixels.
                if (!controlled && Math.abs(player.pixelY - y) < 18) {
                    int offsetX = player.pixelX - (x + stepX);
                    if (offsetX > 0 && offsetX < 18) {
                        stepX -= (18 - offsetX);
                    } else if (offsetX < 0 && offsetX > -18) {
                        stepX += (18 + offsetX);
                    }
                }
            }
            // Recomputed from the moved position, so the vertical check tests the columns the box
            // will occupy after the horizontal step.
            minCol = (left + stepX) >= 0 ? (left + stepX) / 18 : -1;
            maxCol = (left + stepX + 18 - 1) / 18;
        }
        if (moveY != 0) {
            int hit = checkCollision(minCol, targetRow, unit);
            if (minCol != maxCol) {
                hit |= checkCollision(maxCol, targetRow, unit);
            }
            if ((hit & 2) != 0) {
                stepY = (targetRow * 18) + (moveY > 0 ? -18 : 18) - top;
                if (stepY == 0 && !noSlide) {
                    if (pushing) {
                        pushing = false;
                        unit.resetToDirection();
                        int command = nextScriptCommand();
                        if (command != -1) {
                            owner.setPendingState(command);
                        }
                        return;
                    } else {
                        unit.resetToDirection();
                        pushing = true;
                        return;
                    }
                }
            } else if ((hit & 5) != 0) {
                if ((hit & 4) != 0) {
                    noSlide = true;
                }
                stepY = (targetRow * 18) + (moveY > 0 ? -18 : 18) - top;
            } else {
                stepY = moveY;
            }
            if (stepY != 0) {
                for (int i = 0; i < spriteCount; i++ ) {
                    if (sprites[i] != unit && (sprites[i]).blocking) {
                        int offsetX = sprites[i].pixelX - x;
                        if (offsetX < 18 && offsetX > -18) {
                            int offsetY = sprites[i].pixelY - (y + stepY);
                            if (offsetY > 0 && offsetY < 18) {
                                stepY -= (18 - offsetY);
                            } else if (offsetY < 0 && offsetY > -18) {
                                stepY += (18 + offsetY);
                            }
                            if (!noSlide && stepY == 0) {
                                if (controlled) {
                                    unit.resetToDirection();
                                    return;
                                } else if (direction % 4 == 0) {
                                    unit.step(offsetX > 0 ? 2 : 6);
                                    return;
                                }
                            }
                        }
                    }
                }
                if (!controlled && Math.abs(player.pixelX - x) < 18) {
                    int offsetY = player.pixelY - (y + stepY);
                    if (offsetY > 0 && offsetY < 18) {
                        stepY -= (18 - offsetY);
                    } else if (offsetY < 0 && offsetY > -18) {
                        stepY += (18 + offsetY);
                    }
                }
            }
        }
        // Any controlled move that gets this far breaks a push sequence, so a push needs two
        // blocked attempts in a row.
        if (controlled) {
            pushing = false;
        }
        if (!noSlide) {
            if (direction == -1 && stepX == 0 && stepY == 0) {
                if (controlled) {
                    unit.resetToDirection();
                } else {
                    unit.refresh();
                }
                return;
            }
            // For an odd (diagonal) direction where only one axis could move, the unit switches to
            // a straight step along that axis.
            if (direction % 2 == 1) {
                if (stepX == 0 && stepY != 0) {
                    unit.step(stepY > 0 ? 0 : 4);
                    return;
                } else if (stepX != 0 && stepY == 0) {
                    unit.step(stepX > 0 ? 6 : 2);
                    return;
                } else if (stepX == 0 && stepY == 0) {
                    if (controlled) {
                        unit.resetToDirection();
                    } else {
                        unit.refresh();
                    }
                    return;
                }
            } else if (direction != -1) {
                // Directions 0 and 4 are vertical, and for them the search runs along columns;
                // directions 2 and 6 search along rows. The search runs only when the intended
                // axis did not move at all.
                boolean sideways = direction % 4 == 0;
                if (sideways && stepY == 0 || !sideways && stepX == 0) {
                    // look for a free lane to either side, starting with the nearer one
                    boolean openNeg = true;
                    boolean openPos = true;
                    int baseCol = centerX / 18;
                    int baseRow = centerY / 18;
                    boolean nearLow = (sideways) ? (centerX % 18 < 9) : (centerY % 18 < 9);
                    // Checks the unit's own lane once at distance 0, then lanes at distances 1 to
                    // 5, starting on the side of the tile the centre lies in. A side is abandoned
                    // after its first unusable lane.
                    for (int distance = 0; distance < 6; distance++ ) {
                        for (int side = nearLow ? -1 : 1; Math.abs(side) < 2; side = (side) + (nearLow ? 2 : -2)) {
                            if (distance == 0) {
                                if (side != (nearLow ? -1 : 1)) {
                                    continue;
                                }
                                side = nearLow ? 1 : -1;
                            } else if (side > 0 && !openPos || side < 0 && !openNeg) {
                                continue;
                            }
                            // A lane is usable when both its cell and the next cell in the travel
                            // direction are inside the one-cell map border, not blocked by bit 1
                            // (or by bit 2 for uncontrolled units), and hold a tile in either
                            // layer. The unit then steps sideways toward that lane.
                            int col = ((sideways) ? baseCol + distance * side : baseCol);
                            int row = ((sideways) ? baseRow : baseRow + distance * side);
                            int nextCol = col;
                            int nextRow = row;
                            switch (direction / 2) {
                            case 0:
                                nextRow++ ;
                                break;
                            case 1:
                                nextCol-- ;
                                break;
                            case 2:
                                nextRow-- ;
                                break;
                            case 3:
                                nextCol++ ;
                            }
                            int index = col + row * mapWidth;
                            int attr = tileAttr(index);
                            if (col >= 1 && col < mapWidth - 1 && row >= 1 && row < mapHeight - 1 && (attr & 1) == 0
                                    && (controlled || (attr & 2) == 0) && (layerA[index] != 0 || layerB[index] != 0)) {
                                int nextIndex = nextCol + nextRow * mapWidth;
                                int nextAttr = tileAttr(nextIndex);
                                if (nextCol >= 1 && nextCol < mapWidth - 1 && nextRow >= 1 && nextRow < mapHeight - 1 && (nextAttr & 1) == 0
                                        && (controlled || (nextAttr & 2) == 0) && (layerA[nextIndex] != 0 || layerB[nextIndex] != 0)) {
                                    if (sideways) {
                                        unit.step(side > 0 ? 6 : 2);
                                    } else {
                                        // For example, centre x = 40 lies in the left half of
                                        // column 2. If column 2 is usable at distance 0, side is 1
                                        // and step(6) moves the unit right toward the lane's
                                        // centre.
                                        unit.step(side > 0 ? 0 : 4);
                                    }
                                    return;
                                }
                            } else if (side > 0) {
                                openPos = false;
                            } else {
                                openNeg = false;
                            }
                        }
                    }
                    if (controlled) {
                        unit.resetToDirection();
                    } else {
                        unit.refresh();
                    }
                    return;
                }
            }
        }
        if (controlled) {
            // The tile under the unit after the move. Leaving the last triggered tile clears it,
            // so that tile's script can fire on the next entry.
            int col = (centerX + stepX) / 18;
            int row = (centerY + stepY - 2) / 18;
            boolean sameTile = true;
            if (col != selectedTileX || row != selectedTileY) {
                sameTile = false;
                selectedTileX = selectedTileY = -1;
            }
            // The player's block covers tiles 7b+1 to 7b+7. Stepping outside it moves the block by
            // one at once, with no scroll animation (block 1, columns 8 to 14, becomes block 2 at
            // column 15). A negative block index is undone, then actors are rebuilt and a full
            // redraw is requested.
            int firstCol = blockX * 7 + 1;
            int lastCol = firstCol + 7 - 1;
            int firstRow = blockY * 7 + 1;
            int lastRow = firstRow + 7 - 1;
            int shiftX = 0;
            int shiftY = 0;
            if (col < firstCol) {
                shiftX = -1;
            } else if (col > lastCol) {
                shiftX = 1;
            }
            if (row < firstRow) {
                shiftY = -1;
            } else if (row > lastRow) {
                shiftY = 1;
            }
            if (shiftX != 0 || shiftY != 0) {
                blockX += shiftX;
                blockY += shiftY;
                if (blockX < 0) {
                    blockX -= shiftX;
                }
                if (blockY < 0) {
                    blockY -= shiftY;
                }
                refreshActors(true, false);
                markDirty();
                owner.saveViewport();
            }
            int entry = findEntry(col, row);
            // Runs the script of a newly entered tile, unless the unit is in action state 10 or
            // the canvas is not ready. Commands whose low byte is 0 or 13 do not stop the move;
            // any other command halts the unit, is handed to the canvas, and marks the tile as
            // triggered.
            if (entry != -1 && !sameTile && unit.actionState != 10 && ChaosBladeCanvas.ready) {
                seekScript(entry);
                int command = nextScriptCommand();
                if (command != -1 && (command & 255) != 13 && (command & 255) != 0) {
                    unit.resetToDirection();
                    owner.setPendingState(command);
                    selectedTileX = col;
                    selectedTileY = row;
                    return;
                }
            }
        }
        unit.shift(stepX, stepY);
    }

    /**
     * Marks the tile types used in the w by h tile rectangle at (x,y), clears the image index of
     * every other type, and assigns an index to each newly used type. The rectangle is not
     * bounds-checked, so it must lie inside the layers.
     */
    private static void loadTileImagesFor(int x, int y, int w, int h) {
        w += x;
        h += y;
        int typeCount = visitedTypes.length;
        for (int type = 0; type < typeCount; type++ ) {
            visitedTypes[type] = false;
        }
        for (int col = x; col < w; col++ ) {
            for (int row = y; row < h; row++ ) {
                int index = col + row * mapWidth;
                byte lower = layerA[index];
                byte upper = layerB[index];
                if (lower != 0) {
                    visitedTypes[lower] = true;
                }
                if (upper != 0) {
                    visitedTypes[upper] = true;
                }
            }
        }
        for (int type = 0; type < typeCount; type++ ) {
            if (!visitedTypes[type]) {
                tileImageIndex[type] = -1;
            }
        }
        int group = -1;
        int loaded = 0;
        byte[] buffer = new byte[18];
        InputStream stream = null;
        try {
            for (int type = 0; type < typeCount; type++ ) {
                if (visitedTypes[type] && tileImageIndex[type] == -1) {
                    // The result is tileImageIndex[type] = tileIndexMap[type] - 1. For example,
                    // number 20 gives tile 19, group 2 and slot 1; loaded ends at 2, and 2 * 9 + 2
                    // - 1 = 19.
                    int tile = tileIndexMap[type] - 1;
                    int tileGroup = tile / 9;
                    int slot = tile % 9;
                    if (group != tileGroup || loaded > slot) {
                        group = tileGroup;
                        loaded = 0;
                    }
                    // advance to the tile's slot within its group
                    for (; loaded <= slot; loaded++ ) {
                    }
                    System.gc();
                    Thread.yield();
                    tileImageIndex[type] = (group * 9 + loaded - 1);
                }
            }
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (Exception e) {
        }
        System.gc();
        Thread.yield();
    }// end of loadTileImagesFor method

    /**
     * Fills the viewport with colour 0, then draws layerA and then layerB tiles. x and y give the
     * position in the target, and w and h are the map-pixel coordinates shown at that position.
     * For example, w = 130 starts at column 7 drawn 4 pixels left of x.
     */
    public static void drawLayers(Graphics graphics, int x, int y, int w, int h, int viewPortWidth, int viewPortHeight) {
        Painter.pushClip(graphics, x, y, viewPortWidth, viewPortHeight);
        Painter.fillRect(graphics, x, y, viewPortWidth, viewPortHeight, 0);
        int firstCol = w / 18;
        int offsetX = w % 18;
        int firstRow = h / 18;
        int offsetY = h % 18;
        int lastCol = (w + viewPortWidth - 1) / 18;
        int lastRow = (h + viewPortHeight - 1) / 18;
        int col = 0;
        int row = 0;
        int drawX = 0;
        int drawY = 0;
        int index = 0;
        for (col = firstCol; col <= lastCol; col++ ) {
            for (row = firstRow; row <= lastRow; row++ ) {
                drawX = x + (col - firstCol) * 18 - offsetX;
                drawY = y + (row - firstRow) * 18 - offsetY;
                index = col + row * mapWidth;
                int lower = layerA[index];
                int upper = layerB[index];
                if (lower != 0) {
                    // Masking with 255 turns the signed layer byte into an array index.
                    drawTile(graphics, tileImageIndex[lower & 255], drawX, drawY);
                }
                if (upper != 0) {
                    drawTile(graphics, tileImageIndex[upper & 255], drawX, drawY);
                }
            }
        }
        Painter.popClip(graphics);
    } //end of drawLayers method

    /**
     * Repaints only layerB tiles whose attribute bit 2 is set, placing each tile at col * 18, row
     * * 18 in the graphics' own coordinates. The loops are limited to one tile beyond the view's
     * 9x9 area on the top and left edges.
     */
    public static void drawOverlay(Graphics graphics, int x, int y, int w, int h) {
        Painter.pushClip(graphics, x, y, w, h);
        int firstCol = Math.max(x / 18, tileX - 1);
        int firstRow = Math.max(y / 18, tileY - 1);
        int lastCol = Math.min((x + w - 1) / 18, tileX + 7);
        int lastRow = Math.min((y + h - 1) / 18, tileY + 7);
        for (int col = Math.max(0, firstCol); col <= lastCol; col++ ) {
            for (int row = Math.max(0, firstRow); row <= lastRow; row++ ) {
                int index = col + row * mapWidth;
                int upper = layerB[index];
                int attr = tileAttr(index);
                if ((attr & 2) != 0 && upper != 0) {
                    drawTile(graphics, tileImageIndex[upper & 255], col * 18, row * 18);
                }
            }
        }
        Painter.popClip(graphics);
    }

    /**
     * Performs one tile step of a block scroll set up by setScrollDirection, and is called
     * repeatedly. Step 0 prepares tile images for the target area, copies the kept region into
     * three band images and spawns the target block's command 0 actors. Each step then moves the
     * view by one tile, redraws the bands shifted by 18 pixels and the new strip, and copies
     * mapImage to the screen. After 7 steps the block index advances and the bands are released.
     */
    public static void scrollView(Graphics graphics) {
        int upperHeight = 0;
        int middleHeight = 0;
        int lowerHeight = 0;
        int firstCol = 0;
        int lastCol = 0;
        int firstRow = 0;
        int lastRow = 0;
        int loadCol = 0;
        int loadRow = 0;
        int loadCols = 0;
        // The kept region is split into three bands, with any remainder in the last: a span of 130
        // gives bands of 43, 43 and 44.
        upperHeight = scrollSpan / 3;
        middleHeight = upperHeight;
        lowerHeight = scrollSpan - (upperHeight + middleHeight);
        if (scrollStep == 0) {
            firstCol = (blockX + scrollDirX) * 7;
            lastCol = firstCol + 7 + 1;
            firstRow = (blockY + scrollDirY) * 7;
            lastRow = firstRow + 7 + 1;
            loadCol = firstCol;
            loadRow = firstRow;
            loadCols = 7 + 2;
            int loadRows = 7 + 2;
            // 126 is 7 tiles of 18 pixels. A view narrower or shorter than that needs one extra
            // column or row prepared on the side the scroll comes from.
            if (scrollDirX != 0 && ChaosBladeCanvas.viewWidth < 126) {
                loadCols++ ;
                if (scrollDirX > 0) {
                    loadCol-- ;
                }
            } else if (scrollDirY != 0 && ChaosBladeCanvas.viewHeight < 126) {
                loadRows++ ;
                if (scrollDirY > 0) {
                    loadRow-- ;
                }
            }
            loadTileImagesFor(loadCol, loadRow, loadCols, loadRows);
            System.gc();
            Thread.yield();
            layerImageA = createLayerImage(scrollSrcX, scrollSrcY, scrollWidth, upperHeight);
            layerGraphicsA = layerImageA.getGraphics();
            System.gc();
            Thread.yield();
            layerImageB = createLayerImage(scrollSrcX, scrollSrcY + upperHeight, scrollWidth, middleHeight);
            layerGraphicsB = layerImageB.getGraphics();
            System.gc();
            Thread.yield();
            layerImageC = createLayerImage(scrollSrcX, scrollSrcY + upperHeight + middleHeight, scrollWidth, lowerHeight);
            layerGraphicsC = layerImageC.getGraphics();
            System.gc();
            Thread.yield();
            for (int col = firstCol; col <= lastCol; col++ ) {
                for (int row = firstRow; row <= lastRow; row++ ) {
                    int entry = findEntry(col, row);
                    int command = peekCommand(entry);
                    if (command != -1 && command == 0) {
                        entry = skipHeader(entry);
                        int nameLength = scriptData[entry++ ];
                        spawnActor(ChaosBladeCanvas.decodeUtf8(scriptData, entry, nameLength), scriptData[entry + nameLength], col, row);
                    }
                }
            }
        } //end of if
        tileX += scrollDirX;
        pixelX = tileX * 18;
        tileY += scrollDirY;
        pixelY = tileY * 18;
        scrollStep++ ;
        // Scrolling left or up draws the kept bands 18 pixels right or down. Scrolling right or
        // down instead copies the region from 18 pixels in and draws it at 0.
        int offsetX = scrollDirX < 0 ? 18 : 0;
        int offsetY = scrollDirY < 0 ? 18 : 0;
        Painter.drawImage(mapGraphics, layerImageA, offsetX, offsetY);
        Painter.drawImage(mapGraphics, layerImageB, offsetX, (offsetY + upperHeight));
        Painter.drawImage(mapGraphics, layerImageC, offsetX, (offsetY + upperHeight + middleHeight));
        // The strip position is converted to map pixels, so drawLayers fills it with the tiles
        // that have just come into view.
        drawLayers(mapGraphics, scrollOriginX, scrollOriginY, pixelX - screenX + scrollOriginX, pixelY - screenY + scrollOriginY, scrollHeight, scrollStrip);
        Painter.drawImage(graphics, mapImage, 0, 0);
        if ((scrollDirX != 0 && scrollStep >= 7) || (scrollDirY != 0 && scrollStep >= 7)) {
            blockX += scrollDirX;
            blockY += scrollDirY;
            layerImageA = null;
            layerGraphicsA = null;
            layerImageB = null;
            layerGraphicsB = null;
            layerImageC = null;
            layerGraphicsC = null;
            System.gc();
            Thread.yield();
            return;
        } else {
            Painter.drawImage(layerGraphicsA, mapImage, -scrollSrcX, -scrollSrcY);
            Painter.drawImage(layerGraphicsB, mapImage, -scrollSrcX, -scrollSrcY - upperHeight);
            Painter.drawImage(layerGraphicsC, mapImage, -scrollSrcX, -scrollSrcY - upperHeight - middleHeight);
            return;
        }
    }

    /**
     * Moves the view to the block's top-left tile and removes all actors. It keeps only sprites
     * that are engaged, or of type 4 unless resetAll is set, and whose start block is at most one
     * block away. It then scans the 9x9 tiles around the block: command 0 spawns an actor anywhere
     * in that area, while commands 10, 13 and 33 act only in the inner 7x7.
     */
    private static void refreshActors(boolean spawn, boolean resetAll) {
        int firstCol = 0;
        int lastCol = 0;
        int firstRow = 0;
        int lastRow = 0;
        tileX = blockX * 7;
        pixelX = tileX * 18;
        tileY = blockY * 7;
        pixelY = tileY * 18;
        pendingTrigger = -1;
        for (int i = actorCount - 1; i >= 0; i-- ) {
            removeActor(i);
        }
        Monster monster = null;
        for (int i = spriteCount - 1; i >= 0; i-- ) {
            monster = sprites[i];
            // The distance test adds the column and row distances between blocks: a sprite that
            // started at tile (15,8) is in block (2,1) and is removed when blockX is 0.
            if ((!(monster.engaged) && (monster.type != 4 || resetAll)) || Math.abs((monster.startX - 1) / 7 - blockX) + Math.abs((monster.startY - 1) / 7 - blockY) > 1) {
                removeSprite(i);
            }
        }
        System.gc();
        Thread.yield();
        firstCol = blockX * 7;
        lastCol = firstCol + 7 + 1;
        firstRow = blockY * 7;
        lastRow = firstRow + 7 + 1;
        for (int col = firstCol; col <= lastCol; col++ ) {
            for (int row = firstRow; row <= lastRow; row++ ) {
                int entry = findEntry(col, row);
                int command = peekCommand(entry);
                if (command != -1) {
                    if (command == 0) {
                        int data = skipHeader(entry);
                        int nameLength = scriptData[data++ ];
                        spawnActor(ChaosBladeCanvas.decodeUtf8(scriptData, data, nameLength), scriptData[data + nameLength], col, row);
                    } else if ((col > firstCol) && (col < lastCol) && (row > firstRow) && (row < lastRow)) {
                        if (command == 10) {
                            int data = skipHeader(entry);
                            // Command 10 arguments are the player's new tile column and row,
                            // followed by a frame.
                            player.setPosition(scriptData[data], scriptData[data + 1]);
                            player.setFrame(scriptData[data + 2]);
                        } else if (command == 13) {
                            // Without spawn, a command 13 entry is deleted, so that sprite does
                            // not come back on later scans.
                            if (spawn) {
                                spawnSprite(scriptData[skipHeader(entry)], col, row);
                            } else {
                                removeEntry(col, row);
                            }
                        } else if (command == 33) {
                            pendingTrigger = entry;
                        }
                    }
                }
            }
        }
        // With no sprites left, the pending trigger runs at once; otherwise handleSpriteEnd runs
        // it when the last sprite goes.
        if (pendingTrigger != -1 && spriteCount == 0) {
            seekScript(pendingTrigger);
            owner.setPendingState(nextScriptCommand());
        }
    }

    /**
     * Returns true when at least one living actor's update returned true.
     */
    public static boolean updateActors() {
        boolean active = false;
        for (int i = 0; i < actorCount; i++ ) {
            if (actors[i].isAlive()) {
                if (actors[i].update()) {
                    active = true;
                }
            }
        }
        return active;
    }

    /**
     * Unregisters the sprite from the canvas lists, drops its sheet reference and closes the gap,
     * keeping the other sprites in order.
     */
    private static void removeSprite(int index) {
        ChaosBladeCanvas.removeObject(sprites[index]);
        ChaosBladeCanvas.removeDrawable(sprites[index]);
        ChaosBladeCanvas.removeOverlay(sprites[index]);
        sprites[index].spriteSheet = null;
        for (int i = index; i < spriteCount - 1; i++ ) {
            sprites[i] = sprites[i + 1];
        }
        spriteCount-- ;
    }

    /**
     * Sprites of type 15, 9 or 13 run the script at their start tile and clear the canvas ready
     * flag, which holds back tile scripts in moveActor. The sprite is then removed, and removing
     * the last one runs any pending trigger.
     */
    static void handleSpriteEnd(Monster monster) {
        if (monster.type == 15 || monster.type == 9 || monster.type == 13) {
            ChaosBladeCanvas.ready = false;
            seekScriptAt(monster.startX, monster.startY);
            owner.setPendingState(nextScriptCommand());
        }
        for (int i = 0; i < spriteCount; i++ ) {
            if (sprites[i] == monster) {
                removeSprite(i);
                break;
            }
        }
        if (spriteCount <= 0 && pendingTrigger != -1) {
            seekScript(pendingTrigger);
            owner.setPendingState(nextScriptCommand());
        }
    }

    /**
     * Does nothing when a sprite already started on this tile. Otherwise it reuses the sheet of an
     * existing sprite of the same id, or creates a new one, and registers the new sprite with the
     * canvas. The sprite name is id + 10 in decimal, so id 3 is named "13".
     */
    static void spawnSprite(int id, int x, int y) {
        Monster anim;
        FrameSprite sheet = null;
        for (int i = 0; i < spriteCount; i++ ) {
            if (sprites[i].type == id) {
                sheet = sprites[i].spriteSheet;
            }
            if (sprites[i].startX == x && sprites[i].startY == y) {
                return;
            }
        }
        if (sheet == null) {
            sheet = new SpriteAnimation(id);
        }
        anim = new Monster(id, x, y);
        anim.setSpriteData(sheet, Integer.toString(id + 10), 0);
        anim.setPosition(x, y);
        ChaosBladeCanvas.addDrawable(anim);
        ChaosBladeCanvas.addObject(anim);
        sprites[spriteCount++ ] = anim;
    }// end of spawnSprite method

    /**
     * Only appends to the array; unlike spawnSprite, it does not register the monster with the
     * canvas.
     */
    static void addSprite(Monster monster) {
        sprites[spriteCount++ ] = monster;
    }

    /**
     * Actors are registered only as drawables, so only that list is updated before the array gap
     * is closed.
     */
    private static void removeActor(int index) {
        ChaosBladeCanvas.removeDrawable(actors[index]);
        actors[index].spriteSheet = null;
        for (int i = index; i < actorCount - 1; i++ ) {
            actors[i] = actors[i + 1];
        }
        actorCount-- ;
    }// end of removeActor method

    /**
     * Removes the first actor whose pixel position falls in the given tile, refreshing it first;
     * it does nothing if none does.
     */
    public static void removeActorAt(int tileCol, int tileRow) {
        for (int i = 0; i < actorCount; i++ ) {
            if (actors[i].pixelX / 18 == tileCol && actors[i].pixelY / 18 == tileRow) {
                actors[i].refresh();
                removeActor(i);
                break;
            }
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Reuses the sheet of any actor with the same name and the actor already standing on the tile,
     * so spawning twice on one tile updates that actor in place. Only when no sheet is found is
     * "/sprite" + name + ".png" loaded. Returns the placed actor.
     */
    public static Unit spawnActor(String name, int direction, int col, int row) {
        FrameSprite sheet = null;
        Unit existing = null;
        for (int i = 0; i < actorCount; i++ ) {
            if ((actors[i].spriteName).equals(name)) {
                sheet = actors[i].spriteSheet;
            }
            if (actors[i].pixelX / 18 == col && actors[i].pixelY / 18 == row) {
                existing = actors[i];
            }
        }
        if (sheet == null) {
            if (existing != null) {
                existing.spriteSheet = null;
            }
            System.gc();
            Thread.yield();
            Image image = ChaosBladeCanvas.loadImage(Utils.takeBuffer().append("/sprite").append(name.trim()).append(".png").toString());
            sheet = new FrameSprite(name, image);
        }
        if (existing == null) {
            existing = new Unit();
            ChaosBladeCanvas.addDrawable(existing);
            actors[actorCount++ ] = existing;
        }
        existing.setSpriteData(sheet, name, direction);
        existing.setPosition(col, row);
        System.gc();
        Thread.yield();
        return existing;
    }

    /**
     * A full redraw prepares tile images for the 9x9 view, renders all layers into mapImage at the
     * screen offset, pauses for 20 ms and copies the whole image. Otherwise only the dirty box is
     * copied. Both paths reset the dirty box.
     */
    public static void redraw(Graphics g) {
        if (redrawAll) {
            loadTileImagesFor(tileX, tileY, 7 + 2, 7 + 2);
            drawLayers(mapGraphics, screenX, screenY, pixelX, pixelY, ChaosBladeCanvas.viewWidth, ChaosBladeCanvas.viewHeight);
            System.gc();
            Thread.yield();
            ChaosBladeCanvas.sleep(20L);
            Painter.drawImage(g, mapImage, 0, 0);
            redrawAll = false;
            dirtyMinY = dirtyMinX = 0xa2;
            dirtyMaxY = dirtyMaxX = 0;
            return;
        } else {
            Painter.drawImageClipped(g, mapImage, dirtyMinX, dirtyMinY, dirtyMaxX - dirtyMinX, dirtyMaxY - dirtyMinY, dirtyMinX, dirtyMinY);
            dirtyMinY = dirtyMinX = 0xa2;
            dirtyMaxY = dirtyMaxX = 0;
            return;
        }
    }

    /**
     * Takes the offset returned by findEntry, which points at the entry's length field. The
     * commands run from two bytes past it for that many bytes; -1 selects nothing.
     */
    private static void seekScript(int position) {
        if (position == -1) {
            scriptPos = -1;
            return;
        } else {
            scriptPos = position + 2;
            scriptEnd = scriptPos + ((scriptData[position] & 255) | ((scriptData[position + 1] & 255) << 8));
        }
    }

    public static void seekScriptAt(int x, int y) {
        seekScript(findEntry(x, y));
    }

    /**
     * Each command is an opcode, a condition byte, a flag id only when the condition is above 0,
     * an argument length, and then the arguments. Condition 1 runs the command only when the flag
     * is set and condition 2 only when it is clear; skipped commands fall through to the next one.
     * Opcode 32 jumps to the script of the tile named by its two arguments.
     */
    public static int nextScriptCommand() {
        if (scriptPos == -1 || scriptPos >= scriptEnd) {
            return -1;
        }
        int opcode = scriptData[scriptPos++ ];
        int condition = scriptData[scriptPos++ ];
        int flagId = 0;
        if (condition > 0) {
            flagId = scriptData[scriptPos++ ] & 255;
        }
        int length = scriptData[scriptPos++ ] & 255;
        int start = scriptPos;
        scriptPos += length;
        if (condition == 1 && !getFlag(flagId) || condition == 2 && getFlag(flagId)) {
            return (nextScriptCommand());
        } else if (opcode == 32) {
            seekScriptAt(scriptData[start], scriptData[start + 1]);
            return (nextScriptCommand());
        } else {
            // opcode in the low byte, argument offset in the middle, argument length in the top byte
            return (opcode | (start << 8) | (length << 24));
        }
    } //end of nextScriptCommand method

    /**
     * Reads the first command of an entry without moving the script cursor. It returns -1 when
     * there is no entry or when that first command's condition fails; later commands are not
     * examined.
     */
    private static int peekCommand(int offSet) {
        if (offSet == -1) {
            return (-1);
        }
        offSet += 2;
        int opcode = scriptData[offSet++ ];
        int condition = scriptData[offSet++ ];
        int flagId = 0;
        if (condition > 0) {
            flagId = scriptData[offSet++ ] & 255;
        }
        if (condition == 1 && !getFlag(flagId) || condition == 2 && getFlag(flagId)) {
            return (-1);
        } else {
            return (opcode);
        }
    }

    /**
     * Returns the offset of the first command's arguments: it skips the 2-byte length, the opcode,
     * the condition, the optional flag and the argument length. Offset p gives p + 5, or p + 6
     * when a flag is present.
     */
    private static int skipHeader(int index) {
        index += 3;
        if (scriptData[index++ ] > 0) {
            index++ ;
        }
        return (index + 1);
    }

    public static boolean getFlag(int flagId) {
        long bits = flagsLow;
        int bit = flagId;
        // For example, id 70 reads bit 6 of flagsHigh.
        if (flagId >= 64) {
            bits = flagsHigh;
            bit = flagId - 64;
        }
        return (bits & (1L << bit)) != 0L;
    }

    public static void setFlag(int flagId, boolean value) {
        if (value) {
            if (flagId < 64) {
                flagsLow |= (1L << flagId);
            } else {
                flagsHigh |= (1L << (flagId - 64));
            }
        } else if (flagId < 64) {
            flagsLow &= ~(1L << flagId);
        } else {
            flagsHigh &= ~(1L << (flagId - 64));
        }
    }

    /**
     * Drops the sheets of every sprite and actor; loadSprites restores them, so the two are called
     * as a pair.
     */
    public static void releaseSprites() {
        for (int i = 0; i < spriteCount; i++ ) {
            sprites[i].clearSprite();
        }
        for (int i = 0; i < actorCount; i++ ) {
            actors[i].clearSprite();
        }
        System.gc();
        Thread.yield();
    }// end of releaseSprites method

    public static void loadSprites() {
        for (int i = 0; i < spriteCount; i++ ) {
            sprites[i].loadSprite();
        }
        for (int i = 0; i < actorCount; i++ ) {
            actors[i].loadSprite();
        }
    }

    /**
     * Copies the given region of mapImage into a new image of that size, subtracting mapGraphics'
     * translation so the copy matches what was drawn through it.
     */
    public static Image createLayerImage(int srcX, int srcY, int width, int height) {
        Image newImage = Image.createImage(width, height);
        Graphics g = newImage.getGraphics();
        int translateX = mapGraphics.getTranslateX();
        int translateY = mapGraphics.getTranslateY();
        g.drawImage(mapImage, -srcX - translateX, -srcY - translateY, 0);
        return (newImage);
    }// end of createLayerImage method

    /**
     * The tile sheet is 16 tiles of 18 pixels per row: index 19 is column 3, row 1, read from (54,
     * 18). The clip is narrowed to the target cell for the draw and then the caller's clip is
     * restored.
     */
    public static void drawTile(Graphics g, int tileIndex, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, 18, 18);
        g.drawImage(tileSheet, x - (tileIndex % 16) * 18, y - (tileIndex / 16) * 18, 0);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }//end of drawTile method

} // end of class MapRenderer
