/*
 * Runs a rotated, full-screen MIDP game shell. A background thread started by the constructor
 * advances the splash screens and, during play, draws through the subclass and calls tick.
 * Meanwhile paint draws whichever screen screenState selects, and keyPressed moves between states.
 * Every screen is drawn into a landscape off-screen image whose size swaps the canvas width and
 * height, then copied to the canvas rotated 90 degrees. The event thread and the loop thread share
 * fields such as screenState, inMenu, paused, hidden and frameFlag. Text comes from a language
 * file picked at start-up, and subclasses supply game drawing, timing, sounds and saving through
 * the abstract methods.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Subclasses must implement the abstract hooks. Menu indices 0 to 4 equal the states they open, so
 * a menu choice is stored directly as the next screenState.
 */
public abstract class GameScreen extends GameCanvas implements
		Runnable {

	/**
	 * These hold the canvas getWidth and getHeight. The buffers are created with the two swapped,
	 * so screenHeight serves as the horizontal extent and screenWidth as the vertical extent when
	 * drawing into them.
	 */
	int screenWidth;
	int screenHeight;
	/**
	 * This static array is filled by loadStrings with 23 UTF strings in file order, and screens
	 * index it directly, for example 4 for the heading of the volume screen and 3 for the
	 * best-score label.
	 */
	protected static final String strings[] = new String[23];
	private static String langFiles[] = {
			"/lan/lang.en", "/lan/lang.de", 
			"/lan/lang.es", "/lan/lang.pt", 
			"/lan/lang.fr", "/lan/lang.it"  
	};
	/**
	 * Maps a row on the language screen to an index in langFiles; only the first langCount entries
	 * are filled and the rest stay -1.
	 */
	private int langOrder[] ={-1,-1,-1,-1,-1,-1};
	private int langCount = 0;
	private Image volIcon0, volIcon1;
	Image backBuffer;
	private Image overlayBuffer;
	Image footerImage;
	Graphics canvasGraphics, backGraphics;
	private Graphics overlayGraphics;

	public ScoreStore gameData;
	Vector items;
	Player musicPlayer = null;
	Player effectPlayer = null;
	Timer timer;
	TimerTask timerTask;

	int selected = 1;


	/**
	 * Row spacing in pixels. It is 28 on the language screen, which is only reachable before the
	 * menu is first painted, and 22 once paint has drawn the menu.
	 */
	private int gap = 28;
	int timerDelay;

	/**
	 * The run loop draws a game frame only while this is above zero and sets it back to zero after
	 * each frame; it is volatile because the loop thread reads it.
	 */
	volatile int frameFlag;
	int lengthAtHit;
	int lengthAfterHit;
	int score;
	int bestScore;
	/**
	 * Chooses what paint draws and how keys are handled. It is volatile because the event thread
	 * writes it while the run thread reads it. Values used: 0 play, 1 and 3 scrolling text, 2
	 * volume, 4 finish, 5 blank, 8 and 10 splash images, 9 menu, 11 language choice, 12 idle.
	 */
	volatile int screenState;
	/**
	 * Ranges from 0 to 5, and players receive volumeLevel * 20, so their level runs from 0 to 100.
	 */
	int volumeLevel = 5;
	private int space = 0;
	int accentColor = 0xFF6F0F;

	private boolean soundEnabled = true;
	boolean paused = false;
	volatile boolean inMenu;
	boolean hidden;
	boolean gameOver;
	/**
	 * Cleared only by finishGame, which ends the run loop.
	 */
	private volatile boolean running = true;
	public Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	VolumeControl musicVolume;
	VolumeControl effectVolume;
	private int langIndex;
	/**
	 * These are results of the last drawWrappedText call. drawScrollArrows and the scrolling keys
	 * read them, and scrollOffset counts the lines scrolled past the top.
	 */
	private String[] textLines;
	private int lineCount;
	private int scrollOffset;
	private int visibleLines;

	public GameScreen() {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);

		canvasGraphics = getGraphics();
		// Both buffers are landscape, height by width, and are later drawn with TRANS_ROT90 so
		// they cover the portrait canvas.
		backBuffer = Image.createImage(getHeight(), getWidth());
		overlayBuffer = Image.createImage(getHeight(), getWidth());
		overlayGraphics = overlayBuffer.getGraphics();
		backGraphics = backBuffer.getGraphics();
		gameData = new ScoreStore();
		items = new Vector();
		try {
			// A failing subclass load is swallowed so the screen still starts.
			loadData();
		} catch (Exception e) {

		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		// This must run before the start state is chosen, because langCount decides whether the
		// language screen is shown.
		detectLanguages();
		if (langCount == 1) {
			screenState = 8;
		} else {
			screenState = 11;
		}
		try {
			

				volIcon0 = Image.createImage("/vol0.png");
				volIcon1 = Image.createImage("/vol1.png");
				
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			loadSounds();
		} catch (Exception e) {

		}
		selected = 0;
		// The thread starts last so the loop sees every field set above.
		Thread thread = new Thread(this);
		thread.start();
	}

	// Method to load text strings from language file
	private void loadStrings(String fileName) {
		// Open input stream for the language file
		InputStream inputStream = this.getClass().getResourceAsStream(fileName);
		// A missing file yields a null stream, so the first read throws and is caught. On any
		// error, the slots read so far hold the new text and the rest keep their previous text,
		// because the array is static.
		try {
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			// Load strings from the file into the strings array
			for (int i = 0; i < strings.length; i++) {
				strings[i] = dataInputStream.readUTF();
				
			}

			return;
		} catch (Exception e) {
			return;
		} finally {
			try {
				// If the stream is null, this close throws and is caught as well.
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}


	// Method to detect available languages based on the existence of language
	// files
	private void detectLanguages() {
		// Each file is probed by reading one byte. getResourceAsStream returns null for a missing
		// resource, so read throws and the file is skipped. Example: if only the English and
		// French files exist, langOrder becomes {0, 4, -1, -1, -1, -1} and langCount becomes 2.
		for (int i = 0; i < langFiles.length; i++) {
			try {
				// Try to open input stream for each language file
				InputStream inputStream = this.getClass().getResourceAsStream(langFiles[i]);
				inputStream.read(); // Read one byte to ensure the file exists

				// If the file exists, remember it and increment the languageCount
				langOrder[langCount++] = i;
				inputStream.close();
			} catch (Exception e) {
				// If the file does not exist or is inaccessible, skip it
			}
		}
		// The first file's strings load before any choice is made, so the language screen's prompt
		// has text.
		loadStrings(langFiles[0]);
	}

	/**
	 * Breaks body into lines at spaces and at '&' forced breaks. As a side effect it stores
	 * textLines, lineCount and visibleLines, then draws only the window that starts scrollOffset
	 * lines down.
	 */
	public final void drawWrappedText(Graphics g, String body, Font f, int xPos,
			int yPos, int padding, int color, int align) {

		// This is the width available per line, measured along the buffer's horizontal axis.
		int textWidth = screenHeight - padding;

		// Estimate the number of lines needed
		int inLen = body.length();
		int sz = f.stringWidth(body);
		// Initial line capacity: three times the number of full widths the text spans, but at
		// least 5. Example: text 600 px wide with textWidth 210 gives 3 * (600 / 210) = 6 slots.
		int est = 3 * (sz / textWidth);
		if (est < 5) {
			est = 5;
		}
		String lines[] = new String[est];
		int count = 0;

		int lineStart = 0;
		int idx = 0;
		int next = 0;

		boolean forceCut = false;

		// Holds the position of the next '&', or inLen when none remains, so that it can no longer
		// trigger a cut.
		int forcedBreak = body.indexOf('&');
		if (-1 == forcedBreak) {
			forcedBreak = inLen;
		}

		do {
			// Start at the beginning of the current line and look for
			// the place to put in a line break.
			// There are four cases to consider.

			// Case 1. You're out of letters.
			idx = body.indexOf(' ', idx + 1);
			if (-1 == idx) {
				idx = inLen;
			} else {
				// Go forward one more level.
				next = body.indexOf(' ', idx + 1);
				if (-1 == next) {
					next = inLen;
				}
				// If a '&' line break comes sooner than that, stop there.
				int nextForced;
				if (forcedBreak != inLen && (nextForced = body.indexOf('&', idx + 1)) < next) {
					next = nextForced;
				}
			}

			// Check to see if we need to do a forced cut.
			if (forcedBreak <= idx) {
				forceCut = true;
				idx = forcedBreak;
				forcedBreak = body.indexOf('&', forcedBreak + 1);
				if (-1 == forcedBreak) {
					forcedBreak = inLen;
				}
			}

			// Check whether the text up to the next break candidate is too
			// wide, in hope that the complete phrase will fit (rather than
			// just the word candidate). The current word end is then used
			// as the cut point.
			if (forceCut == true
					|| textWidth < f.substringWidth(body, lineStart, next - lineStart)) {
				forceCut = false;
				// Add this rendered/broken line.
				if (textWidth < f.substringWidth(body, lineStart, idx - lineStart)) {
					// Case 2, it's too long, so CUT THINGS SHORT
					do {
						idx--;
						// Make sure there's room for the "-" at the end.
					} while (textWidth - 10 < f.substringWidth(body, lineStart, idx
							- lineStart));
					lines[count] = body.substring(lineStart, idx) + "-";
					// Stepping back means idx++ below starts the next line at the first character
					// not printed, rather than skipping it.
					idx--;
				} else {
					// Case 3, cut does not need adjusting.
					lines[count] = body.substring(lineStart, idx);
				}

				// Set up for loop.
				count++;
				// When every slot is used, the array doubles, for example from 6 to 12, keeping
				// the existing lines.
				if (count >= est) {
					// Ran out of room for lines, so double the line array.
					String[] oldLines = new String[est];
					System.arraycopy(lines, 0, oldLines, 0, est);
					est = est << 1;
					lines = new String[est];
					System.arraycopy(oldLines, 0, lines, 0, oldLines.length);
				}

				// Case 4. Move the cursors forward.
				idx++;
				lineStart = idx;

			}

		} while (idx < inLen);

		// Trim the line array to the lines actually used
		String usedLines[] = new String[count];
		System.arraycopy(lines, 0, usedLines, 0, count);
		this.textLines = usedLines;
		this.lineCount = textLines.length;
		// Example: with screenWidth 320, yPos 80 and a 15 px font, this gives (320 - 80 - 50) / 15
		// = 12 visible lines.
		this.visibleLines = (this.screenWidth - yPos - 50)
				/ f.getHeight();

		// Shifts the block up by one line height plus the 1 px gap that drawTextLines adds per
		// line, for each line scrolled.
		int scrollPixels = this.scrollOffset * (f.getHeight() + 1);
		g.setFont(f);
		g.setColor(0xffffff);
		drawTextLines(g, yPos, this.screenWidth - 50, f, this.textLines, xPos,
				yPos - scrollPixels, align);

	}

	/**
	 * Steps y by the font height plus 1 for every line, drawn or not, and returns the y just below
	 * the last line.
	 */
	private static int drawTextLines(Graphics g, int ruleTop, int ruleBottom,
			Font font, String[] lines, int xPos, int y, int align) {
		int h = font.getHeight() + 1;

		g.setFont(font);

		for (int i = 0; i < lines.length; i++) {
			// Only lines with top y in [ruleTop, ruleBottom) are drawn, so scrolled-off lines above yPos
			// stay hidden.
			if (ruleTop <= y && y < ruleBottom) {
				g.drawString("" + lines[i], xPos, y, align);
			}

			y += h;
		}

		return y;
	}

	/**
	 * Only scrollOffset, lineCount and visibleLines decide which arrows appear. Both images are
	 * loaded on each call, and any exception skips the remaining drawing.
	 */
	private void drawScrollArrows(Graphics g, int arrowX, int currentTop,
			int currentBottom, int maxLine) {
		try {

			if (this.scrollOffset > 0) {
				Image upArrow = Image.createImage("/up.png");
				g.drawImage(upArrow, screenHeight / 2, 50, Graphics.HCENTER | Graphics.BOTTOM);

			}
			// The down arrow shows only while lines remain below the last visible one.
			if (this.scrollOffset < this.lineCount - this.visibleLines) {
				Image downArrow = Image.createImage("/down.png");
				g.drawImage(downArrow, screenHeight / 2, screenWidth, Graphics.HCENTER | Graphics.BOTTOM);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * With sound disabled, this stops any playing music instead of starting it, so the volume must
	 * be raised above 0 before music plays again.
	 */
	public final void startMusic() {
		try {
			if (!soundEnabled) {
				// If sound is not enabled, stop music playback and return
				if (musicPlayer != null) {
					musicPlayer.stop();
				}
				return;
			}

			if (musicPlayer == null) {

				return;
			}

			musicPlayer.start();

		} catch (MediaException e) {

			e.printStackTrace();

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Mirrors startMusic for the effects player, including stopping it while sound is disabled.
	 */
	public final void startEffects() {
		try {
			if (!soundEnabled) {
				// If sound is not enabled, stop effects playback and return
				if (effectPlayer != null) {
					effectPlayer.stop();
				}
				return;
			}

			if (effectPlayer == null) {

				return;
			}

			effectPlayer.start();

		} catch (MediaException e) {
			System.out.println("************2**************"+e);
			e.printStackTrace();

			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This also resets pendingAction to 0, even when there is no player.
	 */
	public final void stopMusic() {
		try {
			if (musicPlayer != null) {
				// If music player is not null, stop music playback

				musicPlayer.stop();

			}
		} catch (MediaException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pendingAction = 0;

	}

	public final void stopEffects() {
		try {
			if (effectPlayer != null) {
				// If effects player is not null, stop effects playback

				effectPlayer.stop();
			}
		} catch (MediaException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pendingAction = 0;

	}

	public abstract void onReset();

	public abstract void stopTimer();

	public abstract void loadData();
	int pendingAction;

	/**
	 * Most cases fill the landscape back buffer and copy it rotated. State 4 ends the game, states
	 * 5 and 12 draw nothing, and state 0 hands drawing to drawScreen.
	 */
	public void paint(Graphics g) {
		switch (screenState) {

		case 4:
			finishGame();
			break;
		case 5:
			return;
		case 0:
			drawScreen(g);
			return;
		case 2:
			// The volume screen uses its own overlay buffer, cleared to black across the whole
			// landscape area.
			overlayGraphics.setClip(0, 0, screenHeight, screenWidth);
			overlayGraphics.setColor(0);
			overlayGraphics.fillRect(0, 0, screenHeight, screenWidth);

			try {

				overlayGraphics.setColor(0);

				overlayGraphics
						.setFont(this.normalFont);
				overlayGraphics.setColor(accentColor);
				overlayGraphics.drawString(strings[4], screenHeight / 2, 20,
						Graphics.HCENTER | Graphics.TOP);
				Image vol = Image.createImage("/vol.png");

				overlayGraphics.drawImage(vol, screenHeight / 2
						- volIcon0.getWidth() / 2, screenWidth / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				overlayGraphics.drawImage(volIcon0, screenHeight / 2
						+ volIcon0.getWidth() / 3, screenWidth / 2,
						Graphics.HCENTER | Graphics.VCENTER);
				// The clip reveals the second icon 16 px per volume step over the first, so level
				// 3 shows a strip 48 px wide.
				overlayGraphics.setClip(screenHeight / 2 - volIcon0.getWidth()
						/ 5, screenWidth / 2 - 25, 16 * volumeLevel, 55);
				overlayGraphics.drawImage(volIcon1, screenHeight / 2
						+ volIcon0.getWidth() / 3, screenWidth / 2, Graphics.HCENTER | Graphics.VCENTER);
				// Asking for another paint keeps this screen redrawing for as long as it is shown.
				this.repaint();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The overlay is drawn rotated 90 degrees onto the screen.
			g.drawRegion(overlayBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 8:
			backGraphics.setColor(255, 255, 255);
			backGraphics.fillRect(0, 0, screenHeight, screenWidth);
			try {
				Image splash = Image.createImage("/logo.png");
				backGraphics.drawImage(splash, screenHeight / 2, screenWidth / 2, Graphics.HCENTER | Graphics.VCENTER);
			} catch (Exception e) {
				e.printStackTrace();
			}
			g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 10:
			backGraphics.setColor(255, 255, 255);
			backGraphics.fillRect(0, 0, screenHeight, screenWidth);
			try {
				Image splash = Image.createImage("/splash.png");
				backGraphics.drawImage(splash, 0, 0, 0);
				Image splash1 = Image.createImage("/splash1.png");
				backGraphics.drawImage(splash1, 0,
						screenWidth - footerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
			pendingAction = 0;
			break;
		case 1:
			backGraphics.setColor(0, 0, 0);
			backGraphics.fillRect(0, 0, screenHeight, screenWidth);
			backGraphics.setFont(this.smallFont);

			backGraphics.setColor(0);
			// The help text wraps with 30 px padding, starting a quarter of the way down the
			// buffer.
			this.drawWrappedText(backGraphics, strings[10],
					this.smallFont, screenHeight / 2, screenWidth / 4, 30,
					0xffffff, Graphics.HCENTER | Graphics.BASELINE);
			drawScrollArrows(backGraphics, screenHeight - 100, this.visibleLines
					* this.scrollOffset, this.visibleLines * this.scrollOffset
					+ this.visibleLines - 1, this.lineCount);
			backGraphics.setColor(accentColor);

			backGraphics.drawString(strings[1], screenHeight / 2, 16,
					Graphics.HCENTER | Graphics.TOP);

			g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		case 11:
			try {
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, screenHeight, screenWidth);
				// These names follow the order of langFiles, so strs[langOrder[i]] labels each
				// detected file correctly.
				String strs[] = {"English", "Deutsch","Español", "português","Français", "Italiano"};
				backGraphics.setFont(smallFont);

				backGraphics.setColor(0xab845c);

				this.drawWrappedText(backGraphics, strings[15],

				normalFont, screenHeight / 2, screenWidth / 12, 0, 0xffffff,
						Graphics.HCENTER | Graphics.TOP);
				backGraphics.setColor(0xffffff);
				for (int i = 0; i < langCount; i++) {
					// The row at langIndex is filled red and the others amber.
					if(i==langIndex)
					backGraphics.setColor(0xfc0a0a);
					else backGraphics.setColor(0xffb414);
					backGraphics.fillRect(screenHeight / 4, (screenWidth / 4)+(i*gap), (screenHeight / 2), gap-5);
					backGraphics.setColor(0x000000);
					backGraphics.drawString(strs[langOrder[i]], screenHeight / 2, (screenWidth / 4)+(i*gap),
							Graphics.HCENTER | Graphics.TOP);
					
				}
			} catch (Exception e) {}
			g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
			// This keeps the language screen redrawing while the user moves between rows.
			this.repaint();
			break;
		case 3:
			try {
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, screenHeight, screenWidth);
				backGraphics.setFont(this.normalFont);
				backGraphics.setColor(accentColor);
				backGraphics.drawString(strings[5], screenHeight / 2,
						screenWidth / 24, Graphics.HCENTER | Graphics.TOP);
				backGraphics.setFont(this.smallFont);
				this.drawWrappedText(backGraphics, strings[11],
						this.smallFont, getHeight() / 2 + 5, getWidth() / 4 + 7,
						50, 0xffffff, Graphics.HCENTER | Graphics.BASELINE);
				drawScrollArrows(backGraphics, screenHeight - 100,
						this.visibleLines * this.scrollOffset,
						this.visibleLines * this.scrollOffset
								+ this.visibleLines - 1, this.lineCount);
				g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0,
						Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {

				e.printStackTrace();
				System.out.println("EXCEPTION IN DRAWabout");
			}
			return;
			
		case 9:
			try {
				backGraphics.setColor(0);
				backGraphics.fillRect(0, 0, screenHeight, screenWidth);
				
				// Entries follow the order of the states they open: 0 starts play, 1 and 3 open
				// the scrolling text screens, 2 opens the volume screen, and 4 ends the game.
				String s[] = {strings[0], strings[1], strings[4], strings[5], strings[6]};
				menuCount = s.length;
				Image splash = Image.createImage("/splash.png");
				backGraphics.drawImage(splash, screenHeight / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_SMALL);
				
				backGraphics.setFont(f);

				menuPadding = 150;
				
				gap = 22;
				for (int i = 0; i < s.length; i++) {
					backGraphics.setColor(0xffffff);
					backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
							Font.SIZE_MEDIUM));
							
							
					backGraphics.drawString(s[i], screenHeight / 2, menuPadding+(gap*i),
							Graphics.HCENTER | Graphics.TOP);
				}
				backGraphics.setColor(0x00ffff);
				backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				
				// The selected entry is drawn again over itself in cyan to highlight it.
				backGraphics.drawString(s[selected], screenHeight / 2,
						menuPadding+(gap*selected), Graphics.HCENTER | Graphics.TOP);
				backGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				backGraphics.setColor(0xffff00);
				// The best score goes in slot 6, leaving slot 5 empty below the five entries.
				backGraphics.drawString(strings[3]+" : "+bestScore, screenHeight / 2,
						menuPadding+(gap*6), Graphics.HCENTER | Graphics.TOP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			g.drawRegion(backBuffer, 0, 0, screenHeight, screenWidth, Sprite.TRANS_ROT90, 0, 0,
					Graphics.TOP | Graphics.LEFT);

			// The menu sets pendingAction to 1, while the stop methods, hideNotify and state
			// changes reset it to 0.
			if (pendingAction == 0) {
				pendingAction = 1;

			}
			break;
			
		case 12:

			break;
		}
	}

	private int menuCount = 0;
	private int menuPadding = 140;

	abstract void startTimer();

	/**
	 * Draws strings[7] centred, with strings[13] at the bottom left and strings[12] at the bottom
	 * right, then copies the buffer rotated.
	 */
	public final void drawPauseScreen(Graphics g) {
		try {

			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, screenHeight, screenWidth);
			backGraphics
					.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			backGraphics.setColor(0xffffff);
			backGraphics.setColor(255, 255, 255);
			backGraphics.drawString(strings[7], screenHeight / 2,
					screenWidth / 2 - normalFont.getHeight() / 2,
					Graphics.HCENTER | Graphics.TOP);
			backGraphics.drawString(strings[12], screenHeight,
					screenWidth, Graphics.RIGHT | Graphics.BOTTOM);
			backGraphics.drawString(strings[13], 0, screenWidth,
					Graphics.LEFT | Graphics.BOTTOM);

		} catch (Exception e) {
			e.printStackTrace();
		}

		g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws strings[8] centred in the accent colour on black.
	 */
	public final void drawResumePrompt(Graphics g) {
		try {

			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, screenHeight, screenWidth);
			backGraphics.setColor(accentColor);
			backGraphics.setFont(this.normalFont);
			backGraphics.drawString(strings[8], screenHeight / 2, screenWidth / 2,
					Graphics.HCENTER | Graphics.BASELINE);

		} catch (Exception e) {

		}

		g.drawRegion(backBuffer, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	abstract void loadSounds();

	abstract void saveProgress();

	abstract void drawScreen(Graphics g);

	/**
	 * running is cleared only if saveProgress returns normally, but onFinish runs either way.
	 */
	private void finishGame() {

		try {
			saveProgress();
			running = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
		onFinish();

	}

	abstract void onFinish();

	// Called when the canvas is hidden. Pauses the game and, during play,
	// stops sounds and saves progress.
	public void hideNotify() {
		try {

			// The timer stops on every hide. Only during play does it also stop sounds, save
			// progress and set hidden, which routes the next key to the resume branch of
			// keyPressed.
			stopTimer();
			if (screenState == 0) {
				inMenu = true;
				hidden = true;
				stopMusic();
				stopEffects();
				saveProgress();
			}
			pendingAction = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Method to handle key presses: language selection, pausing and
	// resuming the game, and navigation through the menu screens.
	public void keyPressed(int keyCode) {
		// A key is matched either by its game action or by the raw digit or character code, so
		// both kinds of device work.
		int gameAction = getGameAction(keyCode);

		try {
			if (screenState == 11) {	
				if (gameAction==Canvas.LEFT || keyCode=='4') {

					System.out.println("count:::"+langIndex);
					// Example: with langCount 3, index 2 is above 1 and wraps to 0; otherwise the
					// index steps up by one.
					if (langIndex > (langCount-2)) {
						langIndex=0;
					}else{
						langIndex++;
					}
					// Strings are reloaded on every move, so the prompt redraws in the highlighted
					// language.
					loadStrings(langFiles[langOrder[langIndex]]);				}
				if (gameAction==Canvas.RIGHT|| keyCode=='6') {
					langIndex--;
					if (langIndex < 0) {
						langIndex = (langCount-1);
					}
					loadStrings(langFiles[langOrder[langIndex]]);
				}
				if (gameAction==Canvas.FIRE|| keyCode=='5'|| keyCode== 'g') {	
					loadStrings(langFiles[langOrder[langIndex]]);
					// Moving to state 8 lets the run loop continue through the splash screens to
					// the menu.
					screenState = 8;
				}
				this.repaint();
			}
			// After a hide, keys are handled only in this branch, which always returns, so the
			// screen switch below is skipped.
			if (hidden == true) {

				if (screenState == 0 && keyCode == '*'
						&& inMenu) {

					startTimer();
					pendingAction = 0;
					inMenu = false;
					paused = false;
					hidden = false;
					if (!gameOver)
						startMusic();
				} else if (keyCode == '#') {
					System.out.println(".....state hide bool...");
					stopTimer();
					finishGame();
				}

				// Sounds are stopped again here only when the game is already over.
				if (!gameOver)
					return;
				stopMusic();
				stopEffects();
				return;
			}


			else {

				// '*' during unpaused play pauses, stops sounds and saves, but only before
				// game over.
				if (!(inMenu == true || paused == true)
						&& screenState == 0 && keyCode == '*') {

					if (!gameOver) {
						paused = true;
						inMenu = true;
						stopMusic();
						stopEffects();
						saveProgress();
						this.repaint();
					}
				} else if (paused == true && keyCode == '*'
						&& screenState == 0) {

					if (!gameOver)
					{
						// Resuming restarts the timer, clears the pause flags, then restarts
						// music.
						startTimer();
						paused = false;
						inMenu = false;
						pendingAction = 0;
						this.repaint();
						startMusic();
					}
				} else if (keyCode == '#' && screenState == 0) {
					if (!gameOver)
					{
						try {
							System.out.println(".....state hide bool1...");
							if (screenState == 0) {
								saveProgress();
								stopTimer();
								
									stopEffects();
								stopMusic();

							}
							pendingAction = 0;
							// '#' during play saves, stops the timer and both players, and returns
							// to the menu.
							screenState = 9;
							this.repaint();

						} catch (Exception e) {
						}
					}
				}
			}
			switch (screenState) {
			case 3:

				if (gameAction == Canvas.FIRE || keyCode == '5' || keyCode=='#' || keyCode == 'g') {
					System.out.println(".....state about...");
					screenState = 9;
					pendingAction = 0;
					this.repaint();
				}
				if (gameAction == Canvas.RIGHT || keyCode == '6') {

					// Scrolling stops at offset 0 going up and at lineCount - visibleLines going
					// down, the same bounds drawScrollArrows uses.
					if (this.visibleLines * this.scrollOffset > 0) {

						this.scrollOffset--;

					}

				} else if (gameAction == Canvas.LEFT || keyCode == '4') {

					if (this.scrollOffset < this.lineCount - this.visibleLines) {

						this.scrollOffset++;

					}

				}
				this.repaint();
				break;
			case 1:

				if (gameAction == Canvas.FIRE || keyCode == '5' || keyCode=='#' || keyCode == 'g') {
					System.out.println(".....state help...");
					screenState = 9;
					pendingAction = 0;
					this.repaint();
				}
				if (gameAction == Canvas.RIGHT || keyCode == '6') {

					if (this.visibleLines * this.scrollOffset > 0) {

						this.scrollOffset--;

					}

				} else if (gameAction == Canvas.LEFT || keyCode == '4') {

					if (this.scrollOffset < this.lineCount - this.visibleLines) {

						this.scrollOffset++;

					}

				}
				this.repaint();
				break;
			case 2:

				if (gameAction == Canvas.FIRE || keyCode == '#' || keyCode=='5' || keyCode == 'g') {
					System.out.println(".....state sound...");

					screenState = 9;
					pendingAction = 0;
					this.repaint();

				}
				// UP lowers the volume one step. Reaching 0 disables sound, so startMusic and
				// startEffects then stop their players instead of starting them.
				if (gameAction == Canvas.UP || keyCode == '2') {

					if (volumeLevel > 0) {
						volumeLevel--;

						if (musicPlayer != null) {
							musicVolume.setLevel(volumeLevel * 20);

						}
						if (effectPlayer != null) {
							effectVolume.setLevel(volumeLevel * 20);

						}

					}
					if (volumeLevel == 0) {

						soundEnabled = false;

					}
					screenState = 2;

					pendingAction = 0;
					this.repaint();

				} else if (gameAction == Canvas.DOWN || keyCode == '8') {
					// Any step up re-enables sound, up to level 5.
					if (volumeLevel < 5) {

						soundEnabled = true;

						volumeLevel++;
						if (musicPlayer != null) {

							musicVolume.setLevel(volumeLevel * 20);
						}
						if (effectPlayer != null) {

							effectVolume.setLevel(volumeLevel * 20);

						}

					}
					screenState = 2;

					this.repaint();

				}
				this.repaint();
				break;
			case 5:

				if (gameAction == Canvas.FIRE || keyCode == '5' || keyCode == '#' || keyCode == 'g') {
					System.out.println(".....state hscore...");
					screenState = 9;
					pendingAction = 0;
					this.repaint();
				}
				break;
			case 9:

				if (gameAction == Canvas.LEFT || keyCode == '4') {
					// With menuCount 5, moving forward from index 4 wraps to 0, and moving back
					// from 0 wraps to 4.
					if (selected > menuCount - 2)
						selected = 0;
					else
						selected++;

					this.repaint();
				}

				if (gameAction == Canvas.RIGHT || keyCode == '6') {
					selected--;
					if (selected < 0)
						selected = menuCount - 1;
					this.repaint();
				}
				if (gameAction == Canvas.FIRE || keyCode == '5' || keyCode == 'g') {
					// The chosen index becomes the state, and scrollOffset is cleared so text
					// screens open at the top.
					scrollOffset = 0;
					screenState = selected;
					if (screenState == 0) {

						if (inMenu == true) {
							inMenu = false;
						}
						// Starting play runs the timer, lets the subclass reset its game through
						// onReset, then starts music.
						startTimer();
						onReset();
						pendingAction = 0;
						screenState = 0;

						startMusic();

					}
				}

				this.repaint();
				break;

			case 0:

				// During play, every key not handled above goes to the subclass.
				handleKey(keyCode);
				break;
			case 8:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	abstract void handleKey(int keyCode);

	/**
	 * Blocks the calling thread for two seconds; an interrupt is only printed.
	 */
	private static void pause(int i) {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ex) {

			ex.printStackTrace();
		}
	}

	// Main loop: advances the splash screens, repaints the menu and
	// draws and updates the game while it is running.
	public void run() {
		// The canvas's own Graphics is used so game frames reach the screen through flushGraphics.
		Graphics g = getGraphics();
		if (langCount == 1) {
			screenState = 8;
		} else {
			screenState = 11;
		}
		// Loops until finishGame clears running, and draws nothing from here while inMenu is set.
		while (running) {
			if (inMenu == false) {
				if (screenState == 8) {
					// States 8 and 10 each show for two seconds, giving the logo, then the splash,
					// then the menu.
					pause(2000);
					screenState = 10;
					this.repaint();
				} else if (screenState == 10) {
					pause(2000);
					screenState = 9;

					this.repaint();
				}

				else if (screenState == 9) {

					this.repaint();
					// Paced: MicroEmulator's event queue throws on an unpaced stream of repaints
					// from this thread, which would end the loop.
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}

				}

				else if (screenState == 12) {

					this.repaint();

				} else if (screenState == 0 && frameFlag > 0) {
					// A frame is drawn and shown only when frameFlag is set, which paces drawing
					// to whatever raises that flag.
					drawScreen(g);
					frameFlag = 0;
					this.flushGraphics();
					// The game advances only while neither paused nor over.
					if (paused == false && !gameOver) {

						tick();

					}

				}
			}
		}

	}

	abstract void tick();

	/**
	 * Key releases reach the subclass only during active, unpaused play.
	 */
	protected void keyReleased(int keyCode) {
		if (screenState == 0 && inMenu == false) {
			handleKeyRelease(keyCode);
		}
	}

	abstract void handleKeyRelease(int keyCode);

	// Repeated key events are ignored.
	protected void keyRepeated(int keyCode) {
	}

}
