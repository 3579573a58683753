/*
 * Runs a duck shooting game on an MIDP canvas. A background thread ticks the game logic and
 * repaints at a steady pace, while key and command callbacks change shared fields such as
 * moveDirection, triggerPressed, ammo and paused. Each tick scrolls the parallax layers, moves the
 * sight, advances the flying, walking and three rows of pop-up ducks, then tests the sight centre
 * against each duck to score hits and extend the clock. paint reads the same fields to draw the
 * scene, gun and HUD, or a high-score or message panel over the background. startGame begins the
 * loop, and stopGame ends it by clearing the thread reference.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DuckHuntCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Pixels per tick that each of the four grass layers moves while the view scrolls, so nearer
	 * layers slide faster than the sky (1) and treeline (2).
	 */
	private static final int[] layerSpeeds = {3, 4, 6, 9};	// Define layer speeds
	private DuckHunt midlet = null;
	private Image skyImage;			// Layer images
	private Image treelineImage;
	private Image sightImage;
	private Image sightOnTargetImage;
	private Image shellImage;		
	private Image shotImage;
	private Image reloadImage;
	private Image gunImage;
	private Image gunFireImage;
	private Image gunReloadImage;
	private Image gunLeftImage;
	private Image gunLeftFireImage; 
	private Image gunLeftStepImage;
	private Image gunLeftStepFireImage;
	private Image gunRightImage;
	private Image gunRightFireImage; 
	private Image gunRightStepImage;
	private Image gunRightStepFireImage;
	private Image panelImage;
	private Image[] grassImages = new Image[4];
	private Image[] duckFlyImages = new Image[4];
	private Image[] duckJumpImages = new Image[4];
	private Image[] duckWaveImages = new Image[4];
	private Image[] duckGunImages = new Image[4];
	private Image[] duckWalkImages = new Image[5];
	private Random r = new Random();
	/**
	 * Read once in the constructor; every layout and wrap calculation assumes the canvas size does
	 * not change afterwards.
	 */
	private int w,h;			// Canvas width and height
	private boolean paused = false;
	private Thread t = null;
	/**
	 * Minimum milliseconds per frame; run waits out whatever part of it repaint did not use.
	 */
	private int AnimationDelay = 50;
	private boolean backgroundCleared = false;	// Whether we've cleared background since pausing
	private int gameTime = 0;		// Game time in game logic ticks
	private int moveDirection = 0;		// 1=left 2=right 3=up 4=down
	/**
	 * Sky and treeline are drawn at x and x+w, so an x kept in (-w, 0] always covers the screen.
	 */
	private int skyX;
	private int treelineX;
	private int treelineY;
	private int grassY;
	private int[] grassX = new int[4];
	private int[] grassLayerY = new int[4];
	/**
	 * Offsets of the sight from its centred position, limited by xRange and yRange; beyond half of
	 * xRange sideways the world scrolls.
	 */
	private int sightW = 0;
	private int xRange = 80;
	private int yRange = 95;
	/**
	 * Top-left of the sight image when centred on the canvas.
	 */
	private int sightBasePosX = 0;
	private int sightBasePosY = 0;
	private int sightOffsetX = 0;
	private int sightOffsetY = 0;
	private int accelX = 0;
	private int accelY = 0;
	/**
	 * Set by checkHits whenever the sight centre lies over any live duck; paint then uses the
	 * on-target sight image.
	 */
	private boolean onTarget = false;
	private boolean autoCenter = true;
	/**
	 * Ticks to wait after a direction key is released before the sight starts drifting back to
	 * centre.
	 */
	private int autoCenterDelay = 30;
	/**
	 * Countdown from autoCenterDelay; it keeps going negative while idle, and centring runs
	 * whenever it is zero or less.
	 */
	private int centerGameTime = 0;
	public int score = 0;
	private int ammo = 6;
	private boolean triggerPressed = false;
	/**
	 * Extra pixels by which the gun sinks below the bottom edge when the sight is centred
	 * vertically.
	 */
	private int gunOffsetY = 15;
	/**
	 * Recoil countdown: set to 4 on each shot and reduced by one per tick in checkHits; while
	 * non-zero the firing gun image is drawn shifted down by this many pixels.
	 */
	private int gunFlash = 0;
	/**
	 * Ticks left in a reload; when it reaches zero run refills ammo to difficultyMaxAmmo.
	 */
	private int reloadingTime = 0;
	private int attempts = 0;
	private int kills = 0;
	private int difficulty = 1;
	/**
	 * Per-difficulty tables indexed 0 to 2; the difficulty* fields below start from index 1 and
	 * are refreshed by setDifficulty.
	 */
	private int[] reloadingTimes = {25, 35, 20};
	private int[] walkingSpeed = {10, 8, 6};
	private int[] maxAmmo = {6, 4, 2};
	private int difficultyReloadingTime = reloadingTimes[difficulty];
	private int difficultyWalkingSpeed = walkingSpeed[difficulty];
	private int difficultyMaxAmmo = maxAmmo[difficulty];
	/**
	 * Flying duck position. A negative start of -1000 to -1999 works as a random delay before it
	 * enters at 2 pixels per tick.
	 */
	private int duckX = -50;
	private int duckY = 50;
	private int duckAccel = 2;
	/**
	 * Hit countdown for the flying duck: 5 on a hit, stepping down each tick, with the duck
	 * respawned when it reaches 1; while non-zero the duck cannot be hit.
	 */
	private int duckJumpTime = 0;
	private int duckWalkX = -50;
	private int duckWalkY = 160;
	private int duckWalkAccel = 2;
	private int duckWalkJumpTime = 0;
	/**
	 * Number of pop-up ducks in the row at duckLineY; each slot has its own x, timer, end time and
	 * hit countdown.
	 */
	private int duckLine = 4;
	private int[] duckLineX = new int[duckLine];
	/**
	 * Per-slot tick counter: negative while waiting to appear, -4 to 0 while rising, above 0 while
	 * visible, and sinking over the last 5 ticks before duckLineGone.
	 */
	private int[] duckLineTime = new int[duckLine];
	private int[] duckLineGone = new int[duckLine];
	/**
	 * 0 for a normal duck; a hit sets 5, checkHits counts it down and updateDucks respawns the
	 * slot when it reads 1.
	 */
	private int[] duckLineImageNumber = new int[duckLine];
	private int duckLineY = 155;
	/**
	 * Waiting time before a slot appears is drawn from these bounds, and the time shown from the
	 * MinShow/MaxShow pair.
	 */
	private int duckLineMinTime = 50;
	private int duckLineMaxTime = 500;
	private int duckLineMinShow = 30;
	private int duckLineMaxShow = 90;
	private int duckWaveLine = 5;
	private int[] duckWaveLineX = new int[duckWaveLine];
	private int[] duckWaveLineTime = new int[duckWaveLine];
	private int[] duckWaveLineGone = new int[duckWaveLine];
	private int[] duckWaveLineImageNumber = new int[duckWaveLine];
	private int duckWaveLineY = 165;
	private int duckWaveLineMinTime = 50;
	private int duckWaveLineMaxTime = 400;
	private int duckWaveLineMinShow = 30;
	private int duckWaveLineMaxShow = 90;
	private int duckGunLine = 5;
	private int[] duckGunLineX = new int[duckGunLine];
	private int[] duckGunLineTime = new int[duckGunLine];
	private int[] duckGunLineGone = new int[duckGunLine];
	private int[] duckGunLineImageNumber = new int[duckGunLine];
	private int duckGunLineY = 196;
	private int duckGunLineMinTime = 50;
	private int duckGunLineMaxTime = 500;
	private int duckGunLineMinShow = 30;
	private int duckGunLineMaxShow = 90;
	private FontRenderer f;		// Font.
	private SoundManager s;	// Sound manager.
	/**
	 * Wall-clock start of the round in milliseconds; pauses and hit bonuses push it later so the
	 * elapsed time shrinks.
	 */
	private long gameStartTime = 0;
	private long pauseStartTime = 0;
	/**
	 * Round length in seconds; timer holds the elapsed seconds, and the HUD shows the difference.
	 */
	private long timeLimit = 100;
	private long timer = 0;
	public boolean gameOver = false;
	private boolean mirrorControls = false;
	private HighScores highScores;
	public boolean showingHighScores = false;
	public boolean resetHighScoreDbPending = false;
	private Command menuCommand;
	private Command pauseCommand;
	private Command resumeCommand;
	/**
	 * Lines of the current message after wrapping, drawn from messageScroll downward.
	 */
	private Vector messageLines = new Vector();	// Vector containing 'message' text lines.
	public boolean showingMessage = false;
	private int messageScroll = 0;
	/**
	 * Set by drawMessage once the last line fits on the panel; keyPressed stops scrolling down
	 * while it is true.
	 */
	private boolean messageAtEnd = false;
	private Image upImage;
	private Image downImage;
	private boolean soundEnabled = true;

	// Constructor
	public DuckHuntCanvas(DuckHunt midlet)
	{
		// Images must be loaded first: the size calculations below read their widths and heights.
		loadImages();
		menuCommand = new Command("Menu", Command.SCREEN, 0);
		pauseCommand = new Command("Pause", Command.SCREEN, 0);
		resumeCommand = new Command("Resume", Command.SCREEN, 0);
		setCommandListener(this);
		addCommand(menuCommand);
		addCommand(pauseCommand);
		f = new FontRenderer("/duckhunt/fonts/freon_outline");
		this.midlet = midlet;
		s = new SoundManager(5);
		paused = false;
		
		w = getWidth();
		h = getHeight();
		// Places the treeline so its bottom edge lines up with the bottom of the sky image; grass
		// starts right below the sky.
		treelineY=skyImage.getHeight() - treelineImage.getHeight();
		grassY=skyImage.getHeight();
		sightBasePosX = (w - sightImage.getWidth()) / 2;
		sightBasePosY = (h - sightImage.getHeight()) / 2;
		sightW = sightImage.getWidth();
		int cumulativeGrassHeight = 0;
		// Stacks the four grass layers downward from the bottom of the sky, each at a random
		// horizontal phase in (-w, 0].
		for(int i=0;i<4;i++)
		{
			grassX[i]=-nextRandom(w);
			grassLayerY[i]=grassY+cumulativeGrassHeight;
			cumulativeGrassHeight+=grassImages[i].getHeight();
		}
	}
	
	// Load the graphics
	private void loadImages()
	{
		// A failure here is only printed, so any image that failed to load stays null.
		try
		{  
			skyImage = loadImage("/duckhunt/sky.png");
			treelineImage = loadImage("/duckhunt/treeline.png");
			for(int i=0;i<4;i++)
				grassImages[i] = loadImage("/duckhunt/grass/grass" + i + ".png");
			for(int i=0;i<4;i++)
				duckFlyImages[i] = loadImage("/duckhunt/duck_fly/duck"+i+".png");
			for(int i=0;i<4;i++)
				duckJumpImages[i] = loadImage("/duckhunt/duck_jump/"+i+".png");
			for(int i=0;i<4;i++)
				duckWaveImages[i] = loadImage("/duckhunt/duck_wave/"+i+".png");
			for(int i=0;i<4;i++)
				duckGunImages[i] = loadImage("/duckhunt/duck_gun/"+i+".png");
			for(int i=0;i<5;i++)
				duckWalkImages[i] = loadImage("/duckhunt/duck_walk/"+i+".png");
			sightImage = loadImage("/duckhunt/sight.png");
			sightOnTargetImage = loadImage("/duckhunt/sight_ontarget.png");
			shellImage = loadImage("/duckhunt/shell.png");
			gunImage = loadImage("/duckhunt/gun/gun.png");
			gunFireImage = loadImage("/duckhunt/gun/gun_fire.png");
			gunLeftImage = loadImage("/duckhunt/gun/gun_l0.png");
			gunLeftFireImage = loadImage("/duckhunt/gun/gun_l0_fire.png");
			gunLeftStepImage = loadImage("/duckhunt/gun/gun_l1.png");
			gunLeftStepFireImage = loadImage("/duckhunt/gun/gun_l1_fire.png");
			gunRightImage = loadImage("/duckhunt/gun/gun_r0.png");
			gunRightFireImage = loadImage("/duckhunt/gun/gun_r0_fire.png");
			gunRightStepImage = loadImage("/duckhunt/gun/gun_r1.png");
			gunRightStepFireImage = loadImage("/duckhunt/gun/gun_r1_fire.png");
			gunReloadImage = loadImage("/duckhunt/gun/gun_reload.png");
			reloadImage = loadImage("/duckhunt/reload.png");
			shotImage = loadImage("/duckhunt/shot.png");
			upImage = loadImage("/up.png");
			downImage = loadImage("/down.png");
		}
	    catch (Exception e)
		{
	      e.printStackTrace();
	    }
	}
	
	// Enable/disable sound.
	public final void setSoundEnabled(int which) { this.soundEnabled = (which==0); }
	
	// Load image from path.
	private static Image loadImage(String path)
	{
		Image img=null;
		try
		{
			// On failure the path is printed and null is returned, so callers get null rather than
			// an exception.
			img=Image.createImage(path);
	    } catch (Exception e) { System.out.println("Unable to load image: " + path); }
	    return img;
	}
	
	// Sets the difficulty.
	public final void setDifficulty(int difficulty)
	{
		// difficulty must be 0 to 2 to index the tables; this starts a fresh round but does not
		// start the game thread.
		this.difficulty = difficulty;
		difficultyReloadingTime = reloadingTimes[this.difficulty];
		difficultyWalkingSpeed = walkingSpeed[this.difficulty];
		difficultyMaxAmmo = maxAmmo[this.difficulty];
		System.out.println("Difficulty: " + difficulty);
		newGame();
	}
	
	// Show high scores.
	public final void showHighScores(HighScores highScores)
	{
		showingHighScores = true;
		showingMessage = false;
		this.highScores = highScores;
		// The panel image is loaded only when needed, and clearPanel releases it, which keeps it
		// out of memory during play.
		System.gc();
		if (panelImage == null)
			panelImage = loadImage("/duckhunt/panel.png");
		removeCommand(pauseCommand);
		removeCommand(resumeCommand);
	}
	
	// Show message.
	public final void showMessage(String msg)
	{
		showingMessage = true;
		showingHighScores = false;
		messageScroll = 0;
		System.gc();
		if (panelImage == null)
			panelImage = loadImage("/duckhunt/panel.png");
		removeCommand(pauseCommand);
		removeCommand(resumeCommand);
		// The wrap width leaves 12 pixels on each side, matching the x margin drawMessage uses.
		messageLines = f.wrapText(msg, panelImage.getWidth()-24);
	}
	
	// New game.
	private void newGame() 
	{
		paused = false;
		moveDirection=0;
		score = 0;
		gameTime=0;
		onTarget=false;
		// A new round starts with a full magazine for the current difficulty.
		ammo = difficultyMaxAmmo;
		reloadingTime = 0;
		attempts = 0;
		kills = 0;
		triggerPressed = false;
		gunFlash = 0;
		sightOffsetX = 0;
		sightOffsetY = 0;
		gameStartTime = System.currentTimeMillis();
		pauseStartTime = 0;
		timer = 0;
		gameOver = false;
		showingHighScores = false;
		showingMessage = false;
		resetHighScoreDbPending = false;
		// Gives the flying duck a random lead-in of 1000 to 1999 pixels off the left edge, about
		// 500 to 1000 ticks at 2 pixels per tick.
		duckX = -1000-nextRandom(1000);
		for(int i=0;i<duckLine;i++)
		{
			// Slots get x from -w/2 up to 3w/2; those outside -30 to w are neither drawn nor
			// reachable by the sight, which thins out the row.
			duckLineX[i]=-(w>>1)+nextRandom(w*2);
			// nextRandom takes the absolute remainder, so a negative bound of 50-500 still yields
			// 0 to 449, and the slot waits 50 to 499 ticks before rising.
			duckLineTime[i]=-duckLineMinTime-nextRandom(duckLineMinTime-duckLineMaxTime);
			duckLineImageNumber[i]=0;
			// Visible time of 30 to 89 ticks; the last 5 of these are the sinking animation.
			duckLineGone[i]=duckLineMinShow+nextRandom(duckLineMaxShow-duckLineMinShow);
		}
		for(int i=0;i<duckWaveLine;i++)
		{
			duckWaveLineX[i]=-(w>>1)+nextRandom(w*2);
			duckWaveLineTime[i]=-duckWaveLineMinTime-nextRandom(duckWaveLineMinTime-duckWaveLineMaxTime);
			duckWaveLineImageNumber[i]=0;
			duckWaveLineGone[i]=duckWaveLineMinShow+nextRandom(duckWaveLineMaxShow-duckWaveLineMinShow);
		}
		for(int i=0;i<duckGunLine;i++)
		{
			duckGunLineX[i]=-(w>>1)+nextRandom(w*2);
			duckGunLineTime[i]=-duckGunLineMinTime-nextRandom(duckGunLineMinTime-duckGunLineMaxTime);
			duckGunLineImageNumber[i]=0;
			duckGunLineGone[i]=duckGunLineMinShow+nextRandom(duckGunLineMaxShow-duckGunLineMinShow);
		}
	}
	
	// Start a new game (creates new thread)
	public final void startGame() {
		newGame();
		addCommand(pauseCommand);
		removeCommand(resumeCommand);
		// Replacing t makes any older loop thread see that it is no longer current and exit after
		// its present frame.
		t=new Thread(this);
		t.start();
	}
	
	// Clear panel image.
	public final void clearPanel()
	{
		panelImage = null;
		System.gc();
	}
	
	// Game loop
	public final void run() {
    	Thread curThread = Thread.currentThread();
	    // stopGame clears t and startGame replaces it, and either one ends this loop.
	    while (curThread == t) {
	    	// wait needs the monitor, and holding it keeps a tick and its repaint together; wait
	    	// releases it while sleeping.
	    	synchronized (this) {
		        try {
		        	if ((paused == false)&&(gameOver==false))
		        	{
			            gameTime++;
			            // Reload counts down in ticks, so at difficulty 1 (35 ticks) it lasts at
			            // least 35 frame periods.
			            if (reloadingTime > 0) {
			            	reloadingTime--;
			            	if (reloadingTime==0)
			            		ammo = difficultyMaxAmmo;
			            }
			            
						// Update background image position 
			            scrollBackground();
			            // Order matters: the sight moves before ducks advance, and checkHits then
			            // sees positions from the same tick.
			            updateGunPosition();
			            updateDucks();
						checkHits();
						// Seconds since the round start. Each hit bonus moves gameStartTime
						// forward, so it lowers this value and adds time.
						timer = (System.currentTimeMillis() - gameStartTime) / 1000;
						if (timer >= timeLimit)
						{
							gameOver=true;
							// The game-over panel is loaded here so drawHud can show the final
							// results.
							panelImage = loadImage("/duckhunt/panel.png");
						}
	        		} else if ((gameOver == true)&&(panelImage == null)&&(showingHighScores==false)&&(showingMessage==false))
	        			panelImage = loadImage("/duckhunt/panel.png");
		            long startTime = System.currentTimeMillis();
		            repaint();
		            serviceRepaints();
		            long endTime = System.currentTimeMillis();
		            // Frame pacing: if drawing took 20 ms of a 50 ms delay, the thread waits the
		            // remaining 30 ms.
		            if (endTime - startTime < AnimationDelay) {
		            	wait(AnimationDelay - (endTime - startTime));
		            }
		        } catch (InterruptedException ie) {
		        }
	    	}			
	    }
	}
	
	// Play sound effect.
	private void playSound(String name)
	{
		try {
			if (this.soundEnabled) {
				// Unknown names play nothing; any failure in the sound manager is printed and
				// ignored.
				if (name.equals("shotgun"))
					s.playSound("/sounds/shotgun.wav", "audio/x-wav");
				else if (name.equals("reload"))
					s.playSound("/sounds/shotgun_reload.wav", "audio/x-wav");
				else if (name.equals("shotgun_quack1"))
					s.playSound("/sounds/shotgun_quack1.wav", "audio/x-wav");
				else if (name.equals("shotgun_quack2"))
					s.playSound("/sounds/shotgun_quack2.wav", "audio/x-wav");
				else if (name.equals("click"))
					s.playSound("/sounds/click.wav", "audio/x-wav");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Pause game.
	private void pauseGame()
	{
		// A game already paused (Pause, then Menu) keeps its first stamp, so the whole stretch is
		// left off the clock.
		if (paused==false)
			pauseStartTime = System.currentTimeMillis();
		paused=true;
		// Forces paint to clear the whole canvas white once before drawing the paused frame.
		backgroundCleared=false;
	}
	
	// Resume game.
	public final void resumeGame()
	{
		paused=false;
		backgroundCleared=false;
		showingHighScores = false;
		showingMessage = false;
		panelImage = null;
		System.gc();
		// Shifting the start by the paused duration keeps the countdown where it stopped.
		gameStartTime += (System.currentTimeMillis() - pauseStartTime);
		removeCommand(resumeCommand);
		addCommand(pauseCommand);
	}
	
	// Stop Game.
	public final void stopGame()
	{
		// Only the reference is cleared; the loop thread exits when it next compares itself with
		// t.
		t=null;
		paused=true;
	}

	// Scroll the background.
	private void scrollBackground()
	{
		// Move background left/right?
		if ((moveDirection == 1)&&(sightOffsetX < -(xRange>>1))) {
			skyX++;
			// Layers are drawn at x and x+w, so jumping back by w when x reaches 0 keeps the
			// picture continuous.
			if (skyX >= 0)
				skyX = -w;
			treelineX+=2;
			if (treelineX >= 0)
				treelineX = -w;
			// With w=240, a grass layer at -2 moving 3 pixels reaches 1 and is reset to -240.
			for(int i=0;i<4;i++)
			{
				grassX[i]+=layerSpeeds[i];
				if (grassX[i] >= 0)
					grassX[i] = -w;
			}
		}
		else if ((moveDirection == 2)&&(sightOffsetX > xRange>>1)) {
			// Mirror of the left case: layers move left and wrap from -w back to 0.
			skyX--;
			if (skyX <= -w)
				skyX = 0;
			treelineX-=2;
			if (treelineX <= -w)
				treelineX = 0;
			for(int i=0;i<4;i++)
			{
				grassX[i]-=layerSpeeds[i];
				if (grassX[i] <= -w)
					grassX[i] = 0;
			}
		}
	}
	
	// Update gun position.
	private void updateGunPosition() {
		// The range test comes before the step, so the offset can end up past xRange by up to one
		// step. Each held tick adds walking speed plus accel/4; at speed 8, ticks 1 to 4 move 8
		// pixels and tick 5 moves 9.
		if (moveDirection == 2)
		{
			if (sightOffsetX < xRange) {
				sightOffsetX += difficultyWalkingSpeed + (accelX>>2);
				accelX ++;
			}
		} else if (moveDirection == 1)
		{
			if (sightOffsetX > -xRange) {
				// Leftward and upward steps subtract the same amount that rightward and downward
				// steps add.
				sightOffsetX -= difficultyWalkingSpeed;
				sightOffsetX -= (accelX>>2);
				accelX ++;
			}
		} else if (moveDirection == 3) {
			if (sightOffsetY > -yRange) {
				sightOffsetY -= difficultyWalkingSpeed;
				sightOffsetY -= (accelY>>2);
				accelY ++;
			}
			
		} else if (moveDirection == 4) {
			if (sightOffsetY < yRange) {
				sightOffsetY += difficultyWalkingSpeed + (accelY>>2);
				accelY ++;
			}
		}
		// With no key held and the delay used up, each offset moves 1 pixel per tick toward zero.
		if ((autoCenter) && (moveDirection == 0)) {
			if ((centerGameTime <= 0) && (sightOffsetX != 0))
				sightOffsetX = sightOffsetX + ((sightOffsetX < 0) ? 1 : -1);
			if ((centerGameTime <= 0) && (sightOffsetY != 0))
				sightOffsetY = sightOffsetY + ((sightOffsetY < 0) ? 1 : -1);
			centerGameTime--;
		}
	}
	
	// Update ducks.
	private void updateDucks() {
		// The flying duck advances 2 pixels per tick, and scrolling shifts it 2 more pixels
		// against the view.
		duckX += duckAccel;
		
		if ((moveDirection == 2)&&(sightOffsetX > xRange>>1)) {
			duckX -= 2;
		}
		else if ((moveDirection == 1)&&(sightOffsetX < -(xRange>>1))) {
			duckX += 2;
		}
		if (duckJumpTime > 0)
			duckJumpTime -= 1;
		// The duck respawns off the left edge after leaving the right side, or when its hit
		// countdown reaches 1 (three ticks after a hit).
		if ((duckX>w)||(duckJumpTime==1)) {
			duckX = -1000-nextRandom(1000);
			duckJumpTime = 0;
		}
		
		// The walking duck follows the same move, scroll and respawn rules as the flying duck,
		// with its own position and countdown.
		duckWalkX += duckWalkAccel;
		
		if ((moveDirection == 2)&&(sightOffsetX > xRange>>1)) {
			duckWalkX -= 2;
		}
		else if ((moveDirection == 1)&&(sightOffsetX < -(xRange>>1))) {
			duckWalkX += 2;
		}
		if (duckWalkJumpTime > 0)
			duckWalkJumpTime -= 1;
		if ((duckWalkX>w)||(duckWalkJumpTime==1)) {
			duckWalkX = -1000-nextRandom(1000);
			duckWalkJumpTime = 0;
		}
		
		for(int i=0;i<duckLine;i++) {
			duckLineTime[i]++;
			// A slot respawns when its hit countdown reaches 1, or when its visible time has
			// passed without a hit; either way it gets a new x, wait and duration.
			if ((duckLineImageNumber[i]==1)||((duckLineTime[i]>duckLineGone[i])&&(duckLineImageNumber[i]<=0)))	{
				duckLineX[i]=-(w>>1)+nextRandom(w*2);
				duckLineTime[i]=-duckLineMinTime-nextRandom(duckLineMinTime-duckLineMaxTime);
				duckLineGone[i]=duckLineMinShow+nextRandom(duckLineMaxShow-duckLineMinShow);
				duckLineImageNumber[i] = 0;
			}
			// Only slots that have appeared (time >= 0) shift with the scroll, so waiting slots
			// keep their spawn x.
			if ((moveDirection == 2)&&(sightOffsetX > xRange>>1)&&(duckLineTime[i]>=0)) {
				duckLineX[i]-=4;
			}
			else if ((moveDirection == 1)&&(sightOffsetX < -(xRange>>1))&&(duckLineTime[i]>=0)) {
				duckLineX[i]+=4;
			}
		}
		// The wave row follows the same cycle as the first row, shifting 6 pixels when scrolling.
		for(int i=0;i<duckWaveLine;i++) {
			duckWaveLineTime[i]++;
			if ((duckWaveLineImageNumber[i]==1)||((duckWaveLineTime[i]>duckWaveLineGone[i])&&(duckWaveLineImageNumber[i]<=0))) {
				duckWaveLineX[i]=-(w>>1)+nextRandom(w*2);
				duckWaveLineTime[i]=-duckWaveLineMinTime-nextRandom(duckWaveLineMinTime-duckWaveLineMaxTime);
				duckWaveLineGone[i]=duckWaveLineMinShow+nextRandom(duckWaveLineMaxShow-duckWaveLineMinShow);
				duckWaveLineImageNumber[i] = 0;
			}
			if ((moveDirection == 2)&&(sightOffsetX > xRange>>1)&&(duckWaveLineTime[i]>=0)) {
				duckWaveLineX[i]-=6;
			}
			else if ((moveDirection == 1)&&(sightOffsetX < -(xRange>>1))&&(duckWaveLineTime[i]>=0)) {
				duckWaveLineX[i]+=6;
			}
		}
		// The gun row follows the same cycle, shifting 8 pixels when scrolling.
		for(int i=0;i<duckGunLine;i++) {
			duckGunLineTime[i]++;
			if ((duckGunLineImageNumber[i]==1)||((duckGunLineTime[i]>duckGunLineGone[i])&&(duckGunLineImageNumber[i]<=0))) {
				duckGunLineX[i]=-(w>>1)+nextRandom(w*2);
				duckGunLineTime[i]=-duckGunLineMinTime-nextRandom(duckGunLineMinTime-duckGunLineMaxTime);
				duckGunLineGone[i]=duckGunLineMinShow+nextRandom(duckGunLineMaxShow-duckGunLineMinShow);
				duckGunLineImageNumber[i] = 0;
			}
			if ((moveDirection == 2)&&(sightOffsetX > xRange>>1)&&(duckGunLineTime[i]>=0)) {
				duckGunLineX[i]-=8;
			}
			else if ((moveDirection == 1)&&(sightOffsetX < -(xRange>>1))&&(duckGunLineTime[i]>=0)) {
				duckGunLineX[i]+=8;
			}
		}
	}
	
	// Check if target is onTarget, and if so, any kills.
	private void checkHits() {
		onTarget=false;
		int duckHeight,duckWidth;
		// Hits are tested at the centre pixel of the sight image, not at its corner.
		int sightXPos = sightBasePosX+sightOffsetX+(sightImage.getWidth() >> 1);
		int sightYPos = sightBasePosY + sightOffsetY + (sightImage.getHeight() >>1);
		duckWidth = 30;
		duckHeight = 25;
		// The flying duck is a 30x25 box at (duckX, duckY). It is ignored while its hit countdown
		// runs, so one duck cannot be hit twice.
		if ((duckJumpTime == 0)&&(sightXPos >= duckX) && (sightXPos <= duckX+duckWidth) && (sightYPos >= duckY) && (sightYPos <= duckY+duckHeight)) {
			onTarget=true;
			if (duckJumpTime > 0)
				duckJumpTime -= 1;
			if ((triggerPressed)&&(canFire()))	// Load new duck on hit.
			{					
				duckJumpTime = 5;
				// Clearing the trigger here means one shot can kill at most one duck, and the
				// checks that follow see no trigger.
				triggerPressed = false;
				// Scores depend on difficulty: at difficulty 1 a flying duck gives 666 points and
				// adds 30 seconds.
				score += (500+(difficulty*166));
				gameStartTime += (20000+(difficulty *10000));
				playSound("shotgun_quack1");
				kills++;
			}
		}
		
		for(int i=0;i<duckGunLine;i++) {
			// The hit countdown is reduced before the live test, so a hit slot stays unhittable
			// until updateDucks respawns it.
			if (duckGunLineImageNumber[i] > 0)
				duckGunLineImageNumber[i] -= 1;
			if ((duckGunLineTime[i]>0)&&(duckGunLineImageNumber[i]==0)) {
				duckWidth = 47;
				duckHeight = 50;
				if ((sightXPos >= duckGunLineX[i]) && (sightXPos <= duckGunLineX[i]+duckWidth) && (sightYPos >= duckGunLineY) && (sightYPos <= duckGunLineY+duckHeight)) {
					onTarget=true;
					// Ducks in their last 5 ticks, while sinking, cannot be shot. A gun-row hit
					// gives 133 points at difficulty 1.
					if ((triggerPressed)&&(canFire())&&(duckGunLineGone[i]-duckGunLineTime[i]>5)) {
						duckGunLineImageNumber[i] = 5;
						triggerPressed = false;
						score+=100+(difficulty*33);
						playSound("shotgun_quack2");
						kills++;
					}
				}
			}
		}
		
		for(int i=0;i<duckWaveLine;i++) {
			if (duckWaveLineImageNumber[i] > 0)
				duckWaveLineImageNumber[i] -= 1;
			if ((duckWaveLineTime[i]>0)&&(duckWaveLineImageNumber[i]==0)) {
				duckWidth = 46;
				duckHeight = 40;
				if ((sightXPos >= duckWaveLineX[i]) && (sightXPos <= duckWaveLineX[i]+duckWidth) && (sightYPos >= duckWaveLineY) && (sightYPos <= duckWaveLineY+duckHeight)) {
					onTarget=true;
					// A wave-row duck is a 46x40 box; a hit gives 266 points at difficulty 1.
					if ((triggerPressed)&&(canFire())&&(duckWaveLineGone[i]-duckWaveLineTime[i]>5)) {
						duckWaveLineImageNumber[i] = 5;
						triggerPressed = false;
						score+=200+(difficulty*66);
						playSound("shotgun_quack1");
						kills++;
					}
				}
			}
		}
		
		// The walking duck is a 50x37 box. At 1333 points plus 30 seconds at difficulty 1, it is
		// worth the most.
		if ((duckWalkJumpTime == 0)&&(sightXPos >= duckWalkX) && (sightXPos <= duckWalkX+50) && (sightYPos >= duckWalkY) && (sightYPos <= duckWalkY+37)) {
			onTarget=true;
			if (duckWalkJumpTime > 0)
				duckWalkJumpTime -= 1;
			if ((triggerPressed)&&(canFire())) {
				duckWalkJumpTime = 5;
				triggerPressed = false;
				score += (1000+(difficulty*333));
				gameStartTime += (20000+(difficulty *10000));
				playSound("shotgun_quack1");
				kills++;
			}
		}
		
		for(int i=0;i<duckLine;i++) {
			if (duckLineImageNumber[i] > 0)
				duckLineImageNumber[i] -= 1;
			if ((duckLineTime[i]>0)&&(duckLineImageNumber[i]==0)) {
				duckWidth = 30;
				duckHeight = 34;
				if ((sightXPos >= duckLineX[i]) && (sightXPos <= duckLineX[i]+duckWidth) && (sightYPos >= duckLineY) && (sightYPos <= duckLineY+duckHeight)) {
					onTarget=true;
					// A first-row duck is a 30x34 box; a hit gives 400 points at difficulty 1.
					if ((triggerPressed)&&(canFire())&&(duckLineGone[i]-duckLineTime[i]>5)) {
						duckLineImageNumber[i] = 5;
						triggerPressed = false;
						score += (300+(difficulty*100));
						playSound("shotgun_quack2");
						kills++;
					}
				}
			}
		}
		if (gunFlash > 0) gunFlash--;
		// A shot that hit nothing is dropped at the end of the tick; it still counts as an attempt
		// from keyPressed.
		triggerPressed = false;
    }
	
	// Are we allowed to fire?
	private static boolean canFire()
	{
		return true;
	}
	
	// Paint function
	public final void paint(Graphics g) {
		// The full white clear happens only on the first paint after a pause, show or hide; normal
		// frames rely on the sky covering the top.
		if (backgroundCleared==false)
		{
			g.setColor(0xffffff);
			g.fillRect(0,0,w,h);
			backgroundCleared=true;
		}
		// Draw moving background.
		g.drawImage(skyImage, skyX, 0, Graphics.TOP|Graphics.LEFT);
		// Each scrolling layer is drawn twice, one screen width apart, so the wrap seam is never
		// visible.
		g.drawImage(skyImage, skyX+w, 0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(treelineImage, treelineX, treelineY, Graphics.TOP|Graphics.LEFT);
		g.drawImage(treelineImage, treelineX+w, treelineY, Graphics.TOP|Graphics.LEFT);
		for(int i=0;i<4;i++)
		{
			// Grass layers whose top starts below the canvas are skipped.
			if (grassLayerY[i] < h)
			{
				g.drawImage(grassImages[i], grassX[i], grassLayerY[i], Graphics.TOP|Graphics.LEFT);
				g.drawImage(grassImages[i], grassX[i]+w, grassLayerY[i], Graphics.TOP|Graphics.LEFT);
			}
		}
		// Panel views return early, so they appear over the scenery with no ducks, sight, gun or
		// HUD.
		if (showingHighScores)
		{
			drawHighScores(g);
			return;
		}
		if (showingMessage)
		{
			drawMessage(g);
			return;
		}
		
		drawDucks(g);

		// The sight is drawn after the ducks so it stays on top; checkHits chooses between its two
		// images.
		g.drawImage((onTarget) ? sightOnTargetImage : sightImage, sightBasePosX+sightOffsetX, sightBasePosY+sightOffsetY, Graphics.TOP|Graphics.LEFT);
		if (gameOver==false)
			drawGun(g);
		drawHud(g);
	}
	
	// Draw HUD
	private void drawHud(Graphics g) {
		
		if (gameOver==false)
		{
			if (paused) {
				f.drawString(g, "Paused!", (w - f.stringWidth("Paused!")) >> 1, (h - f.fontHeight) >> 1);
			}			
			// One shell icon per round left, stacked 6 pixels apart below the score.
			for(int i=0;i<ammo;i++){
				g.drawImage(shellImage, 5, 20+(6*i), Graphics.TOP|Graphics.LEFT);
			}
			f.drawString(g, "Score:" + score, 5, 5);
			f.drawString(g, "Time:" + (timeLimit-timer), 190, 5);
			// The reload prompt shows only while the gun is empty and the game is running.
			if ((ammo == 0)&&(paused==false)) {
				g.drawImage(reloadImage, (w-reloadImage.getWidth()) >> 1, (h-reloadImage.getHeight()) >> 1, Graphics.TOP|Graphics.LEFT);
			}
		}
		if ((gameOver==true)&&(panelImage!=null))
		{
			int panelX=(w-panelImage.getWidth()) >> 1;
			int panelY=(h-panelImage.getHeight()) >> 1;
			g.drawImage(panelImage, panelX, panelY, Graphics.TOP|Graphics.LEFT);
			int w2 = panelImage.getWidth() / 2 - f.stringWidth("GAME OVER") /2;
			int h2 = panelY + 10;
			f.drawString(g, "GAME OVER", panelX + w2, h2);
			h2+=f.fontHeight*2;
			h2 += 20;
			String txt = "Score: " + score;
			w2 = panelX+((panelImage.getWidth() - f.stringWidth(txt)) / 2);
			f.drawString(g, txt, w2, h2);
			h2 += f.fontHeight *2;
			int accuracy = 0;
			if (attempts > 0)
				accuracy = ((kills * 10000 / attempts) / 100);
			txt = "Accuracy: " + accuracy + "%";
			w2 = panelX + ((panelImage.getWidth() - f.stringWidth(txt)) / 2);
			f.drawString(g, txt, w2, h2);
			h2 += f.fontHeight *2;
			
			String rank = "Duck Lover!";
			// Rank bands: below 40, 40 to 59, 60 to 79 and 80 to 99 each get their own title, and
			// 100 or more gives the remaining one.
			if (accuracy < 40)
				rank = "Birdwatcher!";
			else if (accuracy < 60)
				rank = "Nothing Special!";
			else if (accuracy < 80)
				rank = "Sharp Shooter!";
			else if (accuracy < 100)
				rank = "Duck Destroyer!!";
			txt="Ranking";
			w2 = panelX+((panelImage.getWidth() - f.stringWidth(txt)) / 2);
			f.drawString(g, txt, w2, h2);
			h2 += (f.fontHeight+1);
			w2 = panelX+((panelImage.getWidth() - f.stringWidth(rank)) / 2);
			f.drawString(g, rank, w2, h2);
		}
	}
	
	// Draw ducks.
	private void drawDucks(Graphics g)
	{
		// Ducks further left than -40 are off screen and are not drawn.
		if (duckX > -40)
		{
			Image dImg;
			int dX, dY;
							
			// Countdown values 4 to 2 show a still frame plus the shot mark at the sight; value 1
			// never reaches paint because updateDucks respawns the duck first.
			if (duckJumpTime > 0 && duckJumpTime < 5)
			{
				g.drawImage(duckFlyImages[0], duckX, duckY, Graphics.TOP|Graphics.LEFT);
				dImg = shotImage;
				dX = sightBasePosX+sightOffsetX+((sightImage.getWidth() - shotImage.getWidth()) >> 1);
				dY = sightBasePosY+sightOffsetY+((sightImage.getHeight() - shotImage.getHeight()) >> 1);
			} else {
				// Flying frames cycle once per tick over four images; the walking duck uses five.
				int frameNumber = gameTime % 4;
				dImg = duckFlyImages[frameNumber];
				dX = duckX;
				dY = duckY;
			}
			g.drawImage(dImg, dX, dY, Graphics.TOP|Graphics.LEFT);
		}
		
		if (duckWalkX > -40)
		{
			Image dImg;
			int dX, dY;
							
			if (duckWalkJumpTime > 0 && duckWalkJumpTime < 5)
			{
				g.drawImage(duckWalkImages[0], duckWalkX, duckWalkY, Graphics.TOP|Graphics.LEFT);
				dImg = shotImage;
				dX = sightBasePosX+sightOffsetX+((sightImage.getWidth() - shotImage.getWidth()) >> 1);
				dY = sightBasePosY+sightOffsetY+((sightImage.getHeight() - shotImage.getHeight()) >> 1);
			} else {
				int frameNumber = gameTime % 5;
				dImg = duckWalkImages[frameNumber];
				dX = duckWalkX;
				dY = duckWalkY;
			}
			g.drawImage(dImg, dX, dY, Graphics.TOP|Graphics.LEFT);
		}
		
		for(int i=0;i<duckLine;i++) {
			if ((duckLineX[i] > -30)&&(duckLineX[i] < w)) {
				// Sinking phase: the image is pushed down 6 pixels per tick inside a clip of the
				// duck's box, for example 12 pixels with 2 ticks gone, so it seems to drop behind
				// the grass.
				if ((duckLineTime[i]>0)&&(duckLineGone[i]-duckLineTime[i]<=5))
				{
					int frame = (duckLineTime[i]%8)>>1;
					int yOffset = 5-(duckLineGone[i]-duckLineTime[i]);
					yOffset*=6;
					g.setClip(duckLineX[i], duckLineY, 30, 34);
					g.drawImage(duckJumpImages[frame], duckLineX[i], duckLineY+yOffset, Graphics.TOP|Graphics.LEFT);
					// The clip is restored to the whole canvas so later drawing is not cut.
					g.setClip(0, 0, w, h);
				} else if (duckLineTime[i]>0)
				{
					// Countdown 4 to 1 after a hit shows a still frame with the shot mark at the
					// sight position.
					if ((duckLineImageNumber[i]>0)&&(duckLineImageNumber[i]<5))
					{
						g.drawImage(duckJumpImages[0], duckLineX[i], duckLineY, Graphics.TOP|Graphics.LEFT);
						g.drawImage(shotImage, sightBasePosX+sightOffsetX+((sightImage.getWidth() - shotImage.getWidth()) >> 1), sightBasePosY+sightOffsetY+((sightImage.getHeight() - shotImage.getHeight()) >> 1), Graphics.TOP|Graphics.LEFT);
					} else
					{
						// (time % 8) >> 1 gives frames 0 to 3, each held for 2 ticks.
						int frameNumber=(duckLineTime[i]%8)>>1;
						g.drawImage(duckJumpImages[frameNumber], duckLineX[i], duckLineY, Graphics.TOP|Graphics.LEFT);
					}
				} else if (duckLineTime[i]>-5)
				{
					int frame = (Math.abs(duckLineTime[i])%8)>>1;
					int yOffset = 6*Math.abs(duckLineTime[i]);
					g.setClip(duckLineX[i], duckLineY, 30, 34);
					g.drawImage(duckJumpImages[frame], duckLineX[i], duckLineY+yOffset, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, 0, w, h);
				}
			}
		}
		for(int i=0;i<duckWaveLine;i++) {
			if ((duckWaveLineX[i] > -46)&&(duckWaveLineX[i] < w)) {
				// The wave row uses the same phases with an 8-pixel step and a 46x40 clip box.
				if ((duckWaveLineTime[i]>0)&&(duckWaveLineGone[i]-duckWaveLineTime[i]<=5))
				{
					int frame = (duckWaveLineTime[i]%8)>>1;
					int yOffset = 5-(duckWaveLineGone[i]-duckWaveLineTime[i]);
					yOffset*=8;
					g.setClip(duckWaveLineX[i], duckWaveLineY, 46, 40);
					g.drawImage(duckWaveImages[frame], duckWaveLineX[i], duckWaveLineY+yOffset, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, 0, w, h);
				} else if (duckWaveLineTime[i]>0)
				{
					if ((duckWaveLineImageNumber[i]>0)&&(duckWaveLineImageNumber[i]<5))
					{
						g.drawImage(duckWaveImages[0], duckWaveLineX[i], duckWaveLineY, Graphics.TOP|Graphics.LEFT);
						g.drawImage(shotImage, sightBasePosX+sightOffsetX+((sightImage.getWidth() - shotImage.getWidth()) >> 1), sightBasePosY+sightOffsetY+((sightImage.getHeight() - shotImage.getHeight()) >> 1), Graphics.TOP|Graphics.LEFT);
					} else
					{
						int frameNumber=(duckWaveLineTime[i]%8)>>1;
						g.drawImage(duckWaveImages[frameNumber], duckWaveLineX[i], duckWaveLineY, Graphics.TOP|Graphics.LEFT);
					}
				} else if (duckWaveLineTime[i]>-5)
				{
					int frame = (Math.abs(duckWaveLineTime[i])%8)>>1;
					int yOffset = 8*Math.abs(duckWaveLineTime[i]);
					g.setClip(duckWaveLineX[i], duckWaveLineY, 46, 40);
					g.drawImage(duckWaveImages[frame], duckWaveLineX[i], duckWaveLineY+yOffset, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, 0, w, h);
				}
			}
		}
		for(int i=0;i<duckGunLine;i++) {
			if ((duckGunLineX[i] > -47)&&(duckGunLineX[i] < w)) {
				// The gun row uses a 10-pixel step and a 47x50 clip box.
				if ((duckGunLineTime[i]>0)&&(duckGunLineGone[i]-duckGunLineTime[i]<=5))
				{
					int frame = (duckGunLineTime[i]%8)>>1;
					int yOffset = 5-(duckGunLineGone[i]-duckGunLineTime[i]);
					yOffset*=10;
					g.setClip(duckGunLineX[i], duckGunLineY, 47, 50);
					g.drawImage(duckGunImages[frame], duckGunLineX[i], duckGunLineY+yOffset, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, 0, w, h);
				} else if (duckGunLineTime[i]>0)
				{
					if ((duckGunLineImageNumber[i]>0)&&(duckGunLineImageNumber[i]<5))
					{
						g.drawImage(duckGunImages[0], duckGunLineX[i], duckGunLineY, Graphics.TOP|Graphics.LEFT);
						g.drawImage(shotImage, sightBasePosX+sightOffsetX+((sightImage.getWidth() - shotImage.getWidth()) >> 1), sightBasePosY+sightOffsetY+((sightImage.getHeight() - shotImage.getHeight()) >> 1), Graphics.TOP|Graphics.LEFT);
					} else
					{
						// While idle, gun-row frames change every 4 ticks ((time % 16) >> 2)
						// rather than every 2.
						int frameNumber=(duckGunLineTime[i]%16)>>2;
						g.drawImage(duckGunImages[frameNumber], duckGunLineX[i], duckGunLineY, Graphics.TOP|Graphics.LEFT);
					}
				} else if (duckGunLineTime[i]>-5)
				{
					int frame = (Math.abs(duckGunLineTime[i])%8)>>1;
					int yOffset = 10*Math.abs(duckGunLineTime[i]);
					g.setClip(duckGunLineX[i], duckGunLineY, 47, 50);
					g.drawImage(duckGunImages[frame], duckGunLineX[i], duckGunLineY+yOffset, Graphics.TOP|Graphics.LEFT);
					g.setClip(0, 0, w, h);
				}
			}
		}
	}
	
	// Draw gun.
	private void drawGun(Graphics g)
	{
		// The gun follows half of the vertical sight offset and sits gunOffsetY pixels low; the
		// clamp below keeps its bottom from rising above the screen edge.
		int yOffset = (h-gunImage.getHeight())+gunOffsetY+(sightOffsetY>>1);
		// Example with h=320, gun height 100 and sightOffsetY -60: 220+15-30 = 205, whose bottom
		// at 305 is above 320, so it is set to 220.
		if (yOffset+gunImage.getHeight() < h)
			yOffset = h-gunImage.getHeight();
			
		// The reload image replaces every other pose until reloadingTime runs out.
		if (reloadingTime > 0) {
			g.drawImage(gunReloadImage,(w-gunReloadImage.getWidth()) >>1,h-gunReloadImage.getHeight(), Graphics.TOP|Graphics.LEFT);
		} else {
			// The pose follows sightOffsetX: beyond 40 pixels the stepping image is used, from 11
			// to 40 the turned image, and otherwise the centred gun.
			if (sightOffsetX < -(xRange>>1)) {
				// Left max.
				if (gunFlash != 0) {
					g.drawImage(gunLeftStepFireImage,(w-gunLeftStepFireImage.getWidth()) >>1,yOffset+gunFlash, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(gunLeftStepImage,(w-gunLeftStepImage.getWidth()) >>1,yOffset, Graphics.TOP|Graphics.LEFT);	
				}
			} else if (sightOffsetX < -10) {
				// Left less than max
				if (gunFlash != 0) {
					g.drawImage(gunLeftFireImage,(w-gunLeftFireImage.getWidth()) >>1,yOffset+gunFlash, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(gunLeftImage,(w-gunLeftImage.getWidth()) >>1,yOffset, Graphics.TOP|Graphics.LEFT);	
				}
			} else if (sightOffsetX > xRange>>1) {
				// Right max
				if (gunFlash != 0) {
					g.drawImage(gunRightStepFireImage,(w-gunRightStepFireImage.getWidth()) >>1,yOffset+gunFlash, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(gunRightStepImage,(w-gunRightStepImage.getWidth()) >>1,yOffset, Graphics.TOP|Graphics.LEFT);	
				}
			} else if (sightOffsetX > 10) {
				// Right less than max
				if (gunFlash != 0) {
					g.drawImage(gunRightFireImage,(w-gunRightFireImage.getWidth()) >>1,yOffset+gunFlash, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(gunRightImage,(w-gunRightImage.getWidth()) >>1,yOffset, Graphics.TOP|Graphics.LEFT);	
				}
			} else {
				// Normal gun
				if (gunFlash != 0) {
					g.drawImage(gunFireImage,(w-gunFireImage.getWidth()) >>1,yOffset+gunFlash, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawImage(gunImage,(w-gunImage.getWidth()) >>1,yOffset, Graphics.TOP|Graphics.LEFT);
				}
			}
		}
	}
	
	// Draw high scores.
	private void drawHighScores(Graphics g)
	{
		// Needs panelImage and highScores, both set by showHighScores before showingHighScores is
		// true.
		int panelX=(w-panelImage.getWidth()) >> 1;
		int panelY=(h-panelImage.getHeight()) >> 1;
		g.drawImage(panelImage, panelX, panelY, Graphics.TOP|Graphics.LEFT);
		int w2 = panelImage.getWidth() / 2 - f.stringWidth("High Scores") /2;
		int h2 = panelY + 10;
		f.drawString(g, "High Scores", panelX + w2, h2);
		h2+=f.fontHeight+(f.fontHeight>>1);
		// Five rows are drawn, each a name and score line followed by a rank line with half a line
		// of spacing.
		for(int i=0;i<5;i++) {
			int accuracy = highScores.getAccuracy(i);
			String rank = "Duck Lover!";
			if (accuracy < 40)
				rank = "Birdwatcher!";
			else if (accuracy < 60)
				rank = "Nothing Special!";
			else if (accuracy < 80)
				rank = "Sharp Shooter!";
			else if (accuracy < 100)
				rank = "Duck Destroyer!!";
			f.drawString(g, (i+1) + ".", panelX+25+10, h2);
			f.drawString(g, highScores.getName(i), panelX+25+20, h2);
			f.drawString(g, " " + highScores.getScore(i), panelX+25+65, h2);
			h2+=f.fontHeight;
			f.drawString(g, rank, panelX+25+20, h2);
			h2+=f.fontHeight;
			h2+=(f.fontHeight>>1);
		}
	}
	
	// Draw message.
	private void drawMessage(Graphics g)
	{
		int panelX=(w-panelImage.getWidth()) >> 1;
		int panelY=(h-panelImage.getHeight()) >> 1;
		g.drawImage(panelImage, panelX, panelY, Graphics.TOP|Graphics.LEFT);
		int h2 = panelY + 12;
		int w2 = panelX + 12;
		// Lines are drawn from the scroll position until the next one would reach the bottom
		// margin, which leaves room for the arrows.
		for(int i=messageScroll;i<messageLines.size();i++)
		{
			if (h2 >= panelY + panelImage.getHeight() - (f.fontHeight) - 18)
			{
				// Too big!
				messageAtEnd=false;
				break;
			}
			String line = (String)messageLines.elementAt(i);
			f.drawString(g, line, w2, h2);
			// messageAtEnd becomes true only when the final line has actually been drawn.
			if (i == messageLines.size() - 1)
				messageAtEnd = true;
			h2 += (f.fontHeight+1);			
		}
		// The up arrow shows when lines above are hidden, and the down arrow when more lines
		// remain below.
		if (messageScroll > 0)
			g.drawImage(upImage, (w>>1)-2, panelY + panelImage.getHeight() - 10, Graphics.TOP|Graphics.LEFT);
		if (!messageAtEnd)
			g.drawImage(downImage, (w>>1)-2, panelY + panelImage.getHeight() - 6, Graphics.TOP|Graphics.LEFT);
	}
	
	// Game action of a key. Not every phone gives the 2, 4, 6, 8 and 5 keys a game action, so they
	// are read here as the instructions describe them.
	private int keyAction(int keyCode)
	{
		switch (keyCode) {
			case KEY_NUM2: return UP;
			case KEY_NUM4: return LEFT;
			case KEY_NUM6: return RIGHT;
			case KEY_NUM8: return DOWN;
			case KEY_NUM5: return FIRE;
		}
		// All other keys fall back to the platform's own mapping.
		return getGameAction(keyCode);
	}
	
	// Key pressed
    public final void keyPressed(int keyCode) {
		int gameAction = keyAction(keyCode);
		// While a message is shown, only up and down do anything: they scroll by one line, and
		// scrolling down stops once the last line is visible.
		if (showingMessage)
		{
			if (gameAction == Canvas.DOWN) {
				if (!messageAtEnd)
					messageScroll++;		
				repaint();
			} else if (gameAction == Canvas.UP) {
				if (messageScroll > 0)
					messageScroll--;
				repaint();
			}
			return;
		}
		else if ((gameOver==true)||(showingHighScores==true)) {
			if (midlet != null)
				midlet.updateAfterGame(this);
			return;
		}	
		
		if (paused == false)
		{
			if ((gameOver==false))
			{
				if (gameAction == Canvas.LEFT) {
					moveDirection=1;
				}
				else if (gameAction == Canvas.RIGHT) {
					moveDirection=2;
				}
				else if (((mirrorControls==false)&&(gameAction== Canvas.UP)) ||((mirrorControls==true)&&(gameAction== Canvas.DOWN))) {
					moveDirection=3;
				}
				else if (((mirrorControls==false)&&(gameAction== Canvas.DOWN)) ||((mirrorControls==true)&&(gameAction== Canvas.UP))) {
					moveDirection=4;
				}
				else if ((gameAction == Canvas.FIRE)&&(ammo>0)&&(reloadingTime==0)) {
					triggerPressed=true;
					playSound("shotgun");
					attempts++;
					gunFlash = 4;
					ammo--;
				}
				else if ((gameAction == Canvas.FIRE)&&(ammo==0)&&(reloadingTime==0)) {
					// Empty gun, make clicking noise.
					playSound("click");
				}
				else if ((keyCode == Canvas.KEY_NUM1)&&(reloadingTime==0)) {
					if (ammo < difficultyMaxAmmo) {
						reloadingTime = difficultyReloadingTime;
						if (soundEnabled)
							playSound("reload");
					}
				}
			}
		}
	}
	
	// Key released.
	public final void keyReleased(int keyCode) {
		if ((paused == false)&&(gameOver==false))
		{
			int gameAction = keyAction(keyCode);
			// Releasing any direction key stops all movement, even if another direction key is
			// still held.
			if (gameAction == Canvas.LEFT) {
				moveDirection=0;
				accelX = 0;
			} else if (gameAction == Canvas.RIGHT) {
				moveDirection=0;
				accelX = 0;
			} else if (((mirrorControls==false)&&(gameAction== Canvas.UP)) ||((mirrorControls==true)&&(gameAction== Canvas.DOWN)) ) {
				moveDirection=0;
				accelY = 0;
			} else if (((mirrorControls==false)&&(gameAction== Canvas.DOWN)) ||((mirrorControls==true)&&(gameAction== Canvas.UP)) ) {
				moveDirection=0;
				accelY = 0;
			} else {
				// Keys other than directions return here, so they do not restart the auto-centre
				// delay.
				return;
			}
		    // Restarts the delay that auto-centring waits for after each direction key is
		    // released.
		    centerGameTime = autoCenterDelay;
		}
	}
	
	// Command action
	public final void commandAction(Command c, Displayable d) {
		// The menu command hands control to the midlet and leaves Resume in place of Pause. The
		// pause itself comes through hideNotify if the canvas is hidden.
		if (c == menuCommand) {
			if (midlet != null) {
				removeCommand(pauseCommand);
				addCommand(resumeCommand);
				midlet.updateAfterGame(this);
			}
		} else if (c == pauseCommand) {
			pauseGame();
			removeCommand(pauseCommand);
			addCommand(resumeCommand);
		}
		else if (c == resumeCommand) {
			resumeGame();
			removeCommand(resumeCommand);
			addCommand(pauseCommand);
		}
	}
	
	// Get accuracy
	public final int getAccuracy()
	{
		if (attempts == 0)
			return 0;
		// Same rounded-down percent as the game-over panel, and 0 when no shots were fired.
		return ((kills * 10000 / attempts) / 100);
	}
	
	// showNotify
	public final void showNotify()
	{
		// The next paint starts with a full white clear.
		backgroundCleared=false;
	}
	
	// hideNotify (pause the game when system menu appears)
	public final void hideNotify()
	{
		// Pausing on hide also stamps pauseStartTime, unless the game is paused already, so the
		// resume maths excludes the time spent hidden.
		pauseGame();
		// Makes the canvas clear fully when it is shown again.
		backgroundCleared=false;
	}
	
	// Next (positive) random number.
	private int nextRandom(int max)
	{
		// Absolute value of the remainder, so the result lies from 0 to |max|-1 for either sign of
		// max; a max of 0 throws ArithmeticException.
		return Math.abs(r.nextInt()%max);
	}
}
