package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the 20x20 isometric map as 32x16 diamonds with stacked walls, highlights and units, and
 * the speaker dialog box.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static final int GAME_STATE_SELECT = 6;
    public static final int GAME_STATE_WALK = 7;
    public static final int GAME_STATE_WAIT = 13;
    public static final int GAME_STATE_PREPARATION = 5;
    public static final int GAME_STATE_REINFORCEMENT = 10;


    public boolean busy = false;
    public byte[] cursorPos;

    public short state;
    private byte subState;

    private int charsPerLine;

    private Image[] charaImages;
    private Image[] cursorImages;
    private Image[] gaugeImages;

    private byte[][] blockMap;

    private int mapOffsetX;
    private int mapOffsetY;

    private Image imgCards;
    private Image cursorShade;

    private Image[] imgNumbers;

    public BattleMap hero;
    public MapLayer hero2;

    public Monster[] monsters;
    public Trap[] items;
    public Knight archer;
    public Archer archer2;

    public InventoryPanel itemMenu;

    public Item[] items2;
    public Npc[] npcs;

    public HelpPanel healer;

    public byte[][] attackRange;

    public short animTick2; //animTick

    public byte[] itemCounts;

    public Image backBuffer;
    public Image backImage;
    public Image backImage2;

    public Image enemy0Frame1;
    public Image enemy1Frame2;
    public Image enemy1Frame4;
    public Image enemy2Frame1;
    public Image enemy3Frame3;

    public byte tileSet;
    public short screenState;

    public short screenWidth; //kSW

    public short screenHeight; //kSH

    public short mapPixelWidth; //mapSizeW

    public short mapPixelHeight; //mapSizeH

    public short bandHeight; //screenBandHeight

    public int itemCount;   //screenOffsetX

    public int level;   //screenOffsetY

    public short stateTimer = 0;

    public short[][] mapData;

    public byte[][] cellGrid;

    public Image cursorImage;
    public Image cursorGlow;

    public int cursorX;
    public int cursorY;

    private int elapsedTicks;

    private String dialogText;

    public Image bannerImage1;
    public Image bannerImage2;
    public Image bannerImage;
    private Image banner;

    public int frameCounter;

    /**
     * Speaker value that selects the centered, full-text dialog.
     */
    private static final byte DLG_CENTER = 12;

    /**
     * Pixels a tile is lifted per elevation level.
     */
    private static final byte AP_OFFSET = 8;

    private void drawMap(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        short tileCol;
        short tileRow;

        int[] screenPos = new int[2];

        // Tiles are painted in row-major order, so each tile and its unit paint over the ones
        // drawn before them. Within a tile the order is walls, top face, content, highlight,
        // cursor, tall content, then unit.
        for (tileRow = 0; tileRow < 20; tileRow++) {
            for (tileCol = 0; tileCol < 20; tileCol++) {

                screenPos = toScreenPosition(tileCol, tileRow);

                // Each mapData cell packs four nibbles: elevation in bits 12-15, wall height in
                // 8-11, base type in 4-7 and content in 0-3. For example 0x3215 gives elevation 3,
                // wall height 2, base type 1 and content 4. Masking before the unsigned shift
                // keeps each result in 0..15 even when the short is negative.
                short worldElevation = (short) ((this.mapData[tileRow][tileCol] & 0xF000) >>> 12);
                short tileHeight = (short) ((this.mapData[tileRow][tileCol] & 0xF00) >>> 8);    //8
                short baseType = (short) ((this.mapData[tileRow][tileCol] & 0xF0) >>> 4);
                // Content nibble 0 becomes -1 and draws nothing. Nibbles 1..12 select charaImages
                // 0..11, and 13..15 are never drawn.
                short cellContent = (short) ((this.mapData[tileRow][tileCol] & 0xF) - 1);     //Sottrarre 1 perchè bandiera=0

                if (worldElevation > 0 && tileHeight > 0) {

                    // Stacks the wall from elevation minus height up to one below elevation, each
                    // layer AP_OFFSET pixels higher. Elevation 3 with height 2 draws layers 1 and
                    // 2, and the top face then sits at layer 3.
                    for(int layer=worldElevation - tileHeight; layer<worldElevation; layer++) {

                        int renderType = 0;

                        if (baseType == 0 || baseType == 4) {
                            renderType = 1;
                        } else if (baseType == 8) {
                            renderType = 0;
                        } else if (baseType == 1 || baseType == 2) {
                            renderType = 2;
                        } else if (baseType == 3 || baseType == 5 || baseType == 6
                                || baseType == 7) {
                            renderType = 3;
                        }

                        int imageIndex = renderType;

                        // Type 0 alternates between image 0 and image 4 every three ticks. Base
                        // types not listed above (9..15) also fall to type 0 and animate.
                        if (renderType == 0) {

                            if (animTick2 % 6 < 3) imageIndex = 0;
                            else imageIndex = 4;

                        }

                            //Disegno della sola base muretto

                            if (screenPos[0] + (screenWidth - mapPixelWidth) + itemCount >= -16 && screenPos[0] + (screenWidth - mapPixelWidth) + itemCount <= screenWidth
                                    && screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * layer) >= -16 && screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * layer) <= screenHeight)
                                g.drawImage(cursorImages[imageIndex], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * layer), Graphics.LEFT | Graphics.TOP);

                            // This is the right half of the wall, 16 pixels over. A wall layer is
                            // two 16-pixel halves taken from cursorImages and gaugeImages at the
                            // same index.
                            if (screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16 >= -16 && screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16 <= screenWidth
                                    && screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * layer) >= -16 && screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * layer) <= screenHeight)
                                g.drawImage(gaugeImages[imageIndex], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * layer), Graphics.LEFT | Graphics.TOP);



                    }
                }

                // The top face is 32 wide, so horizontal culling allows -32 instead of the -16
                // used for the 16-wide wall halves.
                if (screenPos[0] + (screenWidth - mapPixelWidth) + itemCount >= -32 && screenPos[0] + (screenWidth - mapPixelWidth) + itemCount <= screenWidth
                        && screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation) >= -16 && screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation) <= screenHeight) {

                    // Base type 8 flips between imgNumbers[8] and [9] every two ticks, so
                    // imgNumbers needs index 9 as well as every base type present.
                    if(baseType==8) {

                        if(animTick2 % 4 < 2)
                            g.drawImage(imgNumbers[baseType], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);
                        else
                            g.drawImage(imgNumbers[baseType+1], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);

                    } else
                        g.drawImage(imgNumbers[baseType], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);

                }

                if (cellContent >= 0) {
                    if (cellContent < 7) {
                        g.drawImage(charaImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);
                    } else {
                        // Contents 7, 8 and 9 are nudged 3, 8 and 6 pixels right.
                        if (cellContent == 7) {
                            g.drawImage(charaImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 3, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);
                        } else if (cellContent == 8) {
                            g.drawImage(charaImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 8, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);
                        } else if (cellContent == 9) {
                            g.drawImage(charaImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 6, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                if (this.screenState == 515) {

                    if (this.state == GAME_STATE_PREPARATION || this.state == GAME_STATE_REINFORCEMENT) {
                        // blockMap is indexed relative to mapOffsetX/Y, and its row count bounds
                        // both axes, so it is taken to be square. Only its 0 cells are
                        // highlighted.
                        if (tileRow >= mapOffsetY && tileRow < blockMap.length + mapOffsetY && tileCol >= mapOffsetX && tileCol < blockMap.length + mapOffsetX) {
                            if (blockMap[tileRow - mapOffsetY][tileCol - mapOffsetX] == 0) {

                                // Green pulses through 168..226 and blue through 236..254. If
                                // animTick2 wraps negative, the remainders go negative, giving
                                // down to 110 and 218, which are still within 0..255.
                                g.setColor(0, 168 + animTick2 * 2 % 60, 236 + animTick2 * 2 % 19);

                                // The two triangles form a 32x16 diamond: left half
                                // (0,8)-(16,0)-(16,16), right half (16,0)-(32,8)-(16,16), lifted
                                // by the elevation.
                                g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));
                                g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 32, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                        screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));
                            }
                        }
                    } else
                    if (this.state == GAME_STATE_SELECT) {

                        if (tileCol == this.cursorX && tileRow == this.cursorY) {
                            g.setColor(0, 168 + animTick2 * 2 % 60, 236 + animTick2 * 2 % 19);

                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));
                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 32, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));
                        }

                    } else if (this.state == GAME_STATE_WALK || this.state == GAME_STATE_WAIT) {

                        boolean attackable = false;

                        for (int i = 0; i < this.attackRange.length; i++) {
                            // Each attackRange entry is {column, row, flag}, and only entries with
                            // flag 0 are highlighted.
                            if (tileCol == this.attackRange[i][0] && tileRow == this.attackRange[i][1] && this.attackRange[i][2] == 0) {
                                attackable = true;
                                break;
                            }
                        }

                        // In WAIT, the tile at cursorPos is highlighted too, even when it is
                        // outside attackRange.
                        if (attackable || (this.state == GAME_STATE_WAIT && tileCol == this.cursorPos[0] && tileRow == this.cursorPos[1])) {

                            g.setColor(0, 168 + animTick2 * 2 % 60, 236 + animTick2 * 2 % 19);

                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));
                            g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 32, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                    screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));

                        }
                    } else if (this.state == 15 && this.subState == 2 && blockMap != null) {

                            // State 15 highlights only in sub-state 2 and only when blockMap is
                            // set, using red instead of the pulsing blue.
                            if (tileRow >= mapOffsetY && tileRow < blockMap.length + mapOffsetY && tileCol >= mapOffsetX && tileCol < blockMap.length + mapOffsetX) {
                                if (blockMap[tileRow - mapOffsetY][tileCol - mapOffsetX] == 0) {

                                    g.setColor(200, 20, 20);

                                    g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));
                                    g.fillTriangle(screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 32, screenPos[1] + (screenHeight - mapPixelHeight) + level + 8 - (AP_OFFSET * worldElevation),
                                            screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 16, screenPos[1] + (screenHeight - mapPixelHeight) + level + 16 - (AP_OFFSET * worldElevation));
                                }
                            }

                    }

                }

                // While busy, the marker hovers 40 pixels above the cursor tile and bobs 0..3
                // pixels with animTick2. The shade stays on the tile.
                if (this.busy) {
                    if (tileCol == this.cursorX && tileRow == this.cursorY) {
                        g.drawImage(this.imgCards, screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 11, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation) - 40 - (animTick2 % 4), Graphics.LEFT | Graphics.TOP);
                        g.drawImage(this.cursorShade, screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation), Graphics.LEFT | Graphics.TOP);
                    }
                }

                // Contents 10 and 11 are raised 14 and 36 pixels and drawn after the highlight and
                // cursor, so those layers do not cover their tall images.
                if (cellContent == 10) {
                    g.drawImage(charaImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount + 6, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation) - 14, Graphics.LEFT | Graphics.TOP);
                } else if (cellContent == 11) {
                    g.drawImage(charaImages[cellContent], screenPos[0] + (screenWidth - mapPixelWidth) + itemCount, screenPos[1] + (screenHeight - mapPixelHeight) + level - (AP_OFFSET * worldElevation) - 36, Graphics.LEFT | Graphics.TOP);
                }

                // In cellGrid, 0 is empty. The ones digit picks the kind, and for kinds 5..8 the
                // tens digit is the array index, so 35 draws monsters[3]. Because cellGrid holds
                // bytes, a code is at most 127, so the index is at most 12.
                if (this.cellGrid[tileRow][tileCol] > 0) {

                    switch (this.cellGrid[tileRow][tileCol] % 10) {
                        case 0: {
                            this.hero2.draw(g);
                            break;
                        }
                        case 1: {
                            this.itemMenu.draw(g);
                            break;
                        }
                        case 2: {
                            this.archer.draw(g);
                            break;
                        }
                        case 3: {
                            this.archer2.draw(g);
                            break;
                        }
                        case 4: {
                            this.healer.draw(g);
                            break;
                        }
                        case 5: {
                            this.monsters[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 6: {
                            this.npcs[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 7: {
                            this.items2[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 8: {
                            this.items[this.cellGrid[tileRow][tileCol] / 10].draw(g);
                            break;
                        }
                        case 9: {
                            this.hero.draw(g);
                            break;
                        }
                    }

                }
            }
        }

        // One border piece per tileSet, so tileSet must be 0..8.
        byte[] renderTypes = {1, 1, 1, 2, 2, 2, 1, 3, 3};

        // Drawn after all tiles, so the edge strips overlap the map. The left edge steps down 8
        // pixels per 16 across from bandHeight / 2, and the right edge steps up from bandHeight.
        // No culling is applied here.
        for (int i = 0; i < 20; i++) {

            g.drawImage(this.cursorImages[renderTypes[this.tileSet]], 0 + i * 16 + (screenWidth - mapPixelWidth) + itemCount, this.bandHeight / 2 + i * 8 + (screenHeight - mapPixelHeight) + level, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.cursorImages[renderTypes[this.tileSet]], 0 + i * 16 + (screenWidth - mapPixelWidth) + itemCount, this.bandHeight / 2 + i * 8 + 8 + (screenHeight - mapPixelHeight) + level, Graphics.LEFT | Graphics.TOP);

            g.drawImage(this.gaugeImages[renderTypes[this.tileSet]], this.mapPixelWidth / 2 + i * 16 + (screenWidth - mapPixelWidth) + itemCount, this.bandHeight - i * 8 - 8 + (screenHeight - mapPixelHeight) + level, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.gaugeImages[renderTypes[this.tileSet]], this.mapPixelWidth / 2 + i * 16 + (screenWidth - mapPixelWidth) + itemCount, this.bandHeight - i * 8 + (screenHeight - mapPixelHeight) + level, Graphics.LEFT | Graphics.TOP);

        }

    }

    /**
     * Drops the images tied to npcType only once itemCounts[npcType - 5] is zero, so npcType must
     * be at least 5 and within itemCounts. Types 5, 6, 7, 8 and 10 release images; any other value
     * only requests collection. drawDialog speakers 4, 5, 7 and 9 draw backBuffer, enemy1Frame4,
     * enemy3Frame3 and bannerImage2, which types 5, 6, 8 and 10 release here. Those speakers must
     * not be shown after the matching unload.
     */
    public void unloadImages(int npcType) {

        // A nonzero count keeps the images while any of that type remain.
        if(itemCounts[npcType - 5] > 0)
            return;
        switch (npcType) {
            case 5: {
                if (this.backBuffer != null) {
                    this.backBuffer = null;
                }
                if (this.backImage2 != null) {
                    this.backImage2 = null;
                }
                if (this.enemy0Frame1 != null) {
                    this.enemy0Frame1 = null;
                }
                break;
            }
            case 6: {
                if (this.enemy1Frame4 != null) {
                    this.enemy1Frame4 = null;
                }
                if (this.backImage != null) {
                    this.backImage = null;
                }
                if (this.enemy1Frame2 != null) {
                    this.enemy1Frame2 = null;
                }
                break;
            }
            case 7: {
                if (this.enemy2Frame1 != null) {
                    this.enemy2Frame1 = null;
                }
                break;
            }
            case 8: {
                if (this.enemy3Frame3 != null) {
                    this.enemy3Frame3 = null;
                }
                if (this.cursorGlow != null) {
                    this.cursorGlow = null;
                }
                if (this.cursorImage != null) {
                    this.cursorImage = null;
                }
                break;
            }
            case 10: {
                if (this.bannerImage2 != null) {
                    this.bannerImage2 = null;
                }
                if (this.bannerImage1 != null) {
                    this.bannerImage1 = null;
                }
                break;
            }
        }
        // Nulling the fields only drops references; the gc call asks the VM to reclaim them now.
        Runtime.getRuntime().gc();
    }

    /**
     * Typewriter dialog: each call reveals one more character of the current chunk of charsPerLine
     * characters and shows that chunk as two rows of charsPerLine / 2. charsPerLine must be
     * positive, or the remainder throws.
     */
    private void drawDialog(Graphics g, int speaker) {

        String line = "";

        // The index stops advancing on the last character of each chunk (19, 39 and so on when
        // charsPerLine is 20) and at the end of the text. This method never moves past a chunk
        // boundary by itself.
        if (elapsedTicks % charsPerLine < charsPerLine - 1 && elapsedTicks < dialogText.length() - 1) {
            this.elapsedTicks++;
        }

        // DLG_CENTER places the banner 24 pixels above the screen middle instead of at the top.
        if(speaker!=DLG_CENTER)
            g.drawImage(banner, 0, 0, Graphics.LEFT | Graphics.TOP);
        else
            g.drawImage(banner, 0, screenHeight / 2 - 24, Graphics.LEFT | Graphics.TOP);

        if(speaker==0) { //Icona personaggi di sinistra

            // Clips to one frame and shifts the sheet left by three frame widths, so only the
            // fourth frame shows.
            g.setClip(4, 6, this.itemMenu.frameWidth, this.itemMenu.frameHeight);
            g.drawImage(this.itemMenu.portrait, 4 - (3 * this.itemMenu.frameWidth), 6, Graphics.LEFT | Graphics.TOP);

        } else if(speaker==1) {
            g.setClip(4, 6, this.archer.frameWidth, this.archer.frameHeight);
            g.drawImage(this.archer.portrait, 4 - (3 * this.archer.frameWidth), 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==2) {
            g.setClip(4, 6, this.archer2.frameWidth, this.archer2.frameHeight);
            g.drawImage(this.archer2.portrait, 4 - (3 * this.archer2.frameWidth), 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==3) {
            g.setClip(4, 6, this.healer.frameWidth, this.healer.frameHeight);
            g.drawImage(this.healer.portrait, 4 - (3 * this.healer.frameWidth), 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==4) {
            g.drawImage(this.backBuffer, 4, 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==5) {
            g.drawImage(this.enemy1Frame4, 4, 6, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==7) {
            g.drawImage(this.enemy3Frame3, 4, 10, Graphics.LEFT | Graphics.TOP);
        } else if(speaker==9) {
            // A 25x36 clip at x 4, with the image placed at -71, shows image columns 75..99.
            g.setClip(4, 5,25,36);
            g.drawImage(this.bannerImage2, -71, 5, Graphics.LEFT | Graphics.TOP);
        }

        // The clip persists on Graphics, so it is reset here; otherwise the text and later drawing
        // would be cut to the portrait box.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);

        // The clamp keeps the index on the last character. For empty text it becomes -1, and the
        // substring below is then empty.
        if (this.elapsedTicks >= dialogText.length() - 1) {
            this.elapsedTicks = (dialogText.length() - 1);
        }

        //Stampare fino al suo return, poi ancora dallo stesso indice di partenza.
        line = dialogText.substring((elapsedTicks / charsPerLine) * charsPerLine, elapsedTicks + 1);

        g.setColor(0xDAA505);

        if(speaker!=DLG_CENTER) {

            // With charsPerLine 20 and elapsedTicks 35, line holds characters 20..35. Its first 10
            // go on the row at y 4 and the other 6 on the row at y 23.
            g.drawString(line.substring(0, charsPerLine / 2 <= line.length() ? charsPerLine / 2 : line.length()), 29, 4, Graphics.TOP | Graphics.LEFT);
            if (line.length() > charsPerLine / 2)
                g.drawString(line.substring(charsPerLine / 2, line.length()), 29, 23, Graphics.LEFT | Graphics.TOP);

        } else  {
            // Centered mode prints the whole text at once, ignoring the typed progress.
            g.drawString(dialogText, this.screenWidth / 2, this.screenHeight / 2 - 12, Graphics.HCENTER | Graphics.TOP);
        }

    }

}
