/*
 * Runs the game loop and the script interpreter, and draws every screen of a 176x176 handset game.
 * One worker thread plays the opening story and enters the first map. It then calls tick about
 * every 70 ms. Each tick takes the state asked for in nextState and either updates all objects for
 * play or runs one script command, whose packed offset and length point into
 * MapRenderer.scriptData; after a command the next one becomes the pending state until none is
 * left and play resumes. Key events arrive on another thread: they store the key, push directions
 * to the player or ask for the bag, while the blocking dialogs and the bag poll the stored key.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.FullCanvas;

import rentevo.midp.Drawable;
import rentevo.midp.FrameSprite;
import rentevo.midp.GameScreen;
import rentevo.midp.Painter;
import rentevo.midp.Updatable;
import rentevo.midp.Utils;

/**
 * Runs the game: one thread takes nextState, runs the state and draws the frame. The map view is
 * the 162x162 top-left corner of the 176x176 screen; the HP and SP bars lie below it and the boss
 * bar to its right. States that are script opcodes read their arguments from MapRenderer.scriptData.
 */
public class ChaosBladeCanvas extends GameScreen implements Runnable {
    // script opcodes, each the state that runs the command
    static final int TEXT = 1, FLAG = 2, CHANGE_MAP = 3, GIVE = 4, MOVE_NPC = 5, ANIMATE_NPC = 6,
            REMOVE_NPC = 7, SCROLL = 8, STORY = 11;
    // states of the canvas's own
    static final int PLAY = 50, BAG = 51, PLACE_STONE = 58, GAME_OVER = 71, ENDING = 76, LOAD_FAILED = 120;
    static final String FIRST_MAP = "1-0";
    static final int FIRST_X = 4, FIRST_Y = 5, FRAME_MILLIS = 70;
    // directions of keypad keys 1 to 9; 5 is fire (-1)
    private static final byte[] KEYPAD = { 3, 4, 5, 2, -1, 6, 1, 0, 7 };

    static ChaosBladeCanvas instance;
    static int viewWidth = 162;
    static int viewHeight = 162;
    /**
     * True only while no script command is pending, as set by setPendingState; keyPressed ignores
     * play input while it is false, and playIntro clears it for the story and then puts it back.
     */
    static volatile boolean ready;
    /**
     * Written by the game thread and by keyPressed (for the bag), hence volatile; -1 means nothing
     * is asked for, and tick keeps running the current state.
     */
    static volatile int nextState = -1;
    /**
     * The state tick runs; keyPressed reads it so that it acts only in PLAY.
     */
    static int state;
    static String musicFile;
    static int loadedMapIndex;
    static int bossHpShown;
    static int bossHpTotal;
    static int pendingStoneKind;
    static int pendingStoneRank;
    static boolean trailShown;
    /**
     * Eight stone slots packed from index 0, with stoneCount in use; slot 0 gets the player's
     * starting stone in the constructor.
     */
    static MagicStone[] stones = new MagicStone[8];
    static int stoneCount;
    static Item[] items = new Item[8];
    static int itemCount;
    /**
     * The current script command as packed by MapRenderer.nextScriptCommand: opcode in the low
     * byte, offset into scriptData in the next 16 bits, argument length in the top byte; -1 when
     * there is none.
     */
    private int command = -1;
    /**
     * Map and tile of the last map entry, clamped into the entered block by saveViewport;
     * GAME_OVER and LOAD_FAILED go back here.
     */
    private String savedMap;
    private int savedX;
    private int savedY;
    /**
     * Last key pressed, written on the event thread and polled by waitKey and showText; 0 means no
     * key since it was cleared.
     */
    private volatile int key;
    /**
     * The direction key now held (never fire); only its release sets released, which the next PLAY
     * tick handles.
     */
    private int heldKey;
    private volatile boolean released;

    public ChaosBladeCanvas() {
        instance = this;
        // All drawing goes to this off-screen image; paint only copies it to the screen.
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        Painter.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        FrameSprite.loadData(getClass().getResourceAsStream("/sprite.bin"));
        Unit.slashSprite = loadSheet("1");
        Unit.hitEffectSprite = loadSheet("2");
        FloatingText.labelSprite = loadSheet("4");
        Pickup.icons = loadImage("/pickup.png");
        Item.itemIcons = loadImage("/item.png");
        MagicStone.gemIcons = loadImage("/gem.png");
        Unit player = new Unit();
        player.setSpriteData(new MapSprite(), "0", 0);
        MapRenderer.setPlayer(player);
        player.health = player.maxHealth = 100;
        Unit.skillPoints = Unit.maxSkillPoints = 100;
        addObject(player);
        addDrawable(player);
        Unit.effectUnit = new Unit();
        Unit.effectUnit.setSpriteData(loadSheet("3"), "3", 0);
        Unit.effectUnit.setVisible(false);
        addObject(Unit.effectUnit);
        addDrawable(Unit.effectUnit);
        // The first stone in the bag is the one Unit holds at start, so equipping and combining
        // can find it in stones.
        stones[stoneCount++] = Unit.stone;
        // The renderer gets its own view-sized image for the map.
        MapRenderer.setup(0, 0, this, Image.createImage(viewWidth, viewHeight));
    }

    private static FrameSprite loadSheet(String name) {
        return new FrameSprite(name, loadImage("/sprite" + name + ".png"));
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void run() {
        playIntro(0);
        enterMap(FIRST_MAP, FIRST_X, FIRST_Y);
        while (true) {
            long start = System.currentTimeMillis();
            if (!tick()) {
                return;
            }
            // Keeps a 70 ms frame: a tick that took 50 ms sleeps 20, and one that took 65 ms or
            // more still sleeps 10.
            sleep(Math.max(10, FRAME_MILLIS - (System.currentTimeMillis() - start)));
        }
    }

    /**
     * Takes nextState and runs one tick of the state; false once the game has ended.
     */
    boolean tick() {
        // A request is taken once and cleared, so a state repeats on every tick until something
        // asks for another.
        if (nextState != -1) {
            state = nextState;
            nextState = -1;
        }
        byte[] data = MapRenderer.scriptData;
        // Unpacks command: 0x05012301 gives at 0x0123, length 5 and opcode 1 (TEXT); with command
        // -1 these values are meaningless, and only script states read them.
        int at = (command >> 8) & 0xffff;
        int length = command >>> 24;
        switch (state) {
        case PLAY:
            for (int i = 0; i < objectCount; i++) {
                Updatable object = objects[i];
                if (object.isAlive()) {
                    object.update();
                }
                if (objects[i] != object) {
                    // the update removed it, so the next object now stands at i
                    i--;
                }
            }
            // A held direction key was let go; resetToDirection is called only for an idle player
            // (actionState 0), so a running action is not cut.
            if (released) {
                released = false;
                if (Unit.currentPlayer.actionState == 0) {
                    Unit.currentPlayer.resetToDirection();
                }
            }
            drawUpdate();
            // Returns before the script fetch at the end, so play goes on until something else
            // sets nextState.
            return true;
        case TEXT:
            // the view as it stands (a new map, say) under the box
            drawUpdate();
            showText(decodeUtf8(data, at, length), false);
            MapRenderer.markDirty();
            break;
        case FLAG:
            // The flag index is the unsigned first byte, so 200 stays 200 and not -56; any nonzero
            // second byte sets the flag.
            MapRenderer.setFlag(data[at] & 255, data[at + 1] != 0);
            break;
        case CHANGE_MAP:
            // Bytes are x, y, then the map name; returns at once because enterMap has already set
            // the next state.
            enterMap(decodeUtf8(data, at + 2, length - 2), data[at], data[at + 1]);
            return true;
        case GIVE:
            // A first byte of 0 gives an item built from the two bytes after it, anything else a
            // stone; isCombinable stores the stone when a slot is free, so the message shows when
            // the item list or all eight stone slots are full.
            if (data[at] == 0 && itemCount < items.length) {
                items[itemCount++] = new Item(data[at + 1], data[at + 2]);
            } else if (data[at] == 0 || !isCombinable(data[at + 1], data[at + 2])) {
                showMessage("背包已满。");
            }
            break;
        case MOVE_NPC:
            // Bytes are x, y, a third value for spawnActor, three for startSlide, then the actor
            // name from at+6; ANIMATE_NPC below uses the same start with one byte for animate and
            // the name from at+4.
            MapRenderer.spawnActor(decodeUtf8(data, at + 6, length - 6), data[at + 2], data[at], data[at + 1])
                    .startSlide(data[at + 3], data[at + 4], data[at + 5]);
            // Blocks the game thread, drawing each frame, until no actor moves.
            waitForActors();
            break;
        case ANIMATE_NPC:
            MapRenderer.spawnActor(decodeUtf8(data, at + 4, length - 4), data[at + 2], data[at], data[at + 1])
                    .animate(data[at + 3]);
            waitForActors();
            break;
        case REMOVE_NPC:
            MapRenderer.removeActorAt(data[at], data[at + 1]);
            drawUpdate();
            break;
        case SCROLL:
            MapRenderer.setScrollDirection(data[at]);
            // Scrolls in the direction byte over seven frames, each shown at frame pace; the whole
            // screen is marked dirty because the view moved.
            for (int step = 0; step < 7; step++) {
                MapRenderer.scrollView(bufferGraphics);
                markAllDirty();
                drawUpdate();
                sleep(FRAME_MILLIS);
            }
            break;
        case STORY:
            playIntro(data[at]);
            break;
        case PLACE_STONE:
            showBag(new MagicStone(pendingStoneKind, pendingStoneRank));
            // The bag blocks until it is closed; play then resumes without fetching a script
            // command.
            setPendingState(-1);
            return true;
        case BAG:
            showBag(null);
            setPendingState(-1);
            return true;
        case GAME_OVER:
            showMessage("GAME OVER|按任意键继续");
            Monster.resetBossState();
            Unit.currentPlayer.health = Unit.currentPlayer.maxHealth;
            Unit.currentPlayer.resetToDirection();
            // Play resumes from the place saved at the last map entry, with boss state cleared and
            // full health.
            enterMap(savedMap, savedX, savedY);
            return true;
        case ENDING:
            MapRenderer.releaseSprites();
            showText(readText("/story2.txt"), true);
            // Ends the MIDlet; returning false makes run leave its loop, so the thread ends.
            ChaosBlade.instance.notifyDestroyed();
            return false;
        case LOAD_FAILED:
            showMessage("地图无法载入。|按任意键返回");
            // With no saved map the state stays LOAD_FAILED, and the message shows again on the
            // next tick.
            if (savedMap != null) {
                enterMap(savedMap, savedX, savedY);
            }
            return true;
        default:
            // 0, 9, 10, 13 and 33 only mark tiles, so the script goes straight on
            break;
        }
        // After a finished command the next one becomes the pending state, or PLAY when the script
        // is done.
        setPendingState(MapRenderer.nextScriptCommand());
        return true;
    }

    /**
     * Loads a map and places the player; the arrival tile's script runs next. On failure loadMap
     * has already asked for state 120.
     */
    void enterMap(String name, int x, int y) {
        // Cleared first, so the check below sees only a LOAD_FAILED that this loadMap set.
        nextState = -1;
        MapRenderer.loadMap(name);
        if (nextState == LOAD_FAILED) {
            return;
        }
        MapRenderer.selectTile(x, y, true);
        // Saved before the arrival script runs, so a game over returns to this entry point.
        saveViewport();
        updateHealthDisplay();
        setPendingState(MapRenderer.nextScriptCommand());
    }

    void setPendingState(int cmd) {
        command = cmd;
        // ready is true exactly when cmd is -1; otherwise the opcode byte becomes the next state,
        // and the whole value stays in command for tick to unpack.
        ready = cmd == -1;
        nextState = ready ? PLAY : cmd & 255;
    }

    void saveViewport() {
        markAllDirty();
        savedMap = MapRenderer.getMapName();
        // Blocks are 7x7 tiles starting at column blockX*7+1: with blockX 2 the columns are 15 to
        // 21, so a player at x 14 is saved at 15.
        int firstCol = MapRenderer.blockX * 7 + 1;
        int firstRow = MapRenderer.blockY * 7 + 1;
        savedX = Math.min(Math.max(Unit.currentPlayer.getTileX(), firstCol), firstCol + 6);
        savedY = Math.min(Math.max(Unit.currentPlayer.getTileY(), firstRow), firstRow + 6);
    }

    static String decodeUtf8(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (Exception e) {
            // Any decoding or range failure yields an empty string instead of an exception.
            return "";
        }
    }

    private String readText(String path) {
        // Reads at most 4000 bytes; the loop stops when read returns -1 or, once the buffer is
        // full, 0. A missing resource gives a null stream, whose failure is caught and leaves an
        // empty text.
        byte[] buffer = new byte[4000];
        int count = 0;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            for (int read; (read = stream.read(buffer, count, buffer.length - count)) > 0;) {
                count += read;
            }
            stream.close();
        } catch (Exception e) {
        }
        return decodeUtf8(buffer, 0, count);
    }

    static void fillScreenRect(int x, int y, int w, int h) {
        // Only marks a dirty rectangle, moving map-pixel coordinates to the screen: x 40 with
        // pixelX 36 and screenX 0 marks from x 4.
        addDirtyRect(x + MapRenderer.screenX - MapRenderer.pixelX, y + MapRenderer.screenY - MapRenderer.pixelY, w, h);
    }

    static void setHpBar(int hp) {
        // A negative value is kept at 0, which hides the boss bar.
        bossHpShown = Math.max(hp, 0);
        updateHealthDisplay();
    }

    static void updateSkillPointDisplay() {
        updateHealthDisplay();
    }

    /**
     * Draws the HP and SP bars under the view and, while bossHpShown > 0, the boss bar beside it.
     */
    static void updateHealthDisplay() {
        Graphics g = bufferGraphics;
        Unit player = Unit.currentPlayer;
        // Clears the strip under the view and the strip to its right before drawing the bars.
        Painter.fillRect(g, 0, viewHeight, screenWidth, screenHeight - viewHeight, 0);
        Painter.fillRect(g, viewWidth, 0, screenWidth - viewWidth, viewHeight, 0);
        Painter.fillRect(g, 2, 166, 80, 6, 0x404040);
        // The width scales to 80 pixels, multiplying first: 50 of 100 HP fills 40.
        Painter.fillRect(g, 2, 166, 80 * player.health / player.maxHealth, 6, 0xe02020);
        Painter.fillRect(g, 94, 166, 80, 6, 0x404040);
        Painter.fillRect(g, 94, 166, 80 * Unit.skillPoints / Unit.maxSkillPoints, 6, 0x2060e0);
        if (bossHpShown > 0) {
            // A vertical bar of 154 pixels filled up from y 158; HP above the total draws as full,
            // and 150 of 300 fills 77 pixels from y 81.
            int height = 154 * Math.min(bossHpShown, bossHpTotal) / bossHpTotal;
            Painter.fillRect(g, 166, 4, 6, 154, 0x404040);
            Painter.fillRect(g, 166, 158 - height, 6, height, 0xe0a020);
        }
        markAllDirty();
    }

    void playIntro(int n) {
        // Clearing ready stops keyPressed from acting on the map during the story; the earlier
        // value is put back afterwards.
        boolean wasReady = ready;
        ready = false;
        // Map sprites are released for the story and loaded again before the view is redrawn.
        MapRenderer.releaseSprites();
        showText(readText("/story" + n + ".txt"), true);
        MapRenderer.loadSprites();
        MapRenderer.markDirty();
        updateHealthDisplay();
        ready = wasReady;
    }

    /**
     * Types the text out in a box under the view (or on the whole screen for a story), then
     * scrolls it a line a key; one more key closes it.
     */
    private void showText(String text, boolean story) {
        Graphics g = bufferGraphics;
        int lines = story ? 8 : 2;
        // A story uses eight lines of 160 pixels from (8,8) on a black screen, a box two lines of
        // 150 pixels from (6,106); the result says whether text is left after the first page.
        boolean more = Painter.layoutText(text, story ? 8 : 6, story ? 8 : 106, story ? 160 : 150, lines);
        drawTextBox(story);
        // Cleared so that an earlier key does not skip the typing.
        key = 0;
        for (int hit; (hit = Painter.nextCharHit()) != -1;) {
            Painter.drawNextChar(g);
            // Each character's rectangle comes packed in one int, read as x, y, width and height
            // by the four byte getters.
            addDirtyRect(Utils.getAlpha(hit), Utils.getRed(hit), Utils.getGreen(hit), Utils.getBlue(hit));
            repaintDirty();
            // Once any key is pressed, the rest of the text appears without the 40 ms delay.
            if (key == 0) {
                sleep(40);
            }
        }
        // waitKey clears the key first, so the key that sped up the typing does not also close the
        // box.
        waitKey();
        while (more) {
            drawTextBox(story);
            more = Painter.drawLayout(g);
            markAllDirty();
            repaintDirty();
            waitKey();
        }
        markAllDirty();
    }

    private void drawTextBox(boolean story) {
        if (story) {
            Painter.fillRect(bufferGraphics, 0, 0, screenWidth, screenHeight, 0);
        } else {
            Painter.drawEmptyBevel(bufferGraphics, 0, 100, viewWidth, 62, 0xffffff, 0x000080);
        }
        markAllDirty();
        repaintDirty();
    }

    private void showMessage(String text) {
        Painter.drawDialog(bufferGraphics, text, 8, 48, 160, 70);
        markAllDirty();
        repaintDirty();
        waitKey();
        // Marking the map dirty after the key makes the next drawUpdate repaint the view over the
        // dialog.
        MapRenderer.markDirty();
    }

    private int waitKey() {
        key = 0;
        while (key == 0) {
            // Polls every 30 ms; keyPressed on the event thread sets key.
            sleep(30);
        }
        return key;
    }

    private void waitForActors() {
        // Draws a frame after each updateActors call that returns true; the last drawUpdate shows
        // where the actors stopped.
        while (MapRenderer.updateActors()) {
            drawUpdate();
            sleep(FRAME_MILLIS);
        }
        drawUpdate();
    }

    boolean isCombinable(int kind, int rank) {
        // Adds the stone to the next free slot when one is left; false only when all eight are
        // used.
        if (stoneCount == stones.length) {
            return false;
        }
        stones[stoneCount++] = new MagicStone(kind, rank);
        return true;
    }

    /**
     * The bag: left and right pick a slot, up and down switch between stones and items, fire
     * equips a stone or uses an item, the right soft key marks a stone and combines it with the
     * next one marked, the left soft key closes. With a waiting stone (state 58) fire puts it in
     * place of the picked stone and the left soft key leaves it.
     */
    private void showBag(MagicStone waiting) {
        // The bag covers the screen, so map sprites are released until it closes.
        MapRenderer.releaseSprites();
        int row = 0;
        int slot = 0;
        int marked = -1;
        while (true) {
            drawBag(row, slot, marked, waiting);
            int pressed = waitKey();
            int direction = toDirection(pressed);
            // Soft keys give direction -2, so they reach only their own branches.
            if (pressed == FullCanvas.KEY_SOFTKEY1) {
                break;
            } else if (direction == 2 || direction == 6) {
                // Left adds 7 to step back with wrap: slot 0 goes to 7, and right from 7 goes to
                // 0.
                slot = (slot + (direction == 2 ? 7 : 1)) % 8;
            } else if ((direction == 0 || direction == 4) && waiting == null) {
                row ^= 1;
            } else if (direction == -1 && waiting != null) {
                // Replacing the equipped stone equips the new one in its place.
                if (stones[slot] == Unit.stone) {
                    Unit.setMagicStone(waiting);
                }
                stones[slot] = waiting;
                break;
            } else if (direction == -1 && row == 0 && stones[slot] != null) {
                Unit.setMagicStone(stones[slot]);
            } else if (direction == -1 && row == 1 && items[slot] != null) {
                useItem(slot);
            } else if (pressed == FullCanvas.KEY_SOFTKEY2 && row == 0 && waiting == null && stones[slot] != null) {
                // A first press marks the slot, a second on the same slot unmarks it, and one on
                // another slot combines the two: marked 1, then slot 2, calls combineStones(1, 2).
                if (marked == -1 || marked == slot) {
                    marked = marked == slot ? -1 : slot;
                } else {
                    combineStones(marked, slot);
                    marked = -1;
                }
            }
        }
        MapRenderer.loadSprites();
        MapRenderer.markDirty();
        updateHealthDisplay();
    }

    private void useItem(int slot) {
        Unit player = Unit.currentPlayer;
        // Kind 0 restores HP and any other kind SP, each capped at its maximum.
        if (items[slot].kind == 0) {
            player.health = Math.min(player.maxHealth, player.health + items[slot].getValue());
        } else {
            Unit.skillPoints = Math.min(Unit.maxSkillPoints, Unit.skillPoints + items[slot].getValue());
        }
        // Later items move down one place so items stays packed: with three items, using slot 0
        // moves items 1 and 2 to 0 and 1 and clears 2.
        for (int k = slot; k < itemCount - 1; k++) {
            items[k] = items[k + 1];
        }
        items[--itemCount] = null;
    }

    private void combineStones(int first, int second) {
        MagicStone a = stones[first];
        MagicStone b = stones[second];
        // A non-null result is the message to show, and no stone changes.
        String error = MagicStone.checkCombineError(a, b);
        if (error != null) {
            showMessage(error);
            return;
        }
        MagicStone result = MagicStone.combine(a, b);
        // If either input was equipped, the result is equipped in its place.
        if (Unit.stone == a || Unit.stone == b) {
            Unit.setMagicStone(result);
        }
        stones[first] = result;
        // The result stays in the first slot and the second is removed by shifting the rest down,
        // so stoneCount drops by one.
        for (int k = second; k < stoneCount - 1; k++) {
            stones[k] = stones[k + 1];
        }
        stones[--stoneCount] = null;
    }

    private void drawBag(int row, int slot, int marked, MagicStone waiting) {
        Graphics g = bufferGraphics;
        Unit player = Unit.currentPlayer;
        Painter.fillRect(g, 0, 0, screenWidth, screenHeight, 0);
        Painter.drawString(g, "魔石", 4, 2, 0, 0xffffff);
        Painter.drawString(g, "道具", 4, 42, 0, 0xffffff);
        for (int i = 0; i < 8; i++) {
            int x = 4 + i * 21;
            // The equipped stone's frame is yellow, the marked one cyan and the others grey.
            int color = stones[i] != null && stones[i] == Unit.stone ? 0xffff00 : i == marked ? 0x00ffff : 0x606060;
            Painter.showFrameRect(g, x, 20, 18, 18, color);
            Painter.showFrameRect(g, x, 60, 18, 18, 0x606060);
            if (stones[i] != null) {
                stones[i].drawIcon(g, x, 20);
            }
            if (items[i] != null) {
                items[i].drawIcon(g, x, 60);
            }
        }
        // The cursor frame is 2 pixels larger on each side than the 18-pixel slot at x 4 +
        // slot*21.
        Painter.showFrameRect(g, 2 + slot * 21, row == 0 ? 18 : 58, 22, 22, 0xffffff);
        // A waiting stone is described instead of the cursor's slot, prefixed as found.
        Item shown = waiting != null ? waiting : row == 0 ? stones[slot] : items[slot];
        if (shown != null) {
            shown.drawIcon(g, 4, 82);
            Painter.drawString(g, (waiting != null ? "拾到 " : "") + shown.getSummary(), 26, 84, 0, 0xffffff);
            Painter.drawWrapped(g, shown.getDetailText(), 4, 104, 168, 0xc0c0c0);
        }
        Painter.drawString(g, "HP " + player.health + "/" + player.maxHealth + "  SP " + Unit.skillPoints + "/"
                + Unit.maxSkillPoints, 4, 144, 0, 0xffffff);
        Painter.drawString(g, "金钱 " + Unit.money, 4, 160, 0, 0xffff00);
        markAllDirty();
        repaintDirty();
    }

    /**
     * Composes one frame: the map under what moved, the units (which hold map pixels) shifted into
     * the view, the overlays and the slash trail, then shows the dirty part of the screen.
     */
    void drawUpdate() {
        Graphics g = bufferGraphics;
        MapRenderer.redraw(g);
        // Offset from map pixels to screen pixels, applied by translate so that units and overlays
        // paint in map coordinates.
        int dx = MapRenderer.screenX - MapRenderer.pixelX;
        int dy = MapRenderer.screenY - MapRenderer.pixelY;
        // The clip keeps units from drawing outside the 162x162 view.
        g.setClip(MapRenderer.screenX, MapRenderer.screenY, viewWidth, viewHeight);
        g.translate(dx, dy);
        // Insertion sort by layer; it keeps equal layers in their order and costs little when the
        // list is still sorted from the last frame.
        for (int i = 1; i < drawableCount; i++) {
            Drawable drawable = drawables[i];
            int k = i;
            for (; k > 0 && drawables[k - 1].getLayer() > drawable.getLayer(); k--) {
                drawables[k] = drawables[k - 1];
            }
            drawables[k] = drawable;
        }
        for (int i = 0; i < drawableCount; i++) {
            if (drawables[i].isVisible()) {
                drawables[i].paint(g);
            }
        }
        for (int i = 0; i < overlayCount; i++) {
            if (overlays[i].isVisible()) {
                overlays[i].paint(g);
            }
        }
        if (trailShown) {
            Unit.currentPlayer.renderTail(g);
        }
        // Translate and clip are undone before showing, so later drawing such as the bars uses
        // screen coordinates over the whole screen.
        g.translate(-dx, -dy);
        g.setClip(0, 0, screenWidth, screenHeight);
        repaintDirty();
    }

    protected void paint(Graphics g) {
        // A screen larger than the buffer is cleared to black before the buffer is drawn at its
        // top left.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Direction 0..7 of a key (Unit.directionOffset), -1 for fire, -2 for any other key.
     */
    private int toDirection(int keyCode) {
        // Keypad keys map through KEYPAD: KEY_NUM8 is index 7, direction 0, the same as DOWN
        // below.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return KEYPAD[keyCode - KEY_NUM1];
        }
        // Checked before getGameAction so that soft keys never count as a move or as fire.
        if (keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY2) {
            return -2;
        }
        switch (getGameAction(keyCode)) {
        case DOWN:
            return 0;
        case LEFT:
            return 2;
        case UP:
            return 4;
        case RIGHT:
            return 6;
        case FIRE:
            return -1;
        default:
            return -2;
        }
    }

    protected void keyPressed(int keyCode) {
        // Stored in every state for waitKey and showText; the rest acts only during play with no
        // script pending.
        key = keyCode;
        if (state != PLAY || !ready) {
            return;
        }
        int direction = toDirection(keyCode);
        // Fire (-1) pushes but is not remembered as held, so only a direction release sets
        // released.
        if (direction != -2) {
            if (direction != -1) {
                heldKey = keyCode;
            }
            Unit.currentPlayer.push(direction);
        } else if ((keyCode == FullCanvas.KEY_SOFTKEY1 || keyCode == FullCanvas.KEY_SOFTKEY2) && nextState == -1) {
            nextState = BAG;
        }
    }

    protected void keyReleased(int keyCode) {
        // Releases of other keys are ignored, such as fire or an older direction after a newer one
        // was pressed.
        if (keyCode == heldKey) {
            heldKey = 0;
            released = true;
        }
    }
}
