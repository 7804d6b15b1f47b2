package game2;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable{
	public short screenWidth;//屏幕宽度
	public short screenHeight;//屏幕高度
	private boolean flashing = false;

	private spook resources;

	private boolean fadeOut;
	private Image fightMenuImages[];
	private Image fightMenuImage;//战斗菜单

	public Image bannerImage1;
	public Image bannerImage2;

	public Image[] dialogImages;
	public Image bannerImage;
	public Image imgPanel;

	public Image imgMask;
	private Image buttonImages[];
	private Image gaugeImages[];
	private Image imgCards;
	private Image cursorImages[];
	private Image imgGround;
	private Image imgShop;

	private Image[] imgNumbers;
	private Image[] charaImages;
	private Image banner;
	private Image imgTextbox;

	public Image enemy0Frame1;
	public Image backImage2;
	public Image backBuffer;
	public Image enemy1Frame4;
	public Image backImage;
	public Image enemy1Frame2;
	public Image enemy2Frame1;
	public Image enemy3Frame3;
	public Image cursorGlow;
	public Image cursorImage;

	public Image[] animFrames;

	public boolean busy = false;
	public BurnSkill hero;
	public ThunderSkill hero2;
	public HeroUnit healer;
	public Mage archer2;
	public Warrior archer;
	public Warlock itemMenu;

	public short loadedScreen;
	public short pendingCode;//返回时要回到的界面
	public byte menuIndex;//当前菜单选项
	public byte chapter;//章节数
	public short animTick2;
	public short bonus;
	private int frameCount;
	private int elapsedTicks;
	private int tickCount;
	public int frameCounter;
	public int[] heroTile;//主角所在的位置
	public int cursorX;//光标X
	public int cursorY;//光标Y
	public int cameraX;
	public int cameraY2;
	private int[][] eventValues;
	private byte[] buffCounts;
	public byte[][] unitStats;
	private int fadeValue;//高8位为透明度，低24位为颜色
	private int cursorRow;
	private int phase;
	private int routeLength;
	public int level;
	public int activeIndex;
	private int mapOffsetX;
	private int mapOffsetY;
	public short screenState;//当前所在的什么界面
	private short cellSize;
	public short mapPixelWidth;//地图宽度
	public short mapPixelHeight;//地图高度
	public short mapData[][];//地图数据
	public byte cellGrid[][];
	private byte[][] blockMap;
	private byte introPage;//开场介绍当前的段落
	public short stateTimer=0;

	protected void hideNotify( ) {
	}

	private void resetFade() {
		// The fade word keeps alpha in the top byte and colour in the low 24 bits. 0xF000000 gives
		// phase 15 and colour 0 (black), so a fade starts at alpha 15, not 255.
		fadeValue = 0xF000000;
		cursorRow = fadeValue & 0xFFFFFF;
		phase = fadeValue >> 24;
	}

	private final void drawFade(Graphics g) {
		// Nothing is drawn at alpha 0. The colour is forced opaque, and the separate alpha
		// argument carries the fade level.
		int alpha = (fadeValue >> 24) & 255;
		if (alpha > 0) {
			int color = (fadeValue & 0xFFFFFF) | 0xFF000000;
			fillPattern(g, 0, 0, screenWidth, screenHeight, color, alpha);
		}
	}

	private final boolean stepFadeOut() {
		// The current phase is published before the step, so the level drawn lags the counter by
		// one. From 15 the drawn alphas are 15, 12, 9, 6, 3. The method returns true once phase
		// drops to 0, after five calls.
		fadeValue = (phase << 24) | cursorRow;
		phase -= 3;
		if (phase < 1)
			return true;
		else
			return false;
	}

	private final void clearFade() {
		fadeValue = 0;
		cursorRow = 0;
		phase = 0;
	}

	private final boolean stepFadeIn() {
		// From phase 0 the drawn alphas are 0, 3, 6, 9, 12, 15. The method returns true on the
		// sixth call, when phase reaches 18.
		fadeValue = (phase << 24) | cursorRow;
		phase += 3;
		if (phase > 15)
			return true;
		else
			return false;
	}

	/**
	 * A* search over blockMap with a cost of 1 per step and a Manhattan heuristic. Returns the
	 * node chain from buildPath, or null when the open list empties without reaching the target.
	 */
	private Vector findPath(int targetX, int targetY) {
		SortedNodeList openList = new SortedNodeList();
		SortedNodeList closedList = new SortedNodeList();
		int[] end = new int[] { targetX, targetY };
		// The search always starts from the centre cell of blockMap. Targets are in the same local
		// grid coordinates, and the grid is treated as square.
		int startLoc = blockMap.length / 2;
		PathNode startNode = new PathNode(startLoc, startLoc);

		startNode.cost = 0;
		startNode.heuristic = manhattanDistance(startNode.position, end);
		startNode.priority = startNode.heuristic + startNode.cost;
		startNode.parent = null;
		openList.insertSorted(startNode);

		while (openList.size() > 0) {
			// 取得f值最低的邻近结点
			PathNode current = openList.poll();

			if (samePosition(current.position, end)) {
				// 到终点了，取出路径
				return buildPath(current);
			} else {
				closedList.insertSorted(current);
				Vector nextPath = neighbourNodes(current);
				int newCost = 0;

				// 列出与当前节点邻近的可走的点
				for (int i = 0; i < nextPath.size(); i++) {
					PathNode next = (PathNode) nextPath.elementAt(i);
					boolean hasNextInOpen = openList.contains(next);
					boolean hasNextInClose = closedList.contains(next);
					if (hasNextInOpen == false && hasNextInClose == false) {
						// 未处理的节点, 添加到开放集合中
						next.cost = current.cost + 1;
						next.heuristic = manhattanDistance(next.position, end);
						next.priority = next.cost + next.heuristic;
						next.parent = current;
						openList.insertSorted(next);
					} else if (hasNextInOpen) {
						// 如果旧节点的代价更大则用当前节点更新路径
						PathNode oldNode = openList.removeAt(next.position);
						newCost = current.cost + 1;
						next.cost = newCost;
						if (oldNode.cost > newCost) {
							next.heuristic = manhattanDistance(next.position, end);
							next.priority = next.cost + next.heuristic;
							next.parent = current;
							openList.insertSorted(next);
						} else {
							openList.insertSorted(oldNode);
						}
					} else if (hasNextInClose) {
						PathNode oldNode = closedList.removeAt(next.position);
						newCost = current.cost + 1;
						next.cost = newCost;
						if (oldNode.cost > newCost) {
							next.heuristic = manhattanDistance(next.position, end);
							next.priority = next.cost + next.heuristic;
							next.parent = current;
							openList.insertSorted(next);
						} else {
							 closedList.insertSorted(oldNode);
						 }
					}
				}
			}
		}
		return null;
	}

	/**
	 * 释放一大堆图片所占用的内存.
	 */
	public void releaseImages() {
		// Assumes the fixed-size image arrays already exist. Only dialogImages and animFrames are
		// checked for null.
		int x = 0;
		for (x = 0; x < 10; x++) {
			imgNumbers[x] = null;
		}
		for (x = 0; x < 12; x++) {
			charaImages[x] = null;
		}
		for (x = 0; x < 5; x++) {
			gaugeImages[x] = null;
		}
		cursorImages[1] = null;
		cursorImages[2] = null;
		cursorImages[3] = null;
		cursorImages[4] = null;
		cursorImages[0] = null;
		imgShop = null;
		banner = null;
		imgCards = null;

		imgGround = null;
		imgMask = null;
		buttonImages[0] = null;
		buttonImages[1] = null;
		imgTextbox = null;
		fightMenuImage = null;
		fightMenuImages[0] = null;
		fightMenuImages[1] = null;
		imgPanel = null;
		bannerImage = null;
		if (dialogImages != null) {
			for (x = 0; x < dialogImages.length; x++) {
				dialogImages[x]= null;
			}
			dialogImages=null;
		}
		if(animFrames!=null){
			for (x = 0; x < animFrames.length; x++) {
				animFrames[x]= null;
			}
			animFrames=null;
		}
		releaseResources();
		clearWalkable();
		itemMenu.freeImages();
		archer.freeImages();
		archer2.freeImages();
		healer.freeImages();
		System.gc();
		resources.pause(1000);
	}

	/**
	 * 释放数字、角色和计量条的图片。
	 */
	private void releaseTiles() {
		// This frees the same three arrays that loadCharacterImages fills, so the two calls pair
		// up.
		int x = 0;
		for (x = 0; x < 10; x++) {
			imgNumbers[x] = null;
		}
		for (x = 0; x < 12; x++) {
			charaImages[x] = null;
		}
		for (x = 0; x < 5; x++) {
			gaugeImages[x] = null;
		}
		System.gc();
		resources.pause(300);
	}

	/**
	 * 两个空间坐标之间的方向。
	 */
	public short directionOf(int toX, int toY, int fromX, int fromY) {
		// Horizontal wins only when its distance is strictly larger, so ties and equal points go
		// to the vertical branch. For example, to (5,2) from (1,1) gives dx 4 > dy 1 and from <
		// to, so the result is 2.
		int result = 0;
		if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
			if (fromX > toX) {
				result = 3;// 右
			} else if (fromX < toX) {
				result = 2;// 左
			}
		} else {
			if (fromY > toY) {
				result = 1;// 下
			} else {
				result = 0;// 上
			}
		}
		return (short) result;
	}

	/**
	 * Example: (1,2) to (4,0) gives 3 + 2 = 5.
	 */
	private int manhattanDistance(int[] start, int[] end) {
		return Math.abs(start[0] - end[0]) + Math.abs(start[1] - end[1]);
	}

	/**
	 * 根据主角所在位置更新地图偏移。
	 */
	private void updateCamera() {
		// Both offsets are reset before clamping. Each axis has three cases: the hero near the
		// start keeps offset 0, the middle range centres on the hero, and the far end pins to map
		// size minus screen size.
		activeIndex=0;
		level=0;
		//计算主角的屏幕位置
		int[] teamPosition = toScreenPosition(heroTile[0], heroTile[1]);
		cameraX = teamPosition[0] +(screenWidth-mapPixelWidth)+ 16;
		cameraY2 = teamPosition[1] +(screenHeight-mapPixelHeight)+8;
		if(cameraX>=screenWidth/2){
			activeIndex=0;
		}else if(cameraX<screenWidth/2&&cameraX>3*screenWidth/2-mapPixelWidth){
			activeIndex=screenWidth/2-cameraX;
		}else if(cameraX<=3*screenWidth/2-mapPixelWidth){
			activeIndex=mapPixelWidth-screenWidth;
		}
		if(cameraY2>=screenHeight/2){
			level=0;
		}else if(cameraY2<screenHeight/2&&cameraY2>3*screenHeight/2-mapPixelHeight){
			level=screenHeight/2-cameraY2;
		}else if(cameraY2<=3*screenHeight/2-mapPixelHeight){
			level=mapPixelHeight-screenHeight;
		}
		//加上主角所在格子的地形高度
		level+=((mapData[heroTile[1]][heroTile[0]]&61440)>>>12)*8+16;
	}

	/**
	 * Bits 12 to 15 of a map cell hold a height from 0 to 15. In updateCamera this adds height * 8
	 * + 16 pixels. For example, a cell of 0x3000 adds 3 * 8 + 16 = 40.
	 */
	private int terrainCost(int x, int y) {
		return (mapData[y][x] & 61440) >>> 12;
	}

	private Vector neighbourTiles(int x, int y) {
		Vector tiles = new Vector();
		// The bounds 0 to 19 mean cellGrid must be at least 20 by 20. Neighbours are tried right,
		// left, down, then up.
		if (x + 1 <= 19) {
			addPanel(tiles, cellGrid[y][x + 1]);
		}
		if (x - 1 >= 0) {
			addPanel(tiles, cellGrid[y][x - 1]);
		}
		if (y + 1 <= 19) {
			addPanel(tiles, cellGrid[y + 1][x]);
		}
		if (y - 1 >= 0) {
			addPanel(tiles, cellGrid[y - 1][x]);
		}
		// Returns null rather than an empty Vector, so callers must test for null.
		if (tiles.size() > 0) {
			return tiles;
		} else {
			return null;
		}
	}

	/**
	 * 取得当前节点邻近可以走的节点
	 */
	private Vector neighbourNodes(PathNode node) {
		Vector nextNodes = new Vector();
		addReachableTile(nextNodes, node.position, -1, 0);
		addReachableTile(nextNodes, node.position, 0, -1);
		addReachableTile(nextNodes, node.position, 1, 0);
		addReachableTile(nextNodes, node.position, 0, 1);
		return nextNodes;
	}

	/**
	 * 按编号载入敌人或界面的图片，已载入的敌人图片不重复载入。
	 */
	public void loadSprites(int _image) {
		// Enemy images are loaded only while their field is null. Case 10 always reloads both
		// banners. Unknown ids do nothing.
		switch(_image){
		case 5:
			if(enemy0Frame1==null)
				enemy0Frame1 = resources.extractImage(resources.loadPack("enemy0"), 3);
			if(backImage2==null)
				backImage2 = resources.extractImage(resources.loadPack("enemy0"), 2);
			if(backBuffer==null)
				backBuffer = resources.extractImage(resources.loadPack("enemy0"), 1);
			break;
		case 6:
			if(enemy1Frame4==null)
				enemy1Frame4 = resources.extractImage(resources.loadPack("enemy1"), 4);
			if(backImage==null)
				backImage = resources.extractImage(resources.loadPack("enemy1"), 3);
			if(enemy1Frame2==null)
				enemy1Frame2 = resources.extractImage(resources.loadPack("enemy1"), 2);
			break;
		case 7:
			if(enemy2Frame1==null)
				enemy2Frame1 = resources.extractImage(resources.loadPack("enemy2"), 1);
			break;
		case 8:
			if(enemy3Frame3==null)
				enemy3Frame3 = resources.extractImage(resources.loadPack("enemy3"), 3);
			if(cursorGlow==null)
				cursorGlow = resources.extractImage(resources.loadPack("enemy3"), 2);
			if(cursorImage==null)
				cursorImage = resources.extractImage(resources.loadPack("enemy3"), 1);
			break;
		case 10:
			bannerImage2=resources.extractImage(resources.loadPackById(4),2);
			bannerImage1=resources.extractImage(resources.loadPackById(4),1);
			break;
		}
	}

private boolean isPlayerOnFreeTile() {
	// The cursor is in map cells. The board is a square window of blockMap.length cells starting
	// at mapOffsetX/Y. Any non-zero blockMap cell counts as occupied.
	if (cursorY < mapOffsetY) {//棋盘以上的无效格子
		return false;
	} else if (cursorY >= mapOffsetY + blockMap.length) {//棋盘以下的无效格子
		return false;
	} else if (cursorX < mapOffsetX) {//棋盘以左的无效格子
		return false;
	} else if (cursorX >= mapOffsetX + blockMap.length) {//棋盘以右的无效格子
		return false;
	} else {
		if (blockMap[cursorY - mapOffsetY][cursorX - mapOffsetX] != 0) {
			return false;
		}
	}
	return true;
}

	/**
	 * 绘制开场介绍文字，每段逐渐显现后再逐渐消失。
	 * @param g Graphics对象
	 */
	private void drawIntro(Graphics g) {
		int i = 8;// 每行字数
		String[] intro = {
			"很久很久以前，在潮湿又阴暗的地底深处，潜藏着一些不为人知的奇异生物，他们被称作幻魔。",
			"它们在地下构筑起了那诡异的黑暗文明世界。但幻魔们不堪总是在地下生活，它们开始介入地上的人类世界。",
			"为了扩张自己的幻魔帝国，全体幻魔军团开始进攻人类的世界。"
		};
		String before = "";
		// Gains 5 per frame. The grey level rises as 2 * timer up to 126, then falls. For example,
		// at 130 it is 255 - 6 = 249, and at 255 it is |255 - 256| = 1.
		stateTimer += 5;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xFFFFFF);
		if(stateTimer<127){
			g.setGrayScale(2*stateTimer);
		}else{
			g.setGrayScale(Math.abs(255-2*(stateTimer-127)));
		}
		// Eight characters per line and 18 px per line. When a paragraph length is an exact
		// multiple of 8, the last pass draws an empty string.
		for (int k = 0; k <= intro[introPage].length()/ i; k++) {
			before = intro[introPage].substring(k * i,(k * i + i) < intro[introPage].length() ? (k * i + i) : intro[introPage]
					.length());
			// 4 | 0x10 is Graphics.LEFT | Graphics.TOP.
			g.drawString(before, 0,(4 + k * 18), 4 | 0x10);// 输出字符串
		}
		// Pages 0 and 1 advance to the next paragraph. After page 2 the screen switches to 0x201
		// with fadeOut cleared.
		if (introPage<2&&stateTimer>=255) {
			stateTimer=0;
			introPage++;
			return;
		}
		if(stateTimer>=255){
			screenState=0x201;
			fadeOut=false;
			stateTimer=0;
		}
	}

	/**
	 * 判断这个人物是否能进行行动
	 * @param i 谁的顺序
	 */
	private boolean isMenuDone(int i) {
		// Order 1 to 4 maps to itemMenu, archer, archer2, healer. Any other value is never ready.
		if (i == 1) {
			return itemMenu.isFinished();
		} else if (i == 2) {
			return archer.isFinished();
		} else if (i == 3) {
			return archer2.isFinished();
		} else if (i == 4) {
			return healer.isFinished();
		} else {
			return false;
		}
	}

protected void keyPressed(int n) {
		// gameAction comes from the raw key code. The soft keys are then remapped, so -22/22 act
		// as confirm and -21/21 as back in every screen below.
		int gameAction = getGameAction(n);
		if (n == -6) {//模拟器软按键的设置(左)
			n = -22;
		} else if (n == -7) {//(右)
			n = -21;
		}
		// Input is ignored entirely while fadeOut is false.
		if (!fadeOut) {
			return;
		}
		if((screenState&0xFF00)==0x0100){//标题模式
			if (gameAction == Canvas.UP) {
				// The title menu has six entries, 0 to 5, and wraps at both ends.
				if (menuIndex <= 0) {
					menuIndex = 5;
				} else {
					menuIndex--;
				}
			} else if (gameAction == Canvas.DOWN) {
				if (menuIndex >= 5) {
					menuIndex = 0;
				} else {
					menuIndex++;
				}
			} else if (gameAction == Canvas.FIRE || n == 22 || n == -22) {
				switch (menuIndex) {
				case 0:
					loadedScreen = 0x0200;
					screenState = 0x0700;
					break;
				case 1:
					// Entry 1 does nothing unless flashing is set.
					if (flashing) {
						loadedScreen = 0x0300;
						screenState = 0x0700;
					}
					break;
				case 2:
					screenState = 0x0400;
					pendingCode = 0x0100;
					break;
				case 3:
					screenState = 0x0500;
					pendingCode = 0x0100;
					break;
				case 4:
					screenState = 0x0600;
					break;
				case 5:
					resources.quit();
					break;
				}
				if (dialogImages != null) {
					int x = 0;
					for (x = 0; x < dialogImages.length; x++) {
						dialogImages[x]= null;
					}
					dialogImages=null;
					System.gc();
				}
				fadeOut = false;
			}
		} else
		if ((screenState&0xFF00)==0x0200) {
			handleKey(n, gameAction);
		} else
		if ((screenState&0xFF00)==0x0400) {//系统模式
			if (gameAction == Canvas.LEFT) {
				menuIndex = 0;
			} else if (gameAction == Canvas.RIGHT) {
				menuIndex = 1;
			} else if (gameAction == Canvas.FIRE || n == -22 || n == 22) {
				if (menuIndex == 0) {
					if (!resources.soundEnabled) {
						resources.soundEnabled = true;
						resources.playMusic("title",-1);
					}
				} else {
					resources.soundEnabled = false;
					resources.stopMusic();
				}
				// Settings are saved whichever choice is confirmed, even when sound was already
				// on.
				resources.saveSettings(0);
				if (dialogImages != null) {
					int x = 0;
					for (x = 0; x < dialogImages.length; x++) {
						dialogImages[x]= null;
					}
					dialogImages=null;
					System.gc();
				}
				screenState = pendingCode;
				if (pendingCode == 0x0100) {
					fadeOut = false;
				}
			} else if(n==21||n==-21){
				if (dialogImages != null) {
					int x = 0;
					for (x = 0; x < dialogImages.length; x++) {
						dialogImages[x]= null;
					}
					dialogImages=null;
					System.gc();
				}
				screenState = pendingCode;
				if (pendingCode == 0x0100) {
					fadeOut = false;
				}
			}
		} else if (screenState == 0x0500) {
			if (gameAction == Canvas.UP) {
				if (menuIndex > 0) {
					menuIndex--;
				}
			} else if (gameAction == Canvas.DOWN) {
				if (menuIndex < 3) {
					menuIndex++;
				}
			} else if (n == 21 || n == -21) {
				int x = 0;
				for (x = 0; x < dialogImages.length; x++) {
					dialogImages[x]= null;
				}
				dialogImages=null;
				System.gc();
				screenState = pendingCode;
				if (pendingCode == 0x0100) {
					fadeOut = false;
					return;
				}
				// Reached only when returning somewhere other than the title. It reloads the tiles
				// and the word2 dialog image and resets the cursor.
				loadCharacterImages();
				dialogImages = new Image[1];
				dialogImages[0] = resources.loadImage("title/word2.png");
				menuIndex = 0;
				return;
			}
		} else if (screenState == 0x0600) {
			if (gameAction == Canvas.UP) {
				menuIndex = 0;
			} else if (gameAction == Canvas.DOWN) {
				menuIndex = 1;
			} else if (n == 21 || n == -21) {
				dialogImages[0] = null;
				dialogImages[1] = null;
				dialogImages[2] = null;
				dialogImages = null;
				System.gc();
				screenState = 0x0100;
				fadeOut = false;
			}
		} else if (screenState == 0x0800) {
			if (n == 22 || n == -22) {
				screenState = 0x0700;
				fadeOut = false;
			} else if (n == 21 || n == -21) {
				screenState = 0x0100;
				fadeOut = false;
			}
		}
	}

	/**
	 * 从输入流读取游戏存档。
	 */
	public void readState(DataInputStream dataInputStream) {
		try {
			// Fixed layout: byte, short, two ints, 8x5 bytes, 7 bytes, 5x5 ints, then for each of
			// four characters five shorts and 4x6 skill bytes. That is 1 + 2 + 8 + 40 + 7 + 100 +
			// 4 * 34 = 294 bytes. On an exception the fields already read keep their new values.
			chapter=dataInputStream.readByte();
			bonus=dataInputStream.readShort();
			frameCount=dataInputStream.readInt();
			routeLength=dataInputStream.readInt();
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 5; k++) {
					unitStats[j][k] = (byte)dataInputStream.readByte();
				}
			}
			dataInputStream.read(buffCounts,0,7);
			for ( int k = 0; k < 5; k++) {
				for (int l = 0; l < 5; l++) {
					eventValues[k][l] = dataInputStream.readInt();
				}
			}
			//每个角色有4个技能，每个技能有6个属性项。
			itemMenu.hp=dataInputStream.readShort();
			itemMenu.mp=dataInputStream.readShort();
			itemMenu.exp=dataInputStream.readShort();
			itemMenu.atk=dataInputStream.readShort();
			itemMenu.def=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					itemMenu.skills[q][r] = (byte)dataInputStream.readByte();
				}
			}

			archer.hp=dataInputStream.readShort();
			archer.mp=dataInputStream.readShort();
			archer.exp=dataInputStream.readShort();
			archer.atk=dataInputStream.readShort();
			archer.def=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					archer.skills[q][r] = (byte)dataInputStream.readByte();
				}
			}

			archer2.hp=dataInputStream.readShort();
			archer2.mp=dataInputStream.readShort();
			archer2.exp=dataInputStream.readShort();
			archer2.atk=dataInputStream.readShort();
			archer2.def=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					archer2.skills[q][r] = (byte)dataInputStream.readByte();
				}
			}

			healer.hp=dataInputStream.readShort();
			healer.mp=dataInputStream.readShort();
			healer.exp=dataInputStream.readShort();
			healer.atk=dataInputStream.readShort();
			healer.def=dataInputStream.readShort();
			for (int q = 0; q < 4; q++) {
				for (int r = 0; r < 6; r++) {
					healer.skills[q][r] = (byte)dataInputStream.readByte();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadCharacterImages() {
		for (int i = 0; i < 10; i++) {
			// Pack 1 layout: 0 to 9 are numbers, 10 to 21 are character images, 22 to 25 are
			// gauges 0 to 3, and 30 is gauge 4.
			imgNumbers[i] = resources.extractImage(resources.loadPackById(1), i);
		}
		for (int i = 0; i < 12; i++) {
			charaImages[i] = resources.extractImage(resources.loadPackById(1), 10 + i);
		}
		for (int i = 0; i < 4; i++) {
			gaugeImages[i] = resources.extractImage(resources.loadPackById(1), 22 + i);
		}
		gaugeImages[4] = resources.extractImage(resources.loadPackById(1), 22+8);
	}

	/**
	 * 载入各角色及界面所需的图片。
	 */
	public void loadAllImages() {
		itemMenu.loadImages(0);
		archer.loadImages(1);
		archer2.loadImages(2);
		healer.loadImages(3);
		for (int i = 0; i < 10; i++) {
			imgNumbers[i] = resources.extractImage(resources.loadPackById(1), i);
		}
		for (int i = 0; i < 12; i++) {
			charaImages[i] = resources.extractImage(resources.loadPackById(1), 10 + i);
		}
		for (int i = 0; i < 4; i++) {
			gaugeImages[i] = resources.extractImage(resources.loadPackById(1), 22 + i);
		}

		gaugeImages[4] = resources.extractImage(resources.loadPackById(1), 22+8);
		// The cursor images use pack entries 26, 28, 28, 29 and 27. Slots 1 and 2 share entry 28.
		cursorImages[0] = resources.extractImage(resources.loadPackById(1), 22+4);
		cursorImages[1] = resources.extractImage(resources.loadPackById(1), 22+6);
		cursorImages[2] = resources.extractImage(resources.loadPackById(1), 22+6);
		cursorImages[3] = resources.extractImage(resources.loadPackById(1), 22+7);
		cursorImages[4] = resources.extractImage(resources.loadPackById(1), 22+5);
		imgShop = resources.loadImage("special/select.png");
		banner = resources.loadImage("special/wordbar.png");
		imgCards = resources.loadImage("special/select_up.png");

		imgGround = resources.loadImage("special/menu_bg.png");
		imgMask = resources.loadImage("special/num.png");
		buttonImages[0] = resources.loadImage("special/pro0.png");
		buttonImages[1] = resources.loadImage("special/pro1.png");
		imgTextbox = resources.loadImage("special/status.png");
		fightMenuImage=resources.loadImage("special/fightMenu.png");
		fightMenuImages[0]=resources.loadImage("special/fightMenu0.png");
		fightMenuImages[1]=resources.loadImage("special/fightMenu1.png");
		imgPanel=resources.loadImage("special/sleep.png");
		bannerImage=resources.loadImage("special/end.png");
	}
}
