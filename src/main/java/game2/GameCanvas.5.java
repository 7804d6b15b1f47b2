package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable{
	public int frameCount;
	private String dialogText;	//对话文字
	public int bonusCount;			//战斗后加成
	private int actionCode;
	public boolean hasMoreTurns;
	private boolean battleStarted;
	private short cellSize;
	private int frameCounter;
	private boolean flashing=false;
	private int elapsedTicks;
	private spook app;
	public InventoryPanel itemMenu;
	public Knight archer;
	public Archer archer2;
	public HelpPanel healer;
	public Image backImage2;
	public BattleMap battleMap;
	private Image banner;
	public Image dialogImages[];
	public short animTick2;	
	private Image fightMenuImage;
	public Image bannerImage;
	public short screenWidth;	//屏宽
	public short screenHeight;
	private Image fightMenuImages[];	
	private boolean confirmed;
	private boolean hasFirstTarget;
	private int moveTimer;
	private short energy;
	public MapLayer hero;

	private int mapOffsetX;
	private int mapOffsetY;

	public int level;
	public byte chapter;
	public byte dropType;
	public Image animFrames[];
	private boolean fadeOut;
	private byte screenPhase;
	
	public short[][] mapData;
	public byte[][] cardSlots;
	
	private Font font;
	
	private int actionCode2;
	private byte maxSaves;
	public short screenState;	//屏状态
	public short state;	//状态
	public short continueState;
	public short stateTimer = 0;		//状态计时器
	public short bonusKills;
	public boolean actionReady;
	public boolean busy=false;
	public byte[] cursorPos;
	private byte[][] blockMap;
	public int cursorX;
	public int cursorY;
	private String[] labels;//技能名字
	public byte menuIndex;
	public byte[][] cellGrid;
	public Image imgMask;
	public int overlayMode;
	
	/**
	 * Fills blockMap with a (2*range+1)-square window centered on (x,y), where 0 means reachable
	 * and 1 means blocked; mapOffsetX/Y hold the window's map origin.
	 */
	private void buildReachableGrid(int x,int y,int range)	//计算可移动范围
	{
		mapOffsetX=x-range;
		mapOffsetY=y-range;
		int size=range*2+1;
		// The old window is dropped before the new one is allocated, so its memory can be
		// reclaimed first.
		blockMap = null;
		System.gc();
		blockMap = new byte[size][size];
		for(int i=0;i<size;++i)
		{
			for(int j=0;j<size;++j)
				blockMap[i][j]=(byte)1;
		}
		for(int i=0;i<size;++i)	//菱形范围
		{
			// Row i covers only the columns within distance range of the center, so with range 2
			// row 0 holds just column 2 and row 2 holds columns 0 to 4.
			for(int j=i<=range?range-i:i-range;
				j<(i<=range?range+i+1:size-(i-range));++j)
			{
				if(mapOffsetY+i<0 || mapOffsetY+i>19 ||	//超出地图
					mapOffsetX+j<0 || mapOffsetX+j>19)
					continue;
				//其他单位所在的格子跳过
				if(cellGrid[mapOffsetY+i][mapOffsetX+j]!=actionCode && 
					cellGrid[mapOffsetY+i][mapOffsetX+j]!=0)
					continue;
				// Passable when the low nibble minus one is 0..6, or when the low nibble is zero
				// and the high nibble is below 6.
				short mt=(short)(((mapData[mapOffsetY+i][mapOffsetX+j] & 0xf0)>>>4));
				short dt=(short)((mapData[mapOffsetY+i][mapOffsetX+j] & 0x0f)-1);
				if(dt>=0 && dt<7)
					blockMap[i][j]=0;
				else if(dt==-1 && mt<6)
					blockMap[i][j]=0;
			}
		}
	}
	
	protected void paint(Graphics gc)
	{
        gc.setFont(font);
		if(!fadeOut)		//加载中
		{
			gc.setColor( 0, 0, 0 );
			gc.fillRect( 0, 0, screenWidth, screenHeight);
			gc.setColor( 255, 255, 255 ); 
			gc.drawString("载入中....", screenWidth/2, screenHeight-5, Graphics.HCENTER|Graphics.BOTTOM );
		}
		else if((screenState & 0xff00) == ( 0|0))	//片头画面
		{
			stateTimer++;
			gc.setColor( 255, 255, 255 );
			gc.fillRect( 0, 0, screenWidth, screenHeight);
			
			// Ticks 0-19 show image 0 and 20-39 show image 1; the switch at 39 keeps the index
			// from ever reaching 2.
			gc.drawImage(dialogImages[stateTimer/20],screenWidth/2,screenHeight/2,Graphics.HCENTER|Graphics.VCENTER );	//画出图
			if(stateTimer>=39)
			{
				menuIndex=0;
				dialogImages[0]=null;	//释放了内存
				dialogImages[1]=null;	//释放了内存
				dialogImages=null;
				System.gc();
				screenState = (256|0); //更换状态 为主屏
				fadeOut=false;
				app.setScreen(0);
				if(app.soundOn)
				{
					app.playMusic("title", (-1));
				}
			}
		}
		else if((screenState & 0xff00) == (256|0))//主屏
		{
			gc.drawImage(dialogImages[0], 0, 0, (Graphics.LEFT|Graphics.TOP));	//画出背景图
			gc.setClip((screenWidth-47)/2,screenHeight-53,47,11);	//上一项
			// The menu strip holds six 11-pixel items, so the item above 0 wraps to item 5, and
			// the clip keeps one item showing.
			if(menuIndex==0)	
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-53-+11*5, Graphics.LEFT|Graphics.TOP);
			else
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-53-+11*(menuIndex-1), Graphics.LEFT|Graphics.TOP);
			// This holds only when menuIndex is 1 and flashing is false, so item 1 alternates
			// between the plain and highlighted strips.
			if(menuIndex==1 && (menuIndex!=1 || flashing==false))
			{
				gc.setClip((screenWidth-47)/2,screenHeight-40,47,11);	//闪
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-40-11, Graphics.LEFT|Graphics.TOP);
			}
			else
			{	//当前选中项
				gc.setClip((screenWidth-50)/2,screenHeight-41,50,13);
				gc.drawImage(dialogImages[1],(screenWidth-50)/2,screenHeight-41-menuIndex*13, Graphics.LEFT|Graphics.TOP);
			}
			gc.setClip((screenWidth-47)/2,screenHeight-27,47,11);	//下一项
			if(menuIndex==5)
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-27,Graphics.LEFT|Graphics.TOP);
			else
				gc.drawImage(dialogImages[2],(screenWidth-47)/2,screenHeight-27-+11*(menuIndex+1),Graphics.LEFT|Graphics.TOP);
			gc.setClip(0,0,screenWidth,screenHeight);
		}
		else if((screenState & 0xff00) == (512|0))	//游戏画面
		{
			// The low byte of screenState selects the sub-screen within the game screen.
			switch (screenState & 0xff)	//获得当前状态
			{
				case 0:	//片头
					drawIntro(gc);
					break;
				case 1:
					updateCamera();
					drawMap(gc);
					break;
				case 2: //画状态底布
					drawState(gc);
					break;
				case 3: //战斗地图
					animTick2++;
					if(animTick2>=32766)
						animTick2 = 0;
					updateCamera();
					drawMap(gc);
					switch(state)
					{
						case 0:	//回合开始
							busy=false;	
							stateTimer++;
							int posX = 0;
							if(stateTimer<5)
							{
								// With a width of 128 the banner starts at -44 and moves 20 pixels
								// per tick, holds at the center from tick 5 to 9, then leaves to
								// the right.
								posX = stateTimer*20-screenWidth/2;	//从屏外慢慢移到屏内
							}
							else if(stateTimer<10)
							{
								posX = screenWidth/2;	//停止移动
							}
							else
							{
								posX = screenWidth/2+(stateTimer-10 )*(20);//从屏内移到屏右
							}
							gc.setColor(14329093);
							gc.drawImage(banner,posX,screenHeight/2-24, Graphics.HCENTER|Graphics.TOP);
							gc.drawString("第"+(moveTimer+1)+"回合" ,posX,screenHeight/2-12, Graphics.HCENTER|Graphics.TOP);
							if(stateTimer>=15)
							{
								// The cell of the first unit whose status high byte is 256 is
								// selected, checked in this fixed order.
								if((itemMenu.status& 0xff00) == 256)
								{
									selectCell(itemMenu.targetY, itemMenu.targetX);	
								}
								else if((archer.status& 0xff00) == 256)
								{
									selectCell(archer.targetY, archer.targetX);	
								}
								else if((archer2.status& 0xff00) == 256)
								{
									selectCell(archer2.targetY, archer2.targetX);
								}
								else if((healer.status& 0xff00) == 256)
								{
									selectCell(healer.targetY, healer.targetX);		
								}
								if(!hasMoreTurns)
								{
									state = 1;	//更换状态
									stateTimer=0;	//状态计时器
								}
							}
							break;
						case 1:	//我军攻击
							busy=false;	
							stateTimer+= 18;
							gc.setColor(14329093);
							// The clip grows by 36 pixels per frame from the center; with a width
							// of 128 the banner ends after 10 frames, when the timer reaches 178.
							if(stateTimer < screenWidth)
								gc.setClip(screenWidth/2 - stateTimer, screenHeight/2-24, stateTimer*2, 47);	//由中间展开
							else
								gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							gc.drawString("我军攻击" ,screenWidth/2, screenHeight/2-12,  Graphics.HCENTER|Graphics.TOP);
							if(stateTimer>=screenWidth+50)
							{
								actionCode = 0;
								state = 3;	//更换状态
							}
							break;
						case 2:	//敌军攻击
							busy=false;	
							stateTimer+= 18;
							gc.setColor(14329093);
							if(stateTimer < screenWidth)
								gc.setClip(screenWidth/2 - stateTimer, screenHeight/2-24, stateTimer*2, 47);
							else
								gc.setClip(0, 0, screenWidth, screenHeight);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							gc.drawString("敌军攻击" ,screenWidth/2, screenHeight/2-12, Graphics.HCENTER|Graphics.TOP);	
							if(stateTimer>=screenWidth+50)
							{
								stateTimer = 0;
								hasFirstTarget=false;
								confirmed=false;
								// With a target the enemy attacks; otherwise a new round starts,
								// and moveTimer+1 is the round number shown at its start.
								if(findTarget()>0)
								{
									state = 15;//攻击
									maxSaves = 0;
								}
								else
								{
									state = 0;	//更换回合
									moveTimer++;
								}
							}
							break;
						case 3:	//己方回合
							busy=true;
							drawItemDetail(gc);
							break;
						case 21:
							drawItemDetail(gc);
							gc.drawImage(dialogImages[0],0,screenHeight-54-35,Graphics.LEFT|Graphics.TOP);
							gc.setColor(0xf7e300);
							gc.drawRect(9,screenHeight-54-35+8+menuIndex*14,50,14);
							break;
						case 12:
							drawBackground(gc);
							drawItemList(gc);
							break;
						case 4:	//行动菜单
							busy=false;										
							drawItemDetail(gc);
							gc.drawImage(fightMenuImage,screenWidth-40,0,Graphics.LEFT|Graphics.TOP);
							gc.setColor(0xf7e300);
							gc.drawRect(screenWidth-40+6,10+menuIndex*15,26,13);
							if(hasFirstTarget)
								gc.drawImage(fightMenuImages[0],screenWidth-40+8,11,Graphics.LEFT|Graphics.TOP);
							if(confirmed)
								gc.drawImage(fightMenuImages[1],screenWidth-40+8,26,Graphics.LEFT|Graphics.TOP);
							break;
						case 9:	//魔法选择
							busy=false;										
							drawBackground(gc);
							gc.setColor( 100, 79, 0 );
							gc.drawLine(2, 21, screenWidth - 2, 21);
							gc.setColor( 104, 109, 37 );
							gc.drawLine(2, 22, screenWidth - 2, 22);
							gc.setColor( 39, 36, 9 );
							gc.drawLine(2, 23, screenWidth - 2, 23);
							gc.setColor(14329093);
							gc.drawString("魔法选择",screenWidth/2,3,Graphics.HCENTER|Graphics.TOP );
							byte tempC=0;
							// Only slots whose first byte is 1 are listed, packed into consecutive
							// rows, so menuIndex counts shown rows, not slot numbers; byte 3 is
							// the cost checked against energy.
							for(int count = 0;count < 4;count++)
							{
								if(cardSlots[count][0]==1)
								{
									if(cardSlots[count][3] <= energy)	//够用时亮色
										gc.setColor(14329093);
									else
										gc.setColor(0x999999);
									gc.drawString(labels[count] ,4,25+tempC*18 ,Graphics.LEFT|Graphics.TOP );
									drawNumber(gc,cardSlots[count][3],70,30+tempC*18);
    								gc.setClip(98,30+tempC*18,7,7);
    								gc.drawImage(imgMask,28,30+tempC*18,Graphics.LEFT|Graphics.TOP);
    								gc.setClip(0,0,screenWidth,screenHeight);
    								drawNumber(gc,energy,91,30+tempC*18);
    								gc.setColor( 104, 109, 37 );
    								gc.drawRect(3,24+menuIndex*18, screenWidth - 6, 19);
									tempC++;
								}
							}
							break;

						case 13:
							busy=true;										
							drawItemDetail(gc);
							break;
						case 10:									
							drawItemDetail(gc);
							break;
						case 5:
						case 7:
							busy=true;										
							drawItemDetail(gc);
							break;
						case 18:	//战斗结果
							if(dropType<= 0)
							{
								gc.setColor(14329093);
								gc.drawImage(banner,screenWidth/2,screenHeight/2-24, Graphics.HCENTER|Graphics.TOP);
								if(bonusKills<=0)
									gc.drawString("经验值增加"+bonusCount ,screenWidth/2,screenHeight/2-12, Graphics.HCENTER|Graphics.TOP );
								else
								{											
									gc.drawString("经验值增加"+bonusCount ,screenWidth/2,screenHeight/2-20, Graphics.HCENTER|Graphics.TOP );
									gc.drawString("获得敌人魂魄" ,screenWidth/2,screenHeight/2-1, Graphics.HCENTER|Graphics.TOP );										
								}
							}
							break;
						
						case 23:
							gc.drawImage(animFrames[menuIndex],screenWidth/2,screenHeight/2-16, Graphics.HCENTER|Graphics.TOP);
							break;
						case 19:	//提示信息
							gc.setColor(14329093);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							// Message 0 is prefixed with a unit name, so actionCode must be 1..4
							// here.
							if(elapsedTicks==0)
								gc.drawString(app.unitNames[actionCode-1]+app.messages[elapsedTicks] ,screenWidth/2, screenHeight/2-12,  Graphics.HCENTER|Graphics.TOP);
							else
								gc.drawString(app.messages[elapsedTicks] ,screenWidth/2, screenHeight/2-12,  Graphics.HCENTER|Graphics.TOP);									
							break;
						case 22:	//胜利条件
							String tempS = "";
							// Chapters not listed leave the condition empty.
							switch(chapter)
							{
								case 0:
								case 1:
								case 3:
								case 5:
								case 7:
									tempS=app.winConditions[0];
									break;
								case 2:
									tempS=app.winConditions[1];
									break;
								case 4:
									tempS=app.winConditions[2];
									break;
								case 6:
									tempS=app.winConditions[3];
									break;
								case 8:
									tempS=app.winConditions[4];
									break;	
							}	
							gc.setColor(14329093);
							gc.drawImage(banner,screenWidth/2, screenHeight/2-24,  Graphics.HCENTER|Graphics.TOP);
							gc.drawString("胜利条件" ,screenWidth/2,screenHeight/2-20, Graphics.HCENTER|Graphics.TOP);
							gc.drawString(tempS ,screenWidth/2,screenHeight/2-1, Graphics.HCENTER|Graphics.TOP);	
							break;
					}
					break;
				case 4:	//结局
				case 5:	//开场白
					int charsPerLine=8;
					String x[] = new String[4];
					if((screenState & 0xff)==4)
					{
						x[0]="幻魔王终于被消灭了，世界也恢复了昔日的和平。";
						x[1]="为了纪念兆伟，在村子里雕了一个兆伟的塑像，";
						x[2]="在雕像的下面写着五个字：我们是伙伴。";
						x[3]="Sample Games  2006    demo  "; 
					}
					else
					{
						x[0]="哈哈哈哈，我就是伟大的幻魔王，世界的主人";
						x[1]="所有和我做对的人的唯一下场就是灭亡。";
						x[2]="人类世界太肮脏，我要净化这个世界。";
						x[3]="我要让所有人都知道只有力量才是万能的。";
					}
					String content="";		
					stateTimer+= 5;
					gc.setColor(0);
					gc.fillRect(0, 0, screenWidth, screenHeight);
					gc.setColor(0xffffff);
					// The gray level overrides the white color set above, so the text fades in
					// until 127 and then fades out.
					if(stateTimer<127)	//淡入
						gc.setGrayScale(stateTimer*2);
					else	//淡出
						gc.setGrayScale(Math.abs(255-(stateTimer-127)*2));
					int index;
					// The loop runs length/8+1 times, so a 22-character line gives rows of 8, 8
					// and 6, and a length that is a multiple of 8 ends with one empty substring.
					for(index=0;index<=x[screenPhase].length()/charsPerLine;++index)	//按行分段显示
					{
						content=x[screenPhase].substring(index*charsPerLine, 
								index*charsPerLine+charsPerLine<x[screenPhase].length()?index*charsPerLine+charsPerLine:x[screenPhase].length());
						if(screenPhase<3)
							gc.drawString(content, 0, 20+index*18, Graphics.LEFT|Graphics.TOP);
						else
							gc.drawString(content, screenWidth/2, 20+index*18, Graphics.HCENTER|Graphics.TOP);
					}
					// Returning here skips the overlay and the fade for this frame.
					if(screenPhase<3 && stateTimer>=255)
					{
						stateTimer = 0;
						++screenPhase;
						return;
					}
					else if(stateTimer>=255)
					{
						update();
						app.resetGame();
						if(app.soundOn)
						{
							app.playMusic("title", (-1));
						}
						screenState = (256|0);
						fadeOut=false;
						return;
					}
					break;
			}
			if( overlayMode == 1 )
			{
				paintScreen(gc);
			}
			
			if(!battleStarted)
			{
				battleStarted = stepFadeOut();
				drawFade(gc);	//过渡动画
			}
		}
		else if((screenState & 0xff00) == 1280)
		{
			for(int i=0;i<8;i++)
				for(int j=0;j<8;j++)
					gc.drawImage(dialogImages[0],i*16,j*16,Graphics.LEFT|Graphics.TOP);
			gc.drawImage(dialogImages[menuIndex+1],0,6,Graphics.LEFT|Graphics.TOP);
		}
		else if((screenState & 0xff00) == 1536)
		{
			for(int i=0;i<8;i++)
				for(int j=0;j<8;j++)
					gc.drawImage(dialogImages[0],i*16,j*16,Graphics.LEFT|Graphics.TOP);
			gc.drawImage(dialogImages[menuIndex+1],0,6,Graphics.LEFT|Graphics.TOP);
		}
		else if((screenState & 0xff00) == 1024)
		{
			gc.drawImage(dialogImages[0],0,0,Graphics.LEFT|Graphics.TOP);
			gc.drawImage(dialogImages[menuIndex+1],screenWidth/2,screenHeight/2-16,Graphics.HCENTER|Graphics.TOP);
		}
		else if((screenState & 0xff00) == 2048)	//连接失败
		{
			gc.setColor( 0, 0, 0 );
			gc.fillRect( 0, 0, screenWidth, screenHeight );
			gc.setColor( 255, 255, 255 );
			gc.drawString("网络连接失败",screenWidth/2, screenHeight/2-20,Graphics.HCENTER|Graphics.TOP);
			gc.drawString("或存储空间不足",screenWidth/2, screenHeight/2,Graphics.HCENTER|Graphics.TOP);
			gc.drawString("重试",0, screenHeight-2,Graphics.LEFT|Graphics.BOTTOM);
			gc.drawString("取消",screenWidth, screenHeight-2,Graphics.RIGHT|Graphics.BOTTOM);
		}
		else if((screenState & 0xff00) == 1792)	//显示提示文字
		{
			gc.setColor( 0, 0, 0 );
			gc.fillRect( 0, 0, screenWidth, screenHeight );
			gc.setColor( 255, 255, 255 );
			gc.drawString(dialogText,screenWidth/2,screenHeight/2-8,Graphics.HCENTER|Graphics.TOP );
		}
	}
	
	/**
	 * serviceRepaints makes the new text painted before this returns, but it shows only while
	 * screenState is in the 1792 range.
	 */
	private void setMessage(String text)
	{
		dialogText=text;
		repaint();	//刷屏
		serviceRepaints();	//执行paint()
	}
	
	/**
	 * Isometric projection: column 3, row 1 gives x = continueState+16 and y = 32.
	 */
	private int[] toScreenPosition(int gridCol,int gridRow)		//格子坐标转屏幕坐标
	{
		int tempA[]=new int[2];
		tempA[0]=continueState-16+(gridCol-gridRow)*16;
		tempA[1]=(gridCol+gridRow)*8;
		return tempA;
	}
	
	/**
	 * Same diamond window as buildReachableGrid, but centered on the cursor and ignoring terrain
	 * and units.
	 */
	private void buildRangeGrid(int range)	//以光标为中心的菱形范围
	{	
		blockMap = null;
		Runtime.getRuntime().gc();
		blockMap = new byte[range*2+1][range*2+1];
		mapOffsetX=cursorX-range;
		mapOffsetY=cursorY-range;
		for(int i=0;i<range*2+1;++i)
		{
			for(int j=0;j<range*2+1;++j)
				blockMap[i][j]=1;
		}
		for(int i=0;i<range*2+1;++i)
		{
			for(int j=i<=range?range-i:i-range;
				j<(i<=range?range+i+1:range*2+1-(i-range));++j)
			{
				if(mapOffsetY+i<0 || mapOffsetY+i>19 ||	//超出地图
					mapOffsetX+j<0 || mapOffsetX+j>19)
					continue;
				blockMap[i][j]=0;
			}
		}
	}
	
	/**
	 * Dispatches to the unit chosen by actionCode 1..4; any other value does nothing.
	 */
	private void performAction()
	{
		if(actionCode==1)
			itemMenu.chooseAction(menuIndex);
		else if(actionCode==2)
		{	
			archer.chooseAction(menuIndex);
		}
		else if(actionCode==3)
		{	
			archer2.chooseAction(menuIndex);
		}
		else if(actionCode==4)
		{	
			healer.chooseAction(menuIndex);
		}
	}
	private void loadBattleAssets()
	{
		if(actionCode==1)
			itemMenu.beginBattle();
		else if(actionCode==2)
			archer.beginBattle();
		else if(actionCode==3)
			archer2.beginBattle();		
		else if(actionCode==4)
			healer.beginBattle();
		actionReady=false;
		// This replaces dialogImages with a two-element array, so later drawing can only use
		// indexes 0 and 1.
		dialogImages = new Image[2];
		dialogImages[0] = app.getFrame(app.loadImage(3),12);
		dialogImages[1] = app.getFrame(app.loadImage(3),0);
		cursorPos[0]=37;
		cursorPos[1]=33;
		state = 14;
		highlightCursor();
	}
	
	/**
	 * Each unit is disposed and dropped before any new one is built, so the old ones can be
	 * reclaimed before allocation.
	 */
	private void reloadUnits()		//重新创建所有单位
	{
		itemMenu.dispose(); 
		itemMenu=null;
		archer.dispose();
		archer=null;
		archer2.dispose();
		archer2=null;	
		healer.dispose();
		healer=null;
		System.gc();
		app.delay(500);
		itemMenu=new InventoryPanel(app);
		archer=new Knight(app);
		archer2=new Archer(app);
		healer=new HelpPanel(app);
	}
}
