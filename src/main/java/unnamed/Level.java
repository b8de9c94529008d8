/*
 * Loads one level from a resource file into per-cell grids and a table of items, then runs that
 * level's per-update logic. load reads the file in a fixed order: name, mode, size, ground codes,
 * platforms, extra types, two tile slots per cell, start position, a block whose layout depends on
 * mode, and finally extra items. Items live in a Hashtable keyed by column | row << 8, which
 * getItemAt, clearItem and removeDead rebuild from pixel positions. Each update call ticks active
 * blocks, updates hydrant markers, applies a pending reset, drops changed items, then runs the
 * check for the current mode. The static scrollLimit, halfRows and stepRows are shared by every
 * Level and are overwritten on each load or setDifficulty call.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Grid of 29-pixel cells, cols by rows, with two tile slots per cell at x offsets 7 and 21. mode 0
 * uses the item count, mode 1 the sprinkler, pipe and wheel, and mode 2 the scrolling rows.
 */
public final class Level
{
    /**
     * Fixed-point scroll step, 29/100 by default and 29/80 or 29/60 after setDifficulty. load
     * copies it into scrollStep, so a change only reaches levels loaded afterwards.
     */
    public static int scrollLimit;
    
    /**
     * When true, the next removeDead scans every item for its changed flag, then clears this flag.
     */
    static boolean dirty;
    
    byte cols;
    
    byte rows;
    
    byte mode;
    
    /**
     * One ground code per cell, indexed col + row * cols, mapped to a terrain class by getTypeAt.
     */
    byte[] groundMap;
    
    /**
     * One entry per cell, indexed col + row * cols; null where the file byte was outside 0 to 26.
     */
    Platform[] platforms;
    
    /**
     * Two slots per cell, indexed half + col * 2 + row * cols * 2, with half 0 at x offset 7 and
     * half 1 at offset 21; null where the file byte was outside 0 to 2.
     */
    Block[] tiles;
    
    /**
     * One per cell, holding the file value when it is 0 to 12 and -1 otherwise.
     */
    byte[] extraTypes;
    
    /**
     * Two bytes read after the tiles; element 1 is compared with switchPos[1] in mode 2 to pick
     * the scroll direction.
     */
    byte[] startPos;
    
    /**
     * Maps Integer(col | row << 8) to WorldItem, so a cell holds at most one item and a later put
     * at the same cell replaces the earlier one.
     */
    Hashtable items;
    
    byte itemCount;
    
    /**
     * Number of randomly placed items, chosen from linkSlots candidate cells stored in the file.
     */
    byte linkCount;
    
    byte linkSlots;
    
    /**
     * itemCount + linkCount; checkWin ends the level once count equals it.
     */
    private byte maxCount;
    
    /**
     * Incremented by countRescue in mode 0 only.
     */
    private byte count;
    
    byte[] sprinklerPos;
    
    byte[] pipePos;
    
    byte[] wheelPos;
    
    /**
     * Shown by getStatusText as partCount/2, which also clamps it to 2.
     */
    public byte partCount;
    
    byte[] switchPos;
    
    /**
     * Fixed point; its pixel value divided by 29 is the row reached by the scroll. It starts one
     * row above the grid or below it.
     */
    int scrollY;
    
    int scrollStep;
    
    /**
     * 1 makes scrollY grow by scrollStep each update, 0 makes it shrink.
     */
    byte scrollDir;
    
    /**
     * Last row handled by scrollLevel, so a row triggers only when the scroll first reaches it.
     */
    byte lastRow;
    
    /**
     * Millisecond deadline that checkTimer compares with System.currentTimeMillis; set only by
     * extinguishAll.
     */
    private long timeoutAt;
    
    private boolean timerRunning;
    
    private int levelIndex;
    
    /**
     * Blocks ticked by update until their tick returns false; addActive keeps it free of
     * duplicates.
     */
    private Vector activeTiles;
    
    /**
     * Hydrant markers created by addMarker and updated on every update call.
     */
    public Vector markers;
    
    /**
     * When set, the next update runs extinguishAll and then clears it.
     */
    public boolean pendingReset;
    
    /**
     * rows >> 1, the floor count shown in mode 2; stepRows is a third of it, so 12 rows give 6 and
     * 2.
     */
    static int halfRows;
    
    static int stepRows;
    
    static
    {
        Level.scrollLimit=MathUtil.divide(MathUtil.toFixed(29),MathUtil.toFixed(100));
        Level.dirty=false;
    }
    
    public Level(final int level) {
        // Must exist before load runs, since load registers blocks of state 2 through addActive.
        this.activeTiles = new Vector(24);
        this.markers = new Vector();
        this.pendingReset = false;
        this.levelIndex = level;
        this.load(this.levelIndex);
        // Cleared after load so the timer only starts when extinguishAll runs.
        this.timeoutAt = 0L;
        this.timerRunning = false;
    }
    
    private void load(final int level) {
        // Level 0 picks a tutorial file by Mid.game.tutorialIndex; every other level reads the
        // numbered map file.
        final String path = (level == 0) ? ("/Tutorial" + Mid.game.tutorialIndex + ".dat") : ("/map" + level + ".dat");
        try {
            DataInputStream dataInputStream = new DataInputStream(Mid.game.getClass().getResourceAsStream(path));
            // The length byte is cast to byte, so a value of 128 or more becomes negative and no
            // name characters are read.
            final int nameLength = (byte) dataInputStream.read();
            String name = "";
            for (int j = 0; j < nameLength; ++j) {
                name += (char)dataInputStream.read();
            }
            this.mode = (byte)dataInputStream.read();
            this.cols = (byte)dataInputStream.read();
            this.rows = (byte)dataInputStream.read();
            // All per-cell arrays are sized from cols and rows, so these two bytes fix how many
            // bytes every grid section below consumes.
            this.groundMap = new byte[this.cols * this.rows];
            for (int j = 0; j < this.groundMap.length; ++j) {
                this.groundMap[j] = (byte)dataInputStream.read();
            }
            this.platforms = new Platform[this.cols * this.rows];
            for (int j = 0; j < this.platforms.length; ++j) {
                byte type;
                // posY is the bottom edge of the cell: with cols 12, j 27 lies in column 3 of row
                // 2 and gives a platform at (87, 87).
                this.platforms[j] = (((type = (byte)dataInputStream.read()) >= 0 && type < 27) ? new Platform(type, j % this.cols * 29, (j / this.cols + 1) * 29) : null);
            }
            this.extraTypes = new byte[this.cols * this.rows];
            for (int j = 0; j < this.extraTypes.length; ++j) {
                byte type;
                this.extraTypes[j] = (((type = (byte)dataInputStream.read()) >= 0 && type < 13) ? type : -1);
            }
            this.tiles = new Block[this.cols * this.rows * 2];
            for (int j = 0; j < this.tiles.length; ++j) {
                byte type;
                if ((type = (byte)dataInputStream.read()) >= 0 && type < 3) {
                    // halfX is the x offset of the half within the cell. Example with cols 12 and j
                    // 27: row 1, column 1, halfX 21, giving a block at (50, 58).
                    final int row = j / (this.cols << 1);
                    final int column = j % (this.cols << 1) >> 1;
                    final int halfX = (j % 2 == 0) ? 7 : 21;
                    byte col = 0;
                    byte state = 0;
                    // Types 0 and 1 take state j % 3 and type 2 takes colour and state j % 6, so
                    // the starting states vary with the slot index.
                    switch (type) {
                        case 0: {
                            col = 0;
                            state = (byte)(j % 3);
                            break;
                        }
                        case 1: {
                            col = 0;
                            state = (byte)(j % 3);
                            break;
                        }
                        case 2: {
                            col = (byte)(j % 6);
                            state = (byte)(j % 6);
                            break;
                        }
                    }
                    final Block block;
                    // Only a block whose state is 2 after construction is registered as active, so
                    // update ticks it from the start.
                    if ((block = new Block(column * 29 + halfX, (row + 1) * 29, type, col, state)).state == 2) {
                        this.addActive(block);
                    }
                    this.tiles[j] = block;
                }
                else {
                    this.tiles[j] = null;
                }
            }
            this.startPos = new byte[] { (byte)dataInputStream.read(), (byte)dataInputStream.read() };
            this.items = new Hashtable();
            // Each mode reads a different number of bytes here, so mode must match the file layout
            // or every later read is misaligned; other mode values read nothing.
            switch (this.mode) {
                case 2: {
                    this.switchPos = new byte[] { (byte)dataInputStream.read(), (byte)dataInputStream.read() };
                    // A start row above the switch row scrolls downward from scrollY = -29 pixels;
                    // otherwise the scroll starts at (rows + 2) * 29 and moves up. lastRow 0 means
                    // row 0 never triggers while scrolling down, while lastRow = rows lets every
                    // real row trigger while scrolling up.
                    if (this.startPos[1] < this.switchPos[1]) {
                        this.scrollDir = 1;
                        this.scrollY = MathUtil.toFixed(-29);
                        this.lastRow = 0;
                    }
                    else {
                        this.scrollDir = 0;
                        this.scrollY = MathUtil.toFixed((this.rows + 2) * 29);
                        this.lastRow = this.rows;
                    }
                    this.scrollStep = Level.scrollLimit;
                    break;
                }
                case 0: {
                    this.itemCount = (byte)dataInputStream.read();
                    this.linkCount = (byte)dataInputStream.read();
                    this.linkSlots = (byte)dataInputStream.read();
                    for (int i2 = 0; i2 < this.itemCount; ++i2) {
                        final byte x = (byte)dataInputStream.read();
                        final byte y = (byte)dataInputStream.read();
                        final byte color = (byte)dataInputStream.read();
                        byte itemType = 0;
                        // Colour 1 gives type 1, colour 0 type 0, and any other value type 2.
                        switch (color) {
                            case 1: {
                                itemType = 1;
                                break;
                            }
                            case 0: {
                                itemType = 0;
                                break;
                            }
                            default:
                                itemType = 2;
                                break;
                        }
                        // Items sit at the cell's horizontal centre and 4 pixels above its bottom:
                        // cell (3, 2) gives (101, 83).
                        final WorldItem item = new WorldItem(itemType, x * 29 + 14, (y + 1) * 29 - 4);
                        // Cell (3, 2) gives key 3 | 2 << 8 = 515.
                        this.items.put(new Integer(x | y << 8), item);
                    }
                    if (this.linkCount > 0) {
                        final byte[] selection = new byte[this.linkCount];
                        for (int i2 = 0; i2 < this.linkCount; ++i2) {
                            selection[i2] = -1;
                        }
                        // Draws linkCount indices with MathUtil.randomBelow(linkSlots); a repeated
                        // index decrements i2, so that slot is drawn again and selection ends with
                        // distinct values.
                        for (int i2 = 0; i2 < this.linkCount; ++i2) {
                            final byte selIndex = (byte)MathUtil.randomBelow(this.linkSlots);
                            boolean alreadyChosen = false;
                            for (int j2 = 0; j2 < i2; ++j2) {
                                if (selIndex == selection[j2]) {
                                    alreadyChosen = true;
                                    break;
                                }
                            }
                            if (alreadyChosen) {
                                --i2;
                            }
                            else {
                                selection[i2] = selIndex;
                            }
                        }
                        // Every candidate position is read, including those not selected, so the
                        // stream stays aligned for the extras section that follows.
                        final byte[] linkPositions = new byte[this.linkSlots << 1];
                        for (int j3 = 0; j3 < this.linkSlots; ++j3) {
                            linkPositions[j3 << 1] = (byte)dataInputStream.read();
                            linkPositions[(j3 << 1) + 1] = (byte)dataInputStream.read();
                        }
                        for (int j3 = 0; j3 < selection.length; ++j3) {
                            final byte linkX = linkPositions[selection[j3] << 1];
                            final byte linkY = linkPositions[(selection[j3] << 1) + 1];
                            // Each linked item gets a random type mapped as for fixed items; put
                            // replaces any item already keyed at that cell.
                            final byte itemType2 = (byte)MathUtil.randomBelow(3);
                            byte linkColor = 0;
                            switch (itemType2) {
                                case 1: {
                                    linkColor = 1;
                                    break;
                                }
                                case 0: {
                                    linkColor = 0;
                                    break;
                                }
                                default:
                                    linkColor = 2;
                                    break;
                            }
                            final WorldItem linkItem = new WorldItem(linkColor, linkX * 29 + 14, (linkY + 1) * 29 - 4);
                            this.items.put(new Integer(linkX | linkY << 8), linkItem);
                        }
                    }
                    this.maxCount = (byte)(this.itemCount + this.linkCount);
                    this.count = 0;
                    break;
                }
                case 1: {
                    // Mode 1 reads three cell positions in a fixed order (sprinkler, pipe, wheel)
                    // and places one item at each.
                    this.sprinklerPos = new byte[] { (byte)dataInputStream.read(), (byte)dataInputStream.read() };
                    final WorldItem sprinkler = new WorldItem(WorldItem.SPRINKLER, this.sprinklerPos[0] * 29 + 14, (this.sprinklerPos[1] + 1) * 29 - 4);
                    this.items.put(new Integer(this.sprinklerPos[0] | this.sprinklerPos[1] << 8), sprinkler);
                    this.pipePos = new byte[] { (byte)dataInputStream.read(), (byte)dataInputStream.read() };
                    final WorldItem pipe = new WorldItem(WorldItem.PIPE, this.pipePos[0] * 29 + 14, (this.pipePos[1] + 1) * 29 - 4);
                    this.items.put(new Integer(this.pipePos[0] | this.pipePos[1] << 8), pipe);
                    this.wheelPos = new byte[] { (byte)dataInputStream.read(), (byte)dataInputStream.read() };
                    final WorldItem wheel = new WorldItem(WorldItem.WHEEL, this.wheelPos[0] * 29 + 14, (this.wheelPos[1] + 1) * 29 - 4);
                    this.items.put(new Integer(this.wheelPos[0] | this.wheelPos[1] << 8), wheel);
                    this.partCount = 0;
                    break;
                }
            }
            // Extras are read as count followed by x, y, code triples; codes 0 to 3 pick a named
            // type and any other code gives HOSE. They are put last, so an extra replaces any mode
            // item at the same cell.
            final byte extraCount = (byte)dataInputStream.read();
            for (int n = 0; n < extraCount; ++n) {
                final byte x2 = (byte)dataInputStream.read();
                final byte y2 = (byte)dataInputStream.read();
                final byte code = (byte)dataInputStream.read();
                byte extraType = 0;
                switch (code) {
                    case 0: {
                        extraType = WorldItem.SPARE_HYDRANTS;
                        break;
                    }
                    case 1: {
                        extraType = WorldItem.SHIELD;
                        break;
                    }
                    case 2: {
                        extraType = WorldItem.ICE;
                        break;
                    }
                    case 3: {
                        extraType = WorldItem.VALVE;
                        break;
                    }
                    default: {
                        extraType = WorldItem.HOSE;
                        break;
                    }
                }
                final WorldItem extraItem = new WorldItem(extraType, x2 * 29 + 14, (y2 + 1) * 29 - 4);
                this.items.put(new Integer(x2 | y2 << 8), extraItem);
            }
            dataInputStream.close();
        }
        catch (Throwable t) {
            // Any failure while reading aborts the game.
            Mid.game.abort();
        }
        // Runs even after a failed read, using whatever rows holds at that point.
        Level.halfRows = this.rows >> 1;
        Level.stepRows = Level.halfRows / 3;
    }
    
    /**
     * Bytes other than 0, 1 and 2 leave scrollLimit unchanged. With step 29/100 the scroll crosses
     * one 29-pixel row every 100 updates, and with the other levels every 80 or 60.
     */
    public static void setDifficulty(final byte level) {
        switch (level) {
            case 0: {
                Level.scrollLimit = MathUtil.divide(MathUtil.toFixed(29), MathUtil.toFixed(100));
                break;
            }
            case 1: {
                Level.scrollLimit = MathUtil.divide(MathUtil.toFixed(29), MathUtil.toFixed(80));
                break;
            }
            case 2: {
                Level.scrollLimit = MathUtil.divide(MathUtil.toFixed(29), MathUtil.toFixed(60));
                break;
            }
        }
    }
    
    /**
     * After this, methods that index tiles, platforms or groundMap fail on the null arrays; inside
     * update that failure is swallowed by its catch.
     */
    public final void unload() {
        this.tiles = null;
        this.platforms = null;
        this.groundMap = null;
        System.gc();
    }
    
    public final void update() {
        try {
            // Removing at i and then decrementing i keeps the element that shifts down into slot i
            // from being skipped.
            for (int i = 0; i < this.activeTiles.size(); ++i) {
                final Block tile = (Block)this.activeTiles.elementAt(i);
                if (!tile.tick()) {
                    this.activeTiles.removeElementAt(i--);
                }
            }
            for (int i = 0; i < this.markers.size(); ++i) {
                ((Hydrant)this.markers.elementAt(i)).update();
            }
            // The reset runs before the mode check, so the timer that extinguishAll starts is
            // already running when checkTimer runs in the same update.
            if (this.pendingReset) {
                this.extinguishAll();
                this.pendingReset = false;
            }
            // Runs before the mode checks, so items marked changed during this update are gone
            // before any win or timer test.
            this.removeDead();
            if (this.mode == 2) {
                this.scrollLevel();
            }
            else if (this.mode == 1) {
                this.checkTimer();
            }
            else if (this.mode == 0) {
                this.checkWin();
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Level 0 scrolls only at tutorial index 4. scrollY is fixed point, and its pixel value
     * divided by 29 is the row reached. lastRow makes each row trigger only once per crossing.
     */
    private void scrollLevel() {
        if (this.levelIndex == 0 && Mid.game.tutorialIndex != 4) {
            return;
        }
        switch (this.scrollDir) {
            case 0: {
                this.scrollY -= this.scrollStep;
                break;
            }
            case 1: {
                this.scrollY += this.scrollStep;
                break;
            }
        }
        final byte row;
        // A row counts only when it lies inside the grid and differs from lastRow.
        if ((row = (byte)(MathUtil.toPixel(this.scrollY) / 29)) >= 0 && row < this.rows && row != this.lastRow) {
            // Odd rows: for every platform except types 4, 16 and 18, both halves of the cell get
            // a state 0 block. An empty slot gets a new one, and an existing tile not yet in state
            // 0 is reset with nextState 3 and a zero timer. Both kinds are activated.
            if (row % 2 == 1) {
                for (byte j = 0; j < this.cols; ++j) {
                    final Platform p;
                    if ((p = this.platforms[j + row * this.cols]) != null) {
                        switch (p.type) {
                            case 4:
                            case 16:
                            case 18: {
                                continue;
                            }
                            default: {
                                for (byte i = 0; i < 2; ++i) {
                                    final Block tile;
                                    if ((tile = this.tiles[j * 2 + i + row * this.cols * 2]) == null) {
                                        // Uses the same half offsets as load: column 2, half 1 of
                                        // row 3 gives a block at (79, 116).
                                        final Block block = new Block(j * 29 + ((i % 2 == 0) ? 7 : 21), (row + 1) * 29, (byte)0, (byte)3, j % 2);
                                        this.tiles[j * 2 + i + row * this.cols * 2] = block;
                                        this.addActive(block);
                                    }
                                    else {
                                        if (tile.state == 0) {
                                            continue;
                                        }
                                        tile.state = 0;
                                        tile.nextState = 3;
                                        tile.stateTimer = 0;
                                        this.addActive(tile);
                                    }
                                }
                                continue;
                            }
                        }
                    }
                }
            }
            else {
                // Even rows: only moving platforms get new blocks, and only in empty slots. Type 5
                // fills half 1, type 7 half 0, and type 6 both.
                for (byte j = 0; j < this.cols; ++j) {
                    Platform p;
                    if ((p = this.platforms[j + row * this.cols]) != null && p.isMovingPlatform()) {
                        int k = 0;
                        int l = 0;
                        switch (p.type) {
                            case 5: {
                                k = 1;
                                l = 2;
                                break;
                            }
                            case 6: {
                                k = 0;
                                l = 2;
                                break;
                            }
                            case 7: {
                                k = 0;
                                l = 1;
                                break;
                            }
                        }
                        for (int i = k; i < l; ++i) {
                            final Block tile;
                            if ((tile = this.tiles[j * 2 + i + row * this.cols * 2]) == null) {
                                final Block block = new Block(j * 29 + ((i % 2 == 0) ? 7 : 21), (row + 1) * 29, (byte)0, (byte)3, j % 2);
                                this.tiles[j * 2 + i + row * this.cols * 2] = block;
                                this.addActive(block);
                            }
                        }
                    }
                }
            }
            this.lastRow = row;
        }
    }
    
    /**
     * Does nothing until extinguishAll has set timerRunning.
     */
    private void checkTimer() {
        if (this.timerRunning && System.currentTimeMillis() > this.timeoutAt) {
            // A timed level ends only if it is not already done; an untimed one ends with the
            // time-up message.
            if (Mid.game.isTimedLevel()) {
                if (!Mid.game.isLevelDone()) {
                    Mid.game.setGameOver(true);
                }
            }
            else {
                Mid.game.setGameOver(true);
                MathUtil.board.showMessage(Mid.game.msgTimeUp);
            }
        }
    }
    
    /**
     * The key is rebuilt from the item's pixel position. The +14 and -4 used at placement keep the
     * point inside its cell, so (101, 83) gives back key 515 as long as the item keeps those
     * coordinates.
     */
    public final void removeDead() {
        if (Level.dirty) {
            final Enumeration e = this.items.elements();
            while (e.hasMoreElements()) {
                final WorldItem item;
                if ((item = (WorldItem)e.nextElement()).changed) {
                    this.items.remove(new Integer(item.x / 29 | item.y / 29 << 8));
                }
            }
            Level.dirty = false;
        }
    }
    
    private void checkWin() {
        // A level with no fixed or linked items has maxCount 0, so this succeeds on the first
        // update.
        if (this.count == this.maxCount) {
            if (Mid.game.isTimedLevel()) {
                if (!Mid.game.isLevelDone()) {
                    Mid.game.setGameOver(true);
                }
            }
            else {
                MathUtil.board.showMessage(Mid.game.msgAllSaved);
                Mid.game.setGameOver(true);
            }
        }
    }
    
    /**
     * Tiles in state 0 stop burning, tiles in state 1 are set to go to state 1 next, and any other
     * tile is forced into state 1 with a timer of 3. The deadline is set only when some tile is in
     * state 0; otherwise timeoutAt keeps its earlier value (0 at first), so checkTimer ends the
     * level on its next check.
     */
    private void extinguishAll() {
        this.timerRunning = true;
        for (int i = 0; i < this.tiles.length; ++i) {
            Block tile;
            if ((tile = this.tiles[i]) != null) {
                if (tile.state == 0) {
                    tile.setBurning(false);
                    // 4 * 40 steps of Block.stepTime: a step of 50 ms would give a deadline 8000
                    // ms ahead.
                    this.timeoutAt = System.currentTimeMillis() + 4 * Block.stepTime * 40;
                }
                else if (tile.state == 1) {
                    tile.nextState = 1;
                }
                else {
                    tile.nextState = 1;
                    tile.state = 1;
                    tile.stateTimer = 3;
                }
            }
        }
    }
    
    /**
     * Converts pixels to a cell and returns null outside the grid. Java division truncates toward
     * zero, so x from -28 to -1 still maps to column 0.
     */
    public final Platform getPlatformAt(final int x, final int y) {
        final int col = x / 29;
        final int row = y / 29;
        if (col < 0 || col >= this.cols) {
            return null;
        }
        if (row < 0 || row >= this.rows) {
            return null;
        }
        return this.platforms[col + row * this.cols];
    }
    
    public final Block getTileAt(final int x, final int y) {
        // Pixel offsets 0 to 14 within a cell select half 0 and 15 to 28 select half 1: x 50 gives
        // column 1, offset 21, so slot 3.
        int col = x / 29 << 1;
        if (x % 29 > 14) {
            ++col;
        }
        final int row = y / 29;
        if (col < 0 || col >= this.cols << 1) {
            return null;
        }
        if (row < 0 || row >= this.rows) {
            return null;
        }
        return this.tiles[col + row * this.cols * 2];
    }
    
    /**
     * Uses the same key as load; a point with no item in its cell returns null.
     */
    public final WorldItem getItemAt(final int x, final int y) {
        final int col = x / 29;
        final int row = y / 29;
        // items are keyed by column in the low byte and row above it
        return (WorldItem)this.items.get(new Integer(col | row << 8));
    }
    
    /**
     * There is no bounds check, so a point outside the grid throws. Ground codes 7, 9 and 11 give
     * 2, codes 13, 15 and 17 give 1, and anything else gives 0.
     */
    public final byte getTypeAt(final int x, final int y) {
        final int col = x / 29;
        final int row = y / 29;
        switch (this.groundMap[col + row * this.cols]) {
            case 7:
            case 9:
            case 11: {
                return 2;
            }
            case 13:
            case 15:
            case 17: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Only mode 0 counts rescues; the redraw flag makes the board refresh the status text.
     */
    public final void countRescue() {
        if (this.mode != 0) {
            return;
        }
        ++this.count;
        MathUtil.board.needsRedraw = true;
    }
    
    public final String getStatusText() {
        switch (this.mode) {
            case 0: {
                return this.count + "/" + this.maxCount + " " + Mid.game.textSaved;
            }
            case 1: {
                // Clamps the stored partCount to 2, so reading the status also changes partCount.
                if (this.partCount > 2) {
                    this.partCount = 2;
                }
                return this.partCount + "/" + 2 + " " + Mid.game.textParts;
            }
            case 2: {
                // The avatar's row index is shown against halfRows, the floor count set at load.
                return Mid.game.textFloor + " " + MathUtil.avatar.getRowIndex() + "/" + Level.halfRows;
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Removes the item under the avatar.
     */
    public final void clearItem() {
        this.items.remove(new Integer(MathUtil.toPixel(MathUtil.avatar.posX) / 29 | MathUtil.toPixel(MathUtil.avatar.posY) / 29 << 8));
    }
    
    /**
     * Calls pauseGame only when the current level is timed.
     */
    public static void pauseIfPlaying() {
        if (Mid.game.isTimedLevel()) {
            Mid.game.pauseGame();
        }
    }
    
    /**
     * Visits a 6-row band starting at row scrollIndex * 6 with a stride of 12 slots. That stride
     * equals the tiles row length cols * 2 only when cols is 6, and then col 0 to 11 covers both
     * halves of every cell. Burning tiles in the band are told to stay in state 1.
     */
    public final void refreshTiles() {
        for (int row = 0; row < 6; ++row) {
            for (int col = 0; col < 12; ++col) {
                Block tile;
                if ((tile = this.tiles[col + (MathUtil.board.scrollIndex * 6 + row) * 12]) != null && tile.state == 1) {
                    tile.nextState = 1;
                }
            }
        }
    }
    
    /**
     * The marker cell comes from the avatar's current pixel position, and each marker also
     * increments the game's hydrantCount.
     */
    public final void addMarker(final Avatar avatar) {
        final int rx = MathUtil.toPixel(avatar.posX);
        final int ry = MathUtil.toPixel(avatar.posY);
        // Example: a pixel position of (75, 100) gives marker cell (2, 3).
        final int col = rx / 29;
        final int row = ry / 29;
        final Hydrant hydrant = new Hydrant(col, row);
        this.markers.addElement(hydrant);
        Mid.game.hydrantCount++;
    }
    
    /**
     * The contains check makes repeated registration harmless; it is a linear search over the
     * active list.
     */
    public final void addActive(final Block tile) {
        if (!this.activeTiles.contains(tile)) {
            this.activeTiles.addElement(tile);
        }
    }
    
    /**
     * Rows are paired (0, 1), (2, 3) and so on. An odd row updates markers on it and on row - 1,
     * and an even row those on it and on row + 1. So row 3 and row 2 both update rows 2 and 3.
     */
    public final void updateMarkers(final int row) {
        for (int i = 0; i < this.markers.size(); ++i) {
            final Hydrant m = (Hydrant)this.markers.elementAt(i);
            if (row % 2 == 1) {
                if (m.row != row) {
                    if (m.row != row - 1) {
                        continue;
                    }
                }
                m.computeBounds();
            }
            else {
                if (m.row != row) {
                    if (m.row != row + 1) {
                        continue;
                    }
                }
                m.computeBounds();
            }
        }
    }
    
    /**
     * True if any marker's touchedCells contains the tile, using Vector.contains and therefore
     * equals.
     */
    public final boolean isMarked(final Block tile) {
        for (int i = 0; i < this.markers.size(); ++i) {
            final Hydrant m = (Hydrant)this.markers.elementAt(i);
            if (m.touchedCells.contains(tile)) {
                return true;
            }
        }
        return false;
    }
}
