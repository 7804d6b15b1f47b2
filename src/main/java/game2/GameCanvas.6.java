package game2;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public byte menuIndex;
	public short screenState;
	public short animTick2;
	private int actionCode;
	private boolean battleStarted;
	private boolean battleOver;
	private boolean fadeOut;
	public boolean busy = false;
	private spook host;

	public short stateTimer = 0;
	public short state;
	public Image bannerImage;
	public Image bufferImage;
	public Image overlayImage;
	public Vector actionQueue;
	public Vector currentPath;
	private byte[][] blockMap;

	public byte cursorState;
	public byte[][] cellGrid;
	private byte[] buffCounts;
	public byte chapter;
	private byte confirmFlag;
	public byte[][] unitStats;
	public Image[] dialogImages;
	private int mapMoveTimer;
	private int frameCount;
	public short bonus;
	private int mapOffsetY;
	private int mapOffsetX;
	public int cameraY;
	private byte introPage;
	public boolean actionReady;
	private int routeLength;
	private byte maxSaves;
	private boolean flashing = false;
	public int stepCount;
	boolean action;
	public int selectedIndex;
	public short effectTimer;
	public short messageTimer;
	private int tickCount;
	public int scrollOffset;

	private void initScreen() {
		// The high byte of screenState picks the screen and the low byte picks a step within it,
		// so 513 is step 1 of the 512 screen.
		switch (screenState & 65280) {
		case 0: {
			dialogImages = new Image[2];
			dialogImages[0] = host.loadImage("title/logo_mobile.png");
			dialogImages[1] = host.loadImage("title/logo_partner_studio.png");
			stateTimer = 0;
			break;
		}
		case 256: {
			menuIndex = 0;
			dialogImages = new Image[3];
			dialogImages[0] = host.loadImage("title/title.png");
			dialogImages[1] = host.loadImage("title/word0.png");
			dialogImages[2] = host.loadImage("title/word1.png");

			try {
				// The store is opened with create set to false, so a missing store throws into the
				// catch and leaves flashing false. Two or more records set it true.
				RecordStore rs = RecordStore.openRecordStore("sot", false);
				if (rs.getNumRecords() >= 2) {
					this.flashing = true;
				} else {
					this.flashing = false;
				}
				rs.closeRecordStore();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
				this.flashing = false;
			}
			break;
		}
		case 512: {
			switch (screenState & 255) {
			case 0: {
				chapter = 0;
				stateTimer = 0;
				animTick2 = 0;
				introPage = 0;
				menuIndex = 0;
				this.bonus = 0;
				initHeroes();
				initMonsters();
				
				this.routeLength = 0;
				expandStats(0, 1, this.chapter, 0, 0);
				loadAllImages();
				
				for (int i = 0; i < this.buffCounts.length; i++) {
					this.buffCounts[i] = 0;
				}
				// Each row holds five entries. arraycopy copies the eight row references into the
				// first eight rows of unitStats, so unitStats needs at least eight rows, and
				// writes through unitStats change these same arrays.
				byte[][] bEnemy = new byte[][] { { 16, 0, 16, 4, 0 }, { 0, 0, 30, 3, 0 }, { 17, 0, 10, 2, 1 },
						{ 1, 0, 19, 2, 3 }, { 2, 0, 10, 2, 1 }, { 2, 0, 17, 2, 2 }, { 3, 0, 15, 4, 0 },
						{ 3, 0, 20, 4, 0 }, };
				System.arraycopy(bEnemy, 0, this.unitStats, 0, 8);
				host.stopMusic();
				if (host.soundEnabled) {
					host.playMusic("battle", -1);
				}
				break;
			}
			case 2: {
				stateTimer = 0;
				break;
			}
			case 3: {
				stateTimer = -10;
				animTick2 = 0;
				menuIndex = 0;
				confirmFlag = 0;
				resetFade();
				battleOver = false;
				mapMoveTimer = 0;
				state = 0;
				actionCode = 0;
				cursorState = 0;
				selectCell(itemMenu.posX, itemMenu.posY);
				break;
			}
			default:
				break;
			}
			break;
		}
		case 1280: {
			dialogImages = new Image[5];
			dialogImages[0] = host.loadImage("special/menu_bg.png");
			dialogImages[1] = host.loadImage("title/help0.png");
			dialogImages[2] = host.loadImage("title/help1.png");
			dialogImages[3] = host.loadImage("title/help2.png");
			dialogImages[4] = host.loadImage("title/help3.png");
			menuIndex = 0;
			break;
		}
		case 1536: {
			dialogImages = new Image[3];
			dialogImages[0] = host.loadImage("special/menu_bg.png");
			dialogImages[1] = host.loadImage("title/about0.png");
			dialogImages[2] = host.loadImage("title/about1.png");
			menuIndex = 0;
			break;
		}
		case 768: {
			// Loading a save skips the new-game setup of step 0 and goes straight to step 1 of the
			// 512 screen with state 20.
			host.loadGame(1);
			frameCount = 0;
			cameraY = 1;
			fadeOut = true;
			busy = false;
			action = true;
			battleStarted = true;
			actionReady = true;
			stateTimer = 0;
			animTick2 = 0;
			menuIndex = 0;
			confirmFlag = 0;
			loadAllImages();
			screenState = 513;
			state = 20;
			host.stopMusic();
			if (host.soundEnabled) {
				host.playMusic("battle", -1);
			}
			break;
		}
		case 1024: {
			dialogImages = new Image[3];
			dialogImages[1] = host.loadImage("title/sound0.png");
			dialogImages[2] = host.loadImage("title/sound1.png");
			dialogImages[0] = host.loadImage("title/title.png");
			// The cursor opens on the current setting: 0 when sound is on, 1 when it is off.
			if (host.soundEnabled) {
				this.menuIndex = 0;
			} else {
				this.menuIndex = 1;
			}
			break;
		}
		case 1792: {
			host.ensureRecordStore("data0");
			host.ensureRecordStore("data1");
			break;
		}
		default:
			break;
		}
		// Every screen value, including ones not listed, ends with fadeOut set.
		fadeOut = true;
	}

	/**
	 * One unit's turn runs as a state machine in maxSaves, one state per call. 0 plans the move, 1
	 * faces an adjacent target, 2 waits for actionReady, 3 walks, 4 ends the turn or restarts for
	 * the next unit, and 5 and 6 play and resolve the action on the Heroes in actionQueue.
	 */
	private void updateUnitPath(Monster attacker, int maxSteps) {
		switch (maxSaves) {
		case 0: {
			if (attacker.targeted) {
				maxSaves = 4;
				break;
			}
			// A neighbouring target means no walk is needed.
			if (neighbourTiles(attacker.gridX, attacker.gridY) != null) {
				maxSaves = 1;
				break;
			}
			this.actionQueue = new Vector();
			buildRangeGrid(attacker.level + 2);

			// blockMap is a window into cellGrid at mapOffsetX and mapOffsetY. Both loops use
			// blockMap.length, so the window must be square. Cells marked 0 are in range.
			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addPanel(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			if (actionQueue.size() <= 0) {
				maxSaves = 4;
				blockMap = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				break;
			}
			int minDistance = -1;
			int bestIndex = -1;
			buildReachableGrid(attacker.gridX, attacker.gridY,
					attacker.level + 2);
			Hero cell;
			for (int i = 0; i < actionQueue.size(); i++) {
				cell = (Hero) actionQueue.elementAt(i);
				// The target cell is opened so findPath can end on it, then set back to 1. Without
				// the restore it stays 0 for the later searches.
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
				currentPath = findPath(cell.column - mapOffsetX,
						cell.row - mapOffsetY);
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
				cell = null;
				System.gc();
				if (currentPath != null) {
					if (minDistance == -1) {
						minDistance = currentPath.size();
						bestIndex = i;
					} else if (currentPath.size() < minDistance) {
						minDistance = currentPath.size();
						bestIndex = i;
					}
					if (currentPath != null) {
						currentPath.removeAllElements();
						currentPath = null;
					}
					System.gc();
				}
			}
			// No target can be reached, so the turn ends.
			if (minDistance == -1) {
				maxSaves = 4;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				blockMap = null;
				System.gc();
				break;
			}
			cell = (Hero) actionQueue.elementAt(bestIndex);
			blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
			currentPath = findPath(cell.column - mapOffsetX, cell.row
					- mapOffsetY);
			blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
			cell = null;
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}
			blockMap = null;
			System.gc();
			maxSaves = 3;
			battleStarted = false;
			stepCount = 0;

			// walk at most maxSteps nodes, stopping short of the target cell
			PathNode step = (PathNode) currentPath.elementAt(maxSteps - 1 < currentPath
					.size()
					- 2 ? maxSteps - 1 : currentPath.size() - 2);
			// The node used is path index min(maxSteps - 1, size - 2). With maxSteps 5 and a
			// 4-node path the index is 2, the node just before the target. With a 10-node path it
			// is 4.
			selectCell(step.position[0] + mapOffsetX,
					step.position[1] + mapOffsetY);
			step = null;
			System.gc();
			break;
		}
		case 1: {
			this.actionQueue = neighbourTiles(attacker.gridX, attacker.gridY);
			Hero cell = (Hero) actionQueue.elementAt(0);
			attacker.direction = directionOf(attacker.gridX, attacker.gridY,
					cell.column, cell.row);
			cell = null;
			Runtime.getRuntime().gc();
			attacker.reset();
			maxSaves = 2;
			break;
		}
		case 2: {
			if (actionReady) {
				maxSaves = 5;
				stateTimer = 0;
			}
			break;
		}
		case 3: {
			advancePath(attacker, maxSteps);
			// The walk ends after maxSteps steps or at the node before the target, which matches
			// the cell picked in state 0.
			if (stepCount < maxSteps && stepCount < currentPath.size() - 1) {
				break;
			}
			stepCount = 0;
			battleStarted = true;
			attacker.state = 0;
			if (currentPath != null) {
				currentPath.removeAllElements();
				currentPath = null;
			}
			System.gc();
			if (neighbourTiles(attacker.gridX, attacker.gridY) != null) {
				maxSaves = 1;
				break;
			}
			maxSaves = 4;
			break;
		}
		case 4: {
			attacker.state = 5;
			stateTimer = 0;
			// A result above zero sends the machine back to state 0. Otherwise state, the marks
			// and the turn counter are updated.
			if (findTarget() > 0) {
				maxSaves = 0;
				break;
			}
			state = 0;
			clearMarks();
			mapMoveTimer++;
			break;
		}
		case 5: {
			// After ten ticks, every Hero in actionQueue gets state 263 from frame 0. With an
			// empty queue the turn just ends.
			stateTimer++;
			if (stateTimer >= 10) {
				if (actionQueue != null && actionQueue.size() > 0) {
					for (int i = 0; i < actionQueue.size(); i++) {
						Hero cell = (Hero) actionQueue.elementAt(i);
						cell.state = 263;
						cell.frame = 0;
						cell = null;
						System.gc();
					}
					maxSaves = 6;
					stateTimer = 0;
				} else {
					maxSaves = 4;
				}
			}
			break;
		}
		case 6: {
			stateTimer++;
			if (stateTimer >= 8) {
				for (int i = 0; i < actionQueue.size(); i++) {
					finishMove((Hero) actionQueue.elementAt(i));
					System.gc();
				}
				for (int i2 = 0; i2 < dialogImages.length; i2++) {
					dialogImages[i2] = null;
				}
				dialogImages = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				maxSaves = 4;
				// 65280 masks the high byte of flags. When it is zero for itemMenu, archer,
				// archer2 and healer, the game moves to step 5 of the 512 screen.
				if ((this.itemMenu.flags & 65280) == 0
						&& (this.archer.flags & 65280) == 0
						&& (this.archer2.flags & 65280) == 0
						&& (this.healer.flags & 65280) == 0) {
					screenState = 512 + 5;
					stateTimer = 0;
					introPage = 0;
				}
			}
			break;
		}
		}
	}

	/**
	 * This unit never moves. It acts only when something lies within range 4 and otherwise ends
	 * its turn.
	 */
	private void updateTrap(Minion attacker) {
		switch (maxSaves) {
		case 0: {
			if (attacker.targeted) {
				maxSaves = 4;
				break;
			}
			buildRangeGrid(4);
			this.actionQueue = new Vector();

			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addPanel(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			if (actionQueue.size() > 0) {
				attacker.reset();
				maxSaves = 2;
				// The grid is rebuilt after the scan released it, so blockMap holds the range
				// while state 2 waits. State 2 releases it again.
				buildRangeGrid(4);
				break;
			}
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}
			System.gc();
			maxSaves = 4;
			break;
		}
		case 2: {
			if (actionReady) {
				maxSaves = 5;
				stateTimer = 0;
				blockMap = null;
				System.gc();
			}
			break;
		}
		case 4: {
			attacker.state = 5;
			stateTimer = 0;
			if (findTarget() > 0) {
				maxSaves = 0;
				break;
			}
			state = 0;
			clearMarks();
			mapMoveTimer++;
			break;
		}
		case 5: {
			stateTimer++;
			if (stateTimer >= 10) {
				stepCount = 0;
				if (actionQueue != null && actionQueue.size() > 0) {
					for (int i = 0; i < actionQueue.size(); i++) {
						Hero cell = (Hero) actionQueue.elementAt(i);
						cell.state = 263;
						cell.frame = 0;
						cell = null;
						System.gc();
					}
					maxSaves = 6;
					stateTimer = 0;
				} else {
					maxSaves = 4;
				}
			}
			break;
		}
		case 6: {
			stateTimer++;
			if (stateTimer >= 8) {
				for (int i = 0; i < actionQueue.size(); i++) {
					finishMove((Hero) actionQueue.elementAt(i));
					System.gc();
				}
				for (int i2 = 0; i2 < dialogImages.length; i2++) {
					dialogImages[i2] = null;
				}
				dialogImages = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				maxSaves = 4;
				if ((this.itemMenu.flags & 65280) == 0
						&& (this.archer.flags & 65280) == 0
						&& (this.archer2.flags & 65280) == 0
						&& (this.healer.flags & 65280) == 0) {
					screenState = 512 + 5;
					stateTimer = 0;
					introPage = 0;
				}
			}
			break;
		}
		}
	}

	private void updateUnitAction(Monster attacker, int maxSteps) {
		switch (maxSaves) {
		case 0: {
			if (attacker.targeted) {
				maxSaves = 4;
				break;
			}
			this.actionQueue = new Vector();

			buildRangeGrid(4);
			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addPanel(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			// Something is already within range 4, so the unit acts in place.
			if (actionQueue.size() > 0) {
				maxSaves = 1;
				buildRangeGrid(4);
				break;
			}
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}

			System.gc();
			// nothing in reach: look further out and move toward the closest target
			this.actionQueue = new Vector();

			// The search radius is level + 3, but paths may run level + maxSteps - 3. With level 2
			// and maxSteps 10 these are 5 and 9.
			buildRangeGrid(attacker.level + 3);
			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addPanel(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			if (actionQueue.size() > 0) {
				int minDistance = -1;
				int bestIndex = -1;
				buildReachableGrid(attacker.gridX, attacker.gridY,
						attacker.level + maxSteps - 3);
				Hero cell;
				for (int i = 0; i < actionQueue.size(); i++) {
					cell = (Hero) actionQueue.elementAt(i);
					blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
					currentPath = findPath(cell.column - mapOffsetX,
							cell.row - mapOffsetY);
					blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
					cell = null;
					System.gc();
					if (currentPath != null) {
						if (minDistance == -1) {
							minDistance = currentPath.size();
							bestIndex = i;
						} else if (currentPath.size() < minDistance) {
							minDistance = currentPath.size();
							bestIndex = i;
						}
						if (currentPath != null) {
							currentPath.removeAllElements();
							currentPath = null;
						}
						System.gc();
					}
				}
				if (minDistance == -1) {
					maxSaves = 4;
					blockMap = null;
					if (actionQueue != null) {
						actionQueue.removeAllElements();
						actionQueue = null;
					}
					System.gc();
					break;
				}
				cell = (Hero) actionQueue.elementAt(bestIndex);
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 0;
				currentPath = findPath(cell.column - mapOffsetX, cell.row
						- mapOffsetY);
				blockMap[cell.row - mapOffsetY][cell.column - mapOffsetX] = 1;
				cell = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				blockMap = null;
				System.gc();
				maxSaves = 3;
				battleStarted = false;
				stepCount = 0;

				// The index is min(level * 2 - 1, size - 3), which stops at least two nodes short
				// of the target. Level 2 with an 8-node path gives index 3.
				PathNode step = (PathNode) currentPath.elementAt(attacker.level
						* 2 - 1 < currentPath.size() - 3 ? attacker.level * 2
						- 1 : currentPath.size() - 3);
				selectCell(step.position[0] + mapOffsetX,
						step.position[1] + mapOffsetY);
				step = null;
				System.gc();
			} else {
				maxSaves = 4;
			}
			break;
		}
		case 1: {
			int shortestDistance = 0;
			int bestIndex = 0;
			for (int i = 0; i < actionQueue.size(); i++) {
				Hero cell = (Hero) actionQueue.elementAt(i);
				// This picks the nearest entry by |dx| + |dy|. From (1,1), a cell at column 3, row
				// 4 scores 2 + 3 = 5. Zero marks the distance as unset.
				if (shortestDistance == 0) {
					shortestDistance = Math.abs(cell.column
							- attacker.gridX)
							+ Math.abs(cell.row - attacker.gridY);
					bestIndex = i;
				} else if (Math.abs(cell.column - attacker.gridX)
						+ Math.abs(cell.row - attacker.gridY) < shortestDistance) {
					shortestDistance = Math.abs(cell.column
							- attacker.gridX)
							+ Math.abs(cell.row - attacker.gridY);
					bestIndex = i;
				}
				cell = null;
				System.gc();
			}
			Hero cell = (Hero) actionQueue.elementAt(bestIndex);
			attacker.direction = directionOf(attacker.gridX,
					attacker.gridY, cell.column, cell.row);
			cell = null;
			Runtime.getRuntime().gc();
			attacker.reset();
			maxSaves = 2;
			buildRangeGrid(4);
			break;
		}
		case 2: {
			if (actionReady) {
				maxSaves = 5;
				stateTimer = 0;
				blockMap = null;
				System.gc();
			}
			break;
		}
		case 3: {
			advancePath(attacker, maxSteps);
			// The walk stops after level * 2 steps or two nodes before the target. The unit then
			// searches range 4 again for something to act on.
			if (stepCount < attacker.level * 2
					&& stepCount < currentPath.size() - 2) {
				break;
			}
			stepCount = 0;
			battleStarted = true;
			if (currentPath != null) {
				currentPath.removeAllElements();
				currentPath = null;
			}
			System.gc();
			attacker.state = 0;
			this.actionQueue = new Vector();
			buildRangeGrid(4);
			for (int y = 0; y < blockMap.length; y++) {
				for (int x = 0; x < blockMap.length; x++) {
					if (blockMap[y][x] == 0) {
						addPanel(actionQueue, cellGrid[mapOffsetY
								+ y][mapOffsetX + x]);
					}
				}
			}
			blockMap = null;
			System.gc();
			if (actionQueue.size() > 0) {
				maxSaves = 1;
				break;
			}
			maxSaves = 4;
			if (actionQueue != null) {
				actionQueue.removeAllElements();
				actionQueue = null;
			}
			System.gc();
			break;
		}
		case 4: {
			attacker.state = 5;
			stateTimer = 0;
			if (findTarget() > 0) {
				maxSaves = 0;
				break;
			}
			state = 0;
			clearMarks();
			mapMoveTimer++;
			break;
		}
		case 5: {
			stateTimer++;
			if (stateTimer >= 10) {
				// endAttack runs once, when the ten ticks are up, whether or not actionQueue holds
				// anything.
				attacker.endAttack();
				stepCount = 0;
				if (actionQueue != null && actionQueue.size() > 0) {
					for (int i = 0; i < actionQueue.size(); i++) {
						Hero cell = (Hero) actionQueue.elementAt(i);
						cell.state = 263;
						cell.frame = 0;
						cell = null;
						System.gc();
					}
					maxSaves = 6;
					stateTimer = 0;
				} else {
					maxSaves = 4;
				}
			}
			break;
		}
		case 6: {
			stateTimer++;
			if (stateTimer >= 8) {
				for (int i = 0; i < actionQueue.size(); i++) {
					finishMove((Hero) actionQueue.elementAt(i));
					System.gc();
				}
				for (int i2 = 0; i2 < dialogImages.length; i2++) {
					dialogImages[i2] = null;
				}
				dialogImages = null;
				if (actionQueue != null) {
					actionQueue.removeAllElements();
					actionQueue = null;
				}
				System.gc();
				maxSaves = 4;
				if ((this.itemMenu.flags & 65280) == 0
						&& (this.archer.flags & 65280) == 0
						&& (this.archer2.flags & 65280) == 0
						&& (this.healer.flags & 65280) == 0) {
					screenState = 512 + 5;
					stateTimer = 0;
					introPage = 0;
				}
			}
			break;
		}
		}
	}

	public ArrowSkill[] monsters;
	public PoisonSkill[] npcs;
	public Minion[] items2;
	public Monster2[] items;
	public ThunderSkill hero2;
	public BurnSkill hero;

	// actionCode holds the unit's index times ten plus its kind
	private void dispatchAction() {
		// actionCode / 10 is the unit index and actionCode % 10 its kind, so 25 picks monsters[2].
		// Kinds 0 and 9 use one fixed unit and ignore the index. Any other kind does nothing.
		switch (actionCode % 10) {
		case 0: {
			// The second argument caps the walk. For kinds 5, 6, 8 and 9 it equals the kind
			// number.
			updateUnitAction(hero2, 10);
			break;
		}
		case 5: {
			updateUnitPath(this.monsters[actionCode / 10], 5);
			break;
		}
		case 6: {
			updateUnitPath(this.npcs[actionCode / 10], 6);
			break;
		}
		case 7: {
			updateTrap(this.items2[actionCode / 10]);
			break;
		}
		case 8: {
			updateUnitPath(this.items[actionCode / 10], 8);
			break;
		}
		case 9: {
			updateUnitAction(hero, 9);
			break;
		}
		default:
			break;
		}
	}

	public Warrior archer;
	public Mage archer2;
	public HeroUnit healer;
	public Warlock itemMenu;

}
