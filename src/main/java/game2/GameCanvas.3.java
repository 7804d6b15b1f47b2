package game2;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the status, weapon and item screens, and steps actors cell by cell along a
 * path.
 */
public class GameCanvas extends Canvas implements Runnable{
    //<editor-fold> 屏幕相关
    public short screenWidth;
    public short screenHeight;
    public int frameCounter;
    //</editor-fold>

	public short level;

    private spook resources;

    public byte[][] unitStats;

    public BattleMap hero;
    public MapLayer hero2;
    public Knight archer;
    public Archer archer2;
    public HelpPanel healer;

    private int actionCode;

	public byte menuIndex;
	
    private boolean canSave;

    public Monster[] monsters;
    public Npc[] npcs;
    public Item[] items2;
    public Trap[] items;

    //<editor-fold> 各种图片
    public Image imgMask;
    private Image[] buttonImages;
    public Image bannerImage;
    public Image backImage;
    private Image imgTextbox;
    private Image imgGround;
    private Image banner;
    //</editor-fold>
    private int phase;
    private int cursorRow;

	public int cursorX;
	public int cursorY;

    private int mapOffsetX;
    private int mapOffsetY;

    public Vector currentPath;

    public int frameCount;

    private boolean flashing = false;

    private byte confirmFlag;

    private byte maxSaves;

    private String dialogText;

    public InventoryPanel itemMenu;

	//<editor-fold> 地图相关
    public short[][] mapData;
    public short mapPixelWidth;
    public short mapPixelHeight;
    private byte[][] blockMap;
    private short cellSize;
    public byte[][] cellGrid;
	//</editor-fold>

    public boolean busy = false;
	

    private byte[] buffCounts;
    public short bonus;


    public int stepCount;
    private int animTick;
    public int moveY;
    private int animTick2;
    public short stateTimer = 0;

    private void drawState(Graphics g) {
        drawBackground(g);

        // animTick picks the screen: 1 status, 2 weapons, 3 items. Any other value shows only the
        // background.
        switch (animTick) {
            //状态显示
            case 1:
                if (!busy) {
                    // stateTimer drives the two-frame portrait animation and stops while the
                    // confirm box is open. It wraps before the short limit of 32767.
                    stateTimer += 1;
                    if (stateTimer >= 32766) {
                        stateTimer = 0;
                    }
                }
                g.setColor(100, 79, 0);
                g.drawLine(2, 21, 63, 21);
                g.drawLine(2, screenHeight - 32, 63, screenHeight - 32);
                g.drawLine(64, 3, 64, screenHeight - 2);
                g.setColor(104, 109, 37);
                g.drawLine(2, 22, 63, 22);
                g.drawLine(2, screenHeight - 31, 63, screenHeight - 31);
                g.drawLine(65, 3, 65, screenHeight - 2);
                g.setColor(39, 36, 9);
                g.drawLine(2, 23, 63, 23);
                g.drawLine(2, screenHeight - 30, 63, screenHeight - 30);
                g.drawLine(66, 3, 66, screenHeight - 2);
                g.drawImage(buttonImages[0], 71, 6, 16 | 4);
                g.drawImage(buttonImages[1], 6, screenHeight - 29, 16 | 4);
                
                if (menuIndex == 0) {
                    g.setClip(6, 28, 19, 28);//裁剪
                    // stateTimer % 2 picks one of two frames 19 px apart: even draws the sheet at
                    // x -108, odd at -127, seen through the 19x28 clip.
                    g.drawImage(itemMenu.i, 6 - (stateTimer % 2) * 19 - 114, 28, 4 | 16);
                } else {
                    g.setClip(6, 26, 19, 30);//裁剪
                    g.drawImage(itemMenu.D, -51, 26, 4 | 16);
                }
                if (menuIndex == 1) {
                    g.setClip(37, 25, 18, 31);
                    g.drawImage(archer.i, 37 - (stateTimer % 2) * 18 - 108, 25, 4 | 16);
                } else {
                    g.setClip(36, 24, 20, 32);
                    g.drawImage(archer.D, -24, 24, 4 | 16);
                }
                // This portrait is drawn only when the high byte of E is exactly 1; the same test
                // guards the fourth one.
                if ((archer2.E & 0xFF00) == 256) {
                    if (menuIndex == 2) {
                        g.setClip(5, 53, 23, 30);
                        g.drawImage(archer2.i, 5 - (stateTimer % 2) * 23 - 138, 53, 4 | 16);
                    } else {
                        g.setClip(5, 53, 22, 30);//裁剪
                        g.drawImage(archer2.D, -61, 53, 4 | 16);
                    }
                }
                if ((healer.E & 0xFF00) == 256) {
                    if (menuIndex == 3) {
                        g.setClip(35, 58, 22, 25);
                        g.drawImage(healer.i, 35 - (stateTimer % 2) * 22 - 132, 58, 4 | 16);
                    } else {
                        g.setClip(36, 52, 19, 31);//裁剪
                        g.drawImage(healer.D, -21, 52, 4 | 16);
                    }
                }
                // The clip is reset so the name and numbers are not cut by the last portrait clip.
                g.setClip(0, 0, screenWidth, screenHeight);
                String name = "";
                short hp = 0;
                short speed = 0;
                short magicPower = 0;
                short defense = 0;
                short wisdom = 0;
                short level = 0;
                short banner = 0;
                short GameCanvas = 0;
                // Any menuIndex outside 0–3 leaves an empty name and all values at zero.
                switch (menuIndex) {
                    case 0:
                        name = resources.f[0];

                        hp = itemMenu.r;
                        speed = itemMenu.o;
                        magicPower = itemMenu.a;
                        defense = itemMenu.c;
                        wisdom = itemMenu.z;
                        level = itemMenu.n;
                        banner = itemMenu.e;
                        GameCanvas = itemMenu.q;
                        break;
                    case 1:
                        name = resources.f[1];
                        hp = archer.r;
                        speed = archer.o;
                        magicPower = archer.a;
                        defense = archer.c;
                        wisdom = archer.z;
                        level = archer.n;
                        banner = archer.e;
                        GameCanvas = archer.q;
                        break;
                    case 2:
                        name = resources.f[2];
                        hp = archer2.r;
                        speed = archer2.o;
                        magicPower = archer2.a;
                        defense = archer2.c;
                        wisdom = archer2.z;
                        level = archer2.n;
                        banner = archer2.e;
                        GameCanvas = archer2.q;
                        break;
                    case 3:
                        name = resources.f[3];
                        hp = healer.r;
                        speed = healer.o;
                        magicPower = healer.a;
                        defense = healer.c;
                        wisdom = healer.z;
                        level = healer.n;
                        banner = healer.e;
                        GameCanvas = healer.q;
                        break;
                }

                g.setColor(14329093);
                g.drawString(name, 12, 3, 4 | 16);

                drawNumber(g, hp, 97, 9);
                drawNumber(g, speed, 97, 22);
                drawNumber(g, magicPower, 97, 35);
                drawNumber(g, defense, 97, 48);
                drawNumber(g, wisdom, 97, 61);
                drawNumber(g, level, 97, 74);
                drawNumber(g, banner, 97, 87);
                drawNumber(g, GameCanvas, 97, 100);

                if (busy) {
                    g.setColor(39, 36, 9);
                    g.fillRect(screenWidth / 2 - 45, screenHeight / 2 - 45, 90, 90);
                    g.setColor(100, 79, 0);
                    g.drawRect(screenWidth / 2 - 45, screenHeight / 2 - 45, 90, 90);
                    // confirmFlag 0 frames the 是 row at centre-11; 1 moves the frame 24 px down to
                    // the 否 row.
                    g.drawRect(screenWidth / 2 - 15, screenHeight / 2 - 24 + 3 + confirmFlag * 24 + 10, 30, 20);
                    g.setColor(14329093);
                    g.drawString("进入战斗？", screenWidth / 2, screenHeight / 2 - 37, 1 | 16);
                    g.drawString("是", screenWidth / 2, screenHeight / 2 - 10, 1 | 16);
                    g.drawString("否", screenWidth / 2, screenHeight / 2 + 14, 1 | 16);
                }


                break;
            case 2:
                g.setColor(100, 79, 0);
                g.drawLine(2, 21, screenWidth - 2, 21);
                g.setColor(104, 109, 37);
                g.drawLine(2, 22, screenWidth - 2, 22);
                g.setColor(39, 36, 9);
                g.drawLine(2, 23, screenWidth - 2, 23);

                g.setColor(14329093);
                g.drawString("武器(" + bonus + ")", screenWidth / 2, 3, 1 | 16);
                g.drawString("名称", 4, 24, 4 | 16);
                g.drawString("攻击", 92, 24, 4 | 16);
                
                drawWeaponList(g);

                // maxSaves 1 opens the two-option box and 2 shows dialogText over the banner
                // image; other values draw neither.
                if (maxSaves == 1) {
                    g.setColor(39, 36, 9);
                    g.fillRect(screenWidth / 2 - 30, screenHeight / 2 - 30, 60, 60);
                    g.setColor(100, 79, 0);
                    g.drawRect(screenWidth / 2 - 30, screenHeight / 2 - 30, 60, 60);
                    // The same 24 px per option rule applies: confirmFlag 0 frames 强化 and 1 frames
                    // 装备.
                    g.drawRect(screenWidth / 2 - 24 + 2, screenHeight / 2 - 24 + 3 + confirmFlag * 24, 44, 20);
                    g.setColor(14329093);
                    g.drawString("强化", screenWidth / 2, screenHeight / 2 - 20, 1 | 16);
                    g.drawString("装备", screenWidth / 2, screenHeight / 2 + 4, 1 | 16);
                } else if (maxSaves == 2) {
                    // The local short named banner declared in case 1 is still in scope here,
                    // because switch cases share one block, so this. is needed to reach the Image
                    // field.
                    g.drawImage(this.banner, 0, screenHeight / 2 - 24, 4 | 16);
                    g.setColor(14329093);
                    g.drawString(dialogText, screenWidth / 2, screenHeight / 2 - 12, 1 | 16);
                }
                break;
            case 3:
                drawItemList(g);
                break;
            default:
                break;
        }
	}


    /**
     * Description: 画状态的背景
     * @param g
     */
    private void drawBackground(Graphics g){
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // 16-px ground tiles in an 8x8 grid cover 128x128 pixels from the top-left.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                g.drawImage(imgGround, i * 16, j * 16, 4 | 16);
            }
        }

        // Three nested rectangles one pixel apart, each in its own color, form the frame.
        g.setColor(100, 79, 0);
        g.drawRect(0, 0, screenWidth, screenHeight);

        g.setColor(104, 109, 37);
        g.drawRect(1, 1, screenWidth - 2, screenHeight - 2);

        g.setColor(39, 36, 9);
        g.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
    }


    /**
     * imgMask is a strip of 7-px glyphs. Each digit shows through a 7x7 clip with the strip
     * shifted left by digit*7. There are four right-aligned slots and leading zeros are omitted,
     * e.g. 305 draws 3, 0 and 5 in slots 2–4. Values of 10000 or more show only their last four
     * digits.
     */
    public void drawNumber(Graphics g, int x, int x0, int y0) {
        if (x >= 1000) {
            g.setClip(x0, y0, 7, 7);
            g.drawImage(imgMask, x0 - (x / 1000) % 10 * 7, y0, 4 | 16);
        }
        if (x >= 100) {
            g.setClip(x0 + 7, y0, 7, 7);
            g.drawImage(imgMask, x0 + 7 - (x / 100) % 10 * 7, y0, 4 | 16);
        }
        if (x >= 10) {
            g.setClip(x0 + 14, y0, 7, 7);
            g.drawImage(imgMask, x0 + 14 - (x / 10) % 10 * 7, y0, 4 | 16);
        }
        g.setClip(x0 + 21, y0, 7, 7);
        g.drawImage(imgMask, x0 + 21 - (x / 1) % 10 * 7, y0, 4 | 16);

        // The clip is restored so later drawing is not confined to the last digit cell.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    private void drawItemList(Graphics g) {
        byte j = 0;
        String[] des = {
            "生命值+100", "生命值+200", "魔法值+20",
            "魔法值+50", "生命和魔法加满", "生命最大值+50", "魔法最大值+10"};
        g.setColor(100, 79, 0);
        g.drawLine(2, 21, screenWidth - 2, 21);
        g.setColor(104, 109, 37);
        g.drawLine(2, 22, screenWidth - 2, 22);
        g.setColor(39, 36, 9);
        g.drawLine(2, 23, screenWidth - 2, 23);
        g.setColor(14329093);
        g.drawString("物品列表", screenWidth / 2, 3, 1 | 16);
        // This uses the same paging as the weapon list: 4 rows of 18 px per page, with the page
        // chosen by menuIndex.
        if (cellSize > 0) {
            if (cellSize < 4) {
                for (short i = 0; i < 7; i++) {
                    if (buffCounts[i] > 0) {
                        g.drawString(resources.h[i], 4, 25 + j * 18, 4 | 16);
                        g.setClip(92, 30 + j * 18, 7, 7);
                        g.drawImage(imgMask, 15, 30 + j * 18, 4 | 16);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        drawNumber(g, buffCounts[i], 90, 30 + j * 18);
                        j++;
                    }
                }
            } else {
                if (menuIndex < 4) {
                    for (short i = 0; i < 7; i++) {
                        if (buffCounts[i] > 0) {
                            g.drawString(resources.h[i], 4, 25 + j * 18, 4 | 16);
                            g.setClip(92, 30 + j * 18, 7, 7);
                            g.drawImage(imgMask, 15, 30 + j * 18, 4 | 16);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            drawNumber(g, buffCounts[i], 90, 30 + j * 18);
                            j++;
                            if (j >= 4) {
                                break;
                            }
                        }
                    }
                } else {
                    for (short i = 0; i < 7; i++) {
                        if (buffCounts[i] > 0) {
                            if (j < 4) {
                                j++;
                            } else {
                                g.drawString(resources.h[i], 4, 25 + (j - 4) * 18, 4 | 16);
                                g.setClip(92, 30 + (j - 4) * 18, 7, 7);
                                g.drawImage(imgMask, 15, 30 + (j - 4) * 18, 4 | 16);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                drawNumber(g, buffCounts[i], 90, 30 + (j - 4) * 18);
                                j++;
                            }
                        }
                    }
                }
            }
        } else {
            g.drawString("没有物品", screenWidth / 2, screenHeight / 2 - 8, 1 | 16);
        }
        if (cellSize > 0) {
            g.setColor(104, 109, 37);
            // The highlight row is menuIndex % 4 on the current page.
            g.drawRect(3, 23 + (menuIndex % 4) * 18, screenWidth - 6, 19);
            g.setColor(100, 79, 0);
            g.drawLine(2, screenHeight - 21, screenWidth - 2, screenHeight - 21);
            g.setColor(104, 109, 37);
            g.drawLine(2, screenHeight - 20, screenWidth - 2, screenHeight - 20);
            g.setColor(14329093);
            j = 0;
            // The description belongs to the menuIndex-th slot, counting only slots with a
            // positive count.
            for (short i = 0; i < 7; i++) {
                if (buffCounts[i] > 0) {
                    if (j == menuIndex) {
                        g.drawString(des[i], screenWidth / 2, screenHeight - 19, 1 | 16);
                        return;
                    }
                    j++;
                }
            }
        }
    }

    private void drawItemDetail(Graphics g) {
        // Zero or negative cells draw nothing, not even the textbox.
        if (cellGrid[cursorY][cursorX] <= 0) {
            return;
        }
        g.drawImage(imgTextbox, 0, 0, 4 | 16);
        // A cell value holds a kind in its last digit and, for kinds 5–8, an array index in the
        // rest, e.g. 35 means monsters[3]. Kind 0 takes name 9.
        byte message = (byte) (cellGrid[cursorY][cursorX] % 10);
        g.setColor(14329093);
        if (message > 0) {
            g.drawString(resources.f[message - 1], 7, 7, 4 | 16);
        } else {
            g.drawString(resources.f[9], 7, 7, 4 | 16);
        }
        short hp = 0;
        short magicPower = 0;
        switch (cellGrid[cursorY][cursorX] % 10) {
            case 0:
                hp = hero2.o;
                magicPower = 100;
                break;
            case 1:
                hp = itemMenu.o;
                magicPower = itemMenu.a;
                break;
            case 2:
                hp = archer.o;
                magicPower = archer.a;
                break;
            case 3:
                hp = archer2.o;
                magicPower = archer2.a;
                break;
            case 4:
                hp = healer.o;
                magicPower = healer.a;
                break;
            case 5:
                hp = monsters[cellGrid[cursorY][cursorX] / 10].o;
                magicPower = 0;
                break;
            case 6:
                hp = npcs[cellGrid[cursorY][cursorX] / 10].o;
                magicPower = 12;
                break;
            case 7:
                hp = items2[cellGrid[cursorY][cursorX] / 10].o;
                magicPower = 16;
                break;
            case 8:
                hp = items[cellGrid[cursorY][cursorX] / 10].o;
                magicPower = 16;
                break;
            case 9:
                hp = hero.o;
                magicPower = 32;
                break;
        }
        drawNumber(g, hp, 58, 7);
        drawNumber(g, magicPower, 58, 19);
    }
    


    private void drawWeaponList(Graphics g) {
        byte j = 0;
        String[][] kaz = {
            {"虎牙斧", "爆裂虎牙斧"},
            {"迅雷斧", "紫电迅雷斧"},
            {"彩云弓", "灭杀彩云弓"},
            {"飞天弓", "飞天扫魔弓"},
            {"黑砂枪", "黑砂新式枪"},
            {"炎雀枪", "波动炎雀枪"},
            {"寒冰剑", "灵山深寒剑"},
            {"斩魔剑", "斩魔闷绝剑"}};
        // Below 4 everything fits on one page. Otherwise menuIndex 0–3 shows the first four owned
        // weapons, and 4 or more shows the fifth onward, moved up by 4 rows.
        if (cellSize < 4) {
            for (int i = 0; i < 8; i++) {
                // A weapon is listed only when bits 4–7 of its first byte equal 1.
                if ((unitStats[i][0] & 0x00F0) == 16) {
                    if (unitStats[i][1] == 0) {
                        g.drawString(kaz[i][0], 4, 44 + j * 18, 4 | 16);
                    } else {
                        // Levels 1–3 show as a +n suffix; level 4 or more switches to the second
                        // name in the row.
                        if (unitStats[i][1] < 4) {
                            g.drawString(kaz[i][0] + "+" + unitStats[i][1], 4, 44 + j * 18, 4 | 16);
                        } else {
                            g.drawString(kaz[i][1], 4, 44 + j * 18, 4 | 16);
                        }
                    }
                    // Attack is base plus level times step, e.g. base 10, level 2 and step 5 show
                    // +20. The bytes are promoted to int, so the sum does not wrap.
                    g.drawString("+" + (unitStats[i][2] + unitStats[i][1] * unitStats[i][3]), 98, 44 + j * 18, 4 | 16);
                    j++;
                }
            }
        } else {
            if (menuIndex < 4) {
                for (int i = 0; i < 8; i++) {
                    if ((unitStats[i][0] & 0x00F0) == 16) {
                        if (unitStats[i][1] == 0) {
                            g.drawString(kaz[i][0], 4, 44 + j * 18, 4 | 16);
                        } else {
                            if (unitStats[i][1] < 4) {
                                g.drawString(kaz[i][0] + "+" + unitStats[i][1], 4, 44 + j * 18, 4 | 16);
                            } else {
                                g.drawString(kaz[i][1], 4, 44 + j * 18, 4 | 16);
                            }
                        }
                        g.drawString("+" + (unitStats[i][2] + unitStats[i][1] * unitStats[i][3]), 98, 44 + j * 18, 4 | 16);
                        j++;
                        if (j >= 4) {
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < 8; i++) {
                    if ((unitStats[i][0] & 0x00F0) == 16) {
                        if (j < 4) {
                            j++;
                        } else {
                            if (unitStats[i][1] == 0) {
                                g.drawString(kaz[i][0], 4, 44 + (j - 4) * 18, 4 | 16);
                            } else {
                                if (unitStats[i][1] < 4) {
                                    g.drawString(kaz[i][0] + "+" + unitStats[i][1], 4, 44 + (j - 4) * 18, 4 | 16);
                                } else {
                                    g.drawString(kaz[i][1], 4, 44 + (j - 4) * 18, 4 | 16);
                                }
                            }
                            g.drawString("+" + (unitStats[i][2] + unitStats[i][1] * unitStats[i][3]), 98, 44 + (j - 4) * 18, 4 | 16);
                            j++;
                        }
                    }
                }
            }
        }
        g.setColor(104, 109, 37);
        g.drawRect(3, 43 + (menuIndex % 4) * 18, 122, 19);
    }

    // 每次调用向目标格移动一小步，累计4步后更新逻辑格坐标
    private void moveTowardTarget( Actor actor, int direction, int gridX, int gridY) {
        // The x axis is settled fully before y is considered, so actors move in L-shaped legs.
        // Moving toward a higher g or e marks the next cell with actionCode on every sub-step.
        if (gridX > actor.g) {
            frameCount++;
            actor.q += 4;
            actor.m += 2;
            actor.n = 3;
            setCellType(actor.g + 1, actor.e, actionCode);
        } else if (gridX < actor.g) {
            frameCount--;
            actor.q -= 4;
            actor.m -= 2;
            actor.n = 2;
        } else if (gridY > actor.e) {
            moveY++;
            actor.m += 2;
            actor.q -= 4;
            actor.n = 1;
            setCellType(actor.g, actor.e + 1, actionCode);
        } else if (gridY < actor.e) {
            moveY--;
            actor.m -= 2;
            actor.q += 4;
            actor.n = 0;
        } else {
            // Already on the target: this flags arrival for advancePath and clears p.
            canSave = true;
            actor.p = 0;
        }
        // Four sub-steps of 4 px across and 2 px vertically make one cell, so the logical cell
        // changes only on the fourth call. frameCount and moveY are fields, so only one actor may
        // be mid-move at a time.
        if (Math.abs(frameCount) >= 4 || Math.abs(moveY) >= 4) {
            clearCell(actor.g, actor.e);
            if (frameCount >= 4) {
                actor.g++;
            } else if (frameCount <= -4) {
                actor.g--;
            } else if (moveY >= 4) {
                actor.e++;
            } else if (moveY <= -4) {
                actor.e--;
            }
            setCellType(actor.g, actor.e, actionCode);
            //<editor-fold> 当下位置重置
            int[] screenPos = toScreenPosition(actor.g, actor.e);
            actor.q = screenPos[0] + (screenWidth - mapPixelWidth);
            // Snapping to the grid position drops any drift left by the sub-steps. Bits 12–15 of
            // the map cell lift the sprite 8 px per unit, e.g. a value of 2 there draws it 16 px
            // higher.
            actor.m = screenPos[1] + (screenHeight - mapPixelHeight) - ((mapData[actor.e][actor.g] & 0xF000) >>> 12) * 8;
            //</editor-fold>

            moveY = 0;
            frameCount = 0;
        }
    }



    private void advancePath( Actor actor, int direction) {
        // currentPath must hold more than stepCount elements, otherwise elementAt throws.
        PathNode node = (PathNode) currentPath.elementAt(stepCount);
        //根据路径信息确定目标格
        moveTowardTarget(actor, direction, mapOffsetX + node.d[0], mapOffsetY + node.d[1]);
        // Set after the move, so it overrides the p = 0 from the arrival branch; only reaching the
        // end of the path resets it.
        actor.p = 1;

        // canSave is set only when a call finds the actor already on the target cell, so the step
        // index advances on that call.
        if (canSave) {
            Object dummy = null;
            stepCount++;
            // The walk ends when stepCount reaches size()-1, so a 5-element path targets indices 0
            // to 3. blockMap is released once the walk is over.
            if (stepCount >= currentPath.size() - 1) {
                actor.p = 0;
                blockMap = null;
                System.gc();
                return;
            }
            canSave = false;
        }
    }
}
