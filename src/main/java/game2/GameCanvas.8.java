package game2;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public MapLayer hero2;
	public BattleMap hero;
	public HelpPanel healer;
	public Archer archer2;
	public Knight archer;
	public InventoryPanel itemMenu;
	public boolean busy = false;
	private boolean confirmed;
	private boolean hasFirstTarget;
	public Image[] dialogImages;
	private byte[] buffCounts;
	private boolean fadeOut;
	private int tickBudget;
	private boolean flashing = false;
	private int elapsedTicks;
	public byte[][] cardSlots;
	public byte[][] cellGrid;
	private byte[][] blockMap;
	public byte menuIndex;
	private byte confirmFlag;
	private byte submenuState;
	public byte[][] unitStats;
	public short bonusKills;
	private short cellSize;
	public short bonus;
	private short energy;
	public short pendingCode;
	private spook app;
	public int cameraY;
	public int cursorX;
	public int cursorY;
	private int actionCode;
	public Vector actionQueue;
	public Vector currentPath;
	public byte[][] attackRange;
	public short state;
	public short screenState;
	public short animTick2;
	public short stateTimer = 0;
	private int mapOffsetX;
	private int mapOffsetY;
	public short[][] mapData;
	public int bonusCount;
	public boolean actionReady;
	public int stepCount;
	public boolean hasMoreTurns;
	private String dialogText;
	public short loadedScreen;
	public byte[] cursorPos;
	boolean animating;
	public int level;
	private String[] labels;
	public Image bannerImage;
	public Image[] animFrames;
	private int animTick;
	private Image banner;
	public int frameCount;
	private int frameCounter;
	public short tally;
	
	
	/**
	 * Routes one key event by screen and state. paramInt1 is the raw key code and paramInt2 the
	 * MIDP game action (1 up, 6 down, 2 left, 5 right, 8 fire). 49 and 51 are the key codes for
	 * '1' and '3'; 22/-22 confirm and 21/-21 go back.
	 */
	private void handleKey(int paramInt1, int paramInt2) {
		// Soft keys are mapped to the internal confirm (-22) and back (-21) codes
		if (paramInt1 == -6) {
			paramInt1 = -22;
		} else if (paramInt1 == -7) {
			paramInt1 = -21;
		}
		// When cameraY is 1, every key goes to handleKey2 and none of the screen handling below
		// runs.
		if (cameraY == 1) {
			handleKey2(paramInt1, paramInt2);
		} else {
			// Only the low byte of screenState picks the screen. For example 515 = 0x203 gives 3,
			// so setting 515 below moves the next key into case 3.
			switch (screenState & 0xFF) {
			case 2:
				switch (animTick) {
				case 1:
					// busy means a yes/no prompt is open: up picks 0 (yes, go to screenState 515),
					// down picks 1 (no, close the prompt).
					if (busy) {
						if (paramInt2 == 1) {
							confirmFlag = 0;
						} else if (paramInt2 == 6) {
							confirmFlag = 1;
						} else if (paramInt2 == 8 || paramInt1 == -22
								|| paramInt1 == 22) {
							if (confirmFlag == 0) {
								screenState = 515;
								fadeOut = false;
							} else if (confirmFlag == 1) {
								busy = false;
							}
						} else if (paramInt1 == -21 || paramInt1 == 21) {
							busy = false;
						}
					} else {
						// menuIndex walks a 2x2 grid with 0 and 1 on top and 2 and 3 below.
						// Entries 2 and 3 can only be reached when the high byte of archer2.status
						// or healer.status is exactly 1.
						if (menuIndex == 0) {
							if (paramInt2 == 5) {
								menuIndex = 1;
							} else if (paramInt2 == 6
									&& (archer2.status & 0xFF00) == 256) {
								menuIndex = 2;
							}
						} else if (menuIndex == 1) {
							if (paramInt2 == 6) {
								if ((healer.status & 0xFF00) == 256)
									menuIndex = 3;
							} else if (paramInt2 == 2)
								menuIndex = 0;
						} else if (menuIndex == 2) {
							if (paramInt2 == 1)
								menuIndex = 0;
							else if (paramInt2 == 5
									&& (healer.status & 0xFF00) == 256) {
								menuIndex = 3;
							}
						} else if (menuIndex == 3) {
							if (paramInt2 == 1)
								menuIndex = 1;
							else if (paramInt2 == 2)
								menuIndex = 2;
						}
						// Key '1' opens the list of unitStats rows whose high nibble is 1.
						if (paramInt1 == 49) {
							menuIndex = 0;
							cellSize = 0;
							confirmFlag = 0;
							submenuState = 0;
							animTick = 2;
							for (int i = 0; i < 8; i++)
								if ((unitStats[i][0] & 0xF0) == 16)
									cellSize = (short) (cellSize + 1);
							// cellSize holds the last valid index, not the count. With no matching
							// rows it becomes -1, so down can never move the cursor.
							cellSize = (short) (cellSize - 1);
						} else if (paramInt1 == 51) {
							menuIndex = 0;
							cellSize = 0;
							animTick = 3;
							// Here cellSize is the count of nonzero buffCounts, so case 3 bounds
							// the cursor with cellSize - 1.
							for (int k = 0; k < 7; k++)
								if (buffCounts[k] > 0)
									cellSize = (short) (cellSize + 1);
						} else if (paramInt2 == 8 || paramInt1 == -22
								|| paramInt1 == 22) {
							busy = true;
							confirmFlag = 1;
						}
					}
					break;
				case 2:
					if (submenuState <= 0) {
						if (paramInt2 == 1) {
							if (menuIndex > 0)
								menuIndex--;
						} else if (paramInt2 == 6) {
							// Bounded by cellSize itself, because case 2 stored the last index
							// rather than the count.
							if (menuIndex < cellSize)
								menuIndex++;
						} else if (paramInt2 == 8 || paramInt1 == -22
								|| paramInt1 == 22) {
							submenuState = 1;
							confirmFlag = 0;
						} else if (paramInt1 == -21 || paramInt1 == 21) {
							menuIndex = 0;
							animTick = 1;
						}
					} else {
						if (submenuState == 1) {
							if (paramInt2 == 1) {
								confirmFlag = 0;
							} else if (paramInt2 == 6) {
								confirmFlag = 1;
							} else if (paramInt2 == 8 || paramInt1 == -22
									|| paramInt1 == 22) {
								if (confirmFlag == 0) {
									// Turns the list position menuIndex into the unitStats row
									// index by counting only rows whose high nibble is 1.
									int j = 0;
									for (int i2 = 0; i2 < 8; i2++) {
										if ((unitStats[i2][0] & 0xF0) == 16) {
											if (j == menuIndex) {
												j = i2;
												break;
											}
											j++;
										}
									}
									strengthenUnit(j);
									if (j < 2)
										itemMenu.updateStats();
									else if (j < 4)
										archer.updateStats();
									else if (j < 6)
										archer.updateStats();
									else
										healer.updateStats();
									// submenuState 2 keeps the result shown until the next confirm
									// clears it and dialogText.
									submenuState = 2;
								} else if (confirmFlag == 1) {
									int i1 = 0;
									for (short s = 0; s < 8; s = (short) (s + 1)) {
										if ((unitStats[s][0] & 0xF0) == 16) {
											if (i1 == menuIndex) {
												// unitStats rows come in pairs per unit, so s / 2
												// picks the unit and s % 2 the variant.
												if (s < 2) {
													itemMenu.variant = s;
													itemMenu.updateStats();
												} else if (s < 4) {
													archer.variant = (short) (s % 2);
													archer.updateStats();
												} else if (s < 6) {
													archer2.variant = (short) (s % 2);
													archer2.updateStats();
												} else if (s < 8) {
													healer.variant = (short) (s % 2);
													healer.updateStats();
												}
												submenuState = 0;
												break;
											}
											i1++;
										}
									}
								}
							} else if (paramInt1 == -21 || paramInt1 == 21) {
								submenuState = 0;
							}
						} else if (submenuState == 2
								&& (paramInt2 == 8 || paramInt1 == -22
										|| paramInt1 == 22)) {
							submenuState = 0;
							dialogText = null;
						}
						break;
					}
					break;
				case 3:
					if (paramInt2 == 1) {
						if (menuIndex > 0)
							menuIndex--;
					} else if (paramInt2 == 6) {
						if (menuIndex < cellSize - 1)
							menuIndex++;
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						menuIndex = 0;
						animTick = 1;
					}
					break;
				}
				break;
			case 3:
				// While hasMoreTurns is set, every key on this screen is ignored.
				if (hasMoreTurns)
					break;
				switch (state) {
				case 3:
					mapKeyToMove(paramInt1, paramInt2);
					if (paramInt2 == 8) {
						// 264 marks a unit that has already acted this turn
						if (cellGrid[cursorY][cursorX] > 0
								&& cellGrid[cursorY][cursorX] < 5
								&& (cellGrid[cursorY][cursorX] == 1 && itemMenu.status != 264
										|| cellGrid[cursorY][cursorX] == 2 && archer.status != 264
										|| cellGrid[cursorY][cursorX] == 3 && archer2.status != 264
										|| cellGrid[cursorY][cursorX] == 4 && healer.status != 264)) {
							actionCode = cellGrid[cursorY][cursorX];
							hasFirstTarget = false;
							confirmed = false;
							state = 4;
							menuIndex = 0;
						}
					} else if (paramInt1 == -22 || paramInt1 == 22) {
						// Confirm on the map opens the pause menu (state 21). Its image is
						// released again whenever that menu closes.
						menuIndex = 0;
						dialogImages = new Image[1];
						dialogImages[0] = app.loadImage("title/word2.png");
						state = 21;
					}
					break;
				case 9:
					if (paramInt2 == 1) {
						if (menuIndex > 0) {
							menuIndex--;
						}
					} else if (paramInt2 == 6) {
						if (menuIndex < cellSize - 1)
							menuIndex++;
					} else if (paramInt2 == 8) {
						// b2 counts only active slots (column 0 == 1), so it matches the filtered
						// list the cursor moves over.
						byte b2 = 0;
						for (int i1 = 0; i1 < 4; i1++) {
							if (cardSlots[i1][0] == 1) {
								if (b2 == menuIndex
										&& energy >= cardSlots[i1][3]) {
									if (cardSlots[i1][2] == 0)
										busy = true;
									else
										busy = false;
									// A radius of 4 gives the 9x9 blockMap window that state 10
									// scans (4 * 2 + 1 = 9).
									buildRangeGrid(4);
									state = 10;
									// From here on menuIndex holds the raw slot index 0..3, not
									// the list position, because state 10 indexes cardSlots with
									// it.
									menuIndex = (byte) i1;
									break;
								}
								b2++;
							}
						}
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						if (hasFirstTarget)
							menuIndex = 1;
						else
							menuIndex = 0;
						state = 4;
					}
					break;
				case 10:
					stepCount = 0;
					// Column 2 == 0 means a single target picked with the cursor. Otherwise every
					// matching cell inside the window is hit. Column 1 chooses targets: 0 needs
					// cell codes 1–4, 1 needs codes above 4.
					if (cardSlots[menuIndex][2] == 0) {
						mapKeyToMove(paramInt1, paramInt2);
						if (paramInt2 == 8
								&& isPlayerOnFreeTile()
								&& ((cardSlots[menuIndex][1] == 0 && cellGrid[cursorY][cursorX] > 0
										&& cellGrid[cursorY][cursorX] < 5) || (cardSlots[menuIndex][1] == 1 && cellGrid[cursorY][cursorX] > 4))) {
							performAction();
							actionQueue = new Vector();
							addMappedObject(actionQueue, cellGrid[cursorY][cursorX]);
							addPanel(actionQueue, cellGrid[cursorY][cursorX]);
							blockMap = null;
							System.gc();
							highlightCursor();
							actionReady = false;
							state = 11;
							stepCount = 1;
						}
					} else if (paramInt2 == 8) {
						// First pass only counts targets, so fire does nothing when the area holds
						// none. At most 81 cells fit in the byte.
						byte b4 = 0;
						for (int i5 = 0; i5 < 9; i5++) {
							for (int i6 = 0; i6 < 9; i6++) {
								if (blockMap[i5][i6] == 0)
									if (cardSlots[menuIndex][1] == 0
											&& cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] > 0
											&& cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] < 5) {
										b4 = (byte) (b4 + 1);
									} else if (cardSlots[menuIndex][1] == 1
											&& cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] > 4) {
										b4 = (byte) (b4 + 1);
									}
							}
						}
						// Second pass uses the negation of the first pass's test, so exactly the
						// counted cells are queued.
						if (b4 > 0) {
							stepCount = b4;
							for (int i5 = 0; i5 < 9; i5++) {
								for (int i6 = 0; i6 < 9; i6++) {
									if (blockMap[i5][i6] != 0)
										continue;
									if ((cardSlots[menuIndex][1] != 0
											|| cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6] <= 0 || cellGrid[mapOffsetY
											+ i5][mapOffsetX + i6] >= 5)
											&& (cardSlots[menuIndex][1] != 1 || cellGrid[mapOffsetY
													+ i5][mapOffsetX + i6] <= 4))
										continue;
									if (actionQueue == null)
										actionQueue = new Vector();
									addMappedObject(
											actionQueue,
											cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6]);
									addPanel(actionQueue,
											cellGrid[mapOffsetY + i5][mapOffsetX
													+ i6]);
								}
							}
							performAction();
							blockMap = null;
							System.gc();
							state = 11;
						}
					}
					// Back returns to the action menu. Once hasFirstTarget is set (after a move),
					// entry 0 is skipped.
					if (paramInt1 == -21 || paramInt1 == 21) {
						if (hasFirstTarget)
							menuIndex = 1;
						else
							menuIndex = 0;
						highlightCursor();
						blockMap = null;
						if (actionQueue != null) {
							actionQueue.removeAllElements();
							actionQueue = null;
						}
						System.gc();
						state = 4;
					}
					break;
				case 13:
					mapKeyToMove(paramInt1, paramInt2);
					if (paramInt2 == 8) {
						if (cellGrid[cursorY][cursorX] <= 0
								|| cellGrid[cursorY][cursorX] >= 5)
							break;
						if (cursorPos[0] == cursorX && cursorPos[1] == cursorY) {
							actionQueue = new Vector(1);
							addPanel(actionQueue, cellGrid[cursorY][cursorX]);
							loadBattleAssets();
							attackRange = null;
							System.gc();
							return;
						}
						// Besides the unit's own cell, only attackRange entries with column 2 == 0
						// are valid targets, and only cells holding codes 1–4.
						for (int i3 = 0; i3 < attackRange.length; i3++) {
							if (attackRange[i3][2] == 0
									&& attackRange[i3][0] == cursorX
									&& attackRange[i3][1] == cursorY) {
								actionQueue = new Vector(1);
								addPanel(actionQueue, cellGrid[cursorY][cursorX]);
								loadBattleAssets();
								attackRange = null;
								System.gc();
								break;
							}
						}
						break;
					}
					if (paramInt1 == -21 || paramInt1 == 21) {
						if (hasFirstTarget)
							menuIndex = 1;
						else
							menuIndex = 0;
						highlightCursor();
						attackRange = null;
						System.gc();
						state = 4;
					}
					break;
				case 12:
					if (paramInt2 == 1) {
						if (menuIndex > 0)
							menuIndex--;
					} else if (paramInt2 == 6) {
						if (menuIndex < cellSize - 1)
							menuIndex++;
					} else if (paramInt2 == 8) {
						// With no items (cellSize 0), fire just returns to the action menu.
						if (cellSize > 0) {
							cursorPos[0] = (byte) cursorX;
							cursorPos[1] = (byte) cursorY;
							buildAttackRange(cursorPos[0], cursorPos[1], 1);
							state = 13;
						} else {
							if (hasFirstTarget)
								menuIndex = 1;
							else
								menuIndex = 0;
							state = 4;
						}
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						if (hasFirstTarget)
							menuIndex = 1;
						else
							menuIndex = 0;
						state = 4;
					}
					break;
				case 4:
					// Action menu entries: 0 move, 1 attack, 2 skills, 3 items, 4 end. After a
					// move, entry 0 is locked out. When confirmed is set without a move, only 0
					// and 4 can be reached.
					if (!hasFirstTarget && !confirmed) {
						if (paramInt2 == 1) {
							if (menuIndex > 0)
								menuIndex--;
						} else if (paramInt2 == 6) {
							if (menuIndex < 4)
								menuIndex++;
						}
					} else if (hasFirstTarget && !confirmed) {
						if (paramInt2 == 1) {
							if (menuIndex > 1)
								menuIndex--;
						} else if (paramInt2 == 6) {
							if (menuIndex < 4)
								menuIndex++;
						}
					} else if (!hasFirstTarget && confirmed) {
						if (paramInt2 == 1) {
							menuIndex = 0;
						} else if (paramInt2 == 6) {
							menuIndex = 4;
						}
					}
					if (paramInt2 == 8) {
						switch (menuIndex) {
						case 0:
							byte b3 = 0;
							switch (actionCode) {
							case 1:
								b3 = (byte) itemMenu.moveRange;
								break;
							case 2:
								b3 = (byte) archer.moveRange;
								break;
							case 3:
								b3 = (byte) archer2.moveRange;
								break;
							case 4:
								b3 = (byte) healer.moveRange;
								break;
							}
							// The window side is moveRange * 2 + 1, e.g. 3 gives 7x7. Free cells
							// with no path are then marked 1, so state 5 accepts only reachable
							// ones. findPath takes window-relative column and row.
							buildReachableGrid(cursorX, cursorY, b3);
							for (int k = 0; k < b3 * 2 + 1; k++) {
								for (int i = 0; i < b3 * 2 + 1; i++) {
									if (blockMap[k][i] == 0
											&& findPath(i, k) == null) {
										blockMap[k][i] = 1;
									}
								}
							}
							state = 5;
							break;
						case 1:
							cursorPos[0] = (byte) cursorX;
							cursorPos[1] = (byte) cursorY;
							// Attack reach is 1 for codes 1 and 4 and 2 for codes 2 and 3.
							int b5 = 2;
							switch (actionCode) {
							case 1:
							case 4:
								b5 = 1;
								break;
							}
							buildAttackRange(cursorPos[0], cursorPos[1], b5);
							state = 7;
							break;
						case 3:
							menuIndex = 0;
							cellSize = 0;
							for (int i5 = 0; i5 < 7; i5++) {
								if (buffCounts[i5] > 0) {
									cellSize++;
								}
							}
							state = 12;
							break;
						case 2:
							menuIndex = 0;
							if (actionCode == 1) {
								// These copy only the row references, so cardSlots rows are the
								// unit's own skills arrays. labels and cardSlots need at least 4
								// entries.
								System.arraycopy(itemMenu.skillNames, 0, labels, 0, 4);
								System.arraycopy(itemMenu.skills, 0, cardSlots, 0, 4);
								energy = itemMenu.energy;
							}
							if (actionCode == 2) {
								System.arraycopy(archer.skillNames, 0, labels, 0, 4);
								System.arraycopy(archer.skills, 0, cardSlots, 0, 4);
								energy = archer.energy;
							}
							if (actionCode == 3) {
								System.arraycopy(archer2.skillNames, 0, labels, 0, 4);
								System.arraycopy(archer2.skills, 0, cardSlots, 0, 4);
								energy = archer2.energy;
							}
							if (actionCode == 4) {
								System.arraycopy(healer.skillNames, 0, labels, 0, 4);
								System.arraycopy(healer.skills, 0, cardSlots, 0, 4);
								energy = healer.energy;
							}
							state = 9;
							cellSize = 0;
							for (int i5 = 0; i5 < 4; i5++) {
								if (cardSlots[i5][0] == 1) {
									cellSize++;
								}
							}
							break;
						case 4:
							switch (actionCode) {
							case 1:
								itemMenu.status = 264;
								break;
							case 2:
								archer.status = 264;
								break;
							case 3:
								archer2.status = 264;
								break;
							case 4:
								healer.status = 264;
								break;
							}
							state = 3;
							// A status of 0 counts as done. Once all four units are 0 or 264, the
							// turn passes to state 2.
							if ((itemMenu.status == 0 || itemMenu.status == 264)
									&& (archer.status == 0 || archer.status == 264)
									&& (archer2.status == 0 || archer2.status == 264)
									&& (healer.status == 0 || healer.status == 264)) {
								// Keeps only bit 0x100: 264 (0x108) becomes 256 and 0 stays 0.
								// Units reset this way then pass the (status & 0xFF00) == 256
								// checks.
								itemMenu.status = (short) (itemMenu.status & 0x100);
								archer.status = (short) (archer.status & 0x100);
								archer2.status = (short) (archer2.status & 0x100);
								healer.status = (short) (healer.status & 0x100);
								state = 2;
								stateTimer = 0;
							}
							break;
						}
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						// After a move or confirm, back is ignored, so the unit cannot return to
						// map selection.
						if (!hasFirstTarget && !confirmed)
							state = 3;
					}
					break;
				case 5:
					mapKeyToMove(paramInt1, paramInt2);
					if (paramInt2 == 8) {
						// The target must be an empty cell (code <= 0). The path is taken before
						// blockMap is dropped because state 6 walks it.
						if (isPlayerOnFreeTile()
								&& cellGrid[cursorY][cursorX] <= 0) {
							hasFirstTarget = true;
							currentPath = findPath(cursorX - mapOffsetX,
									cursorY - mapOffsetY);
							blockMap = null;
							System.gc();
							state = 6;
							stepCount = 0;
						}
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						menuIndex = 0;
						highlightCursor();
						state = 4;
						blockMap = null;
						System.gc();
					}
					break;
				case 7:
					mapKeyToMove(paramInt1, paramInt2);
					if (paramInt2 == 8) {
						if (cellGrid[cursorY][cursorX] <= 4)
							break;
						// Only targets with codes above 4 that lie in attackRange with column 2 ==
						// 0 start an attack.
						for (int k = 0; k < attackRange.length; k++) {
							if (cursorX != attackRange[k][0]
									|| cursorY != attackRange[k][1]
									|| attackRange[k][2] != 0)
								continue;
							if (actionCode == 1) {
								itemMenu.beginAttack();
							} else if (actionCode == 2) {
								archer.beginAttack();
							} else if (actionCode == 3) {
								archer2.beginAttack();
							} else if (actionCode == 4) {
								healer.beginAttack();
							}
							dialogImages = new Image[2];
							dialogImages[0] = app.loadImage("special/attack_fail.png");
							dialogImages[1] = app.loadImage("special/attack_d.png");
							actionQueue = new Vector();
							addMappedObject(actionQueue, cellGrid[cursorY][cursorX]);
							actionReady = false;
							attackRange = null;
							Runtime.getRuntime().gc();
							state = 8;
							break;
						}
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						if (hasFirstTarget)
							menuIndex = 1;
						else
							menuIndex = 0;
						highlightCursor();
						attackRange = null;
						Runtime.getRuntime().gc();
						state = 4;
					}
					break;
				case 18:
					if (paramInt2 == 8) {
						if (isMenuDone(actionCode)) {
							state = 19;
							elapsedTicks = 0;
						} else {
							state = animTick2;
						}
						bonusCount = 0;
						bonusKills = 0;
					}
					break;
				case 19:
					// Only key events advance this count, so the fourth key after entering returns
					// to animTick2.
					if (elapsedTicks >= 3) {
						elapsedTicks = 0;
						state = animTick2;
					} else {
						elapsedTicks++;
					}
					break;
				case 21:
					if (paramInt2 == 1) {
						if (menuIndex > 0) {
							menuIndex--;
						}
					} else if (paramInt2 == 6) {
						if (menuIndex < 4) {
							menuIndex++;
						}
					} else if (paramInt2 == 8 || paramInt1 == -22
							|| paramInt1 == 22) {
						switch (menuIndex) {
						case 0:
							state = 22;
							break;
						case 1:
							menuIndex = 0;
							state = 3;
							dialogImages[0] = null;
							dialogImages = null;
							System.gc();
							break;
						case 2:
							animFrames = new Image[2];
							animFrames[0] = app.loadImage("title/sound0.png");
							animFrames[1] = app.loadImage("title/sound1.png");
							state = 23;
							if (app.soundEnabled)
								menuIndex = 0;
							else
								menuIndex = 1;
							break;
						case 3:
							releaseTiles();
							dialogImages[0] = null;
							dialogImages = null;
							System.gc();
							// pendingCode keeps the battle screenState so it can be resumed. 1280
							// (0x500) has low byte 0.
							pendingCode = screenState;
							screenState = 1280;
							fadeOut = false;
							break;
						case 4:
							releaseImages();
							app.stopMusic();
							// Title music restarts only when sound is on.
							if (app.soundEnabled)
								app.playMusic("title", -1);
							screenState = 256;
							fadeOut = false;
							break;
						}
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						menuIndex = 0;
						dialogImages[0] = null;
						dialogImages = null;
						System.gc();
						state = 3;
					}
					break;
				case 22:
					if (paramInt2 == 8 || paramInt1 == -22 || paramInt1 == 22
							|| paramInt1 == 21 || paramInt1 == -21) {
						state = 21;
					}
					break;
				case 23:
					if (paramInt2 == 2) {
						menuIndex = 0;
					} else if (paramInt2 == 5) {
						menuIndex = 1;
					} else if (paramInt2 == 8 || paramInt1 == -22
							|| paramInt1 == 22) {
						if (menuIndex == 0) {
							// Turning sound on starts battle music only if it was off, so
							// confirming "on" again does not restart it.
							if (!app.soundEnabled) {
								app.soundEnabled = true;
								app.playMusic("battle", -1);
							}
						} else {
							app.soundEnabled = false;
							app.stopMusic();
						}
						// The setting is saved on every confirm, even when it did not change.
						app.saveGame(0);
						if (animFrames != null) {
							for (int k = 0; k < animFrames.length; k++) {
								animFrames[k] = null;
							}
							animFrames = null;
							System.gc();
						}
						state = 21;
						menuIndex = 0;
					} else if (paramInt1 == -21 || paramInt1 == 21) {
						// Back discards the choice but still frees the two option images.
						if (animFrames != null) {
							for (int k = 0; k < animFrames.length; k++) {
								animFrames[k] = null;
							}
							animFrames = null;
							System.gc();
						}
						state = 21;
						menuIndex = 0;
					}
					break;
				}
				break;
			}
		}
	}
}
