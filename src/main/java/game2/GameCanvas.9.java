package game2;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public Image backImage;
    public Image backImage2;
    public Image backBuffer;
    private int phase;
    private int scrollOffset;
    public byte[][] cardSlots;
    boolean animating;
    public ThunderSkill hero2;
    private int menuSelection;
    private int activeIndex;
    public HealthSkill[] monsters;
    public DodgeSkill[] npcs;
    public Minion[] items2;
    public Monster2[] items;
    public BurnSkill hero;
    public byte dropType;
    private boolean confirmed;
    public boolean exiting;
    private boolean canSave;
    private int actionCode;
    private int killCount;
    public int frameCount;
    public int moveY;
    public Image bannerImage;
    private int lastTick;
    public byte[] itemCounts;
    public short state;
    private int charsPerLine;
    private boolean fadeOut;
    public short[][] mapData;
    public short mapPixelHeight;
    public short mapPixelWidth;
    private short cellSize;
    public byte[][] cellGrid;
    public int stepCount;
    public short loadedScreen;
    private byte[] buffCounts;
    public short screenHeight;
    public byte menuIndex;
    public short screenWidth;
    public int cameraY;
    public byte chapter;
    public short screenState;
    private String dialogText;
    private int mapOffsetX;
    private int mapOffsetY;
    public byte[][] unitStats;
    private int elapsedTicks;
    private Image banner;
    public int level;
    private spook platform;
    public short animTick2;
    public Vector currentPath;
    public Warrior archer;
    public Mage archer2;
    public HeroUnit healer;
    public Warlock itemMenu;
    private int routeLength;
    private int frameCounter;
    public short bonus;
    public short stateTimer = 0;
    private int[][] eventValues;

    private void handleKey2(int i, int j) {
        // map the soft keys onto the game's own codes
        if (i == -6) {
            i = -22;
        } else if (i == -7) {
            i = -21;
        }
        if (frameCounter == 0) {
            if (menuSelection == 13) {
                if (j == 8) {
                    // dialogText is only set while painting, so a key before the first paint is
                    // ignored.
                    if (dialogText == null) {
                        return;
                    }
                    // A confirm at the end of the last line closes the dialogue. killCount indexes
                    // the line and elapsedTicks the character within it.
                    if (killCount >= lastTick && elapsedTicks == dialogText.length() - 1) {
                        animating = true;
                    } else {
                        // At the end of a line's text, this moves on to the next dialogue line,
                        // capped at lastTick.
                        if (elapsedTicks >= dialogText.length() - 1) {
                            elapsedTicks = 0;
                            killCount++;
                            if (killCount >= lastTick) {
                                killCount = lastTick;
                            }
                            return;
                        }
                        // At the last character of a display row, this steps onto the first
                        // character of the next row.
                        if (elapsedTicks % charsPerLine == charsPerLine - 1) {
                            elapsedTicks++;
                            if (elapsedTicks >= dialogText.length() - 1) {
                                elapsedTicks = dialogText.length() - 1;
                            }
                            return;
                        }
                        // Otherwise it jumps to the end of the current row, or to the end of the
                        // text if that comes first. With charsPerLine 10, index 3 goes to 9, then
                        // 10, then 19.
                        if (elapsedTicks / charsPerLine * charsPerLine + charsPerLine - 1 < dialogText.length() - 1) {
                            elapsedTicks = elapsedTicks / charsPerLine * charsPerLine + charsPerLine - 1;
                        } else {
                            elapsedTicks = dialogText.length() - 1;
                        }
                    }
                }
            } else if (menuSelection == 38) {
                // -22 (from -6) saves to slot 1. -21 (from -7) leaves without saving. Either one
                // ends the prompt.
                if (i == -22 || i == 22) {
                    stateTimer = 0;
                    platform.saveGame(1);
                    animating = true;
                } else if (i == -21 || i == 21) {
                    stateTimer = 0;
                    animating = true;
                }
            }
        } else if (j == 8) {
            dropType = 0;
            cameraY = 3;
        }
    }

    /**
     * Units in state 5 go back to state 0 and are untargeted. A group is only scanned when its
     * itemCounts entry is nonzero. Indices 0 to 3 are the arrays, and 4 and 5 are the two single
     * units.
     */
    private void clearMarks() {
        if (itemCounts[0] > 0) {
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].state == 5) {
                    monsters[i].state = 0;
                    monsters[i].targeted = false;
                }
            }
        }
        if (itemCounts[1] > 0) {
            for (int j = 0; j < npcs.length; j++) {
                if (npcs[j].state == 5) {
                    npcs[j].state = 0;
                    npcs[j].targeted = false;
                }

            }
        }
        if (itemCounts[2] > 0) {
            for (int i1 = 0; i1 < items2.length; i1++) {
                if (items2[i1].state == 5) {
                    items2[i1].state = 0;
                    items2[i1].targeted = false;
                }

            }
        }
        if (itemCounts[3] > 0) {
            for (int j1 = 0; j1 < items.length; j1++) {
                if (items[j1].state == 5) {
                    items[j1].state = 0;
                    items[j1].targeted = false;
                }

            }
        }
        if (itemCounts[4] > 0 && hero.state == 5) {
            hero.state = 0;
            hero.targeted = false;
        }
        if (itemCounts[5] > 0 && hero2.state == 5) {
            hero2.state = 0;
            hero2.targeted = false;
        }
    }

    /**
     * Only fields 0 to 2 of each record are cleared. Fields 3 and 4 keep their values.
     */
    public void resetRecords() {
        for (int i = 0; i < 5; i++) {
            eventValues[i][0] = 0;
            eventValues[i][1] = 0;
            eventValues[i][2] = 0;
        }

    }

    /**
     * itemCounts is indexed by kind - 5, so kind 5 maps to group 0. kind must be at least 5.
     */
    private void releaseItem(Monster dregs) {
        itemCounts[dregs.kind - 5]--;
        unloadImages(dregs.kind);
        clearCell(dregs.gridX, dregs.gridY);
        // State 7 marks the unit as removed. Its cell and images have already been released.
        dregs.state = 7;
    }

    private void clearCell(int i, int j) {
        // The grid is indexed [row][column], so i is the column.
        cellGrid[j][i] = 0;
    }

    private void finishMove(Hero magic) {
        clearCell(magic.column, magic.row);
        magic.state = 0;
    }

    /**
     * Removes record i by moving the records after it up one place. An i outside 0 to 4 changes
     * nothing.
     */
    private void removeRecord(int i) {
        for (int j = 0; j < 5; j++) {
            if (j != i) {
                continue;
            }
            if (j == 4) {
                eventValues[j][0] = 0;
                eventValues[j][1] = 0;
                eventValues[j][2] = 0;
            } else {
                // shift the following records up by one
                for (int k = j; k < 4; k++) {
                    eventValues[k][0] = eventValues[k + 1][0];
                    eventValues[k][1] = eventValues[k + 1][1];
                    eventValues[k][2] = eventValues[k + 1][2];
                    eventValues[k][3] = eventValues[k + 1][3];
                    eventValues[k][4] = eventValues[k + 1][4];
                    eventValues[k + 1][0] = 0;
                    eventValues[k + 1][1] = 0;
                    eventValues[k + 1][2] = 0;
                }

            }
            break;
        }

    }

    /**
     * Moves the unit one sub-step toward column j, row k, trying columns before rows. Forward
     * moves mark the cell being entered right away. Backward moves mark it only on arrival. When
     * the unit is already on the target, it sets canSave and state 256.
     */
    private void stepTowards(Hero magic, int i, int j, int k) {
        if (j > magic.column) {
            frameCount++;
            magic.posX += 4;
            magic.posY += 2;
            magic.facing = 3;
            setCellType(magic.column + 1, magic.row, i);
        } else if (j < magic.column) {
            frameCount--;
            magic.posX -= 4;
            magic.posY -= 2;
            magic.facing = 2;
        } else if (k > magic.row) {
            moveY++;
            magic.posY += 2;
            magic.posX -= 4;
            magic.facing = 1;
            setCellType(magic.column, magic.row + 1, i);
        } else if (k < magic.row) {
            moveY--;
            magic.posY -= 2;
            magic.posX += 4;
            magic.facing = 0;
        } else {
            canSave = true;
            magic.state = 256;
        }
        // after four steps the unit has reached the next cell
        if (Math.abs(frameCount) >= 4 || Math.abs(moveY) >= 4) {
            clearCell(magic.column, magic.row);
            if (frameCount >= 4) {
                magic.column++;
            } else if (frameCount <= -4) {
                magic.column--;
            } else if (moveY >= 4) {
                magic.row++;
            } else if (moveY <= -4) {
                magic.row--;
            }
            setCellType(magic.column, magic.row, i);
            int ai[] = toScreenPosition(magic.column, magic.row);
            magic.posX = ai[0] + (screenWidth - mapPixelWidth);
            // The unit is drawn lifted by the top four bits of its cell's map value, 8 pixels per
            // level. For example, a cell value of 0x3005 gives level 3, which lifts it 24 pixels.
            magic.posY = (ai[1] + (screenHeight - mapPixelHeight)) - ((mapData[magic.row][magic.column] & 0xf000) >>> 12) * 8;
            moveY = 0;
            frameCount = 0;
        }
    }

    private void advanceWave(Hero magic, int i) {
        PathNode took = (PathNode) currentPath.elementAt(stepCount);
        // Path node positions are relative, so the map offset turns them into grid cells.
        int j = mapOffsetX + took.position[0];
        int k = mapOffsetY + took.position[1];
        stepTowards(magic, i, j, k);
        // This overrides the 256 that stepTowards sets on arrival. The path only counts as
        // finished when the last node is passed below.
        magic.state = 257;
        // canSave means the unit stands on the current node. After the last node it is left true.
        if (canSave) {
            took = null;
            System.gc();
            stepCount++;
            if (stepCount >= currentPath.size()) {
                magic.state = 256;
                if (currentPath != null) {
                    currentPath.removeAllElements();
                    currentPath = null;
                }
                System.gc();
                state = 4;
                if (confirmed) {
                    menuIndex = 4;
                } else {
                    menuIndex = 1;
                }
            } else {
                canSave = false;
            }
        }
    }

    private void highlightCursor() {
        // actionCode 1 to 4 picks which unit's cell gets the cursor. Any other value leaves the
        // cursor unchanged.
        if (actionCode == 1) {
            selectCell(itemMenu.column, itemMenu.row);
        }
        if (actionCode == 2) {
            selectCell(archer.column, archer.row);
        }
        if (actionCode == 3) {
            selectCell(archer2.column, archer2.row);
        }
        if (actionCode == 4) {
            selectCell(healer.column, healer.row);
        }
    }

    public void run() {
        while (!exiting) {
            if (!fadeOut) {
                serviceRepaints();
                initScreen();
            } else {
                // High byte 0x02 of screenState is the running game.
                if ((screenState & 0xff00) == 512) {
                    update();
                } else if (screenState == 1792) {
                    if (platform.ensureRecordStore("data0") && platform.ensureRecordStore("data1")) {
                        screenState = loadedScreen;
                        fadeOut = false;
                    } else {
                        setMessage("\u4e0b\u8f7d\u8d44\u6e90\u4e2d..");
                        try {
                            platform.writeRecord(platform.fetchBytes("bg", 7801), "data0");
                            // The progress figures are 30, 60 and 90, each plus randomUpTo(5), and
                            // then a fixed 99.
                            setMessage("\u5df2\u4e0b\u8f7d" + (30 + platform.randomUpTo(5)) + "%");
                            platform.writeRecord(platform.fetchBytes("map", 7224), "data0");
                            setMessage("\u5df2\u4e0b\u8f7d" + (60 + platform.randomUpTo(5)) + "%");
                            platform.writeRecord(platform.fetchBytes("effect", 9235), "data1");
                            setMessage("\u5df2\u4e0b\u8f7d" + (90 + platform.randomUpTo(5)) + "%");
                            platform.writeRecord(platform.fetchBytes("boss", 5071), "data1");
                            setMessage("\u5df2\u4e0b\u8f7d99%");
                            screenState = loadedScreen;
                            fadeOut = false;
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            platform.ensureRecordStore("data0");
                            platform.ensureRecordStore("data1");
                            screenState = 0x800;
                        }
                    }
                }
                repaint();
                serviceRepaints();
            }
            // The loop runs about every 50 ms until exiting is set.
            platform.sleep(50);
        }
    }

    /**
     * The write order is the save format, and loading must read it back in exactly this order. A
     * full record is 294 bytes: 11 of header, 40 of unit stats, 7 of buffs, 100 of records, then
     * 34 for each of the four units. An exception is only printed, so the stream may hold part of
     * a record.
     */
    public void saveGame(DataOutputStream dataoutputstream) {
        try {
            dataoutputstream.writeByte(chapter);
            dataoutputstream.writeShort(bonus);
            dataoutputstream.writeInt(activeIndex);
            dataoutputstream.writeInt(routeLength);
            for (int i = 0; i < 8; i++) {
                for (int k = 0; k < 5; k++) {
                    dataoutputstream.writeByte(unitStats[i][k]);
                }

            }

            // Exactly seven buff counts are written, so buffCounts needs at least seven entries.
            dataoutputstream.write(buffCounts, 0, 7);
            for (int j = 0; j < 5; j++) {
                for (int l = 0; l < 5; l++) {
                    dataoutputstream.writeInt(eventValues[j][l]);
                }

            }

            dataoutputstream.writeShort(itemMenu.level);
            dataoutputstream.writeShort(itemMenu.exp);
            dataoutputstream.writeShort(itemMenu.formation);
            dataoutputstream.writeShort(itemMenu.baseDefense);
            dataoutputstream.writeShort(itemMenu.baseHealth);
            for (int i1 = 0; i1 < 4; i1++) {
                for (int l1 = 0; l1 < 6; l1++) {
                    dataoutputstream.writeByte(itemMenu.stats[i1][l1]);
                }

            }

            dataoutputstream.writeShort(archer.level);
            dataoutputstream.writeShort(archer.exp);
            dataoutputstream.writeShort(archer.formation);
            dataoutputstream.writeShort(archer.baseDefense);
            dataoutputstream.writeShort(archer.baseHealth);
            for (int j1 = 0; j1 < 4; j1++) {
                for (int i2 = 0; i2 < 6; i2++) {
                    dataoutputstream.writeByte(archer.stats[j1][i2]);
                }

            }

            dataoutputstream.writeShort(archer2.level);
            dataoutputstream.writeShort(archer2.exp);
            dataoutputstream.writeShort(archer2.formation);
            dataoutputstream.writeShort(archer2.baseDefense);
            dataoutputstream.writeShort(archer2.baseHealth);
            for (int k1 = 0; k1 < 4; k1++) {
                for (int j2 = 0; j2 < 6; j2++) {
                    dataoutputstream.writeByte(archer2.stats[k1][j2]);
                }

            }

            dataoutputstream.writeShort(healer.level);
            dataoutputstream.writeShort(healer.exp);
            dataoutputstream.writeShort(healer.formation);
            dataoutputstream.writeShort(healer.baseDefense);
            dataoutputstream.writeShort(healer.baseHealth);
            for (int l2 = 0; l2 < 4; l2++) {
                for (int k2 = 0; k2 < 6; k2++) {
                    dataoutputstream.writeByte(healer.stats[l2][k2]);
                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void paintScreen(Graphics g) {
        String s;
        if (frameCounter == 0) {
            switch (menuSelection) {
                case 21:
                    switch (chapter) {
                        case 0:
                        case 1:
                        case 3:
                        case 5:
                        case 7:
                            // Chapters 0, 1, 3, 5 and 7 share the first objective. Chapter 9 and
                            // any other value show an empty line.
                            s = platform.objectiveNames[0];
                            break;

                        case 2:
                            s = platform.objectiveNames[1];
                            break;

                        case 4:
                            s = platform.objectiveNames[2];
                            break;

                        case 6:
                            s = platform.objectiveNames[3];
                            break;

                        case 8:
                            s = platform.objectiveNames[4];
                            break;

                        case 9:
                        default:
                            s = "";
                            break;
                    }
                    g.setColor(14329093);
                    // The banner slides in from the left at 13 px per tick until tick 10. It holds
                    // until tick 15, then slides off to the right.
                    if (stateTimer < 10) {
                        g.drawImage(banner, stateTimer * 13 - screenWidth / 2, screenHeight / 2 - 24, 0x10 | 1);
                        g.drawString("\u80dc\u5229\u6761\u4ef6", stateTimer * 13 - screenWidth / 2, screenHeight / 2 - 20, 0x10 | 1);
                        g.drawString(s, stateTimer * 13 - screenWidth / 2, screenHeight / 2 - 1, 0x10 | 1);
                    } else if (stateTimer < 15) {
                        g.drawImage(banner, screenWidth / 2, screenHeight / 2 - 24, 0x10 | 1);
                        g.drawString("\u80dc\u5229\u6761\u4ef6", screenWidth / 2, screenHeight / 2 - 20, 0x10 | 1);
                        g.drawString(s, screenWidth / 2, screenHeight / 2 - 1, 0x10 | 1);
                    } else {
                        g.drawImage(banner, screenWidth / 2 + (stateTimer - 15) * 13, screenHeight / 2 - 24, 0x10 | 1);
                        g.drawString("\u80dc\u5229\u6761\u4ef6", screenWidth / 2 + (stateTimer - 15) * 13, screenHeight / 2 - 20, 0x10 | 1);
                        g.drawString(s, screenWidth / 2 + (stateTimer - 15) * 13, screenHeight / 2 - 1, 0x10 | 1);
                    }
                    break;
                case 20:
                    s = (new StringBuffer()).append("\u7b2c").append(chapter + 1).append("\u8bdd").toString();
                    String s1 = "";
                    if (chapter == 0) {
                        s1 = "\u4fdd\u536b\u6751\u5e84";
                    } else if (chapter == 1) {
                        s1 = "\u72ed\u8def\u76f8\u9022";
                    } else if (chapter == 2) {
                        s1 = "\u6731\u96c0\u9635";
                    } else if (chapter == 3) {
                        s1 = "\u8def\u89c1\u4e0d\u5e73";
                    } else if (chapter == 4) {
                        s1 = "\u9752\u9f99\u9635";
                    } else if (chapter == 5) {
                        s1 = "\u7384\u6b66\u9635";
                    } else if (chapter == 6) {
                        s1 = "\u767d\u864e\u9635";
                    } else if (chapter == 7) {
                        s1 = "\u6012\u6c14\u51b2\u5929";
                    } else if (chapter == 8) {
                        s1 = "\u60c5\u7cfb\u9b54\u754c";
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                    // The two title lines enter from opposite edges at 10 px per tick. They hold
                    // from tick 5 to 14 and leave over ticks 15 to 19. After that only the black
                    // fill is drawn.
                    if (stateTimer < 5) {
                        g.drawString(s, stateTimer * 10, screenHeight / 2 - 25, 0x10 | 1);
                        g.drawString(s1, screenWidth - stateTimer * 10, screenHeight / 2, 0x10 | 1);
                    } else if (stateTimer < 15) {
                        g.drawString(s, screenWidth / 2, screenHeight / 2 - 25, 0x10 | 1);
                        g.drawString(s1, screenWidth / 2, screenHeight / 2, 0x10 | 1);
                    } else if (stateTimer < 20) {
                        g.drawString(s, screenWidth / 2 - (stateTimer - 15) * 10, screenHeight / 2 - 25, 0x10 | 1);
                        g.drawString(s1, screenWidth / 2 + (stateTimer - 15) * 10, screenHeight / 2, 0x10 | 1);
                    }
                    break;

                case 13:
                    // The line is re-read every frame. Column 0 must parse as an int, since it is
                    // passed to drawDialog.
                    dialogText = platform.dialogue[killCount][1];
                    drawDialog(g, Integer.parseInt(platform.dialogue[killCount][0]));
                    break;

                case 38:
                    stateTimer += 20;
                    // The timer wraps before it can pass the short limit of 32767.
                    if (stateTimer > 32700) {
                        stateTimer = 0;
                    }
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    // The bottom-right label pairs with -21 and the bottom-left with -22 in
                    // handleKey2.
                    g.drawString("\u53d6\u6d88", screenWidth, screenHeight - 4, 0x20 | 8);
                    g.drawString("\u4fdd\u5b58", 0, screenHeight - 4, 0x20 | 4);
                    // pulse the prompt's gray level
                    if (stateTimer % 255 < 127) {
                        g.setGrayScale((stateTimer % 255) * 2);
                    } else {
                        g.setGrayScale(Math.abs(255 - (stateTimer % 255 - 127) * 2));
                    }
                    g.drawString("\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\uff1f", screenWidth / 2, screenHeight / 2, 0x20 | 1);
                    break;

                case 17:
                case 19:
                    drawFade(g);
                    break;

                default:
                    break;
            }
        } else {
            g.setColor(14329093);
            g.drawImage(banner, 0, screenHeight / 2 - 24, 4 | 0x10);
            if (dropType <= 7) {
                // Drop types 1 to 7 map to itemNames[0] to [6]. Types 8 and 9 have fixed text.
                g.drawString("\u5f97\u5230" + platform.itemNames[dropType - 1], screenWidth / 2, screenHeight / 2 - 12, 0x10 | 1);
            } else if (dropType == 8) {
                g.drawString("\u5f97\u5230\u98de\u5929\u5f13", screenWidth / 2, screenHeight / 2 - 12, 0x10 | 1);
            } else if (dropType == 9) {
                g.drawString("\u5f97\u5230\u65a9\u9b54\u5251", screenWidth / 2, screenHeight / 2 - 12, 0x10 | 1);
            }
        }
    }
}
