/*
 * Keeps the whole game world in static parallel arrays and advances and paints it once per tick.
 * loadLevelData reads one level from a resource into the player slot, the hazard boxes, the enemy
 * slots and the pickup slots, and loadBoss can then add a boss. updateGame runs one step in a
 * fixed order: player death, boss, enemies, locks, player, projectiles, hazards, pickups, contact
 * damage, shooting and scrolling. drawSprites paints the visible slots by depth, then the sight
 * arcs, then the projectiles, and it sets the active flags that decide which enemies move.
 * addProjectile and addPickup append slots, and removeSprite fills a gap by copying the last slot
 * of the same block into it, so slot numbers can change. The player's vertical position, the
 * level-type-1 boss's bossY and every type 10 projectile use 1/16-pixel fixed point (shifted by
 * 4).
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Game world kept as parallel arrays indexed by slot: player at 0, enemies and the boss from 1,
 * projectiles from 50, pickups from 100. The counts enemyCount, projectileCount and pickupCount
 * mark how far each block is filled.
 */
public class SpriteWorld {

    /**
     * Must be non-null before updateGame, applyDamage or drawSprites' lock markers run, because
     * they call through it with no check.
     */
    public static WarGameCanvas canvas; //the canvas, for sound, energy and screen changes
    /**
     * effectSprite paints explosions for any slot in state 64, and hintSprite is the overlay drawn
     * beside the player during a second jump. bossSprite is also stored in sprites[16] while a
     * boss is loaded.
     */
    static Sprite effectSprite, hintSprite, bossSprite;
    /**
     * Indexed by type[]. The constructor fills entries 0 to 15, and entry 16 holds the boss sprite
     * only between loadBoss and the next loadLevelData.
     */
    static Sprite[] sprites = new Sprite[17];

    // Parallel-array sprite registry (slot 0 is the player, 1-49 enemies,
    // 50-99 projectiles, 100-149 transient pickups/effects).
    static short[] posX = new short[150], posY=new short[150], offsetX=new short[150], offsetY=new short[150];
    /**
     * In every block, state 64 means exploding. Enemies use 1 for moving left (mirrored) and 2 for
     * moving right. Type 3 enemies and the player use other values, covered where they are set.
     */
    static byte[] frame=new byte[150], type=new byte[150], state=new byte[150], timer=new byte[150];
    /**
     * Enemies lose health here when shot. A type 12 drop keeps here the energy value it will pay
     * out.
     */
    static short[] health=new short[150];
    /**
     * drawSprites sets this for enemies, pickups and projectiles from visibility on every frame.
     * updateGame and updateEnemies skip inactive enemies, so off-screen enemies freeze unless a
     * boss is active.
     */
    static boolean[] active=new boolean[150];
    /**
     * -1 means not locked. A lock starts at 3 and counts down to 0 while the player stays in
     * range, and only a slot at 0 can be shot.
     */
    static byte[] alertLevel=new byte[150];
    /**
     * Scratch list of slots to draw. drawSprites rebuilds it on every call.
     */
    static int[] drawOrder = new int[150];

    /**
     * Patrol bounds for enemy slot i are stored at index i-1.
     */
    static short[] minX= new short[50], maxX=new short[50];
    /**
     * The live slots are 1..enemyCount, 50..49+projectileCount and 100..99+pickupCount.
     */
    static int enemyCount =0, projectileCount =0, pickupCount =0;

    /**
     * fixedY and verticalVel are in 1/16 pixel. facing is 0 after moving right and 1 after moving
     * left. subState and phaseTimer drive the boss state machines in updateBoss.
     */
    static int fixedY=0, verticalVel=0, facing=0, horizontalVel=0, subState=0, phaseTimer=0;
    /**
     * levelType chooses the boss behaviour (0 to 2) and indexes maxHealth. bossY is in fixed point
     * only when levelType is 1.
     */
    static int bossX=0, bossY=0, bossDirX=0, bossVelY=0, levelType=0, attackMode=0;
    /**
     * Boss starting health, indexed by levelType.
     */
    static int[] maxHealth = new int[]{10, 15, 20};
    static int regenTimer=0;
    /**
     * While the level-type-2 boss is split, part i aims at the player position plus entry i-1.
     */
    static int[] partOffsetX = new int[4], partOffsetY = new int[4];
    static int floorY=0, doorX=0, doorY=0, stage=0;
    /**
     * maxAlerts caps how many enemies can be locked at once, and alertCount tracks how many are.
     * cooldownMax is the reload length in ticks, and sightRadius is the lock radius in pixels.
     */
    static int maxAlerts=1, alertCount=0, cooldownMax=30, sightRadius=40;
    static int playerHealth=100, lives=3, energy=100, shotCooldown=0, score=0;
    /**
     * frameCount rises once per drawSprites call and animates the sight arcs and the type 3
     * extras.
     */
    static int fireDamage=0, frameCount=0;
    static boolean jumping=false, upReleased=false, bossActive;
    /**
     * Counts down so that updateEnemies does its work only on every third call.
     */
    static int logicTick=1;

    /**
     * Step sizes for type 1 enemies, read at frame+1. That index stays within the 10 entries only
     * while that sprite has at most 9 frames.
     */
    static byte[] swayOffsets=new byte[]{0, 4, 8, 5, 3, 5, 8, 5, 3, 1};
    /**
     * Indexed by projectile type minus 9, so it covers types 9, 10 and 11.
     */
    static byte[] shotDamage=new byte[]{23, 23, 33};
    /**
     * Indexed by enemy type minus 1. It gives an enemy's starting health, part of its kill score
     * and the value of its energy drop. Boss scoring indexes it by levelType instead.
     */
    static byte[] pointValues=new byte[]{3, 4, 2, 1, 1, 3, 4, 2};
    static byte[] hitboxCount=new byte[]{0, 0};
    /**
     * Two lists of hazard boxes read from the level data, each box stored as {left, top, right,
     * bottom}. inTriggerZone tests against them.
     */
    static short[][][] hitboxes=new short[2][][];

    /**
     * Set while the player touches a type 15 pickup without holding the key item.
     */
    static boolean atStation=false;
    /**
     * Indexed by a type 14 pickup's variant (state 0 to 2). hasItem reads entries 1 and 2, and
     * entry 0 starts as held.
     */
    static boolean[] coinsCollected = new boolean[] {true, false, false};
    public static Random random = new Random();
    /**
     * Each flag lets the player pass one specific hazard or station once, after which it is
     * cleared.
     */
    public static boolean hasKeyItem, hasShieldItem, hasExtraLifeItem;

    /**
     * Reads 18 sprites one after another from a single stream: the effect sprite, the hint sprite,
     * then sprite types 0 to 15. The stream must hold them in that order.
     */
    public SpriteWorld(InputStream anim)
    {
        effectSprite=new Sprite(anim);
        hintSprite=new Sprite(anim);
        for(int i=0; i<16; i++) sprites[i]=new Sprite(anim);
    }

    /**
     * Places the boss in the slot just past the current enemies, so it must run after
     * loadLevelData. It also assumes enemyCount is 0 when it runs, because updateBoss, drawing
     * and shooting all refer to the boss as slot 1.
     */
    public void loadBoss() throws Exception
    {
        // The stream holds the data for all three boss kinds back to back. The skips below move
        // past the earlier kinds for levels 8 and 12.
        InputStream bossStream = getClass().getResourceAsStream("/b");
        bossActive=true; levelType=0;
        // Type 16 makes every sprite lookup for this slot use sprites[16], which is set a few
        // steps later.
        type[enemyCount+1]=16; alertLevel[enemyCount+1]=-1; state[enemyCount+1]=0; frame[enemyCount+1]=0;
        if(WarGameCanvas.level==8) { levelType=1; new DataInputStream(bossStream).skipBytes(440); }
        else if(WarGameCanvas.level==12) { levelType=2; new DataInputStream(bossStream).skipBytes(1443); }
        health[enemyCount+1]=(short)maxHealth[levelType];
        // The stream is closed right after the sprite is read, because nothing else is read from
        // it.
        bossSprite=new Sprite(bossStream); sprites[16]=bossSprite; bossStream.close();
        System.gc();
        // Centres the boss horizontally from half its width. For level type 1, bossY is stored in
        // fixed point (shifted left 4) and placed near the bottom of the map, as updateBoss
        // expects.
        bossX=((TileMapRenderer.widthPx>>1)-(bossSprite.width>>1)); bossY=100;
        if(levelType==1) bossY=(TileMapRenderer.heightPx-24-bossSprite.height)<<4;
        subState=0; phaseTimer=0; attackMode=0;
        // Counting the boss in enemyCount makes every enemy loop, drawing and shooting include it.
        enemyCount++;
    }

    /**
     * Clears per-life player and world state. enemyCount and the other counts drop to 0 here, so
     * the level data has to be loaded again after this call.
     */
    public void resetLevel()
    {
        // The player's colours follow the current stage.
        sprites[0].setPalette(stage);
        atStation=false; jumping=false; upReleased=false; fixedY=0; verticalVel=0; facing=0;
        // Zeroing the counts empties all three blocks without clearing the arrays. Stale values
        // stay behind past the counts.
        horizontalVel=0; logicTick=1; enemyCount=0; projectileCount=0; pickupCount=0; alertCount=0; shotCooldown=0; bossActive=false;
    }

    /**
     * Reads level number level from the layout resource. The resource starts with a table of
     * 16-bit offsets, and each level record holds two hazard lists, the player start, the door,
     * the enemies and the pickups. Every 16-bit value is read little-endian, low byte first.
     */
    public void loadLevelData(int level) throws Exception
    {
        // Drops the boss and its sprite. A level loaded after a boss fight starts with no boss
        // until loadBoss runs again.
        bossActive=false; bossSprite=null; sprites[16]=null;
        System.gc();
        InputStream layout = getClass().getResourceAsStream("/l");
        // First skips (level-1) two-byte table entries. It then reads that level's entry and skips
        // that many more bytes, counted from just after the entry. For example, level 3 skips 4
        // bytes, reads bytes 4 and 5, and skips their value.
        new DataInputStream(layout).skipBytes((level-1)<<1); new DataInputStream(layout).skipBytes(layout.read()+(layout.read()<<8));
        for(int j=0; j<2; j++)
        {
            hitboxes[j]=null;
            System.gc();
            // A single count byte comes first, then four 16-bit values per box, matching the order
            // of the boxes' layout.
            hitboxCount[j]=(byte)layout.read(); hitboxes[j]=new short[hitboxCount[j]][4];
            for(int h=0; h<hitboxCount[j]; h++)
                for(int k=0; k<4; k++) hitboxes[j][h][k]=(short)(layout.read()|(layout.read()<<8));
        }
        posX[0]=((short)(layout.read()|(layout.read()<<8)));
        posY[0]=(short)((layout.read()|(layout.read()<<8))-29-8);
        // The player's fixedY comes from the pixel y. The player starts facing toward the map
        // centre: facing 0 when it starts in the left half.
        fixedY=posY[0]<<4; type[0]=0; frame[0]=0; state[0]=0; timer[0]=0; active[0]=true; facing=1;
        if(posX[0]<(TileMapRenderer.widthPx>>1)) facing=0;
        doorX=(layout.read()|(layout.read()<<8)); doorY=(layout.read()|(layout.read()<<8));
        // One byte gives the enemy count. Enemy records fill slots from 1.
        enemyCount=layout.read();
        for(int i=1; i<enemyCount+1; i++)
        {
            posX[i]=(short)(layout.read()|(layout.read()<<8));
            // The first x is both the start position and the left patrol bound, and the second x
            // is the right bound.
            minX[i-1]=posX[i]; maxX[i-1]=(short)(layout.read()|(layout.read()<<8));
            posY[i]=((short)(layout.read()|(layout.read()<<8)));
            int id=layout.read();
            // The low 7 bits of id are the enemy type minus 1, and the top bit is the start
            // direction. For example, id 0x82 gives type 3 with state 1 (moving left), and 0x02
            // gives type 3 with state 2. The stored y is turned into the sprite's top by
            // subtracting its height plus 8.
            type[i]=(byte)((id&127)+1); posY[i]-=sprites[type[i]].height+8;
            int temp=(id>>7)&1; state[i]=1;
            if(temp==0) state[i]=2;
            // Reversed bounds are swapped and widened. For example, bounds 200 and 120 become minX
            // 120 and maxX 200 plus the sprite width.
            if(minX[i-1]>maxX[i-1])
            {
                short part=minX[i-1]; minX[i-1]=maxX[i-1];
                maxX[i-1]=((short)(part+sprites[type[i]].width));
            }
            // Enemies start inactive, and drawSprites activates them once they are on screen.
            frame[i]=0; timer[i]=0; active[i]=false; alertLevel[i]=-1; health[i]=(short)pointValues[type[i]-1];
        }
        int t=layout.read();
        for( ; t>0; t--)
        {
            // The record's kind byte plus 13 gives the pickup type. 0 gives 13 (energy), 1 and 2
            // give type 14 with variants 1 and 2, and 3 gives 15 (key station). For every other
            // kind, msg stays 0.
            int kind=layout.read(); int msg=0, px=0; kind+=13;
            if(kind==14) msg=1;
            else if (kind==15) { msg=2; kind=14; }
            else if (kind==16) kind=15;
            // The y is raised by the height of sprites[13] whatever the kind.
            int j=addPickup(kind, (layout.read()|(layout.read()<<8)), (layout.read()|(layout.read()<<8))-(sprites[13].height));
            // Overwrites the 0 that addPickup stored. For type 14 this is the variant that indexes
            // coinsCollected.
            state[j]=(byte)msg;
        }

        layout.close();
        layout=null; System.gc();
    }

    /**
     * Collects the player and the visible enemies and pickups, orders them by depth and draws
     * them. It then draws the sight arcs and the projectiles. It also sets the active flags that
     * updateGame and updateProjectiles rely on, so it has to run between updates.
     */
    public void drawSprites()
    {
        int b=0; drawOrder[b++]=0;
        for(int i=1; i<enemyCount+1; i++) //collect visible enemies
        {

            // A slot is visible when its box overlaps the 128 by 128 view at pixelX, pixelY.
            // Exploding slots stay active, so their explosion finishes even off screen.
            if((!(posX[i]+sprites[type[i]].width>TileMapRenderer.pixelX && posX[i]<TileMapRenderer.pixelX+128)
                    || !(posY[i]+sprites[type[i]].height>TileMapRenderer.pixelY && posY[i]<TileMapRenderer.pixelY+128)) && state[i]!=64)
            { active[i]=false; continue; }
            active[i]=true; drawOrder[b++]=i;
        }
        for(int i=100; i<pickupCount+100; i++) //collect visible pickups
        {
            if((!(posX[i]+sprites[type[i]].width>TileMapRenderer.pixelX && posX[i]<TileMapRenderer.pixelX+128)
                    || !(posY[i]+sprites[type[i]].height>TileMapRenderer.pixelY && posY[i]<TileMapRenderer.pixelY+128)) && state[i]!=64)
            { active[i]=false; continue; }
            active[i]=true; drawOrder[b++]=i;
        }
        // Exchange sort that swaps when slot i's bottom edge is at or below slot j's, so among
        // enemies and the player, lower sprites end up drawn later and overlap higher ones. A
        // pickup at position j is swapped forward whatever its height.
        for(int i=0; i<b; i++) for(int j=i+1; j<b; j++)
            if((posY[drawOrder[i]]+sprites[type[drawOrder[i]]].height>=posY[drawOrder[j]]+sprites[type[drawOrder[j]]].height)
                    || (drawOrder[j]>=100))
            {
                int temp=drawOrder[i]; drawOrder[i]=drawOrder[j]; drawOrder[j]=temp;
            }

        for(int l=0; l<b; l++)
        {
            int i=drawOrder[l];
            // Slots 1 to 49. While a boss of level type 0 or 1 is active, every enemy slot takes a
            // boss branch. The level-type-2 parts go through the ordinary branch as type 8 or 16.
            if(i>0 && i<100) //draw sprites
            {
                if(bossActive && levelType==1) //boss of level type 1, drawn mirrored in two halves
                {
                    bossSprite.setOrigin(posX[i]-TileMapRenderer.pixelX, posY[i]-TileMapRenderer.pixelY);
                    // Frame attackMode+1 is drawn first as two mirrored halves. Frame 0 is then
                    // drawn over it, lowered by 9 pixels in attack mode 1 or 3 pixels in attack
                    // mode 2.
                    bossSprite.setFrame(attackMode+1); bossSprite.flipMode=0;
                    bossSprite.draw();
                    // FLIP_HORIZONTAL mirrors the sprite. The second draw makes the right half,
                    // so the boss appears twice bossSprite.width wide.
                    bossSprite.flipMode=DirectGraphics.FLIP_HORIZONTAL; bossSprite.originX+=bossSprite.width;
                    bossSprite.draw();
                    // Frame 0 is reset here so that probeCollision and the marker code read frame
                    // 0's size.
                    bossSprite.flipMode=0; bossSprite.setFrame(0);
                    bossSprite.setOrigin(posX[i]-TileMapRenderer.pixelX, posY[i]-TileMapRenderer.pixelY);
                    if(attackMode==1) bossSprite.originY+=9;
                    else if(attackMode==2) bossSprite.originY+=3;
                    bossSprite.draw();
                    bossSprite.flipMode=DirectGraphics.FLIP_HORIZONTAL; bossSprite.originX+=bossSprite.width;
                    bossSprite.draw();
                } else if(bossActive && levelType==0) //boss of level type 0, drawn mirrored in two halves
                {
                    bossSprite.setOrigin(posX[i]-TileMapRenderer.pixelX, posY[i]-TileMapRenderer.pixelY);
                    bossSprite.flipMode=0;
                    bossSprite.draw();
                    bossSprite.flipMode=DirectGraphics.FLIP_HORIZONTAL; bossSprite.originX+=bossSprite.width;
                    bossSprite.draw();
                } else
                {
                    if(state[i]!=64) //if not exploding
                    {
                        // Type 3 enemies draw one extra piece on the side away from each direction
                        // bit in state. Bit 1 (moving left) draws it on the right, bit 2 on the
                        // left, bit 4 (moving up) below and bit 8 above. The piece's frame
                        // alternates between 1 and 2 every two frameCount steps.
                        if(type[i]==3) //type 3 draws extra directional frames around itself
                        {
                            sprites[3].setFrame(((frameCount>>1)&1)+1);
                            if((state[i]&1)!=0)
                            {
                                sprites[3].flipMode=0;
                                sprites[3].drawAt(posX[i]-TileMapRenderer.pixelX+(sprites[3].width), posY[i]+(sprites[3].height>>1)-(sprites[3].frameHeights[1]>>1)-TileMapRenderer.pixelY);
                            } else if((state[i]&2)!=0)
                            {
                                sprites[3].flipMode=DirectGraphics.FLIP_HORIZONTAL;
                                sprites[3].drawAt(posX[i]-TileMapRenderer.pixelX-sprites[3].frameWidths[1], posY[i]+(sprites[3].height>>1)-(sprites[3].frameHeights[1]>>1)-TileMapRenderer.pixelY);
                            }
                            if((state[i]&4)!=0)
                            {
                                sprites[3].flipMode=DirectGraphics.ROTATE_270;
                                sprites[3].drawAt(posX[i]-TileMapRenderer.pixelX+(sprites[3].width>>1)-(sprites[3].frameWidths[1]>>1), posY[i]+sprites[3].height-TileMapRenderer.pixelY);
                            } else if((state[i]&8)!=0)
                            {
                                sprites[3].flipMode=DirectGraphics.ROTATE_90;
                                sprites[3].drawAt(posX[i]-TileMapRenderer.pixelX+(sprites[3].width>>1)-(sprites[3].frameWidths[1]>>1), posY[i]-sprites[3].frameWidths[1]-TileMapRenderer.pixelY);
                            }
                        }

                        sprites[type[i]].setFrame(frame[i]);
                    } else sprites[type[i]].setFrame(0); //exploding

                    // Clears the flip left on sprites[3] by the extras before any other sprite of
                    // that type is drawn.
                    sprites[3].flipMode=0; sprites[type[i]].setOrigin(posX[i]-TileMapRenderer.pixelX, posY[i]-TileMapRenderer.pixelY);
                    // State 2 draws unflipped and state 1 mirrored. Any other state keeps the flip
                    // the sprite already had.
                    if(state[i]==2) sprites[type[i]].flipMode=0;
                    else if(state[i]==1) sprites[type[i]].flipMode=DirectGraphics.FLIP_HORIZONTAL;

                    if(state[i]==64)
                    {
                        // The body still shows for the first three explosion frames, with the
                        // effect centred on it.
                        if(frame[i]<3) sprites[type[i]].draw();
                        effectSprite.setOrigin((posX[i]+(sprites[type[i]].width>>1)-(effectSprite.width>>1))-TileMapRenderer.pixelX, (posY[i]+(sprites[type[i]].height>>1)-(effectSprite.height>>1))-TileMapRenderer.pixelY);
                        effectSprite.setFrame(frame[i]);
                        effectSprite.draw();
                    } else sprites[type[i]].draw();
                }
                // A locked enemy gets a cross and an L-shaped line from the player. The marker is
                // red when the lock is at 0 and the gun is ready. Otherwise it is green,
                // brightening as the lock counts down: level 3 gives green 0 and level 1 gives
                // 170. The cross shrinks from half-size plus 10 to half-size.
                if(alertLevel[i]>=0) //draw target marker and line to the player
                {
                    int objW=sprites[type[i]].width>>1, objH=sprites[type[i]].height>>1, ready=1;
                    if(alertLevel[i]==0 && shotCooldown==0) WarGameCanvas.graphics.setColor(0xff0000);
                    else { WarGameCanvas.graphics.setColor(0, 255-((255*alertLevel[i])/3), 0); ready=0; }
                    // Mirrored bosses are twice their sprite width, so the centre moves right.
                    if(bossActive && levelType<2) objW+=objW;
                    int angleX=(posX[i]+objW)-TileMapRenderer.pixelX, angleY=(posY[i]+(objH))-TileMapRenderer.pixelY;
                    int sizeX=objW+((10*alertLevel[i])/3), sizeY=objH+((10*alertLevel[i])/3);
                    canvas.drawCross(angleX, angleY, sizeX, sizeY, ready);
                    // The line runs straight up or down from the player's reference point, then
                    // across to the marker centre.
                    WarGameCanvas.graphics.drawLine(posX[0]-TileMapRenderer.pixelX+10, posY[0]-TileMapRenderer.pixelY+14, posX[0]-TileMapRenderer.pixelX+10, angleY);
                    WarGameCanvas.graphics.drawLine(posX[0]-TileMapRenderer.pixelX+10, angleY, angleX, angleY);
                }
            } if(i>=100) //draw pickups
            {
                // A type 14 variant 1 uses palette 0, and any other variant uses palette 1.
                if(type[i]==14) //palette by variant
                    if(state[i]==1) sprites[type[i]].setPalette(0);
                    else sprites[type[i]].setPalette(1);
                sprites[type[i]].setFrame(frame[i]);
                sprites[type[i]].setOrigin(posX[i]-TileMapRenderer.pixelX, posY[i]-TileMapRenderer.pixelY); sprites[type[i]].draw();
            } if(i==0) //draw player
            {
                // The player is always in drawOrder, so frameCount rises exactly once per call.
                frameCount++;
                // While the player explodes, sprites[0] keeps its last frame, and effectSprite is
                // drawn over it at the player's reference point.
                if(state[0]==64) effectSprite.setFrame(frame[0]);
                else sprites[0].setFrame(frame[0]);
                if(facing==0) sprites[0].flipMode = 0;
                else sprites[0].flipMode = DirectGraphics.FLIP_HORIZONTAL;
                sprites[0].setOrigin(posX[0]-TileMapRenderer.pixelX, posY[0]-TileMapRenderer.pixelY); sprites[0].draw();
                if(state[0]==64) { effectSprite.setOrigin((posX[0]+10-(effectSprite.width>>1))-TileMapRenderer.pixelX, (posY[0]+14-(effectSprite.height>>1))-TileMapRenderer.pixelY); effectSprite.draw(); }
                // Shown only during a second jump (jumping set) while timer[0] is below 13. That
                // jump sets timer[0] to 2, so it shows with timer[0] at 3 to 12 and hint frames 0
                // to 4.
                if(state[0]==16 && jumping && timer[0]<13)
                {
                    if(facing==0) { hintSprite.setOrigin(posX[0]-TileMapRenderer.pixelX-14, posY[0]-TileMapRenderer.pixelY+7); hintSprite.flipMode=0; }
                    else { hintSprite.setOrigin(posX[0]-TileMapRenderer.pixelX+14, posY[0]-TileMapRenderer.pixelY+7); hintSprite.flipMode=DirectGraphics.FLIP_HORIZONTAL; }
                    hintSprite.setFrame((timer[0]-3)>>1); hintSprite.draw();
                }
            }
        }

        WarGameCanvas.graphics.setColor(0x80ff80);
        for(int i=0; i<4; i++) //draw alert circles
        {
            // Four 10-degree arcs spaced 90 degrees apart. Even arcs turn one way at 16 degrees
            // per frame and odd arcs the other way at 32. Each is drawn twice, one pixel apart,
            // around the player's reference point at sightRadius.
            int p=((i&1)==0)?(frameCount<<4):-(frameCount<<5);
            WarGameCanvas.graphics.drawArc(posX[0]+10-TileMapRenderer.pixelX-sightRadius, posY[0]+14-TileMapRenderer.pixelY-sightRadius+sprites[0].offsetY[sprites[0].currentFrame],
                    sightRadius<<1, sightRadius<<1, p+(i*90), 10);
            WarGameCanvas.graphics.drawArc(posX[0]+10-TileMapRenderer.pixelX-sightRadius-1, posY[0]+14-TileMapRenderer.pixelY-sightRadius+sprites[0].offsetY[sprites[0].currentFrame]-1,
                    (sightRadius<<1)+2, (sightRadius<<1)+2, p+(i*90), 10);
        }

        // Projectiles are culled with a 50-pixel margin around the view. Anything culled is marked
        // inactive and removed by the next updateProjectiles.
        for(int i=50; i<projectileCount+50; i++) //draw projectiles
        {
            int tx=posX[i], ty=posY[i];
            // Type 10 positions are fixed point and are brought to pixels before testing and
            // drawing.
            if(type[i]==10) { tx>>=4; ty>>=4; } //fixed-point coordinates
            if(!(tx+sprites[type[i]].width>TileMapRenderer.pixelX-50 && tx<TileMapRenderer.pixelX+128+50)
                    || !(ty+sprites[type[i]].height>TileMapRenderer.pixelY-50 && ty<TileMapRenderer.pixelY+128+50))
            {
                active[i]=false;
                // During a level-type-0 boss fight, projectiles still above the view's bottom edge
                // stay active.
                if(bossActive && levelType==0 && ty<TileMapRenderer.pixelY+128) active[i]=true;
                continue;
            } active[i]=true;

            if(state[i]==64) //draw explosion animation
            {
                // A timer of -1 means the shot hit the ground, so it explodes where it is.
                // Otherwise timer holds the slot it hit, and offsetX/Y are relative to that slot,
                // so the explosion follows the player or enemy.
                if(timer[i]==-1) effectSprite.setOrigin(tx-TileMapRenderer.pixelX-(effectSprite.width>>1), ty-TileMapRenderer.pixelY-(effectSprite.height>>1));
                else effectSprite.setOrigin((posX[timer[i]]+offsetX[i])-TileMapRenderer.pixelX-(effectSprite.width>>1), (posY[timer[i]]+offsetY[i])-TileMapRenderer.pixelY-(effectSprite.height>>1));
                // The explosion uses only effect frames 0 and 3.
                effectSprite.setFrame((frame[i]==0) ? 0 : 3);
                effectSprite.draw();
            } else //draw projectiles
            {
                sprites[type[i]].flipMode=0;
                // State 1 (moving left) is mirrored, and state 8 (moving straight down) is
                // rotated. addProjectile sets these from the velocity.
                if(state[i]==1) sprites[type[i]].flipMode=DirectGraphics.FLIP_HORIZONTAL;
                else if(state[i]==8) sprites[type[i]].flipMode=DirectGraphics.ROTATE_270;
                sprites[type[i]].setOrigin(tx-TileMapRenderer.pixelX, ty-TileMapRenderer.pixelY);
                sprites[type[i]].setFrame(frame[i]);
                sprites[type[i]].draw();
            }
        }
    }

    /**
     * Advances one tick. While the player explodes, it only waits 10 ticks and then takes a life.
     * Otherwise it runs the boss, enemies, locks, player, projectiles, hazards, pickups, contact
     * hits and shooting in that order, then checks the fall, the door and the scroll.
     */
    public void updateGame()
    {
        if(state[0]==64 && ++timer[0]>=10) //player explosion animation finished
        {
            // Holds the final explosion frame, clamped to the effect sprite's last frame.
            frame[0] = (byte)Math.min(timer[0], effectSprite.frameCount-1);
            state[0]=0; lives--;
            // A life is taken first, so a player with 0 lives left reaches game over here.
            if(lives<0)
            {
                canvas.onTransition(7); //gameover
            }
            else
            {
                WarGameCanvas.tileRenderer.drawLevelMap();
                WarGameCanvas.timer=5; WarGameCanvas.state=8;
                // Refills energy to 300 for the new life.
                energy=300; canvas.updateStats();
            }
        } else
        {
            if(shotCooldown>0) shotCooldown--;
            if(bossActive) updateBoss();
            updateEnemies();

            // updateBoss or updateEnemies may have ended the level through the canvas. In that
            // case nothing else runs this tick.
            if(WarGameCanvas.state!=0) return;

            // Player reference point, adjusted by the current frame's vertical offset.
            int playX=posX[0]+10, playY=posY[0]+14+sprites[0].offsetY[sprites[0].currentFrame];
            for(int i=1; i<enemyCount+1; i++) { //update alerts
                if(!active[i] || state[i]==64) continue;
                // A lock drops by one per tick, so it is ready three ticks after it starts.
                if(alertLevel[i]>0 && alertLevel[i]<=3) alertLevel[i]--;
                // Compares squared distances to avoid a square root. For example, with sightRadius
                // 40 and offsets 30 and 20, 900 + 400 = 1300 is below 1600, so the enemy is in
                // range.
                if(((posX[i]+(sprites[type[i]].width>>1))-playX)*((posX[i]+(sprites[type[i]].width>>1))-playX)
                        +((posY[i]+(sprites[type[i]].height>>1))-playY)*((posY[i]+(sprites[type[i]].height>>1))-playY)
                        <sightRadius*sightRadius)
                {
                    // New locks start only while fewer than maxAlerts are held.
                    if(alertLevel[i]==-1 && alertCount<maxAlerts) { alertLevel[i]=3; alertCount++; }
                } else
                {
                    // Leaving range frees a held lock's count. alertLevel becomes -1 in every
                    // out-of-range case.
                    if(alertLevel[i]>=0) alertCount--; alertLevel[i]=-1;
                }
            }

            updatePlayer();
            updateProjectiles();

            // Hazard list 1 applies only on stages below 2, and list 0 only on stage 0. A held
            // item lets the player through once, opens a screen and ends the tick. Otherwise each
            // tick inside costs applyDamage(20), one unit of energy.
            if(inTriggerZone(1) && stage<2)
            {
                if(hasExtraLifeItem) { hasExtraLifeItem=false; canvas.enterScreen(41, false, false); return; }
                applyDamage(20);
            }
            else if(inTriggerZone(0) && stage<1)
            {
                if(hasShieldItem) { hasShieldItem=false; canvas.enterScreen(40,false, false); return; }
                applyDamage(20);
            }

            for(int i=100; i<100+pickupCount; i++) //update pickups
            {
                // Flying energy drops (type 12) are processed even off screen. Every other pickup
                // must be visible.
                if(type[i]!=12 && !active[i]) continue; atStation=false;
                if(type[i]==15) //type 15 needs the key item
                {
                    if(spritesOverlap(i, 0))
                    {
                        if(hasKeyItem) { hasKeyItem=false; canvas.enterScreen(39, false, false); return; }
                        else atStation=true;
                    }
                } else if(type[i]==14) //collectibles
                {
                    // The variant marks its coinsCollected entry and picks screen 36 plus the
                    // variant before the pickup is removed.
                    if(spritesOverlap(0, i)) { coinsCollected[state[i]]=true; canvas.enterScreen(state[i]+36, false, false); removeSprite(i); }
                } else if(type[i]==13) //energy restore
                {
                    // Frames go back and forth: state 2 counts up to frameCount-1, then the other
                    // states count down to 0. A fresh energy pickup has state 0, so it counts down
                    // first.
                    if(state[i]==2)
                    {
                        if(++frame[i]>=sprites[13].frameCount-1) state[i]=1;
                    } else
                    {
                        if(--frame[i]<=0) { state[i]=2; frame[i]=0; }
                    }

                     if(spritesOverlap(0, i)) { removeSprite(i); canvas.addEnergy(75); }
                } else if(type[i]==12) //energy drop flying to the player
                {
                    // timer starts at 16 from addPickup. The drop moves from its spawn point (kept
                    // in offsetX/Y) toward the player as (player*(16-t) + start*t)/16. For
                    // example, start 100, player 180 and t 12 give (720 + 1200) >> 4 = 120. At t 0
                    // it pays health*6 energy.
                    if(--timer[i]==0) { canvas.addEnergy(health[i]*6); removeSprite(i); } else
                    {
                        posX[i]=(short)((posX[0]*(16-timer[i])+(offsetX[i])*timer[i])>>4);
                        posY[i]=(short)((posY[0]*(16-timer[i])+(offsetY[i])*timer[i])>>4);
                        frame[i]++; if(frame[i]>=sprites[type[i]].frameCount) frame[i]=0;
                    }
                }
            }
            // A visible type 4 enemy that touches the player explodes, gives 8 points and costs
            // 450 damage, which is 22 energy.
            for(int i=1; i<1+enemyCount; i++) //type 4 enemies hurt on contact
            {
                if(state[i]==64 || !active[i] || type[i]!=4) continue;
                if(spritesOverlap(0, i))
                {
                    state[i]=64; canvas.playSound(3); frame[i]=0;
                    if(alertLevel[i]>=0) { alertLevel[i]=-1; alertCount--; }
                    score+=8; applyDamage(450);
                }
            }

            // Shot damage scales with how much cooldown has passed. Example: fireDamage 10,
            // cooldownMax 30, shotCooldown 0 gives 10*31/30 = 10.
            int damage = fireDamage*(((cooldownMax-shotCooldown)+1))/cooldownMax;
            // During the split phase of the level-type-2 boss, a shot fires only when all four
            // parts are locked. The damage comes off slot 1 once and is copied to parts 1 to 4, so
            // they share one health.
            if(WarGameCanvas.confirmPressed && damage>0) { //player's shoot
                if(bossActive && levelType==2 && phaseTimer>100)
                {
                    if(alertCount==4)
                    {
                        int i=1; shotCooldown=cooldownMax;
                        alertCount=0; health[1]-=damage;
                        for( ; i<=4; i++)
                        {
                            alertLevel[i]=-1; health[i]=health[1];
                            if(health[i]<=0)
                            {
                                state[i]=64; canvas.playSound(3); frame[i]=0;
                                score+=10;
                                continue;
                            }
                            // The hit effect is a type 9 slot put straight into state 64, with
                            // timer set to the enemy slot and offsets of half its size.
                            // drawSprites therefore centres it on the enemy.
                            int j=addProjectile(9, posX[i], posY[i], sprites[type[i]].width>>1, sprites[type[i]].height>>1);
                            frame[j]=0; timer[j]=(byte)i; state[j]=64; canvas.playSound(3);
                        }
                    }
                }
                else
                {
                    for(int i=1; i<enemyCount+1; i++) //shoot enemies with an alert line
                    {
                        if(alertLevel[i]!=0) continue;
                        alertLevel[i]=-1; alertCount--; shotCooldown=cooldownMax; health[i]-=damage;
                        if(health[i]<=0)
                        {
                            canvas.playSound(3); state[i]=64; frame[i]=0;
                            // Kill score is twice (type-1 + pointValues[type-1]). For example,
                            // type 3 gives (2 + 2) * 2 = 8. With a boss active, levelType is used
                            // as the index instead.
                            if(bossActive) score+=(((levelType+pointValues[levelType])<<1));
                            else score+=(((type[i]-1+pointValues[type[i]-1])<<1));
                            continue;
                        }
                        int j=addProjectile(9, posX[i], posY[i], sprites[type[i]].width>>1, sprites[type[i]].height>>1);
                        frame[j]=0; timer[j]=(byte)i; state[j]=64; canvas.playSound(3);
                    }
                }
            }
            // Falling below the map costs 600 damage, which is 30 energy.
            if(posY[0]>TileMapRenderer.heightPx) applyDamage(600); //if player falls off
            // The player's point (x+10, y+29) must fall within 16 pixels either side of doorX and
            // between 24 pixels above and 4 pixels below doorY. The door is shut while a boss is
            // active.
            if(!bossActive && posX[0]+10>doorX-16 && posX[0]+10<doorX+16
                    && posY[0]+29<doorY+4 && posY[0]+29>doorY-24) { canvas.nextLevel(); return; }

            scrollToPlayer();
        }
    }

    /**
     * Moves the boss by levelType. tempX and tempY are its reference point: for level type 0 it is
     * the seam between the two mirrored halves, and for level type 1 bossY is first brought out of
     * fixed point.
     */
    public void updateBoss()
    {
        int tempX, tempY, playX=posX[0]+10, playY=posY[0]+14;
        tempX=bossX+(sprites[16].width>>1);
        tempY=bossY+(sprites[16].height>>1);
        if(levelType==1) tempY=(bossY>>4)+(sprites[16].height>>1);
        if(levelType==0) tempX=bossX+sprites[16].width;
        switch(levelType)
        {
            case 0: { //boss of level type 0
                if(phaseTimer<=0) {
                    if(tempX<playX)
                    {
                        // Heads toward the player for a random time plus a quarter of the gap,
                        // clamped to 10 to 20 ticks. A type 9 shot is dropped straight down each
                        // time this runs.
                        bossDirX=1; phaseTimer=(randomInt(playX-tempX)+((playX-tempX)>>2));
                    } else if(tempX>playX)
                    {
                        bossDirX=-1; phaseTimer=(randomInt(tempX-playX)+((tempX-playX)>>2));
                    }
                    addProjectile(9, bossX+bossSprite.width, bossY+bossSprite.height, 0, 3);
                    if(phaseTimer<10) phaseTimer=10; if(phaseTimer>20) phaseTimer=20;
                }
                else phaseTimer--;
                // The hover height moves up or down one pixel per tick toward a target that
                // depends on floorY and the skill value.
                int targetY=floorY+29+(bossSprite.height>>1)-((WarGameCanvas.calcSkill()/5)+40+10);
                bossVelY=0; if(bossY<targetY) bossVelY=1;
                else if(bossY>targetY) bossVelY=-1;
                // Once its reference point leaves the map, the boss is held just outside that
                // edge.
                bossX+=bossDirX; if(tempX<0) bossX=-bossSprite.width;
                if(tempX>TileMapRenderer.widthPx) bossX=TileMapRenderer.widthPx+bossSprite.width;
                bossY+=bossVelY;
                break;

            } case 1: { //boss of level type 1
                switch(subState)
                {
                    case 0: { //on floor
                        // While phaseTimer is negative the boss stands and fires: every fifth tick
                        // it fires a type 10 shot from its left or right gun, whichever is nearer
                        // the player.
                        if((++phaseTimer)<0)
                        {
                            attackMode=1; //firing
                            if(Math.abs(phaseTimer)%5==0)
                            {
                                // Dividing by the larger gap makes the larger velocity part 16,
                                // one pixel per tick. For example, gaps of 60 and 20 give
                                // velocities 16 and 5.
                                int dist=Math.abs(bossX-playX); if(Math.abs(posY[1]-playY)>dist) dist=Math.abs(posY[1]-playY);
                                int dx=((playX-tempX)<<4)/dist; int dy=((playY-tempY)<<4)/dist;
                                if(playX<tempX) addProjectile(10, ((bossX+7)<<4), ((posY[1]+20)<<4), dx, dy);
                                else addProjectile(10, (((bossX+(bossSprite.width<<1))-7)<<4), ((posY[1]+20)<<4), dx, dy);
                            } break;
                        }
                        // From phaseTimer 0 onward, attackMode alternates every two ticks. At
                        // phaseTimer 1, attackMode is 0, so the jump starts on the first tick
                        // after firing.
                        attackMode=(phaseTimer>>1)&1;
                        if(phaseTimer>=1 && attackMode==0) //jump
                        {
                            subState=16; phaseTimer=0;
                            // About 19% of jumps use the strongest lift, about 29% of the rest the
                            // middle one, and the others the weakest. The sideways speed is ±3
                            // either way with equal odds.
                            if(randomInt(100)>80) bossVelY=-(7<<4);
                            else if(randomInt(100)>70) bossVelY=-(5<<4); else bossVelY=-(3<<4);
                            bossDirX=(randomInt(100)>50) ? -3 : 3;
                        }
                        break;

                    } case 16: { //in the air, jumping
                        attackMode=3;
                        if(phaseTimer<3 || bossVelY>64) attackMode=2;
                        bossVelY+=4; //gravity
                        // Falls in steps of at most 128 (8 pixels), probing for the floor after
                        // each step so that fast falls do not pass through it.
                        if(bossVelY>=0) for(int velocityY=bossVelY; velocityY>0; velocityY-=(1<<7))
                        {
                            bossY+=(velocityY>=(1<<7)) ? (1<<7) : velocityY;
                            posY[1]=(short)(bossY>>4); if(probeCollision(1, 3)!=0) //if collision
                            {
                                // Rounds the boss's bottom edge down to an 8-pixel boundary so it
                                // stands on the floor. It then waits a random 0 to 19 ticks before
                                // firing again.
                                bossY+=(bossSprite.height<<4); bossY&=~127; bossY-=(bossSprite.height<<4);
                                bossVelY=0; bossDirX=0; subState=0; phaseTimer=-randomInt(20);
                                break;
                            }
                        } else bossY+=bossVelY;
                        posX[1]=(short)bossX; posY[1]=(short)(bossY>>4); break;

                    } default: subState=0;
                } bossX+=bossDirX;
                // Reverses at walls and undoes that tick's step.
                if(bossDirX>0 && probeCollision(1, 1)==1) { bossDirX=-bossDirX; bossX+=bossDirX; }
                if(bossDirX<0 && probeCollision(1, 0)==1) { bossDirX=-bossDirX; bossX+=bossDirX; }
                if((--regenTimer)<=0)
                {
                    // Heals one point per interval, up to maxHealth. For example, a skill of 60
                    // gives (40/4 + 10) * 3 = 60 ticks.
                    regenTimer=((100-WarGameCanvas.calcSkill())/4+10)*3;
                    if(health[1]<maxHealth[levelType]) health[1]++;
                }
                break;

            } case 2: { //boss of level type 2
                // phaseTimer cycles from 300 down. At 299 the boss splits into four type 8 parts,
                // which updateEnemies moves while it is above 100. At 100 they merge back, and
                // below 100 the code that follows moves the boss.
                if(phaseTimer>0) phaseTimer--;
                if(phaseTimer==299) //split into four sprites
                {
                    // The four parts overwrite enemy slots 1 to 4, and all locks are dropped.
                    enemyCount=4; alertCount=0;
                    for(int i=1; i<5; i++)
                    {
                        alertLevel[i]=-1;
                        posX[i]=(short)bossX; posY[i]=(short)bossY;
                        state[i]=(byte)subState; timer[i]=(byte)randomInt(40);
                        frame[i]=(byte)(randomInt(3)); type[i]=8;
                        // Part 1 sits up-left of the player, 2 up-right, 3 down-left and 4
                        // down-right, at 40 to 49 pixels across and 20 to 29 down.
                        partOffsetX[i-1]=randomInt(10)+40; partOffsetY[i-1]=randomInt(10)+20;
                        if(((i-1)&1)==0) partOffsetX[i-1]=-partOffsetX[i-1];
                        if((((i-1)>>1)&1)==0) partOffsetY[i-1]=-partOffsetY[i-1];
                    }
                } if(phaseTimer==100) //merge back into the boss
                {
                    // The merged boss takes part 1's position, state and frame.
                    alertCount=0; alertLevel[1]=-1; enemyCount=1;
                    bossX=posX[1]; bossY=posY[1]; subState=state[1]; timer[1]=(byte)phaseTimer;
                    attackMode=frame[1]; type[1]=16;
                } if(phaseTimer>100) break;
                int x=-1; subState=0;
                // bossDirX is reused here as the direction flag for a frame animation that goes
                // back and forth.
                if(bossDirX==0) //animate frames forth and back
                {
                    if((++attackMode)>=sprites[8].frameCount) { bossDirX=1; attackMode=(byte)(sprites[8].frameCount-1); }
                } else { if((--attackMode)<0) { bossDirX=0; attackMode=0; } }
                if(tempX<playX) subState=2;
                else subState=1;
                // Keeps the horizontal gap between half sightRadius and half plus 6, and moves one
                // pixel per tick toward half sightRadius above the player. x records the last move
                // for the wall probe.
                if(Math.abs(tempX-playX)>(sightRadius>>1)+6) { if(tempX<playX) { bossX+=2; x=1; } else if(tempX>playX) { bossX-=2; x=0; } }
                if(Math.abs(tempX-playX)<(sightRadius>>1)) { if(tempX<playX) { bossX-=2; x=0; } else { bossX+=2; x=1; } }
                if(tempY<playY-(sightRadius>>1)) { bossY++; x=3; }
                else if(tempY>playY-(sightRadius>>1)) { bossY--; x=2; }
                posX[1]=(short)bossX; posY[1]=(short)bossY;
                if(x!=-1 && probeCollision(1, x)==1)
                {
                    // On a wall, the boss goes back to its position before the move and then steps
                    // one pixel away from that wall.
                    bossX=tempX-(sprites[16].width>>1); bossY=tempY-(sprites[16].height>>1);
                    if(x==0) bossX++; if(x==1) bossX--; if(x==2) bossY++; if(x==3) bossY--;
                    posX[1]=(short)bossX; posY[1]=(short)bossY;
                }
                // Starts a new 300-tick cycle, so the next tick splits again.
                if(phaseTimer<=0) phaseTimer=300;
                // Every 32 ticks it fires a fan of five type 10 shots toward the player's side.
                // Each has a speed of about 100 in fixed point, at angles from about 60 degrees
                // below level up to level.
                if((phaseTimer&31)==0)
                {
                    if(tempX<playX)
                    {
                        addProjectile(10, tempX<<4, tempY<<4, 50, 86);
                        addProjectile(10, tempX<<4, tempY<<4, 70, 70);
                        addProjectile(10, tempX<<4, tempY<<4, 86, 50);
                        addProjectile(10, tempX<<4, tempY<<4, 96, 24);
                        addProjectile(10, tempX<<4, tempY<<4, 100, 0);
                    } else
                    {
                        addProjectile(10, tempX<<4, tempY<<4, -50, 86);
                        addProjectile(10, tempX<<4, tempY<<4, -70, 70);
                        addProjectile(10, tempX<<4, tempY<<4, -86, 50);
                        addProjectile(10, tempX<<4, tempY<<4, -96, 24);
                        addProjectile(10, tempX<<4, tempY<<4, -100, 0);
                    }
                } break;
            }
        }
    }

    public void updateCamera()
    {
        // Turns the player position into a tile origin, 8 pixels per tile, with the player about
        // 64 pixels into the view. It is clamped to the map. For example, posX 200 gives (136 >>
        // 3) = 17.
        int tempX=(posX[0]-64)>>3, tempY=(posY[0]-64)>>3;
        if(tempX>=TileMapRenderer.tilesWide-16) tempX=TileMapRenderer.tilesWide-16-1; //check camera bounds
        if(tempY>=TileMapRenderer.tilesHigh-14-1) tempY=TileMapRenderer.tilesHigh-14-2;
        if(tempX<0) tempX=0; if(tempY<0) tempY=0;
        WarGameCanvas.tileRenderer.setOrigin(tempX, tempY);
    }

    /**
     * Each tick, removes culled projectiles, runs explosions for 3 ticks, turns ground hits into
     * explosions, moves the rest and resolves hits on the player.
     */
    public void updateProjectiles()
    {
        int played=0;
        for(int i=50; i<projectileCount+50; i++) //update projectiles
        {
            // Removal copies the last projectile into i.
            if(!active[i]) { removeSprite(i); continue; }
            if(state[i]==64) { if(++frame[i]>=3) removeSprite(i); continue; } //explosion
            // Probes the ground before moving, so a shot already in the floor explodes in place.
            if(probeCollision(i, 3)==1) //hitting the ground
            {
                state[i]=64; frame[i]=0; timer[i]=-1; continue;
            }
            // Type 10 switches between frames 0 and 1 each tick.
            if(type[i]==10) frame[i]=(byte)(1-frame[i]);
            // offsetX/Y hold the velocity. For type 10 it is in fixed point, so 16 is one pixel
            // per tick.
            posX[i]+=offsetX[i]; posY[i]+=offsetY[i];
            if(spritesOverlap(0, i)) //projectile vs player
            {
                // Sound and vibration play at most once per call, even when several shots hit.
                timer[i]=0; frame[i]=0; if(played==0) { played=1; canvas.playSound(3); canvas.vibrate(50, 50); }
                // Timer 0 and offsets relative to the player make drawSprites draw the explosion
                // attached to the player.
                state[i]=64; if(type[i]==10) { offsetX[i]=(short)((posX[i]>>4)-posX[0]); offsetY[i]=(short)((posY[i]>>4)-posY[0]); }
                else { offsetX[i]=(short)(posX[i]-posX[0]); offsetY[i]=(short)(posY[i]-posY[0]); }
                // Damage is 15 times the shot's damage value, indexed by projectile type from 9
                // to 11.
                applyDamage(15*shotDamage[type[i]-9]);
            }
        }
    }

    /**
     * Moves every enemy by type on every third call. Exploding enemies finish their animation, may
     * leave an energy drop and are removed. A dead boss ends the level.
     */
    public void updateEnemies()
    {
        int tempX, tempY, playX=posX[0]+10, playY=posY[0]+14+sprites[0].offsetY[sprites[0].currentFrame], x=0, y=0;
        // Returns on two of every three calls, and the third call resets the count to 3.
        if((--logicTick)!=0) return; else logicTick=3;

        for(int i=1; i<enemyCount+1; i++) //update enemies
        {
            // x and y are set only during the split phase. Once set, they carry over to later
            // slots in the same call.
            if(bossActive && levelType==2 && phaseTimer>100) { x=partOffsetX[i-1]; y=partOffsetY[i-1]; }
            // With a boss active, off-screen enemies update too.
            if(!bossActive && !active[i]) continue;
            if(state[i]==64) //explosion
            {
                if(++frame[i]>=effectSprite.frameCount)
                {
                    // Types 3, 4, 5 and 8 leave no energy drop. A boss drop carries its maxHealth,
                    // and any other drop carries pointValues for its type.
                    if(type[i]!=5 && type[i]!=3 && type[i]!=4 && type[i]!=8)
                    {
                        int j=addPickup(12, (posX[i]+(sprites[type[i]].width>>1))-(sprites[12].width>>1), (posY[i]+(sprites[type[i]].height>>1))-(sprites[12].height>>1));
                        if(type[i]==16) health[j]=(short)maxHealth[levelType]; else health[j]=(short)pointValues[type[i]-1];
                    }
                    // Any slot-1 death while a boss is active counts as the boss dying. It scores
                    // 100 times (levelType+1), and the level-type-2 boss ends the game with
                    // transition 6.
                    if(type[i]==16 || (bossActive && i==1))
                    {
                        score+=(100*(levelType+1));
                        if(levelType==2) canvas.onTransition(6); else canvas.nextLevel();
                    }
                    removeSprite(i); continue;
                } continue;
            } else //update enemies
            {
                // tempX and tempY are the enemy's centre before it moves. dir records the last
                // move for the wall probe.
                tempX=posX[i]+(sprites[type[i]].width>>1); tempY=posY[i]+(sprites[type[i]].height>>1); int dir=-1;
                switch(type[i])
                {
                    case 1: { //patrols and fires horizontally at the player
                        // Patrols between minX and maxX at the swayOffsets step for its frame,
                        // turning where a step would cross a bound.
                        if(state[i]==2) { frame[i]++;
                            if(frame[i]>=sprites[type[i]].frameCount) { frame[i]=0; }
                            posX[i]+=swayOffsets[frame[i]+1];
                            if(posX[i]+sprites[type[i]].width>=maxX[i-1]) { posX[i]-=swayOffsets[frame[i]+1]; state[i]=1; } }
                        else if(state[i]==1) { frame[i]++;
                            if(frame[i]>=sprites[type[i]].frameCount) { frame[i]=0; }
                            posX[i]-=swayOffsets[frame[i]+1];
                            if(posX[i]<=minX[i-1]) { posX[i]+=swayOffsets[frame[i]+1]; state[i]=2; } }
                        if(timer[i]>0) timer[i]--;
                        // Fires only when its top y lies between the player's top and 29 pixels
                        // below it, and the player is on the side it faces. The shot moves at 3
                        // pixels per tick, and firing waits 10 updates.
                        if(timer[i]<=0) { //fire when the player is level and in front
                            if(state[i]==1 && posY[0]<posY[i] && posY[0]+29>posY[i] && posX[0]<posX[i])
                            { addProjectile(10, ((posX[i]+3)<<4), ((posY[i]+10)<<4), -(3<<4), 0); timer[i]=10; }
                            else if(state[i]==2 && posY[0]<posY[i] && posY[0]+29>posY[i] && posX[0]>posX[i])
                            { addProjectile(10, (((posX[i]+sprites[type[i]].width)-3)<<4), ((posY[i]+10)<<4), 3<<4, 0); timer[i]=10; } }
                        break;
                    }
                    case 2: { //patrols and fires short bursts
                        // Walks 5 pixels per update while timer is above 5. From 5 down it stops
                        // and fires a type 11 shot on each odd timer value, then the timer resets
                        // to 30.
                        if(state[i]==2 && timer[i]>5) { frame[i]++;
                            if(frame[i]>=sprites[type[i]].frameCount) { frame[i]=0; }
                            posX[i]+=5;
                            if(posX[i]+sprites[type[i]].width>=maxX[i-1]) { posX[i]-=5; state[i]=1; } }
                        else if(state[i]==1 && timer[i]>5) { frame[i]++;
                            if(frame[i]>=sprites[type[i]].frameCount) { frame[i]=0; }
                            posX[i]-=5;
                            if(posX[i]<=minX[i-1]) { posX[i]+=5; state[i]=2; } }
                        if((--timer[i])<=5) { frame[i]=0; //stop and fire
                            if((timer[i]&1)==1)
                            {
                                if(state[i]==1) { addProjectile(11, posX[i]+3, posY[i]+2, -3, 0); }
                                else { addProjectile(11, ((posX[i]+sprites[type[i]].width)-3), posY[i]+2, 3, 0); }
                            }
                            if(timer[i]<=0) { timer[i]=30; }
                        } break;
                    }
                    case 3: { //keeps its distance and aims at the player
                        // State is rebuilt every update as direction bits: 1 left, 2 right, 4 up
                        // and 8 down. Beyond sightRadius+6 on an axis it approaches, and within
                        // sightRadius it backs away on that axis.
                        state[i]=0;
                        if(Math.abs(tempX-playX)>sightRadius+6) { if((tempX-playX)<-3) state[i]|=2; else if((tempX-playX)>3) state[i]|=1; }
                        if(Math.abs(tempY-playY)>sightRadius+6) { if((tempY-playY)<-3) state[i]|=8; else if((tempY-playY)>3) state[i]|=4; }
                        if(Math.abs(tempX-playX)<sightRadius) { if(tempX<playX) state[i]=1; else state[i]=2; }
                        if(Math.abs(tempY-playY)<sightRadius) { if(tempY<playY) state[i]|=4; else state[i]|=8; }
                        if((state[i]&1)!=0) { posX[i]-=3; dir=0; } else if((state[i]&2)!=0) { posX[i]+=3; dir=1; }
                        if((state[i]&4)!=0) { posY[i]-=3; dir=2; } else if((state[i]&8)!=0) { posY[i]+=3; dir=3; }
                        // A move into a wall is undone by going back to the centre position saved
                        // before it.
                        if(dir!=-1 && probeCollision(i, dir)==1) { posX[i]=((short)(tempX-(sprites[type[i]].width>>1))); posY[i]=((short)(tempY-(sprites[type[i]].height>>1))); }
                        // Every 20 updates it fires at the player. The larger velocity part is 16,
                        // one pixel per tick.
                        if((--timer[i])<=0) { timer[i]=20; int dist=Math.abs(posX[i]-playX); if(Math.abs(posY[i]-playY)>dist) dist=Math.abs(posY[i]-playY);
                            addProjectile(10, tempX<<4, tempY<<4, ((playX-tempX)*16)/dist, ((playY-tempY)*16)/dist); }
                        break;
                    }
                    case 4: { //patrols and follows the player's height
                        // Frames switch every 4 updates. It walks 4 pixels per update between its
                        // bounds and moves one pixel toward the player's height each update.
                        timer[i]++; frame[i]=(byte)((timer[i]>>2)&1);
                        if((state[i]&1)!=0) posX[i]-=4; if((state[i]&2)!=0) posX[i]+=4;
                        if(posX[i]+sprites[type[i]].width>=maxX[i-1]) { state[i]=1; }
                        if(posX[i]<=minX[i-1]) { state[i]=2; }
                        if(tempY<playY) posY[i]++; else if(tempY>playY) posY[i]--;
                        break;
                    }
                    case 5: { //stationary, fires pairs of shots
                        // Counts from 0 up to 10, then fires two type 9 shots 12 pixels apart and
                        // sets the timer to -2. Frame 1 shows for the two updates after firing, so
                        // it fires every 12 updates, always to the side set by its starting state.
                        if(timer[i]<10) { timer[i]++; if(timer[i]<0) frame[i]=1; else frame[i]=0; }
                        else
                        {
                            timer[i]=-2; frame[i]=1;
                            if(state[i]==1)
                            {
                                addProjectile(9, posX[i]-2, posY[i]+1, -(4), 0);
                                addProjectile(9, posX[i]-2, posY[i]+13, -(4), 0);
                            } else
                            {
                                addProjectile(9, posX[i]+sprites[type[i]].width+2, posY[i]+1, 4, 0);
                                addProjectile(9, posX[i]+sprites[type[i]].width+2, posY[i]+13, 4, 0);
                            }
                        }
                        break;
                    }
                    case 6: { //patrols and aims at the player
                        // Walks 2 pixels per update between its bounds. Every 20 updates it fires
                        // toward the player if it is facing them, with the larger velocity part
                        // 32, two pixels per tick.
                        frame[i]++; if(frame[i]>=sprites[type[i]].frameCount) { frame[i]=0; }
                        if(state[i]==2) { posX[i]+=2; if(posX[i]+sprites[type[i]].width>=maxX[i-1]) { posX[i]-=2; state[i]=1; } }
                        else { posX[i]-=2; if(posX[i]<=minX[i-1]) { posX[i]+=2; state[i]=2; } }
                        if(timer[i]>0) timer[i]--;
                        if(timer[i]<=0) //fire when facing the player
                        {
                            int dist=Math.abs(posX[i]-playX); if(Math.abs(posY[i]-playY)>dist) dist=Math.abs(posY[i]-playY);
                            int dx=((playX-tempX)*32)/dist; int dy=((playY-tempY)*32)/dist;
                            if(state[i]==1 && posX[0]<posX[i]) { addProjectile(10, ((posX[i]+3)<<4), ((posY[i]+10)<<4), dx, dy); timer[i]=20; }
                            else if(state[i]==2 && posX[0]>posX[i]) { addProjectile(10, (((posX[i]+sprites[type[i]].width)-3)<<4), ((posY[i]+10)<<4), dx, dy); timer[i]=20; }
                        } break;
                    }
                    case 7: { //patrols and fires one of two projectile types at random
                        // Walks 2 pixels per update while timer is above 5. Every 10 updates it
                        // stops and fires, with even odds of a type 9 shot high up or a type 11
                        // shot lower down.
                        if(state[i]==2 && timer[i]>5) { frame[i]++; if(frame[i]>=sprites[type[i]].frameCount) { frame[i]=0; }
                            posX[i]+=2; if(posX[i]+sprites[type[i]].width>=maxX[i-1]) { posX[i]-=2; state[i]=1; } }
                        else if(state[i]==1 && timer[i]>5) { frame[i]++; if(frame[i]>=sprites[type[i]].frameCount) { frame[i]=0; }
                            posX[i]-=2; if(posX[i]<=minX[i-1]) { posX[i]+=2; state[i]=2; } }
                        if((--timer[i])<=0)
                        {
                            frame[i]=0;
                            if(randomInt(100)>50)
                            {
                                if(state[i]==1) addProjectile(9, posX[i]+2, posY[i]+4, -3, 0);
                                else addProjectile(9, (posX[i]+sprites[type[i]].width)-2, posY[i]+4, 3, 0);
                            } else
                            {
                                if(state[i]==1) addProjectile(11, posX[i]+2, posY[i]+13, -3, 0);
                                else addProjectile(11, (posX[i]+sprites[type[i]].width)-2, posY[i]+13, 3, 0);
                            } timer[i]=10;
                        } break;
                    }
                    case 8: { //hovers near the player and fires spreads
                        // offsetX is reused as the direction flag of a frame animation that goes
                        // back and forth. State only records which way to mirror the sprite.
                        state[i]=0;
                        if(offsetX[i]==0) { if((++frame[i])>=sprites[8].frameCount) { offsetX[i]=1; frame[i]=(byte)(sprites[8].frameCount-1); } }
                        else { if((--frame[i])<0) { offsetX[i]=0; frame[i]=0; } }
                        if(tempX<playX) state[i]=2;
                        else state[i]=1;
                        // During the split, parts 2 to 4 close in on part 1 once phaseTimer falls
                        // below 150. Above 240 every part chases its own offset from the player.
                        // Otherwise it hovers as a type 8 does outside the split.
                        if(bossActive && levelType==2 && phaseTimer<150 && i>1)
                        {
                            if(posX[i]>posX[1]) posX[i]-=2; else if(posX[i]<posX[1]) posX[i]+=2;
                            if(posY[i]>posY[1]) posY[i]--; else if(posY[i]<posY[1]) posY[i]++;
                        } else if(bossActive && levelType==2 && phaseTimer>240)
                        {
                            if(tempX<playX+x) { posX[i]+=2; state[i]=2; } else if(tempX>playX+x) { posX[i]-=2; state[i]=1; }
                            if(tempY<playY+y) { posY[i]++; } else if(tempY>playY+y) { posY[i]--; }
                        } else {
                            if(Math.abs(tempX-playX-x)>(sightRadius>>1)+6) { if(tempX<playX+x) { posX[i]+=2; dir=1; } else if(tempX>playX+x) { posX[i]-=2; dir=0; } }
                            if(Math.abs(tempX-playX-x)<(sightRadius>>1)) { if(tempX<playX+x) { posX[i]-=2; dir=0; } else { posX[i]+=2; dir=1; } }
                            if(tempY<playY+y-(sightRadius>>1)) { posY[i]++; dir=3; }
                            else if(tempY>playY+y-(sightRadius>>1)) { posY[i]--; dir=2; }
                        }
                        // A move into a wall is undone and followed by a one-pixel step away from
                        // that wall.
                        if(dir!=-1 && probeCollision(i, dir)==1)
                        {
                            posX[i]=(short)(tempX-(sprites[type[i]].width>>1)); posY[i]=(short)(tempY-(sprites[type[i]].height>>1));
                            if(dir==0) posX[i]++; if(dir==1) posX[i]--; if(dir==2) posY[i]++; if(dir==3) posY[i]--;
                        }
                        // timer restarts at 10 to 39 and counts down through 10, 8, 6, 4 and 2. On
                        // each of those values it fires one shot of a five-shot fan, from steep to
                        // level, at a speed of about 50 toward the player's side.
                        if((--timer[i])<=0) timer[i]=(byte)(10+randomInt(30));
                        int sign=1; if(tempX>playX) sign=-1;
                        if(timer[i]==10) addProjectile(10, tempX<<4, tempY<<4, sign*25, 43);
                        if(timer[i]==8) addProjectile(10, tempX<<4, tempY<<4, sign*35, 35);
                        if(timer[i]==6) addProjectile(10, tempX<<4, tempY<<4, sign*43, 25);
                        if(timer[i]==4) addProjectile(10, tempX<<4, tempY<<4, sign*48, 12);
                        if(timer[i]==2) addProjectile(10, tempX<<4, tempY<<4,  sign*50, 0);
                        break;
                    }
                    // Copies the boss state into its slot for drawing. For level type 1,
                    // updateBoss sets the slot position itself.
                    case 16: { //boss slot follows the boss state
                        if(levelType==0 || levelType==2) { posX[i]=((short)bossX); posY[i]=((short)bossY); }
                        state[i]=(byte)subState; frame[i]=(byte)attackMode;
                        timer[i]=0; break;
                    }
                }
            }
        }
    }

    /**
     * Appends a pickup at 100+pickupCount and keeps the spawn point in offsetX/Y for the flying
     * drop. timer starts at 16, the length of that flight.
     */
    public int addPickup(int id, int x, int y)
    {
        int t=100+pickupCount; pickupCount++;
        posX[t]=(short)x; posY[t]=(short)y;
        offsetX[t]=(short)x; offsetY[t]=(short)y;
        type[t]=(byte)id; frame[t]=0; state[t]=0;
        frame[t]=0; timer[t]=16; active[t]=true;
        health[t]=0; alertLevel[t]=-1;
        return t;
    }

    /**
     * Appends a projectile at 50+projectileCount, with the velocity in offsetX/Y in the same units
     * as its position. state becomes 1 for leftward, 2 for rightward, 8 for straight down and 0
     * for straight up or still.
     */
    public int addProjectile(int id, int x, int y, int dx, int dy)
    {
        int t=50+projectileCount; projectileCount++;
        posX[t]=(short)x; posY[t]=(short)y;
        offsetX[t]=(short)dx; offsetY[t]=(short)dy;
        type[t]=(byte)id; health[t]=0; frame[t]=0;
        if(dx<0) state[t]=1; else if(dx>0) state[t]=2;
        else if(dy>0) state[t]=8; else state[t]=0;
        timer[t]=0; active[t]=true; alertLevel[t]=-1;
        return t;
    }

    /**
     * Fills slot id by copying the last used slot of its block into it and shrinking the count, so
     * that slot's number changes. Enemy patrol bounds move with it. For id 0 it copies the player
     * onto itself.
     */
    public void removeSprite(int id)
    {
        int t=0; //slot to copy from
        if(id==0) { t=0; id=0; }
        else if(id<50) { enemyCount--; t=1+enemyCount; minX[id-1]=minX[t-1]; maxX[id-1]=maxX[t-1]; }
        else if(id<100) { projectileCount--; t=50+projectileCount; }
        else { pickupCount--; t=100+pickupCount; }
        posX[id]=posX[t]; posY[id]=posY[t];
        offsetX[id]=offsetX[t]; offsetY[id]=offsetY[t];
        type[id]=type[t]; frame[id]=frame[t];
        state[id]=state[t]; timer[id]=timer[t];
        health[id]=health[t]; active[id]=active[t];
        alertLevel[id]=alertLevel[t];
    }

    public void applyDamage(int incr)
    {
        // No damage is taken while the player is already exploding.
        if(state[0]==64) return;
        // Energy cost is incr/20, rounded down. For example, 450 costs 22 and 20 costs 1.
        canvas.useEnergy(incr/20);
        // Once playerHealth is 0 or below, the player starts exploding, and updateGame later takes
        // a life.
        if(playerHealth<=0) { canvas.playSound(3); state[0]=64; frame[0]=0; timer[0]=0; }
    }

    /**
     * Player state machine: 0 stand, 1 and 2 walk, 16 jump or fall, 32 down action, 64 exploding.
     * It works on local copies of x and fixed-point y, applies falls and walls, and commits both
     * at the end.
     */
    public void updatePlayer()
    {
        int tempX=posX[0], tempY=fixedY;
        switch(state[0])
        {
            case 0: { //standing on the ground
                jumping=false; horizontalVel=0; frame[0]=0; timer[0]=0;
                // Inputs are checked in order: left, right, down, up.
                if(WarGameCanvas.leftPressed) { state[0]=1; }
                else if(WarGameCanvas.rightPressed) { state[0]=2; }
                else if(WarGameCanvas.downPressed) { state[0]=32; }
                else if(WarGameCanvas.upPressed) { state[0]=16; upReleased=false; }
                break;
            }
            case 1: case 2: { //moving on the ground
                if(WarGameCanvas.leftPressed) { horizontalVel=-3; state[0]=1; }
                if(WarGameCanvas.rightPressed) { horizontalVel=3; state[0]=2; }
                // Up while walking starts a jump at timer 0 and clears upReleased.
                if(WarGameCanvas.upPressed) { frame[0]=2; timer[0]=0; if(timer[0]==0) state[0]=16; upReleased=false; break; }
                if(!WarGameCanvas.upPressed && !WarGameCanvas.leftPressed && !WarGameCanvas.rightPressed) { state[0]=0; timer[0]=0; }
                // The walk timer cycles from 0 to 5, giving frames 1 to 6.
                if(state[0]!=0 && (++timer[0])>=6) timer[0]=0;
                frame[0]=(byte)(timer[0]+1); break;
            }
            case 16: { //jumping
                // A negative timer is landing recovery. It shows frame 10 for the 4 ticks set on
                // landing, then returns to standing.
                if(timer[0]<0)
                {
                    frame[0]=10;
                    if((++timer[0])==0) state[0]=0;
                } else if(timer[0]>1)
                {
                    frame[0]=11;
                    // A second jump is possible mid-air only on stages below 2 and only if up
                    // was released since the jump began.
                    if(WarGameCanvas.upPressed && (stage<2) && !jumping && upReleased) { verticalVel=-(7<<4); jumping=true; timer[0]=2; }
                    tempY=fixedY;
                    // Gravity adds 8 per tick, half a pixel per tick per tick.
                    verticalVel+=8;
                    if(WarGameCanvas.leftPressed) horizontalVel=-2;
                    else if(WarGameCanvas.rightPressed) horizontalVel=2;
                    // Falls in steps of at most 128 (8 pixels), probing for the floor after each
                    // step.
                    if(verticalVel>=0) for(int velocityY=verticalVel; velocityY>0; velocityY-=(1<<7))
                    {
                        tempY+=(velocityY>=(1<<7)) ? (1<<7) : velocityY; posY[0]=(short)(tempY>>4);
                        // Rounds the bottom edge (29 pixels below the top) down to an 8-pixel
                        // boundary. For example, tempY 1000 gives 1464, then 1408, then 944, so
                        // posY is 59.
                        if(probeCollision(0, 3)!=0) { tempY+=(29<<4); tempY&=~127; tempY-=(29<<4);
                            verticalVel=0; horizontalVel=0; jumping=false; timer[0]=-4; break; }
                    } else
                    {
                        // A head bump puts tempY back and turns half the upward speed into
                        // downward speed.
                        tempY+=verticalVel; if(probeCollision(0, 2)==1) { tempY=fixedY; verticalVel=-verticalVel/2; }
                    }
                } else { frame[0]=(byte)((timer[0])+10); verticalVel=-116; }
                timer[0]++; break;
            }
            case 32: { //down action
                // Pressing left or right here only turns the player around.
                if(WarGameCanvas.leftPressed) facing=1; if(WarGameCanvas.rightPressed) facing=0;
                // The timer goes up to 10, showing frames 7 to 9. Up sets it to -2, which shows
                // frames 9 and 8 and then returns to standing at 0.
                if(timer[0]<0) frame[0]=(byte)((Math.abs(timer[0])+7));
                else frame[0]=(byte)(Math.min(timer[0], 2)+7);
                if(timer[0]<10) timer[0]++; if(timer[0]==0) state[0]=0;
                if(WarGameCanvas.upPressed && timer[0]>0)
                {
                    // Up is consumed so it does not also start a jump.
                    WarGameCanvas.upPressed = false; timer[0]=-2;
                } break;
            }
            case 64: return;
        }
        // With no floor below, any state except jumping becomes a fall at timer 2, which skips the
        // take-off.
        if(state[0]!=16 && (probeCollision(0, 3)==0)) { jumping=false; verticalVel=0; state[0]=16; timer[0]=2; }
        // No horizontal movement on the first take-off tick.
        if(state[0]!=16 || timer[0]!=0) tempX+=horizontalVel;
        if(horizontalVel>0) facing=0; else if(horizontalVel<0) facing=1;
        // Walls stop the player only when nothing blocks above, and the step is undone.
        if(facing==0 && (probeCollision(0, 1)==1 && probeCollision(0, 2)!=1)) //wall collision
        { tempX=posX[0]; horizontalVel=0; if(state[0]==2) state[0]=0; }
        if(facing==1 && (probeCollision(0, 0)==1 && probeCollision(0, 2)!=1))
        { tempX=posX[0]; horizontalVel=0; if(state[0]==1) state[0]=0; }

        // fixedY is the real vertical position, and posY is always taken from it.
        posX[0]=((short)tempX); fixedY=tempY; posY[0]=((short)(fixedY>>4));
    }

    /**
     * Scrolls the map so that the player's screen position moves toward (59, 53). Each axis takes
     * distance/4 + 1 scroll calls, capped at 8. For example, a y of 70 gives 5 scrollDown calls.
     */
    public void scrollToPlayer() //scroll the camera toward the player
    {
        if(WarGameCanvas.state!=0) return;
        while(WarGameCanvas.painting);
        int tempX=posX[0]-TileMapRenderer.pixelX;
        int tempY=posY[0]-TileMapRenderer.pixelY+sprites[0].offsetY[frame[0]];
        if(tempY>53)
        {
            int steps=(((tempY-53)>>2)+1);
            if(steps>8) steps=8;
            for(int j=0; j<steps; j++) WarGameCanvas.tileRenderer.scrollDown();
        } else if(tempY<53)
        {
            int steps=(((53-tempY)>>2)+1);
            if(steps>8) steps=8;
            for(int j=0; j<steps; j++) WarGameCanvas.tileRenderer.scrollUp();
        }
        if(tempX>59)
        {
            int steps=(((tempX-59)>>2)+1);
            if(steps>8) steps=8;
            for(int j=0; j<steps; j++) WarGameCanvas.tileRenderer.scrollRight();
        } else if(tempX<59)
        {
            int steps=(((59-tempX)>>2)+1);
            if(steps>8) steps=8;
            for(int j=0; j<steps; j++) WarGameCanvas.tileRenderer.scrollLeft();
        }
    }

    /**
     * Returns the first nonzero tile class along one edge: 0 for the left edge and 1 for the right
     * edge, sampled every 8 pixels from 2; 2 for the top centre; and 3 for the point just below
     * the bottom centre. It returns 0 when nothing is there. The level-type-1 boss counts at
     * double width.
     */
    public int probeCollision(int id, int dir) //returns collision flag from direction
    {
        int sx=sprites[type[id]].width;
        if(bossActive && levelType==1 && id==1) sx+=sx;
        short sy=sprites[type[id]].height;
        int temp, tempX=posX[id], tempY=posY[id];
        if(type[id]==10) { tempX>>=4; tempY>>=4; }
        switch(dir)
        {
            case 0: { for(short i=2; i<sy; i+=8) { temp=WarGameCanvas.tileRenderer.tileClassAt(tempX+2, tempY+i); if(temp!=0) return temp; } break; }
            case 1: { for(short i=2; i<sy; i+=8) { temp=WarGameCanvas.tileRenderer.tileClassAt(tempX+sx-2, tempY+i); if(temp!=0) return temp; } break; }
            case 2: { return WarGameCanvas.tileRenderer.tileClassAt(tempX+(sx>>1), tempY); }
            case 3: { return WarGameCanvas.tileRenderer.tileClassAt(tempX+(sx>>1), tempY+sy); }
        } return 0;
    }

    public boolean inTriggerZone(int id)
    {
        // Level 6 has no hazard zones.
        if(WarGameCanvas.level==6) return false;
        for(int i=0; i<hitboxCount[id]; i++) //collision with hazards
        {
            // Inclusive box test on the player's reference point (x+10, y+14).
            if(posX[0]+10>=hitboxes[id][i][0] && posX[0]+10<=hitboxes[id][i][2]
                    && posY[0]+14>=hitboxes[id][i][1] && posY[0]+14<=hitboxes[id][i][3]) return true;
        } return false;
    }

    /**
     * Compares the current frames' boxes, each from the frame's offset and size. The player's box
     * is shrunk by 3 pixels on each side. Edges that only touch still count as overlap.
     */
    public boolean spritesOverlap(int id1, int id2)
    {
        int x1=sprites[type[id1]].offsetX[frame[id1]]+posX[id1];
        int y1=sprites[type[id1]].offsetY[frame[id1]]+posY[id1];
        if(type[id1]==10) { x1>>=4; y1>>=4; }
        int x2=x1+sprites[type[id1]].frameWidths[frame[id1]];
        int y2=y1+sprites[type[id1]].frameHeights[frame[id1]];

        int x3=sprites[type[id2]].offsetX[frame[id2]]+posX[id2];
        int y3=sprites[type[id2]].offsetY[frame[id2]]+posY[id2];
        if(type[id2]==10) { x3>>=4; y3>>=4; }
        int x4=x3+sprites[type[id2]].frameWidths[frame[id2]];
        int y4=y3+sprites[type[id2]].frameHeights[frame[id2]];

        if(id1==0) { x1+=3; y1+=3; x2-=3; y2-=3; }
        if(id2==0) { x3+=3; y3+=3; x4-=3; y4-=3; }

        if(!(x1>x4 || y1>y4 || x2<x3 || y2<y3)) return true;
        return false;
    }

    /**
     * Whether collectible 1 (i 0) or 2 (i 1) is held, for the icons on the game screen.
     */
    public boolean hasItem(int i)
    {
        return coinsCollected[i+1];
    }

    public static int randomInt(int a)
    {
        // The zero guard avoids a modulo by zero. Otherwise the result is in 0..a-1.
        if(a==0) return 0;
        return Math.abs(random.nextInt())%a;
    }

}
