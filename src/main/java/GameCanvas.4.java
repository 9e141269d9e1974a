import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable, CommandListener
{
	// MIDP 固定な要素 ///////////////////////////////////////////////////////////////////////////////////
	private Player musicPlayer = null;			// サウンドを再生するPlayer
	private int lastKeyCode = -1;
	
	
	// ----- リソースデータ -----
	private static byte[] buffer;
	private static Font font, font2;
	private static byte phase2;
	private static byte phase;
	private static int counter = 0;
	public int redrawCount;						// 再描画要求の回数
	public static int coinCount;		

	// ----- ゲーム固定データ -----
	public int[] buffer2;
	public static int[] scores;
	public static int difficulty = 0;			// ゲームモード (0..2)
	public static byte difficulty3 = 0;
	
	public static int[] columnOffsets;			// 単語の文字数ごとの正解数
	public static int[] counters;
	public static int[] animFrames;
	public Tile[] enemies;
	
	public static int bossHp = 0;				// 経過フレーム数
	public static int bonusTimer = 0;			// 1秒ごとの集計用の経過時間
	public static boolean playing = true;
	private int countA = 0;

	// ----- ゲーム進行データ -----
	private boolean hintActive = false;
	private int difficultyIndex = 0;
	public static boolean drawBoardFlag = true;						// 盤面を描画するか判定
	public static boolean animateEnabled = true;
	private long elapsedTotal;					// 加算された時間の合計
	// ----- ゲーム判定用データ -----
	public int[][] buttonRects = {
			{1, 1, 4653096},
			{3, 1, 4653097},
			{4, 1, 4653098},
			{6, 1, 4653099},
	};
	public int[][] buttonEnabled = {	// ボタンの位置 (x, y) と有効フラグ
			{  27, 117, 1},
			{  50, 117, 0},
			{  77, 117, 1},
	};
	// ----- アニメーション -----
	public static Animation digitCell;
	public static Animation loseAnimation;
	public static Animation[] letterBlinks;				// 文字ごとの点滅アニメーション
	public static Animation currentMenu;
	public static Animation cursorItem;					// 選択カーソルのアニメーション
	public static Animation optionsScreen;
	public static Animation[] levelScreens;
	public static Animation[] cells;
	// ----- タイルボード -----
	public Tile[] entries = new Tile[6];				// 入力に使う6文字
	public Tile menu;									// 入力中の単語
	public Tile[] answers;
	public Tile[] coins;
	public int dictionarySize;
	// ----- ローカルデータ -----
	public int hintCount = 0;						// 選択中の文字の番号
	public int buttonIndex = 0;
	public int focusIndex = 1;						// 選択対象 1..文字 2..ボタン 3..ボタン列
	public Tile activeCard = null; 					// 現在選択中の文字情報
	public int difficulty2 = 0;						// 6文字ボーナスのインデックス
	public byte direction = 0;
	public byte dragState = 0; 						// 文字移動のフェーズ
	public int dragIndex = -1;						// 移動中の文字
	public int dragSteps;							// 間引き移動までの残り回数
	public int counter2;							// 移動距離の比率
	public boolean dragHorizontal;					// trueの場合、縦は毎回・横は間引いて移動 falseの場合その逆
	public static int bestScore;
	
	// ----- アニメーション用データ -----
	private int screenWidthPx;
	private int exitCode;
	
	public byte dirX;
	public byte dirY;
	public byte animStep2;
	public byte animPhase2;
	private boolean cheatActive;
	
	private boolean bonusReady;
	private boolean bonusEvent;
	private boolean hardMode;
	private boolean isActive;
	private boolean blinkRunning;					// 文字の点滅アニメーション中か

	public static byte[] durationTable = {3, 5, 6, 9, 10, 15, 20, 25};
	
	public int idleTicks = 0;
	public boolean isTouched = false;
	public Tile currentCard = null;					// 正解した単語
	public static int score = 0;					// スコア
	public boolean hasTimer = false;
	public boolean changed = false;
	// ----- タイマー -----
	public static int timeLeft = 0;					// 残り時間 (ミリ秒)
	public int pendingAction = 0;
	public static int lastTime;
	public int deathCount = 0;
	public static int baseValue = 25;
	public int flashCounter = 0;
	public static String message = null;			// 表示するメッセージ
	public static int lastCommand = -1;
	public static int lastScore = 0;

	
	private int dragStartY;
	
	public int cursorIndex = -1;
	public short[] lengthScores = {500, 375, 250, 150, 100, 50};		// 6文字単語のボーナス点
	public int animationTick;
	private static int cursorX;
	private static int cursorY2;
	public int currentIcon = -1;
	public static int prevKeys;						// 前回のキー状態
	public static int pressedKeys;					// 現在のキー状態
	// ----- キー入力 -----
	private static int menuCount;
	private int blinkTicks;
	private int jumpLimit = 24;						// 現在の背景画像の番号
	public int animPhase = 0;
	public Graphics graphics = null;
	private int deltaMillis;
	public static Tile[] entities = null;
	public static int extraLives = -1;
	public static long elapsedTime2 = 0L;
	public static long bestTime = 0L;
	public byte hintLevel = 0;
	public static boolean deadFlag;
	//---------------
	
	
	private boolean dragTo(int x, int y, int dragType)
	{
		int moveX = 0, moveY = 0;
		int diffX, diffY, step;
		
		switch(dragType)
		{
			case 0	:		// 単語
				diffX = x - currentCard.x;		// x方向の符号判定で使用
				diffY = y - currentCard.y;		// y方向の符号判定で使用
				step  = 10;						// 1回の移動幅
				break;
				
			case 1	:		// 1文字
				diffX = x - enemies[dragIndex].x;
				diffY = y - enemies[dragIndex].y;
				step  = 2;
				break;
				
			default	:		// 全文字
				diffX = x - enemies[0].x;
				diffY = y - enemies[0].y;
				step  = 2;
				break;
		}
		// The first call only picks the axis split and plays the sound. Both moves stay 0, yet the
		// arrival check below still runs, so a target already within 15 px returns true at once.
		switch(dragState)
		{
			case 0:		// 初回処理
				{
					// 音の再生
					switch(dragType)
					{
						case 0:
							startTrack(10, true);
							break;
						default:
							startTrack(11, true);
							break;
					}
					// xとyのどちらの距離が長いかで移動の配分が変わる
					int tmp_x, tmp_y;

					switch(dragType)
					{
						case 0:
							tmp_x = Math.abs(x - currentCard.x);			// xとyの距離を調べる
							tmp_y = Math.abs(y - currentCard.y);
							break;
						case 1:
							tmp_x = Math.abs(x - enemies[dragIndex].x);	
							tmp_y = Math.abs(y - enemies[dragIndex].y);
							break;
						default:
							tmp_x = Math.abs(x - enemies[0].x);	
							tmp_y = Math.abs(y - enemies[0].y);
							break;
					}
				
					if(tmp_x > tmp_y)
					{
						if(tmp_y == 0)
						{	// 目的地へ直接移動
							switch(dragType)
							{
								case 0:
									levelScreens[dragIndex].setPosition(x, y);
									break;
								case 1:
									enemies[dragIndex].x = x;		
									enemies[dragIndex].y = y;
									break;
								default:
									for(int i = 0; i < 6; i++)
									{
										enemies[i].x = x;		
										enemies[i].y = y;
									}
									break;
							}
							dragState = 0;
							return true;		// 位置一致
						}
						// Percent ratio of the long axis to the short axis, rounded to a whole
						// step count. For example, 35 and 10 give 350, so counter2 = 3, and the
						// tens digit 5 rounds it up to 4. The long axis then moves every call and
						// the short axis once every 4 calls.
						int ratio = tmp_x * 100 / tmp_y;
						counter2 = ratio / 100 % 10;		// 比率を四捨五入
						if(ratio / 10 % 10 >= 5)
							counter2++;
						dragHorizontal		= false;		// 横は毎回、縦は間引いて移動
					}
					else
					{
						if(tmp_x == 0)
						{	// 目的地へ直接移動
							switch(dragType)
							{
								case 0:
									levelScreens[dragIndex].setPosition(x, y);
									break;
								case 1:
									enemies[dragIndex].x = x;		
									enemies[dragIndex].y = y;
									break;
								default:
									for(int i = 0; i < 6; i++)
									{
										enemies[i].x = x;		
										enemies[i].y = y;
									}
									break;
							}
							dragState = 0;
							return true;		// 位置一致	
						}
						int ratio = tmp_y * 100 / tmp_x;
						counter2 = ratio / 100 % 10;		// 比率を四捨五入
						if(ratio / 10 % 10 >= 5)
							counter2++;
						dragHorizontal		= true;		// 縦は毎回、横は間引いて移動
					}
					dragSteps = counter2;
					dragState++;
				}
				break;
				
			case 1:		// 移動処理、移動を分散
				if(dragHorizontal)
				{
					if(dragSteps == 1)						// 最後の繰り返し
					{
						moveX = step;
						dragSteps = counter2;		// 繰り返し回数
					}
					else
					{
						moveX = 0;
						dragSteps--;
					}
					moveY = step;				// 縦移動
				}
				else
				{
					if(dragSteps == 1)						// 最後の繰り返し
					{
						moveY = step;
						dragSteps = counter2;		// 繰り返し回数
					}
					else
					{
						moveY = 0;
						dragSteps--;
					}
					moveX = step;				// 横移動
				}
				break;
				
			default:
				break;
		}
		// 目的地の方向へ符号をそろえる
		if(diffY < 0)
			moveY *= -1;
		if(diffX < 0)
			moveX *= -1;
		
		// 設定方向へ移動
		switch(dragType)
		{
			case 0:
				currentCard.x += moveX;
				currentCard.y += moveY;
				levelScreens[dragIndex].setPosition(currentCard.x, currentCard.y);
				break;
				
			case 1:
				enemies[dragIndex].x += moveX;
				enemies[dragIndex].y += moveY;
				break;
			default:
				for(int i = 0; i < 6; i++)
				{
					enemies[i].x += moveX;
					enemies[i].y += moveY;
				}
				break;
		}
		
		// 目的地に近づいたかの最終判定
		int tile_x, tile_y;

		switch(dragType)
		{
			case 0:
				tile_x = currentCard.x;
				tile_y = currentCard.y;
				break;
				
			case 1:
				tile_x = enemies[dragIndex].x;
				tile_y = enemies[dragIndex].y;
				break;
			default:
				// In the all-letters drag all six move by the same amount, so arrival is judged on
				// the last one only.
				tile_x = enemies[5].x;
				tile_y = enemies[5].y;
				break;
		}		
		// 位置一致
		if(tile_x >= x - 15 && tile_x <= x + 15 && tile_y >= y - 15 && tile_y <= y + 15)
		{
			switch(dragType)
			{
				case 0:
					levelScreens[dragIndex].setPosition(x, y);		// 目的地固定
					break;
				case 1:
					enemies[dragIndex].x = x;		// 目的地固定
					enemies[dragIndex].y = y;
					break;
				default:
					for(int i = 0; i < 6; i++)
					{
						enemies[i].x = x;		// 目的地固定
						enemies[i].y = y;
					}
					break;
			}		
			dragState = 0;
			return true;
		}
		return false;
		
	}	
	
	/**
	 * @brief 入力中の単語と選択状態を初期状態に戻す
	 */
	private void resetRound()
	{
		// 選択単語の初期化
		menu.text 			= "";
		menu.length		= 0;
		// 入力スロットと文字の使用状態の初期化
		for(int ii = 0; ii < 6; ii++)
		{
			menu.slots[ii] = null;
			entries[ii].available = true;
		}
		// 選択状態の初期化
		hintCount = 0;
		activeCard = entries[hintCount];
		focusIndex        = 1;
		
		// ボタンの有効化
		buttonEnabled[0][2] = 1;
		buttonEnabled[2][2] = 1;
		
		// addStackItems comes before resumeMenu, and resumeMenu runs after the word was emptied.
		// That way focus returns to the letters and button 1 is turned off again outside mode 2.
		if(cheatActive)
		{
			addStackItems(-6);
			resumeMenu();
			cheatActive = false;			
		}
	}
	
	/**
	 * @brief 未使用のもっとも若い文字を選択する
	 */
	private void selectFirstFree()
	{
		for(int i = 0; i < 6; i++)
		{
			if(entries[i].available == true)
			{
				hintCount = i;
				activeCard = entries[i];
				break;
			}
		}					
	}
	
	/**
	 * @brief 時間を加算する
	 * @param millis 加算する時間 (ミリ秒)
	 */
	private void addTime(int millis)
	{
		timeLeft     += millis;
		elapsedTotal += millis;
		
		// Recomputing both flags after adding time re-arms a warning once the time climbs back
		// above its threshold. If the time is still below it, the warning counts as already given.
		// Mode 1 never gets the 31 s flag.
		hasTimer     = timeLeft < 31000 && difficulty != 1;
		changed      = timeLeft < 11000;
		
		changeState(3, 20, -1);
	}
	
	private void markUsedLetters()
	{
		// エントリーリストの初期化
		for (int iii = 0; iii < 6; iii++)
			entries[iii].available = true;
		
		// 入力中の単語で使った文字を使用済みにする
		for (int jj = 0; jj < menu.length; jj++) 
		{
			// Each letter of the word uses only the first tile with that letter that is still
			// free, so a word with a repeated letter marks two separate tiles.
			for (int kk = 0; kk < 6; kk++)
			{
				if (menu.text.charAt(jj) == entries[kk].letter)
				{
					if (entries[kk].available)
					{
						entries[kk].available = false;
						break;
					}
				}
			}
		}
	}
	private void checkWordMatch()
	{
		switch(difficulty)
		{
			case 0:
			{
				for(int i = 0; i < dictionarySize; i++)
				{
					if(answers[i] == null)
						continue;
					
					if(answers[i].check((byte)0))
					{
						direction = 2;
						menu.text   = answers[i].text;
						menu.available   = answers[i].available;
						menu.length    = answers[i].length;
						
						markUsedLetters();
						
						// Word lengths 3..6 map to indexes 0..3 of columnOffsets and coins.
						int index = answers[i].length - 3;
						
						resetTimer();
						tickCountdown();
						columnOffsets[index]++;
						
						currentCard   = answers[i];
						currentCard.x = coins[index].x;
						currentCard.y = coins[index].y;
						
						decrementCounter(index);
						
						break;
					}
				}
				break;
			}
			
			case 1:
			{
				for(int i = 0; i < dictionarySize; i++)
				{
					if(answers[i] == null)
						continue;
					
					// 対象と同じ文字数の単語のみ
					if(answers[i].text.length() != coins[0].length)
						continue;
					
					if(answers[i].check((byte)0))
					{
						direction = 2;
						menu.text   = answers[i].text;
						menu.available   = answers[i].available;
						menu.length    = answers[i].length;
						
						markUsedLetters();
						
						int index = answers[i].length - 3;
						
						tickCountdown();
						columnOffsets[index]++;
						
						currentCard   = answers[i];
						coins[0].text = answers[i].text;
						coins[0].check((byte)0);
						difficulty3 = 2;
						currentCard.x = coins[0].x;
						currentCard.y = 27;
						
						break;
					}
				}
				break;
			}
		}
		changeState(3, 35, -1);
	}
	
	private void handleWin()
	{
		int last = pressedKeys;
		
		// Edge detection: true only on the frame where this key goes from up to down, so holding
		// it does not repeat.
		if((last &~ prevKeys & 0x10000) != 0)
		{
			// 選択解除
			cursorItem.setPosition(0, 0);
			drawScene();
			drawScore();
			if(animateEnabled)
				drawTimer();
			redrawCount++;
			deadFlag = false;
			changeState(2, 6, -1);
		}				
	}
	
	private void handleSelect()
	{
		int last = pressedKeys;
		
		if((last &~ prevKeys & 4) != 0)
		{
			// 選択中の場合は解除
			if(hintActive)
			{
				resumeMenu();
				markTopCard();
			}
			else
			{
				// The button column opens only when pendingAction is nonzero and the isActive
				// countdown is not running.
				if(pendingAction != 0 && !isActive)
				{
					hintActive = true;
					difficultyIndex = 0;
					focusIndex = 3;
					activeCard = null;
					
					markStackTop(buttonRects[difficultyIndex][0]);
					lastTime = timeLeft;
					currentMenu.setPosition(7, indicatorY(difficultyIndex) + 6);
					
					buttonEnabled[1][2] = 1;
				}
			}
			redrawCount++;
		}	
	}
	
	private void resumeMenu()
	{
		hintActive = false;
		
		if(menu.text.length() == 6)
		{
			focusIndex = 2;
			
			// If button 0 is off, the cursor starts at index 0, otherwise at 1.
			if(buttonEnabled[0][2] == 0)
				buttonIndex = 0;
			else
				buttonIndex = 1;
		}
		else
		{
			focusIndex = 1;
			selectFirstFree();
		}

		lastCommand = -1;

		// 2番目のボタンを無効化
		if(difficulty != 2)
		{
			buttonEnabled[1][2] = 0;
		}
	}

	private void drawBackground2()
	{
		// With no redraw pending, only the top strip (0..20) and the area from y = 83 down are
		// repainted. The middle of the screen keeps its last frame.
		if (redrawCount <= 0)
		{
			graphics.setClip(0, 0, 128, 20);
			graphics.drawImage(getImageResource(jumpLimit), 0, 0, Graphics.TOP|Graphics.LEFT);
			
			if (difficulty == 0)
				graphics.drawImage(getImageResource(67), 39, 9, Graphics.TOP|Graphics.LEFT);
			
			graphics.setClip(0, 83, 128, 128);
			graphics.drawImage(getImageResource(jumpLimit), 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			graphics.setClip(0, 0, 128, 128);
			graphics.drawImage(getImageResource(jumpLimit), 0, 0, Graphics.TOP|Graphics.LEFT);
			if (difficulty == 0)
				graphics.drawImage(getImageResource(67), 39, 9, Graphics.TOP|Graphics.LEFT);
		}
	}

	private void drawScene()
	{
		drawBackground2();
	}
	
	private void setScreen(int targetScreen)
	{
		if (this.jumpLimit != targetScreen)
		{
			// The old background is released before the new one is locked and reloaded. Nothing is
			// done if the screen is unchanged.
			unlockResource(this.jumpLimit);

			lockResource(targetScreen);

			reloadResources();
			this.jumpLimit = targetScreen;
		}
	}

	/**
	 * 左側のボタンの状態を表示する
	 */
	private void drawIndicators()
	{
		// ボタンの画像表示
		for(int i = 0; i < 4; ++i)
		{
			if(buttonRects[i][1] == 0)
				drawIndicator(i, false);
			else
				drawIndicator(i, true);
		}
		
		if(hintActive)
		{
			currentMenu.draw(true);
		}
	}

	private int indicatorY(int btnPos)
	{
		int result = 0;

		switch(btnPos)
		{
		case 0:
			// The rows are 13 px apart: 67 - 13 * btnPos. Any position outside 0..3 gives 0.
			result =67;						// 1番目	
			break;
			
		case 1:
			result = 54;						// 2番目
			break;
			
		case 2:
			result = 41;						// 3番目
			break;
			
		case 3:
			result = 28;						// 4番目
			break;

		default:
			break;
		}

		return result;
	}
	
	private void drawIndicator(int btnPos, boolean state)
	{
		int xOff = 0;
		int y = indicatorY(btnPos);
		
		if(state == true)
			xOff = 13;
		
		graphics.setClip(0 , y, 13, 13);
		// Image 40 is a grid of 13 px cells. The x shift picks the on or off column, and the y
		// shift lines up row btnPos with the clip. For example, button 2 draws at 41 - 26 = 15, so
		// image rows 26..38 show at 41..53.
		graphics.drawImage(getImageResource(40), 0 - xOff, y - 13 * btnPos, Graphics.TOP | Graphics.LEFT);
	}
	
	
	private void drawSlots()
	{
		for(int i = 0; i < 3; ++i)
		{
			// ボタンのレクトを指定
			graphics.setClip(buttonEnabled[i][0], buttonEnabled[i][1], 30, 10);
			
			// 有効なボタンを表示
			if(buttonEnabled[i][2] != 0)
				graphics.drawImage(getImageResource(26), buttonEnabled[i][0], buttonEnabled[i][1] - i * 10, Graphics.TOP | Graphics.LEFT);						
			
			// 現在選択中のボタンには選択カーソルを表示
			if(focusIndex == 2 && buttonIndex == i && hintLevel != 35)
			{
				cursorItem.setPosition(buttonEnabled[i][0] + 7, buttonEnabled[i][1] + 1);
				cursorItem.draw(true);
			}
		}
	}
	
	private void paintAll()
	{
		bestScore = 0;
		
		// すべてのタイルを描画
		for(int i = 0; i < 64; ++i) 
		{
			if(entities[i] != null && entities[i].kind != 0)
			{
				// cheatActive の間は種類2のタイルを描画しない
				if(entities[i].kind == 2 && cheatActive)
					continue;
				
				if(entities[i] == activeCard && bonusReady == false)
					entities[i].draw(graphics, true);				// 選択中
				else
					entities[i].draw(graphics, false);
			}
		}

		// フレーム数を数える
		if(bonusReady == false)
			bossHp++;
		
		
		if(drawBoardFlag)
			drawStack();
		
		// その他表示
		paintCurrentState();
		
		// 文字の点滅アニメーション
		if(blinkRunning)
		{
							
			for(int i = 0; i < coins[0].length; ++i)
			{
				letterBlinks[i].draw(false);
				// The position is set after draw, so a move shows on the next frame. The letters
				// are 8 px apart, with a 4 px offset.
				letterBlinks[i].setPosition(coins[0].x + (i * 8) + 4, coins[0].y);
			}
			
			if(letterBlinks[0].isFinished())
			{
				blinkRunning = false;
				
				for(int i = 0; i < coins[0].length; ++i)
				{ 
					letterBlinks[i].setSequence(0);
				}
			}
		}	

		
		if(drawBoardFlag)
		{
			updateStatusText();
			
			// 各アニメーションは 出現 → 表示 → 消去 の順に進む
			if(bonusReady)
			{
				switch(dirX)
				{
					case 0:
						{
							digitCell.draw(false);
							
							if(digitCell.isFinished())
							{
								digitCell.setSequence(1);
								dirX = 1;
							}
							
							break;
						}
					// Phase 1 holds with no change here until dirX becomes 2.
					case 1:
						{										
							digitCell.draw(false);
							break;
						}
					case 2:
						{
							digitCell.draw(false);
							if(digitCell.isFinished())
							{
								bonusReady = false;
								digitCell.setSequence(0);
								dirX = 0;
							}
							break;
						}
					
				}
		
				redrawCount++;
			}	
		
			if(bonusEvent)
			{
				switch(dirY)
				{
					case 0:
						{
							optionsScreen.draw(false);
							
							if(optionsScreen.isFinished())
							{
								optionsScreen.setSequence(1);
								dirY = 1;
							}
							
							break;
						}
					case 1:
						{
							optionsScreen.draw(false);
							// The middle phase lasts 80 frames before the closing sequence starts.
							// exitCode below does the same for the lose animation.
							screenWidthPx++;
							
							if(screenWidthPx >= 80)
							{
								screenWidthPx = 0;
								deathCount = 0;
								optionsScreen.setSequence(2);
								dirY = 2;
							}
							
							break;
						}
					case 2:
						{				
							optionsScreen.draw(false);
							if(optionsScreen.isFinished())
							{
								bonusEvent = false;
								optionsScreen.setSequence(0);
							}
							
							break;
						}
					
				}
		
				redrawCount++;
			}
			
			if(hardMode)
			{
				switch(animStep2)
				{
					case 0:
						{
							loseAnimation.draw(false);
							
							if(loseAnimation.isFinished())
							{
								loseAnimation.setSequence(1);
								animStep2 = 1;
							}
							
							break;
						}
					case 1:
						{						
							loseAnimation.draw(false);
							exitCode++;
							
							if(exitCode >= 80)
							{
								exitCode = 0;
								deathCount = 0;
								loseAnimation.setSequence(2);
								animStep2 = 2;
							}
								
							break;
						}
					case 2:
						{					
							loseAnimation.draw(false);
							if(loseAnimation.isFinished())
							{
								hardMode = false;
								loseAnimation.setSequence(0);
							}
							
							break;
						}
				}
				
				redrawCount++;
			}
			
			if(isActive)
			{
				switch(animPhase2)
				{
					case 0:
						animPhase2 = 1;
						break;
					case 1:
						// Called once per frame until pendingAction reaches 0.
						addStackItems(-1);
						
						if(pendingAction == 0)
						{
							deathCount = 0;
							isActive = false;
						}
						break;
				}
		
				redrawCount++;
			}
		}
	}
	// 入力した単語を判定する、true..正解 false..不正解
	private boolean checkGuess()
	{
		int last2 = 0;
		
		// すべての単語リストを検索する。
		for(int ii = 0; ii < dictionarySize; ii++)
		{
			if(answers[ii] == null)
				continue;
			
			if(answers[ii].matches(menu.text))
			{
				if(answers[ii].check((byte)0))
				{
					resetTimer();
					last2 = 1;
					int index = answers[ii].length - 3;
					tickCountdown();
					
					columnOffsets[index]++;
					
					currentCard   = answers[ii];
					switch(difficulty)
					{
						case 0:
							currentCard.x = coins[index].x;
							currentCard.y = coins[index].y;
							
							if(!decrementCounter(index))
								coins[index] = null;							
							
							break;
							
						case 1:
							coins[0].text = answers[ii].text;
							coins[0].check((byte)0);
							difficulty3 = 2;
							currentCard.x = coins[0].x;
							currentCard.y = 27;
							break;
					}
					awardPoints();
					return true;
				}
				else
				{
					// A word that is in the list but whose check fails costs 3. A word in no list
					// at all costs 6.
					switch(difficulty)
					{
						case 0:
						case 1:
							deathCount += 3;
							break;
							
						case 2:						
							// Mode 2 writes the marks into row counters[3]-1 and compares six
							// positions, so both texts need at least 6 characters.
							coins[counters[3] - 1].text = answers[ii].text;
							// 位置の合っている文字に印をつける
							for(int kk = 0; kk < 6; kk++)
							{
								if(answers[ii].text.charAt(kk) == menu.text.charAt(kk))
									coins[counters[3] - 1].marks[kk] = 1;
							
							}
							
							deathCount += 3;
							break;
							
					}
					last2 = 1;
					message = getStringResource(4653071);
					
					return false;
				}
			}
		}
		
		// 一致する単語がなかった場合
		if(last2 == 0)
		{
			deathCount += 6;
			message = getStringResource(4653072);
		}
		
		return false;
	}
	
	/**
	 * 文字ごとにスコアを加算し、最後の文字では単語の長さに応じたボーナスを加える
	 * @param baseLength 文字の位置
	 */
	private void addWordScore(int baseLength)
	{
		int newScore = letterStep(baseLength);
		
		// 最後の文字
		if(baseLength == menu.length-1)
		{
			newScore = bonusForLength(newScore, menu.length);
		}
		
		isTouched = true;
		playing = false;
		// スコア加算
		score += newScore;
		
		// マックス
		if(score > 9999)
			score = 9999;
	}
	
	private int bonusForLength(int newScore, int finalLength)
	{
		switch(finalLength)
		{			
			// 3文字
			case 3:
			newScore += 0;
			addStackItems(1);
			message = getStringResource(4653073);
			break;
			
			// 4文字
			case 4:
			newScore += 10;
			addStackItems(2);
			message = getStringResource(4653074);
			break;

			// 5文字
			case 5:
			newScore += 20;
			addStackItems(3);
			message = getStringResource(4653075);	
			break;

			// 6文字
			case 6:
			if(difficulty == 2)
			{
				// difficulty2 must be 0..5 to index lengthScores. For example, 0 adds 500.
				newScore += lengthScores[difficulty2];
				
				switch(difficulty2)
				{
					case 0:
						message = getStringResource(4653076);
					break;

					case 1:
						message = getStringResource(4653075);
					break;

					case 2:
						message = getStringResource(4653074);
					break;

					default:
						message = getStringResource(4653073);
				}
			}
			else
			{
				newScore += 50;
				message = getStringResource(4653076);
			}
			
			addStackItems(4);
			
			break;
		}
		
		return newScore;
	}
	
	/**
	 * 時間更新（タイマーの数値も更新）
	 */
	private void updateTimers()
	{
		switch(difficulty)
		{
			case 0:			//　残り時間を減らす。
			case 2:
				{
					if(animateEnabled)
					{
						// 前回フレームからの経過時間を減らす
						timeLeft -= elapsedTime2 - bestTime;
						
						if(timeLeft < 0)
							timeLeft = 0;
						
						// 残り31秒以下
						if(timeLeft <= 31000 && extraLives > 0)
						{
							// 残り11秒以下
							if(timeLeft <= 11000 && changed == false)
							{
								startTrackInternal(12, true, 5);
								message = getStringResource(4653078);
								changed = true;
							}
							else
							{
								if(hasTimer == false)
								{
									message = getStringResource(4653077);
									hasTimer = true;
								}
							}
						}
					}
				}
			break;
			
			case 1:
				{
					if(animateEnabled)
					{
						if(coins[0].finished == false)
						{
							timeLeft -= elapsedTime2 - bestTime;
						}
						
						if(timeLeft <= 0 || coins[0].finished)
						{
							if(timeLeft < 0)
							{
								timeLeft = 0;
							}
							// In mode 1, changed is cleared once time runs out or the word is
							// finished, so the 11 s state re-arms for the next word.
							changed = false;
						}
						else	// 残り11秒以下
						{	
							if(timeLeft <= 11000 && changed == false)
							{
								changed = true;
							}
						}
						if(bonusReady == false)
						{
							// 1秒ごとに集計
							bonusTimer += elapsedTime2 - bestTime;
							
							if(bonusTimer >= 1000)
							{
								if(timeLeft > 0 && coins[0].y > 27)
								{								
									int differenc = coins[0].y - 27;
									// The three terms add back up to whole seconds: minutes*60 +
									// tens + units. For example, 75400 ms gives 60 + 10 + 5 = 75.
									int timer = (timeLeft / 1000 / 60 * 60)   + ((timeLeft / 1000 % 60) / 10 * 10) + (timeLeft / 1000 % 60 % 10);
									// Seconds left times the frames drawn in the last second,
									// divided by the pixel distance above y = 27. For example, 75
									// s * 20 frames / 50 px = 30, then 29 after the decrement. The
									// y > 27 test keeps the divisor positive.
									cursorIndex = (timer * bossHp) / differenc;
									cursorIndex--;
								}
								
								bonusTimer = 0;
								bossHp     = 0;
							}
						}
					}
				}
				break;
		}

		// deathCount が 11 のまま一定時間経てばイベントを開始
		if(deathCount == 11 && hardMode == false && bonusEvent == false)
		{
			idleTicks++;
			
			if(idleTicks >= 40)
			{
				idleTicks = 0;
				randomEvent();
			}
		}
	}
}
