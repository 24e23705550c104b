import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

public class TileMapRenderer
{
    /**
     * Pairs of 444 colours, each even entry followed by its replacement; loadLevel applies them to
     * zone 6's overlay palettes, replacing a value only by the first pair whose first entry
     * matches.
     */
    public static short tileRemapA[] =
    {
        0x442, 0x106,
        0x221, 0x004,
        0x110, 0x002,
        0x996, 0x63B
    };
    
    /**
     * Same (colour, replacement) pair layout as tileRemapA, applied by loadLevel to the tile
     * palettes of zones 7 and 8.
     */
    public static short tileRemapB[] =
    {
        0xFFF, 0xDC2,
        0xCCC, 0xCA2,
        0x999, 0xB72,
        0x444, 0x830,
        0x666, 0xA50
    };
    
    /**
     * Red-channel values ORed into zone 6 pixels, indexed by map row. The constructor leaves
     * entries 0 to 17 at zero, ramps 18 to 32 from 0x100 up to 0xF00, sets 33 back to zero and 34
     * to 0x100.
     */
    short edgeMask[] = new short[35];
    /**
     * Zone last passed to loadLevel; renderTile uses it to choose the overlay path (zones 1, 4, 6,
     * 9) or the tint path, and setOrigin rebuilds cellGrid from it.
     */
    static int zone;
    /**
     * Shorts per frameBuffer row: 152 (19 tiles of 8 pixels) for the scrolling ring buffer, or the
     * sprite width after drawLevelMap; fillBackdrop and setOrigin set it back to 152.
     */
    static int viewportStride = 152;
    /**
     * Map size in pixels, eight per tile; loadLevel recomputes both, and scrollRight and
     * scrollDown use them as their limits.
     */
    static int widthPx = 128, heightPx = 128;
    /**
     * Map size in tiles; loadLevel reads it in 2×2 blocks and doubles it, so after a load both are
     * even. tilesWide is also the row stride of tileMap.
     */
    static int tilesWide = widthPx / 8;
    static int tilesHigh = heightPx / 8;
    /**
     * Overlay tile numbers laid out two per row; loadLevel allocates 90 bytes but its loop writes
     * only the first 56 (28 rows), leaving the rest zero.
     */
    byte bgSecondIndex[] = null;
    /**
     * One start offset per pair of map columns, plus two; renderTile subtracts it from the map row
     * to decide where the overlay begins in that pair.
     */
    byte columnPhase[] = null;
    /**
     * Overlay tile pixels, 16 bytes per tile, in the same 2-bit packing as tilePixels.
     */
    byte topTilePixels[];
    /**
     * For each overlay tile, the row of patternTable that holds its colours.
     */
    byte patternIndex[];
    /**
     * Overlay colour rows read from "/h"; renderTile treats an entry of 0xFFF as see-through.
     */
    short patternTable[][];
    /**
     * One 16-bit colour per 2×2 tile block, indexed [block column][block row]; the nibbles, high
     * to low, are a green boost, red, green and blue. renderTile blends each block with its right
     * and lower neighbours, so the grid has one spare column and row.
     */
    short cellGrid[][] = null;
    /**
     * Two 8×8 per-pixel masks, each entry a grey whose three channels are 13 plus randomInt(3);
     * renderTile ANDs one of them into gradient pixels. They exist only outside zones 1, 4, 6 and
     * 9.
     */
    short shadeTable[][][];
    /**
     * Matching 8×8 greys of randomInt(3) per channel, ORed into gradient pixels after the AND
     * mask.
     */
    short tintTable[][][];
    /**
     * Static scratch grids reused by every renderTile call: rowBufA holds the tile's unpacked
     * palette indices, rowBufB a flipped copy of them and patternIdxBuf the overlay indices. Their
     * contents last only until the next call.
     */
    private static int rowBufA[][] = new int[0x8][8];
    private static int rowBufB[][] = new int[0x8][8];
    private static int patternIdxBuf[][] = new int[0x8][8];
    private static int spareBuf[][] = new int[0x8][8];
    /**
     * Map row minus one of the next tile of a column being built; the column loops stop once it
     * reaches tilesHigh.
     */
    private int bufferRow;
    /**
     * Ring-buffer slot (row or column) of the next tile a scroll method draws; the constructor
     * also uses it as a scratch base count.
     */
    private int cursor;
    /**
     * View position in pixels; setOrigin sets it to eight times the origin plus one, and each
     * scroll step moves it by one and checks it against the map edges.
     */
    public static int pixelX, pixelY;
    /**
     * Map tile shown in the first drawn buffer slot; prevOriginX and prevOriginY hold the values
     * saved by fillBackdrop and drawLevelMap.
     */
    public int originX, originY, prevOriginX, prevOriginY;
    /**
     * For each edge, how many tiles of the row (top or bottom) or column (left or right) being
     * built are drawn, plus fineY and fineX, the pixel offset inside the current tile, which stays
     * between -7 and 7 between steps.
     */
    private int topRowDone, bottomRowDone, fineY;
    private int leftColumnDone, rightColumnDone, fineX;
    /**
     * Screen positions of the blitDirty pieces. rightX and bottomY stay at -8 after setOrigin,
     * leftX stays 144 minus splitColumn and topY stays 128 minus topHeight.
     */
    private int topY, bottomY, leftX, rightX;
    /**
     * Horizontal wrap seam of the ring buffer: splitOffset equals topHeight rows of 152 shorts,
     * and after setOrigin topHeight plus bottomHeight is 136.
     */
    private int splitOffset, topHeight, bottomHeight;
    /**
     * Vertical wrap seam: splitColumn equals leftWidth, and after setOrigin leftWidth plus
     * rightWidth is 152.
     */
    private int splitColumn, leftWidth, rightWidth;
    /**
     * Index in frameBuffer of the top-left pixel of the next tile renderTile draws.
     */
    private int bufferOffset;
    private byte reserved;
    /**
     * Ring positions: rows cycle through 0 to 16 and columns through 0 to 18. firstRowSlot and
     * firstColumnSlot hold map row originY and column originX. The one spare slot on each axis
     * lies both just before the first drawn tile and just after the last, so new left and right
     * columns, like new top and bottom rows, go to the same slot.
     */
    private int spareRowSlot, spareColumnSlot, firstColumnSlot, firstRowSlot;
    /**
     * Tile position relative to the origin for the next renderTile call; -1 and 18 (columns) or 16
     * (rows) address the tiles just outside the drawn area.
     */
    public byte localCol, localRow;
    /**
     * Four-colour palettes as 444 RGB shorts; tileIndex picks one row of them for each tile id.
     */
    private short tileAttrs[][] = null;
    /**
     * Tile pixels, 16 bytes per tile: eight rows of two bytes, four 2-bit palette indices per
     * byte.
     */
    private byte tilePixels[];
    /**
     * Row of tileAttrs used by each tile id.
     */
    private byte tileIndex[];
    /**
     * Replaced by a 20772-short array in loadLevel and overwritten by the sprite in drawLevelMap, so
     * its layout depends on the last of those calls.
     */
    public short frameBuffer[] = new short[20672];
    /**
     * Two bytes per map tile: the low eight bits of the id, then a flag byte whose bit 0 is id bit
     * 8, bits 1 and 2 the class read by tileClassAt, and bits 5 to 7 the flip code read by
     * renderTile. The first allocation uses the default sizes; loadLevel replaces it.
     */
    static public byte tileMap[] = new byte[(tilesWide + 1) * (tilesHigh + 1) * 2];
    /**
     * Eight bytes per 2×2 block: four tile entries (top-left, top-right, bottom-left,
     * bottom-right), each with its flag byte before its id byte.
     */
    public static byte bgPatterns[];
    /**
     * Pixel steps already taken on the row (sideStep) or column (upStep) being built; each one
     * indexes stepsSideways or stepsUp.
     */
    private byte sideStep, upStep;
    /**
     * Tiles to draw on each of a tile's eight pixel steps: the constructor makes stepsSideways
     * {3,3,2,2,3,2,2,2}, 19 in all (a full buffer row), and stepsUp {3,2,2,2,2,2,2,2}, 17 in all
     * (a full buffer column).
     */
    private byte stepsSideways[] = new byte[8];
    private byte stepsUp[] = new byte[8];
    
    /**
     * Builds edgeMask and the two per-step tile counts and zeroes the view position; cursor,
     * upStep and sideStep serve as scratch here, and upStep and sideStep end at zero.
     */
    public TileMapRenderer()
    {
        int i;
        
        for (i = 0; i < edgeMask.length; i++)
        {
            edgeMask[i] = 0;
            
            // From index 18 each entry adds 0x100 to the one before, unless the one before has
            // reached 0x0F00, in which case it stays zero; so entry 32 holds 0x0F00, 33 is zero
            // and 34 starts again at 0x0100.
            if (i > edgeMask.length - 18)
            {
                if (edgeMask[i - 1] != 0x0F00)
                {
                    edgeMask[i] = (short) (edgeMask[i - 1] + 0x0100);
                }
            }
        }
        
        pixelX = 0;
        pixelY = 0;
        prevOriginX = 0;
        originX = 0;
        prevOriginY = 0;
        originY = 0;
        
        System.gc();
        
        cursor = 2;
        upStep = 1;
        
        stepsUp[0] = (byte) cursor;
        stepsUp[1] = (byte) cursor;
        stepsUp[2] = (byte) cursor;
        stepsUp[3] = (byte) cursor;
        stepsUp[4] = (byte) cursor;
        stepsUp[5] = (byte) cursor;
        stepsUp[6] = (byte) cursor;
        stepsUp[7] = (byte) cursor;
        
        i = 0;
        
        // Spread the extra steps evenly over the eight sub-tile positions
        do
        {
            if (upStep > 0)
            {
                stepsUp[i]++;
                upStep--;
            }
            
            // The index moves on by 4 and, once past 7, back by 7 while extras remain, visiting 0,
            // 4, 1, 5, 2, 6, 3, 7 so extras land far apart. With one extra only stepsUp[0] becomes
            // 3, for 17 tiles in all.
            i += 4;
            
            if (i > 7)
            {
                if (upStep > 0)
                {
                    i -= 7;
                }
            }
            
        }
        while (i < 8);
        
        cursor = 2;
        // Three extras land on positions 0, 4 and 1, giving {3,3,2,2,3,2,2,2}, 19 tiles in all.
        sideStep = 3;
        
        stepsSideways[0] = (byte) cursor;
        stepsSideways[1] = (byte) cursor;
        stepsSideways[2] = (byte) cursor;
        stepsSideways[3] = (byte) cursor;
        stepsSideways[4] = (byte) cursor;
        stepsSideways[5] = (byte) cursor;
        stepsSideways[6] = (byte) cursor;
        stepsSideways[7] = (byte) cursor;
        
        i = 0;
        
        do
        {
            if (sideStep > 0)
            {
                stepsSideways[i]++;
                sideStep--;
            }
            
            i += 4;
            
            if (i > 7)
            {
                if (sideStep > 0)
                {
                    i -= 7;
                }
            }
            
        }
        while (i < 8);
    }
    
    /**
     * Loads tiles, attributes and the map for one zone, then the pattern overlay for zones 1, 4, 6
     * and 9. Single-byte reads are not checked for end of data, so a short resource leaves -1 values
     * in the tables; a short array read throws.
     */
    public void loadLevel(int zoneNumber) throws Exception
    {
        int y, x, tileId, i, tileRun;
        int width, height, numAttrRows, numTiles;
        byte temp[];
        
        // Free prior-level allocations before loading new tile/pattern data
        zone = zoneNumber;
        // Releases the previous zone's tables first, so they can be collected before the new
        // arrays are allocated.
        releaseBuffers();
        
        temp = null;
        // Header of "/e": one skipped byte before each field, which are block-table width and
        // height, palette row count and tile count, each a big-endian 16-bit value.
        InputStream inputStream = getClass().getResourceAsStream("/e");
        inputStream.read();
        width = (inputStream.read() << 8) + inputStream.read();
        height = (inputStream.read() << 8) + inputStream.read();
        // Two bytes per cell of the width × height block table.
        bgPatterns = new byte[width * height * 2];
        inputStream.read();
        numAttrRows = (inputStream.read() << 8) + inputStream.read();
        inputStream.read();
        numTiles = (inputStream.read() << 8) + inputStream.read();
        // Sixteen bytes per tile: eight rows of two bytes, four 2-bit pixels per byte.
        tilePixels = new byte[numTiles << 4];
        tileIndex = new byte[numTiles];
        inputStream.read();
        tileAttrs = new short[numAttrRows][4];
        
        for (y = 0; y < numAttrRows; y++)
        {
            for (x = 0; x < 4; x++)
            {
                // Each palette colour is a big-endian 444 short.
                tileAttrs[y][x] =
                        (short) ((inputStream.read() << 8) + inputStream.read());
                
                // For zones 7 and 8 the first matching pair in tileRemapB replaces the colour; the
                // break keeps a replaced value from being matched again by a later pair.
                if ((zoneNumber == 7) || (zoneNumber == 8))
                {
                    for (i = 0; i < tileRemapB.length; i += 2)
                    {
                        if (tileAttrs[y][x] == tileRemapB[i])
                        {
                            tileAttrs[y][x] = tileRemapB[i + 1];
                            break;
                        }
                    }
                }
            }
        }

        System.gc();
        
        // After the palettes come the tile-to-palette numbers, then the tile pixels, then the
        // block table; readFully throws if the stream ends early.
        new DataInputStream(inputStream).readFully(tileIndex, 0, numTiles);
        new DataInputStream(inputStream).readFully(tilePixels, 0, numTiles << 4);
        new DataInputStream(inputStream).readFully(bgPatterns);
        
        inputStream.close();
        inputStream = null;
        temp = null;
        
        System.gc();
        
        // The old frame buffer is released while the map loads and is allocated again afterwards.
        frameBuffer = null;
        
        System.gc();
        
        // "/m" starts with a table of 16-bit little-endian offsets, one per zone; the chosen entry
        // says how far past itself that zone's map begins. Zone 3, for example, skips 4 bytes,
        // reads bytes 4 and 5, then skips the offset they give.
        inputStream = getClass().getResourceAsStream("/m");
        new DataInputStream(inputStream).skipBytes((zoneNumber - 1) << 1);
        new DataInputStream(inputStream).skipBytes((inputStream.read() + (inputStream.read() << 8)));
        // The map size is stored in 2×2 blocks, little-endian, and is doubled to tiles.
        tilesWide = (inputStream.read() | (inputStream.read() << 8)) << 1;
        tilesHigh = (inputStream.read() | (inputStream.read() << 8)) << 1;
        widthPx = tilesWide * 8;
        heightPx = tilesHigh * 8;

        // Indexing below uses stride tilesWide, so the two extra rows and columns only add slack
        // at the end of the array.
        tileMap = new byte[(tilesWide + 2) * (tilesHigh + 2) * 2];
        
        System.gc();
        
        for (y = 0; y < tilesHigh; y += 2)
        {
            for (x = 0; x < tilesWide; x += 2)
            {
                width = inputStream.read();
                height = inputStream.read();
                width <<= 8;
                tileId = width | height;
                // Byte offset of the block's top-left tile; each 16-bit block id, read big-endian,
                // selects eight bytes of bgPatterns.
                i = ((x + 0) + ((y + 0) * tilesWide)) * 2 + 0;
                
                // High bit marks a mirrored 2x2 block
                if ((tileId & 0x8000) != 0)
                {
                    // A mirrored block swaps its left and right tiles and toggles bit 7 of each
                    // flag byte, which renderTile reads as a horizontal flip, so the whole 2×2
                    // block is mirrored.
                    tileId = (tileId & 0x7fff) << 3;
                    tileMap[i++] = bgPatterns[tileId + 3];
                    tileMap[i++] = (byte) (bgPatterns[tileId + 2] ^ 0x80);
                    tileMap[i++] = bgPatterns[tileId + 1];
                    tileMap[i] = (byte) (bgPatterns[tileId + 0] ^ 0x80);
                    // After three increments the index is at base+3; adding 2*tilesWide-3 lands on
                    // base+2*tilesWide, the same column one map row down. With tilesWide 40 this
                    // adds 77.
                    i += ((tilesWide << 1) - 3);
                    tileMap[i++] = bgPatterns[tileId + 7];
                    tileMap[i++] = (byte) (bgPatterns[tileId + 6] ^ 0x80);
                    tileMap[i++] = bgPatterns[tileId + 5];
                    tileMap[i] = (byte) (bgPatterns[tileId + 4] ^ 0x80);
                }
                else
                {
                    tileId = tileId << 3;
                    // bgPatterns stores each tile's flag byte first and tileMap stores the id byte
                    // first, so each pair of bytes is swapped.
                    tileMap[i++] = bgPatterns[tileId + 1];
                    tileMap[i++] = bgPatterns[tileId + 0];
                    tileMap[i++] = bgPatterns[tileId + 3];
                    tileMap[i] = bgPatterns[tileId + 2];
                    i += ((tilesWide << 1) - 3);
                    tileMap[i++] = bgPatterns[tileId + 5];
                    tileMap[i++] = bgPatterns[tileId + 4];
                    tileMap[i++] = bgPatterns[tileId + 7];
                    tileMap[i] = bgPatterns[tileId + 6];
                }
            }
        }
        
        inputStream.close();
        inputStream = null;
        
        System.gc();
        
        // 152×136 shorts (20672) hold the 19×17-tile ring buffer, and the array has 100 more.
        frameBuffer = new short[20772];
        
        for (y = 0; y < tilesHigh; y++)
        {
            for (x = 0; x < tilesWide; x++)
            {
                i = (((y * tilesWide) + x) << 1);
                // The id has nine bits: the low byte plus bit 0 of the flag byte.
                tileId = (tileMap[i] & ((1 << 8) - 1)) + (((tileMap[i + 1] & ((1 << 1) - 1))) << 8);
                
                // Class bits for tileClassAt: ids 263 to 273 set bit 1 (class 1) and ids from 274
                // set bit 2 (class 2); bits already in the map data are ORed, not cleared.
                if (tileId >= 263)
                {
                    if (tileId < 274)
                    {
                        tileMap[i + 1] |= 2;
                    }
                    else
                    {
                        tileMap[i + 1] |= 4;
                    }
                }
            }
        }
        
        // Fills cellGrid and, outside the overlay zones, the tint tables; the view position is
        // then reset, ready for setOrigin.
        buildTileTables(zoneNumber);
        pixelX = 0;
        pixelY = 0;
        originX = 0;
        originY = 0;
        
        if ((zoneNumber == 1) || (zoneNumber == 6) || (zoneNumber == 9)
                || (zoneNumber == 4))
        {
            // Header of "/h", big-endian 16-bit fields with single bytes skipped between them: two
            // sizes whose product sizes temp, a one-byte palette width, the palette row count and
            // the overlay tile count.
            inputStream = getClass().getResourceAsStream("/h");
            inputStream.read();
            tileRun = (inputStream.read() << 8) | inputStream.read();
            int tileSheetHeight = (inputStream.read() << 8) | inputStream.read();
            int tileSheetWidth = inputStream.read();
            int patternRows = ((inputStream.read() << 8) | inputStream.read());
            inputStream.read();
            int patternTiles = ((inputStream.read() << 8) | inputStream.read());
            inputStream.read();
            temp = new byte[tileRun * tileSheetHeight];
            patternTable = new short[patternRows][tileSheetWidth];
            
            for (y = 0; y < patternRows; y++)
            {
                for (x = 0; x < tileSheetWidth; x++)
                {
                    patternTable[y][x] =
                            (short) ((inputStream.read() << 8) | inputStream.read());
                    
                    // Zone 6 overlay colours go through tileRemapA, using the first match only.
                    if (zoneNumber == 6)
                    {
                        for (i = 0; i < tileRemapA.length; i += 2)
                        {
                            if (patternTable[y][x] == tileRemapA[i])
                            {
                                patternTable[y][x] = tileRemapA[i + 1];
                                break;
                            }
                        }
                    }
                }
            }
            
            patternIndex = new byte[patternTiles];
            topTilePixels = new byte[patternTiles << 4];
            // After the palettes come the palette row of each overlay tile, the overlay pixels,
            // then the block table read into temp.
            new DataInputStream(inputStream).readFully(patternIndex);
            new DataInputStream(inputStream).readFully(topTilePixels);
            new DataInputStream(inputStream).readFully(temp);
            i = 0;
            // The array holds 90 bytes; the loop fills 14 blocks of 2×2, covering rows 0 to 27 at
            // two bytes per row.
            bgSecondIndex = new byte[(2 * 15) + 60];
            
            for (y = 0; y < (2 * 14); y += 2)
            {
                for (x = 0; x < 2; x += 2)
                {
                    // Each map byte selects four bytes of temp, laid out top-left, top-right,
                    // bottom-left, bottom-right; a byte of 3 copies temp[12] to temp[15]. tileRun
                    // is reused as that offset.
                    tileRun = inputStream.read() << 2;
                    bgSecondIndex[(x + 0) + ((y + 0) * 2)] = temp[tileRun + 0];
                    bgSecondIndex[(x + 1) + ((y + 0) * 2)] = temp[tileRun + 1];
                    bgSecondIndex[(x + 0) + ((y + 1) * 2)] = temp[tileRun + 2];
                    bgSecondIndex[(x + 1) + ((y + 1) * 2)] = temp[tileRun + 3];
                }
            }
            
            inputStream.close();
            inputStream = null;
            temp = null;
            System.gc();
            temp = null;
            System.gc();
            // One phase per pair of columns: renderTile looks it up with (column+1)>>1, so columns
            // -1 and 0 share entry 0 and columns 1 and 2 share entry 1.
            columnPhase = new byte[(tilesWide >> 1) + 2];
            // randomInt(6) doubled plus 4, so every phase is even.
            columnPhase[0] = (byte) ((SpriteWorld.randomInt((2 + 1) * 2) << 1) + 2 * 2);
            i = 1;
            
            // Neighbouring columns never share the same phase
            do
            {
                columnPhase[i] = (byte) ((SpriteWorld.randomInt((2 + 1) * 2) << 1) + 2 * 2);
                
                // a repeat is drawn again for the same column
                if (columnPhase[i] != columnPhase[i - 1])
                {
                    i++;
                }
            }
            while (i < columnPhase.length);
        }
    }
    
    // Mark tile graphic and attribute arrays for garbage collection
    public void releaseBuffers()
    {
        // Overlay tables go first, then level tables. tileMap is cleared too, so loadLevel must
        // run again before renderTile or tileClassAt.
        columnPhase = null;
        patternIndex = null;
        patternTable = null;
        bgSecondIndex = null;
        topTilePixels = null;
        System.gc();
        tileAttrs = null;
        tileIndex = null;
        tilePixels = null;
        tileMap = null;
        System.gc();
    }
    
    /**
     * Rebuilds cellGrid with a zone-specific colour gradient, paints the two SpriteWorld hitbox
     * lists into it, and creates the tint and shade tables where no overlay is used. Each call
     * draws new random values, so each setOrigin recolours the level.
     */
    void buildTileTables(int zoneNumber)
    {
        int tileX, tileY, iIndex;
        int endTileY, startTileY;
        int endTileX, startTileX;
        
        cellGrid = null;
        System.gc();
        // One cell per 2×2 tile block, plus a spare on each axis for the right and lower
        // neighbours renderTile reads.
        cellGrid = new short[(tilesWide >> 1) + 2][(tilesHigh >> 1) + 2];
        
        for (tileX = 0; tileX < cellGrid.length; tileX++)
        {
            for (tileY = 0; tileY < cellGrid[tileX].length; tileY++)
            {
                switch (zoneNumber)
                {
                    // Red and blue grow with the block row, each scaled by a random factor;
                    // multiplying by tileY and dividing by the row count makes the value run from
                    // 0 towards the factor.
                    case -1:
                        cellGrid[tileX][tileY] =
                                (short) (((tileY * SpriteWorld.randomInt(4 + 4)) /
                                        cellGrid[tileX].length << 8
                                        | ((tileY * (15 - SpriteWorld.randomInt(0xC))) /
                                        cellGrid[tileX].length) << 0));
                        break;
                        
                    // Blue nibble only, random for each cell.
                    case 1:
                        cellGrid[tileX][tileY] =
                                (short) SpriteWorld.randomInt(0xC);
                        break;
                        
                    case 2:
                    // Grey with equal red, green and blue, drawn by randomInt from a bound of
                    // row*6 divided by the row count, so lower rows can be brighter.
                    case 3:
                        iIndex = SpriteWorld.randomInt(tileY * 6 / cellGrid[tileX].length);
                        cellGrid[tileX][tileY] = (short) (iIndex << 8 | iIndex << 4 | iIndex << 0);
                        break;
                        
                    case 4:
                    case 9:
                        // A value that grows with the row: blue gets all of it, red and green
                        // half. Row 5 of 10 with factor 14 gives 7, so blue 7, red and green 3.
                        iIndex = (tileY * (13 + SpriteWorld.randomInt(3))) /
                                cellGrid[tileX].length;
                        cellGrid[tileX][tileY] = (short) ((iIndex >> 1 << 8) | (iIndex >> 1 << 4) | iIndex);
                        break;
                        
                    case 6:
                        // Fixed gradient down the map: red and green rise from 0, blue from 5. Row
                        // 5 of 10 gives 8, 8 and 10.
                        cellGrid[tileX][tileY] =
                                (short) ((tileY * 0x10 / cellGrid[tileX].length << 8)
                                        | ((tileY * 0x10 / cellGrid[tileX].length) << 4)
                                        | (5 + (tileY * 10 / cellGrid[tileX].length) << 0));
                        break;
                        
                    default:
                        cellGrid[tileX][tileY] = 0;
                        break;
                }
            }
        }
        
        // Each hitboxes[0] rectangle, in pixels, becomes cells by dividing by 16 and adding 1,
        // with the end excluded; its cells are replaced by a random red.
        for (iIndex = 0; iIndex < SpriteWorld.hitboxCount[0]; iIndex++)
        {
            startTileX =
                    (SpriteWorld.hitboxes[0][iIndex][0] / 0x10) + 1;
            endTileX =
                    (SpriteWorld.hitboxes[0][iIndex][2] / 0x10) + 1;
            startTileY =
                    (SpriteWorld.hitboxes[0][iIndex][1] / 0x10) + 1;
            endTileY =
                    (SpriteWorld.hitboxes[0][iIndex][3] / 0x10) + 1;
            
            for (tileX = startTileX; tileX < endTileX; tileX++)
            {
                for (tileY = startTileY; tileY < endTileY; tileY++)
                {
                    cellGrid[tileX][tileY] = (short) (SpriteWorld.randomInt(0x10) << 8);
                }
            }
        }
        
        // hitboxes[1] rectangles keep their colour but OR 4 plus randomInt(4) into the top nibble,
        // which renderTile adds to green.
        for (iIndex = 0; iIndex < SpriteWorld.hitboxCount[1]; iIndex++)
        {
            startTileX =
                    (SpriteWorld.hitboxes[1][iIndex][0] / 0x10) + 1;
            endTileX =
                    (SpriteWorld.hitboxes[1][iIndex][2] / 0x10) + 1;
            startTileY =
                    (SpriteWorld.hitboxes[1][iIndex][1] / 0x10) + 1;
            endTileY =
                    (SpriteWorld.hitboxes[1][iIndex][3] / 0x10) + 1;
            
            for (tileX = startTileX; tileX < endTileX; tileX++)
            {
                for (tileY = startTileY; tileY < endTileY; tileY++)
                {
                    cellGrid[tileX][tileY] |= (short) (((0x4 + SpriteWorld.randomInt(4))) << 0xC);
                }
            }
        }
        
        tintTable = null;
        shadeTable = null;
        System.gc();
        
        // The tint and shade tables exist only for zones without an overlay, the same zones for
        // which renderTile reads them.
        if ((zoneNumber != 1) && (zoneNumber != 9) && (zoneNumber != 4) && (zoneNumber != 6))
        {
            tintTable = new short[2][0x8][0x8];
            shadeTable = new short[2][0x8][0x8];
            
            for (iIndex = 0; iIndex < 2; iIndex++)
            {
                for (tileX = 0; tileX < 8; tileX++)
                {
                    for (tileY = 0; tileY < 8; tileY++)
                    {
                        startTileX = SpriteWorld.randomInt(3);
                        tintTable[iIndex][tileX][tileY] = (short) (startTileX << 8 | startTileX << 4 | startTileX << 0);
                        startTileX = 13 + SpriteWorld.randomInt(3);
                        shadeTable[iIndex][tileX][tileY] = (short) (startTileX << 8 | startTileX << 4 | startTileX << 0);
                    }
                }
            }
        }
    }
    
    /**
     * Draws a full-screen picture into frameBuffer at stride 152: a blank field with a grid line
     * in 0x44C every 10 pixels, alternating black and green rows along the top, and, when draw is
     * true, three copies of a two-part colour ramp. The origin is saved first.
     */
    public void fillBackdrop(boolean draw)
    {
        int x, y, index = 0, currentColor;
        int viewportWidthPx;
        short color;
        
        prevOriginX = originX;
        prevOriginY = originY;
        viewportStride = 152;
        viewportWidthPx = 128;
        
        for (x = 0; x < viewportWidthPx; x++)
        {
            frameBuffer[x] = 0;
        }
        
        // Row 0, once cleared, is copied onto rows 20 to 127.
        for (currentColor = 20; currentColor < 128; currentColor++)
        {
            System.arraycopy(frameBuffer, 0,
                    frameBuffer, (currentColor * viewportStride), viewportStride);
        }
        
        // For each multiple of 10 the first store draws row x and the second draws column x, since
        // index is x rows of 152.
        for (x = 0; x < viewportWidthPx; x += 10)
        {
            for (y = 0; y < viewportWidthPx; y++)
            {
                frameBuffer[(y + index) + (0 << 0)] = 0x44c;
                frameBuffer[x + (y * viewportStride)] =
                        0x44c;
            }
            
            index += (viewportStride * 10);
        }
        
        index = 0;
        
        // Rows 0 to 20 are overwritten: odd rows black, even rows green at y*15/20, so row 10 is
        // 0x070 and row 20 is 0x0F0.
        for (y = 0; y <= 20; y++)
        {
            if ((y & 1) == 0)
            {
                color = (short) ((y * 15 / 20) << 4);
            }
            else
            {
                color = 0;
            }
            
            for (x = 0; x < viewportWidthPx; x++)
            {
                frameBuffer[x + index] = (short) (0x000 | color);
            }
            
            index += viewportStride;
        }
        
        if (draw)
        {
            // currentColor is reused as the 25-row gap between the three copies, which start at
            // rows 35, 60 and 85.
            currentColor = viewportStride * 25;
            
            for (x = 0; x < 50; x++)
            {
                // The left half (columns 10 to 59) runs from green to yellow as red rises and the
                // right half (60 to 109) from yellow to red as green falls; at x = 25 the colours
                // are 0x7F0 and 0xF80.
                color = (short) ((x * 0xf / 50) << 8 | 0xf0);
                
                short color2 =
                        (short) (0xf << 8 | ((0xf - (x * 0xf) / 50)) << 4);
                int buffIndex =
                        35 * viewportStride + 10 + x;
                int i2;
                
                for (y = 0; y < 10; y++)
                {
                    i2 = buffIndex;
                    frameBuffer[i2] = color;
                    frameBuffer[i2 + 50] = color2;
                    i2 += currentColor;
                    frameBuffer[i2] = color;
                    frameBuffer[i2 + 50] = color2;
                    i2 += currentColor;
                    frameBuffer[i2] = color;
                    frameBuffer[i2 + 50] = color2;
                    buffIndex += viewportStride;
                }
            }
        }
    }
    
    /**
     * Takes its stride from the width of the "/s" Sprite built over frameBuffer, then ORs red and
     * green shading into 16 strips of 8×32 pixels. It frees the level tables, so loadLevel must
     * run before scrolling again.
     */
    public void drawLevelMap()
    {
        int startBorderWidth;
        int stepX, stepY;
        
        prevOriginX = originX;
        prevOriginY = originY;
        
        releaseBuffers();
        WarGameCanvas.timer = 5;
        viewportStride = (new Sprite("/s",
                frameBuffer)).width;
        System.gc();
        // Shading starts eight rows down.
        startBorderWidth = viewportStride * 8;
        
        // Each strip's end slopes become the next strip's start slopes, so the edges of
        // neighbouring strips change at the same rate.
        stepX = SpriteWorld.randomInt(10);
        stepY = SpriteWorld.randomInt(10);
        
        for (int i = 0; i < 16; i++)
        {
            int startX = 0;
            int endX = 0;
            int startStepX = stepX;
            int endStepX = SpriteWorld.randomInt(14);
            int startY = 0;
            int endY = 0;
            int startStepY = stepY;
            int endStepY = SpriteWorld.randomInt(8);
            stepX = endStepX;
            stepY = endStepY;
            
            for (int j = 0; j < 32; j++)
            {
                // Values are kept at 8× scale; adding endX-startX on each of the 8 pixels goes
                // from startX*8 to endX*8, a linear blend across the strip.
                int stepX0 = startX << 3;
                int stepX1 = endX - startX;
                int stepY0 = startY << 3;
                int stepY1 = endY - startY;
                
                for (int k = 0; k < 8; k++)
                {
                    // Strip i sits at column i*8 and starts |i-8| rows lower, so strip 8 is
                    // highest and the strips form a V.
                    frameBuffer[startBorderWidth + (j + (Math.abs(i - 8))) * viewportStride + (i * 8) + k] |=
                            (stepY0 >> 3) & 0x00f0 | (stepX0 << 1) & 0x0f00;
                    stepX0 += stepX1;
                    stepY0 += stepY1;
                }
                
                // Reverse the slopes halfway down the strip
                if (j == 16)
                {
                    // Negated slopes carry the second half of each strip back towards its starting
                    // values.
                    startStepX = -startStepX;
                    endStepX = -endStepX;
                    startStepY = -startStepY;
                    endStepY = -endStepY;
                }
                
                startX += startStepX;
                endX += endStepX;
                startY += startStepY;
                endY += endStepY;
            }
        }
        
        System.gc();
    }
    
    /**
     * Places map tile (newOriginX, newOriginY) in the buffer's first slot, clamping only negative
     * values, and redraws 16 rows of 18 tiles; it also rebuilds the random colour tables and
     * resets all scroll state. loadLevel must have run first.
     */
    public void setOrigin(int newOriginX, int newOriginY)
    {
        if (newOriginX < 0)
        {
            newOriginX = 0;
        }
        
        if (newOriginY < 0)
        {
            newOriginY = 0;
        }
        
        viewportStride = 152;
        // Rebuilding here draws new random colours each time the origin is set.
        buildTileTables(zone);
        spareRowSlot = 111;
        leftX = -8;
        rightX = -8;
        bottomY = -8;
        topY = -8;
        upStep = 0;
        sideStep = 0;
        rightColumnDone = 0;
        leftColumnDone = 0;
        bottomRowDone = 0;
        topRowDone = 0;
        fineY = 0;
        fineX = 0;
        originX = newOriginX;
        originY = newOriginY;
        localRow = 0;
        bufferOffset = 0;
        
        // Fills slots 0 to 17 of rows 0 to 15, leaving column 18 and row 16 as the spare slots.
        do
        {
            localCol = 0;
            
            do
            {
                renderTile();
                bufferOffset += 0x8;
            }
            while (++localCol < 0x12);
            
            // After 18 tiles the offset has moved 144; adding 1072 reaches 1216, eight rows of
            // 152, the start of the next tile row.
            bufferOffset += 1072;
        }
        while (++localRow < 16);
        
        spareColumnSlot = 18;
        spareRowSlot = 16;
        firstColumnSlot = 0;
        firstRowSlot = 0;
        // Seams start one column and one row into the buffer, matching the +1 in pixelX and
        // pixelY. With rightX and bottomY at -8, buffer column c shows at screen x ((c -
        // splitColumn) mod 152) - 8, and rows likewise mod 136.
        rightWidth = 151;
        bottomHeight = 135;
        leftX = 143;
        topY = 127;
        topHeight = 1;
        leftWidth = 1;
        splitColumn = 1;
        splitOffset = 152;
        pixelX = originX << 3;
        pixelY = originY << 3;
        pixelY++;
        pixelX++;
    }
    
    /**
     * Draws one 8×8 tile at bufferOffset. Its map position is column localCol+originX and row
     * localRow+originY. Requires loadLevel's tables to be present and that position to lie inside
     * the map.
     */
    private void renderTile()
    {
        int row, col;
        short tint[][] = null;
        short shade[][] = null;
        short patternColors[] = null;
        int colorBuf[][];
        
        // Byte index of the tile in tileMap; localCol may be -1 or 18 and localRow -1 or 16 for
        // tiles just outside the drawn area.
        int mapIndex = (((localRow + originY) * tilesWide) + (localCol + originX)) << 1;
        int tileId = (tileMap[mapIndex] & ((1 << 8) - 1)) + (((tileMap[mapIndex + 1] & ((1 << 1) - 1))) << 8);
        // The mask 0xE0 applies before the shift, giving a flip code of 0 to 7 from bits 5 to 7.
        int mapFlags =
                (tileMap[mapIndex + 1] & ((1 << 3) - 1) << 5) >> 5;
        // The tile's four-colour palette, reached through its row in tileIndex.
        short[] attrs = tileAttrs[tileIndex[tileId] & ((1 << 8) - 1)];
        int pixelOffset = tileId << 4;
        int attrOffset = bufferOffset;
        // Overlay zones: only these read the "/h" tables, and only the other zones read tint and
        // shade.
        boolean usePattern = (zone == 1) || (zone == 6) || (zone == 9) || (zone == 4);
        int patternSlot = 0;
        int patternStride = 0;
        
        if (usePattern)
        {
            // Overlay row for this tile; it is negative, and no overlay is drawn, above map row
            // tilesHigh-28 plus the pair's phase. With tilesHigh 40, map row 20 and phase 6 the
            // line is 2, giving slot 4 or 5 by column parity.
            int patternLine = (0xC + 8 + 8) - tilesHigh +
                    (localRow + originY) - columnPhase[(localCol + originX + 1) >> 1];
            if (patternLine < 0)
            {
                usePattern = false;
            }
            if (usePattern)
            {
                patternSlot = ((localCol + originX + 1 & 1) + (patternLine * 2));
            }
        }
        else
        {
            // Each tile takes one of the two mask tables at random.
            tint = tintTable[SpriteWorld.randomInt(2)];
            shade = shadeTable[SpriteWorld.randomInt(2)];
        }
        
        if (usePattern)
        {
            // bgSecondIndex gives the overlay tile, patternIndex its palette row, and <<4 its
            // 16-byte pixel offset.
            int patternTile = bgSecondIndex[patternSlot] & ((1 << 8) - 1);
            patternColors = patternTable[patternIndex[patternTile]];
            patternStride = patternTile << 4;
        }
        
        // Unpack 2-bit pixel indices, four per byte
        for (row = 0; row < 8; row++)
        {
            // Pixels are read high bits first: a byte of 0xE4 gives indices 3, 2, 1, 0.
            int bits = tilePixels[pixelOffset++] & ((1 << 8) - 1);
            rowBufA[row][0] = bits >> 6;
            rowBufA[row][1] = bits >> 4 & ((1 << 2) - 1);
            rowBufA[row][2] = bits >> 2 & ((1 << 2) - 1);
            rowBufA[row][3] = bits & ((1 << 2) - 1);
            bits = tilePixels[pixelOffset++] & ((1 << 8) - 1);
            rowBufA[row][4] = bits >> 6;
            rowBufA[row][5] = bits >> 4 & ((1 << 2) - 1);
            rowBufA[row][6] = bits >> 2 & ((1 << 2) - 1);
            rowBufA[row][7] = bits & ((1 << 2) - 1);
            
            if (usePattern)
            {
                bits = topTilePixels[patternStride++] & ((1 << 8) - 1);
                patternIdxBuf[row][0] = bits >> 6;
                patternIdxBuf[row][1] = bits >> 4 & ((1 << 2) - 1);
                patternIdxBuf[row][2] = bits >> 2 & ((1 << 2) - 1);
                patternIdxBuf[row][3] = bits & ((1 << 2) - 1);
                bits = topTilePixels[patternStride++] & ((1 << 8) - 1);
                patternIdxBuf[row][4] = bits >> 6;
                patternIdxBuf[row][5] = bits >> 4 & ((1 << 2) - 1);
                patternIdxBuf[row][6] = bits >> 2 & ((1 << 2) - 1);
                patternIdxBuf[row][7] = bits & ((1 << 2) - 1);
            }
        }
        
        colorBuf = rowBufB;
        
        // Flip code 2 mirrors vertically, 4 horizontally and 6 both; any other code, odd ones
        // included, draws unflipped from rowBufA. Overlay indices are never flipped.
        switch (mapFlags)
        {
            case 2:
                for (row = 0; row < 0x8; row++)
                {
                    for (col = 0; col < 8; col++)
                    {
                        rowBufB[8 - 1 - row][col] = rowBufA[row][col];
                    }
                }
                break;
                
            case 4:
                for (row = 0; row < 0x8; row++)
                {
                    for (col = 0; col < 8; col++)
                    {
                        rowBufB[row][8 - 1 - col] = rowBufA[row][col];
                    }
                }
                break;
                
            case 6:
                for (row = 0; row < 0x8; row++)
                {
                    for (col = 0; col < 8; col++)
                    {
                        rowBufB[8 - 1 - row][8 - 1 - col] = rowBufA[row][col];
                    }
                }
                break;
                
            default:
                colorBuf = rowBufA;
                break;
        }
        
        // Block of this tile in cellGrid; map column -1 shifts to -1 and is clamped to block 0.
        int baseTileCol = (localCol + originX) >> 1;
        int baseTileRow = (localRow + originY) >> 1;
        
        if (baseTileCol < 0)
        {
            baseTileCol = 0;
        }
        
        // Corner colours: cell00 top-left, cell01 below it, cell10 to its right, cell11 diagonal.
        int cell00 = cellGrid[baseTileCol][baseTileRow] & 0xffff;
        int cell01 = cellGrid[baseTileCol][baseTileRow + 1] & 0xffff;
        int cell10 = cellGrid[baseTileCol + 1][baseTileRow] & 0xffff;
        int cell11 = cellGrid[baseTileCol + 1][baseTileRow + 1] & 0xffff;
        
        // Colour nibbles at the cell corners and their vertical gradients
        byte leftGlowDelta = (byte) ((cell01 >> 12 & 0xf) - (cell00 >> 12 & 0xf));
        byte leftRedDelta = (byte) ((cell01 >> 8 & 0xf) - (cell00 >> 8 & 0xf));
        byte leftGreenDelta = (byte) ((cell01 >> 4 & 0xf) - (cell00 >> 4 & 0xf));
        byte leftBlueDelta = (byte) ((cell01 & 0xf) - (cell00 & 0xf));
        // Channels are held as 4.4 fixed point in bytes, the nibble in the top four bits. A
        // vertical delta, the raw nibble difference, is added once per pixel row, so 16 rows span
        // a block. Byte overflow does no harm because only the masked top four bits are used.
        byte leftGlow = (byte) (cell00 >> 8 & 0xf0);
        byte leftRed = (byte) (cell00 >> 4 & 0xf0);
        byte leftGreen = (byte) (cell00 & 0xf0);
        byte leftBlue = (byte) ((cell00 & 0xf) << 4);
        byte rightGlowDelta = (byte) ((cell11 >> 12 & 0xf) - (cell10 >> 12 & 0xf));
        byte rightRedDelta = (byte) ((cell11 >> 8 & 0xf) - (cell10 >> 8 & 0xf));
        byte rightGreenDelta = (byte) ((cell11 >> 4 & 0xf) - (cell10 >> 4 & 0xf));
        byte rightBlueDelta = (byte) ((cell11 & 0xf) - (cell10 & 0xf));
        byte rightGlow = (byte) (cell10 >> 8 & 0xf0);
        byte rightRed = (byte) (cell10 >> 4 & 0xf0);
        byte rightGreen = (byte) (cell10 & 0xf0);
        byte rightBlue = (byte) ((cell10 & 0xf) << 4);
        
        // The lower tile of a block starts eight rows in: red 2 above red 10 starts at 0x20 with
        // delta 8, so the lower tile starts at 96, nibble 6.
        if ((localRow + originY & 1) == 1)
        {
            leftRed += leftRedDelta << 3;
            leftGreen += leftGreenDelta << 3;
            leftBlue += leftBlueDelta << 3;
            leftGlow += leftGlowDelta << 3;
            rightRed += rightRedDelta << 3;
            rightGreen += rightGreenDelta << 3;
            rightBlue += rightBlueDelta << 3;
            rightGlow += rightGlowDelta << 3;
        }
        
        for (row = 0; row < 8; row++)
        {
            // The shift applies to the difference, giving the whole-nibble gap between the edges,
            // added once per pixel so 16 pixels cross the block. Red 0 to 15 gives step 15, and
            // the right tile of the block starts at 120, nibble 7.
            byte redStep = (byte) ((rightRed & 0xf0) - (leftRed & 0xf0) >> 4);
            byte greenStep = (byte) ((rightGreen & 0xf0) - (leftGreen & 0xf0) >> 4);
            byte blueStep = (byte) ((rightBlue & 0xf0) - (leftBlue & 0xf0) >> 4);
            byte glowStep = (byte) ((rightGlow & 0xf0) - (leftGlow & 0xf0) >> 4);
            byte red = leftRed;
            byte green = leftGreen;
            byte blue = leftBlue;
            byte glow = leftGlow;
            
            if ((localCol + originX & 1) == 1)
            {
                red += redStep << 3;
                green += greenStep << 3;
                blue += blueStep << 3;
                glow += glowStep << 3;
            }
            
            // tinted is false exactly for the overlay zones, so tint and shade are read only where
            // they were set.
            boolean tinted = true;
            
            if (zone == 1 || zone == 4 || zone == 6 || zone == 9)
            {
                tinted = false;
            }
            
            boolean edgeGlow = false;
            
            // In zone 6, columns strictly between the first hitboxes[0] rectangle's left and right
            // edges, each shifted right by 3, get this map row's edgeMask red.
            if (zone == 6 && SpriteWorld.hitboxes[0][0][0] >> 3 < localCol + originX
                    && SpriteWorld.hitboxes[0][0][2] >> 3 > localCol + originX)
            {
                edgeGlow = true;
            }
            
            for (col = 0; col < 8; col++)
            {
                // 0xC0F marks a transparent pixel that shows the background gradient
                if (attrs[colorBuf[row][col]] == 0xC0F)
                {
                    // An overlay colour of 0xFFF counts as see-through, so the gradient is drawn
                    // instead.
                    if (usePattern && patternColors[patternIdxBuf[row][col]] != 0xFFF)
                    {
                        frameBuffer[attrOffset + col] = patternColors[patternIdxBuf[row][col]];
                    }
                    else
                    {
                        // Whole nibbles of the blended red, green and blue.
                        frameBuffer[attrOffset + col] =
                                (short) (red << 4 & 0xf00 | green & 0xf0 | blue >> 4 & 0xf);
                        
                        if (tinted)
                        {
                            // The mask clears channel bits and the tint sets low ones: a channel
                            // of 7 with mask 13 becomes 5, then tint 2 makes it 7.
                            frameBuffer[attrOffset + col] &= shade[col][row];
                            frameBuffer[attrOffset + col] |= tint[col][row];
                        }
                    }
                    
                    if (edgeGlow)
                    {
                        frameBuffer[attrOffset + col] |= edgeMask[localRow + originY];
                    }
                }
                else
                {
                    frameBuffer[attrOffset + col] = attrs[colorBuf[row][col]];
                    
                    // pixelOffset has moved 16 past tileId*16, so the test is (tileId+1)>>1 < 242,
                    // true for ids up to 482.
                    if (edgeGlow && pixelOffset >> 5 < 242)
                    {
                        frameBuffer[attrOffset + col] |= edgeMask[localRow + originY];
                    }
                }
                
                // The cells' top-nibble channel is ORed into the green bits of every pixel.
                frameBuffer[attrOffset + col] |= glow & 0xf0;
                red += redStep;
                green += greenStep;
                blue += blueStep;
                glow += glowStep;
            }
            
            // Edge colours move down one pixel row, and the next row recomputes its horizontal
            // steps from them.
            leftRed += leftRedDelta;
            leftGreen += leftGreenDelta;
            leftBlue += leftBlueDelta;
            leftGlow += leftGlowDelta;
            rightRed += rightRedDelta;
            rightGreen += rightGreenDelta;
            rightBlue += rightBlueDelta;
            rightGlow += rightGlowDelta;
            // Next pixel row of the tile in the buffer.
            attrOffset += viewportStride;
        }
    }
    
    /**
     * Moves the view one pixel left. While fineX is zero or below, each step draws stepsUp[upStep]
     * tiles of map column originX-1 into the spare column slot. After 8 steps the origin and
     * column slots move, and each step shifts the vertical seam by one column.
     */
    public void scrollLeft()
    {
        int i;
        
        // No movement once pixelX is -7 or less.
        if (pixelX <= -7)
        {
            return;
        }
        
        // Draws only while the move is leftward (fineX 0 or below), a column exists to the left,
        // and fewer than 17 tiles of it are done.
        if (originX > 0 && fineX < 1 && leftColumnDone < 17)
        {
            localCol = -1;
            // Rows are filled top to bottom: localRow counts the tiles done, and adding
            // firstRowSlot gives the buffer row.
            bufferRow = originY + leftColumnDone - 1;
            cursor = leftColumnDone + firstRowSlot;
            localRow = (byte) leftColumnDone;
            
            // Draw part of the newly exposed column on each pixel step
            for (i = 0; i < stepsUp[upStep]; i++)
            {
                if (leftColumnDone < 17 && bufferRow < tilesHigh)
                {
                    // Buffer rows wrap modulo 17.
                    if (cursor > 16)
                    {
                        cursor -= 17;
                    }
                    
                    // The new column goes into the spare column slot.
                    bufferOffset = cursor * 8 * 152 + spareColumnSlot * 8;
                    renderTile();
                    leftColumnDone++;
                    bufferRow++;
                    cursor++;
                    localRow++;
                }
            }
            
            upStep++;
        }
        
        pixelX--;
        fineX--;
        
        // Back at a tile boundary, for instance after one step left and one right, progress on
        // both edges is dropped and the next move starts again.
        if (fineX == 0)
        {
            leftColumnDone = 0;
            rightColumnDone = 0;
            upStep = 0;
        }
        
        // Eight steps complete the column: the origin moves left and both column slots move back,
        // so the column just drawn becomes firstColumnSlot and the old last column becomes the
        // spare.
        if (fineX < -7)
        {
            upStep = 0;
            originX--;
            leftColumnDone = 0;
            rightColumnDone = 0;
            fineX = 0;
            
            if (--spareColumnSlot < 0)
            {
                spareColumnSlot = 18;
            }
            
            if (--firstColumnSlot < 0)
            {
                firstColumnSlot = 18;
            }
            
            // With a row half built, its tile for the new first column is drawn now.
            if (fineY != 0)
            {
                if (fineY < 0)
                {
                    bottomRowDone = 0;
                    
                    if (originY > 1)
                    {
                        bufferOffset = spareRowSlot * 152 * 8 + firstColumnSlot * 8;
                        localCol = 0;
                        localRow = -1;
                        topRowDone++;
                        renderTile();
                    }
                }
                else
                {
                    topRowDone = 0;
                    
                    if (originY + 16 < tilesHigh + 1)
                    {
                        bufferOffset = spareRowSlot * 152 * 8 + firstColumnSlot * 8;
                        localCol = 0;
                        localRow = 16;
                        bottomRowDone++;
                        renderTile();
                    }
                }
            }
        }

        // The seam follows the view; when splitColumn reaches 0 it wraps by 152.
        leftX++;
        leftWidth--;
        rightWidth++;
        splitColumn--;
        
        if (splitColumn <= 0)
        {
            leftX -= 152;
            leftWidth += 152;
            rightWidth -= 152;
            splitColumn += 152;
        }
    }
    
    /**
     * Mirror of scrollLeft: while fineX is zero or above, each step draws tiles of map column
     * originX+18 into the spare slot, and the eighth step commits the move.
     */
    public void scrollRight()
    {
        int i;
        
        // Right limit at pixelX = widthPx-136; a 320-pixel map stops at 184.
        if (pixelX >= widthPx - 128 - 8)
        {
            return;
        }
        
        // Draws only while originX is below tilesWide-17, the move is rightward and fewer than 17
        // tiles are done.
        if (originX < tilesWide - 16 - 1 && fineX > -1 && rightColumnDone < 17)
        {
            localCol = 18;
            bufferRow = originY + rightColumnDone - 1;
            cursor = rightColumnDone + firstRowSlot;
            localRow = (byte) rightColumnDone;
            
            for (i = 0; i < stepsUp[upStep]; i++)
            {
                if (rightColumnDone < 17 && bufferRow < tilesHigh)
                {
                    if (cursor > 16)
                    {
                        cursor -= 17;
                    }
                    
                    bufferOffset = cursor * 8 * 152 + spareColumnSlot * 8;
                    renderTile();
                    rightColumnDone++;
                    bufferRow++;
                    localRow++;
                    cursor++;
                }
            }
            
            upStep++;
        }
        
        pixelX++;
        fineX++;
        
        if (fineX == 0)
        {
            upStep = 0;
            leftColumnDone = 0;
            rightColumnDone = 0;
        }
        
        // Before the origin moves, a half-built row gets one more tile: its next undrawn column,
        // or column 18 once 18 are done.
        if (fineX > 7)
        {
            upStep = 0;
            
            if (fineY != 0)
            {
                if (fineY < 0)
                {
                    bottomRowDone = 0;
                    
                    if (originY > 1)
                    {
                        if (topRowDone < 18)
                        {
                            cursor = topRowDone + firstColumnSlot;
                            localCol = (byte) topRowDone;
                        }
                        else
                        {
                            cursor = 18 + firstColumnSlot;
                            localCol = 18;
                        }
                        
                        // Buffer columns wrap modulo 19.
                        if (cursor > 18)
                        {
                            cursor -= 19;
                        }
                        
                        bufferOffset = spareRowSlot * 152 * 8 + cursor * 8;
                        localRow = -1;
                        renderTile();
                    }
                }
                else
                {
                    topRowDone = 0;
                    
                    if (originY + 16 < tilesHigh + 1)
                    {
                        if (bottomRowDone < 18)
                        {
                            cursor = bottomRowDone + firstColumnSlot;
                            localCol = (byte) bottomRowDone;
                        }
                        else
                        {
                            cursor = 18 + firstColumnSlot;
                            localCol = 18;
                        }
                        
                        if (cursor > 18)
                        {
                            cursor -= 19;
                        }
                        
                        bufferOffset = spareRowSlot * 152 * 8 + cursor * 8;
                        localRow = 16;
                        renderTile();
                    }
                }
            }
            
            // The column drawn into the spare slot is now the last; both column slots step
            // forward, wrapping 18 to 0, and the old first column becomes the spare.
            originX++;
            leftColumnDone = 0;
            rightColumnDone = 0;
            fineX = 0;
            
            if (++spareColumnSlot > 18)
            {
                spareColumnSlot = 0;
            }
            
            if (++firstColumnSlot > 18)
            {
                firstColumnSlot = 0;
            }
        }
        
        leftX--;
        leftWidth++;
        rightWidth--;
        splitColumn++;
        
        // The seam wraps back by 152 when it reaches the buffer width.
        if (splitColumn >= 152)
        {
            leftX += 152;
            leftWidth -= 152;
            rightWidth += 152;
            splitColumn -= 152;
        }
    }
    
    /**
     * Moves the view one pixel up, drawing stepsSideways[sideStep] tiles of map row originY-1 into
     * the spare row slot on each step and committing after 8; each step moves the horizontal seam
     * by one row of 152 shorts.
     */
    public void scrollUp()
    {
        int i;
        
        // No movement at pixelY 0 or less.
        if (pixelY <= 0)
        {
            return;
        }
        
        // Draws only while moving up, with originY above 1 and fewer than 18 tiles of the row
        // done.
        if (originY > 1 && fineY < 1 && topRowDone < 18)
        {
            localRow = -1;
            cursor = firstColumnSlot + topRowDone;
            localCol = (byte) topRowDone;
            
            for (i = 0; i < stepsSideways[sideStep]; i++)
            {
                if (topRowDone < 18)
                {
                    // Buffer columns wrap modulo 19.
                    if (cursor > 18)
                    {
                        cursor -= 19;
                    }
                    
                    bufferOffset = spareRowSlot * 8 * 152 + cursor * 8;
                    renderTile();
                    topRowDone++;
                    cursor++;
                    localCol++;
                }
            }
            
            sideStep++;
        }
        
        pixelY--;
        fineY--;
        
        // Back at a tile boundary both row counters start again.
        if (fineY == 0)
        {
            topRowDone = 0;
            bottomRowDone = 0;
            sideStep = 0;
        }
        
        // Row complete: the origin moves up, both row slots move back (0 wraps to 16), and a
        // half-built column gets its tile for the new top row.
        if (fineY < -7)
        {
            sideStep = 0;
            originY--;
            topRowDone = 0;
            bottomRowDone = 0;
            fineY = 0;
            
            if (--spareRowSlot < 0)
            {
                spareRowSlot = 0x10;
            }
            
            if (--firstRowSlot < 0)
            {
                firstRowSlot = 0x10;
            }
            
            if (fineX != 0)
            {
                if (fineX < 0)
                {
                    rightColumnDone = 0;
                    
                    if (originX > 0)
                    {
                        bufferOffset = firstRowSlot * 152 * 8 + spareColumnSlot * 8;
                        localRow = 0;
                        localCol = -1;
                        leftColumnDone++;
                        renderTile();
                    }
                }
                else
                {
                    leftColumnDone = 0;
                    
                    if (originX + 18 < tilesWide)
                    {
                        bufferOffset = firstRowSlot * 152 * 8 + spareColumnSlot * 8;
                        localRow = 0;
                        localCol = 0x12;
                        rightColumnDone++;
                        renderTile();
                    }
                }
            }
        }
        
        // splitOffset follows topHeight in rows of 152; when it reaches 0 it wraps by 136 rows
        // (20672 shorts).
        topY++;
        topHeight--;
        bottomHeight++;
        splitOffset -= 152;
        
        if (splitOffset <= 0)
        {
            topY -= 136;
            topHeight += 136;
            bottomHeight -= 136;
            splitOffset += 20672;
        }
    }
    
    /**
     * Mirror of scrollUp for map row originY+16.
     */
    public void scrollDown()
    {
        int i;
        
        // Bottom limit at pixelY = heightPx-120; a 320-pixel map stops at 200.
        if (pixelY >= heightPx - 112 - 8)
        {
            return;
        }
        
        // Draws only while originY is below tilesHigh-12, the move is downward and fewer than 18
        // tiles of the row are done.
        if (originY < tilesHigh - 14 + 2 && fineY > -1 && bottomRowDone < 18)
        {
            localRow = 16;
            cursor = bottomRowDone + firstColumnSlot;
            localCol = (byte) bottomRowDone;
            
            for (i = 0; i < stepsSideways[sideStep]; i++)
            {
                if (bottomRowDone < 18)
                {
                    if (cursor > 18)
                    {
                        cursor -= 19;
                    }
                    
                    bufferOffset = spareRowSlot * 8 * 152 + cursor * 8;
                    renderTile();
                    bottomRowDone++;
                    localCol++;
                    cursor++;
                }
            }
            
            sideStep++;
        }
        
        pixelY++;
        fineY++;
        
        if (fineY == 0)
        {
            sideStep = 0;
            topRowDone = 0;
            bottomRowDone = 0;
        }
        
        // Before the origin moves, a half-built column gets one more tile: its next undrawn row,
        // or row 16 once 16 are done.
        if (fineY > 7)
        {
            if (fineX != 0)
            {
                if (fineX < 0)
                {
                    rightColumnDone = 0;
                    
                    if (originX > 0)
                    {
                        if (leftColumnDone < 16)
                        {
                            cursor = leftColumnDone + firstRowSlot;
                            localRow = (byte) leftColumnDone;
                        }
                        else
                        {
                            cursor = 16 + firstRowSlot;
                            localRow = 16;
                        }
                        
                        // Buffer rows wrap modulo 17.
                        if (cursor > 16)
                        {
                            cursor -= 17;
                        }
                        
                        bufferOffset = cursor * 152 * 8 + spareColumnSlot * 8;
                        localCol = -1;
                        renderTile();
                    }
                }
                else
                {
                    leftColumnDone = 0;
                    
                    if (originX + 18 < tilesWide)
                    {
                        if (rightColumnDone < 16)
                        {
                            cursor = rightColumnDone + firstRowSlot;
                            localRow = (byte) rightColumnDone;
                        }
                        else
                        {
                            cursor = 16 + firstRowSlot;
                            localRow = 16;
                        }
                        
                        if (cursor > 16)
                        {
                            cursor -= 17;
                        }
                        
                        bufferOffset = cursor * 152 * 8 + spareColumnSlot * 8;
                        localCol = 0x12;
                        renderTile();
                    }
                }
            }
            
            // The row drawn into the spare slot is now the last; both row slots step forward,
            // wrapping 16 to 0, and the old first row becomes the spare.
            originY++;
            sideStep = 0;
            topRowDone = 0;
            bottomRowDone = 0;
            fineY = 0;
            
            if (++spareRowSlot > 16)
            {
                spareRowSlot = 0;
            }
            
            if (++firstRowSlot > 16)
            {
                firstRowSlot = 0;
            }
        }
        
        topY--;
        topHeight++;
        bottomHeight--;
        splitOffset += 152;
        
        // The seam wraps back by 136 rows.
        if (splitOffset >= 20672)
        {
            topY += 136;
            topHeight -= 136;
            bottomHeight += 136;
            splitOffset -= 20672;
        }
    }
    
    /**
     * Draws the top-left 128×128 pixels of frameBuffer at the screen origin, using viewportStride
     * as the scan length so that a buffer of sprite width is read correctly.
     */
    void blitFullFrame()
    {
        WarGameCanvas.directGraphics.drawPixels(frameBuffer,
                false, 0, viewportStride, 0, 0, 128, 128,
                0, DirectGraphics.TYPE_USHORT_444_RGB);
    }
    
    // The ring buffer wraps, so the view is drawn in up to four pieces
    public void blitDirty()
    {
        // Top pieces show buffer rows 0 to topHeight-1 at topY; bottom pieces start at splitOffset
        // (row topHeight) and show at bottomY. Empty pieces are skipped.
        if (topHeight > 0)
        {
            if (leftWidth > 0)
            {
                WarGameCanvas.directGraphics.drawPixels(frameBuffer,
                        false, 0, 152, leftX + 0,
                        topY + 0, leftWidth, topHeight, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
            
            if (rightWidth > 0)
            {
                // Right pieces start at buffer column splitColumn; left pieces show the columns
                // before it at leftX.
                WarGameCanvas.directGraphics.drawPixels(frameBuffer,
                        false, splitColumn, 152,
                        rightX + 0, topY + 0, rightWidth, topHeight,
                        0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }
        
        if (bottomHeight > 0)
        {
            if (leftWidth > 0)
            {
                WarGameCanvas.directGraphics.drawPixels(frameBuffer, false,
                        splitOffset, 152,
                        leftX + 0, bottomY + 0, leftWidth, bottomHeight,
                        0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
            
            if (rightWidth > 0)
            {
                WarGameCanvas.directGraphics.drawPixels(frameBuffer, false,
                        splitOffset + splitColumn, 152,
                        rightX + 0,
                        bottomY + 0, rightWidth, bottomHeight,
                        0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
        }
    }
    
    /**
     * Returns the class bits set by loadLevel for the tile under a world point, which is offset by
     * one tile, so (0,0) reads tile (1,1). Points left of, right of or above the map give 1,
     * points below it give 0.
     */
    public int tileClassAt(int wx, int wy)
    {
        int tx = (wx + 8) >> 3;
        int ty = (wy + 8) >> 3;
        
        if ((tx >= 0) && (tx < tilesWide) && (ty >= 0))
        {
            if (ty >= tilesHigh)
            {
                return 0;
            }
            
            // Bits 1 and 2 of the flag byte: 0 for ordinary tiles, 1 for ids 263 to 273 and 2 from
            // 274 on, unless the map data set those bits as well.
            return (tileMap[((ty * tilesWide) + tx) * 2 + 1] >> 1) &
                    ((1 << 2) - 1);
        }
        
        return 1;
    }
}
