/*
 * Runs a snake-and-blocks game drawn into a back buffer that is shown rotated by 90 degrees.
 * tick() moves the snake sideways and scrolls blocks, bonus blocks and coins downward. It also
 * detects head collisions: a coin adds length, and a block or bonus block stops the scroll.
 * drawScreen() paints everything and, during a block or bonus hit, trades one unit of the block's
 * value for one unit of snake length per hitDelay frames. State is shared through the hit flags:
 * tick sets blockHitActive/bonusHitActive with their latches, and drawScreen or updateBonusBlock
 * clears them. The constructor must load the sprites before onReset, which reads their sizes and
 * places the first row; a negative length ends the game and saveProgress stores the best score.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Because the buffer is rotated when shown, screenHeight serves as the buffer's width (the x range
 * the snake crosses) and screenWidth as its height (the direction blocks scroll).
 */
public final class SnakeGame extends GameScreen {
    private EMidlet midlet;
    private Image snakeImage;
    private Image blockImage;
    private Image coinImage;
    private Image scoreImage;
    private Sprite scoreSprite;
    /**
     * Index 0 is the head and is the only segment given a non-empty collision rectangle in
     * onReset; the other three only follow it.
     */
    private Sprite[] snakeSprites = new Sprite[4];
    /**
     * Coin and bonus arrays share this length, so drawScreen and tick can use one index i across
     * all three arrays in the same loop.
     */
    private Sprite[] blockSprites = new Sprite[6];
    private Sprite[] coinSprites = new Sprite[blockSprites.length];
    private Sprite[] bonusBlockSprites = new Sprite[blockSprites.length];
    private Random random;
    private Random colorRandom;
    /**
     * Candidate y positions above the visible area; tick picks one at random for each bonus block
     * it places.
     */
    private int[] spawnYs = {-140, -190, -240, -290, -330, -370};
    /**
     * Values given to the first row while stage is 1, replacing the rolled ones.
     */
    private int[] initialValues = {1, 2, 1, 2, 1, 2};
    /**
     * Current value shown on each block; during a hit the hit block's entry is decremented once
     * per trade, and a value of 0 hides the block.
     */
    private int[] blockValues = {1, 2, 1, 2, 1, 2};
    private int[] bonusValues = {12, 5, 15, 25, 20, 9};
    /**
     * Length added to the snake when the head collects coin i; also drawn above that coin.
     */
    private int[] coinValues = {1, 4, 3, 4, 3, 2};
    /**
     * Each entry times a roll of 1..9 gives scaledValues; for example multiplier 4 with a roll of
     * 9 gives 36.
     */
    private int[] multipliers = {2, 1, 3, 2, 4, 2};
    /**
     * Overwritten by rollValues and sorted ascending by spawnRow from stage 2 on; feeds
     * blockValues and later bonusValues.
     */
    private int[] scaledValues = {2, 1, 3, 2, 4, 2};
    // Which bonus block columns appear, indexed by stage
    private boolean[][] spawnPattern = {
        {false, false, false, false, false, false},
        {true, false, true, false, true, false},
        {false, true, false, true, false, true},
        {true, false, true, false, true, false},
        {false, true, false, true, false, true},
        {true, false, true, false, true, false},
        {false, true, false, true, false, true},
        {true, false, true, false, true, false},
        {false, true, false, true, false, true}
    };
    /**
     * Seven colours: setValueColor picks one per value band, and colorIndex picks the tint used
     * for snake segments and coins.
     */
    private int[] palette = {
        2228199, 1245052, 11796244, 16774953, 16757780, 16740111, 16517642
    };
    /**
     * Can go below zero through hit trades; any negative value ends the game.
     */
    private int snakeLength;
    private int blockCount;
    private int freeWidth;
    private int rowGap;
    private int nextX;
    /**
     * 1 after onReset; tick raises it per new row and wraps 8 back to 2, so later rows use stages
     * 2..7.
     */
    private int stage;
    /**
     * Set to 0 while a block or bonus hit is active so everything stops scrolling, and restored
     * from baseScrollSpeed when the hit ends.
     */
    private int scrollSpeed;
    private int randomIndex;
    private int spawnTick;
    private int randomScale;
    private int leftLimit;
    private int rightLimit;
    private int sideSpeed;
    /**
     * -1 until the first block hit, so the i == hitIndex test in drawScreen matches nothing.
     */
    private int hitBlockIndex;
    private int blockHitTicks;
    private int hitBonusIndex;
    private int bonusHitTicks;
    /**
     * Number of frames that must pass, counted with >, between two unit trades; with 15 a trade
     * happens every 16th frame.
     */
    private int hitDelay;
    private int segmentY;
    private int moveTicks;
    private int moveDelay;
    /**
     * Index of the next trailing segment that advanceSegment repositions; cycles through 1..3 and
     * never selects the head.
     */
    private int segmentIndex;
    /**
     * Divisor of a segment's width that gives its sideways offset from the segment ahead; grown by
     * nextSegment while turning.
     */
    private int segmentSpacing;
    private int baseSpacing;
    private int cornerRadius;
    private int baseScrollSpeed;
    private int spacingStep;
    private int turnCount;
    private int bonusNextX;
    private int swapTemp;
    private int coinNextY;
    private int colorIndex;
    private int colorStep;
    private int labelDivisor;
    private boolean movingLeft;
    private boolean movingRight;
    /**
     * Latches keep a hit from restarting every tick: each is set when its collision starts and
     * cleared only by the matching end-of-hit code or, for coins, when a coin passes below the
     * head.
     */
    private boolean blockHitLatched;
    private boolean coinHitLatched;
    private boolean bonusHitLatched;
    private boolean blockHitActive;
    private boolean bonusHitActive;
    private boolean snakeTurning;
    private boolean leftTurnDone;
    private boolean rightTurnDone;
    
    /**
     * loadImages must run before onReset can be used, because onReset reads sprite sizes; image
     * errors are only printed.
     */
    public SnakeGame(EMidlet midlet) {
        this.midlet = midlet;
        
        random = new Random();
        this.colorRandom = new Random();
        super.frameFlag = 0;
        
        try {
            this.loadImages();
        } catch (Exception e) {
            System.out.println("loading images...................");
        }
    }
    
    /**
     * Builds the looping background player and the one-shot effect player from MIDI resources
     * under /sound/; failures are printed and leave that player's fields unset by this call.
     */
    public final void loadSounds() {
        String soundFile = "bgsound1.mid";
        InputStream stream = this.getClass().getResourceAsStream("/sound/" + soundFile);
        
        try {
            super.musicPlayer = Manager.createPlayer(stream, "audio/midi");
            super.musicPlayer.realize();
            // A loop count of -1 makes the background music repeat without end.
            super.musicPlayer.setLoopCount(-1);
            super.musicVolume = (VolumeControl) super.musicPlayer.getControl("VolumeControl");
            // VolumeControl levels run 0..100, so volumeLevel is scaled by 20; a volumeLevel of 5
            // gives the maximum 100.
            super.musicVolume.setLevel(super.volumeLevel * 20);
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        soundFile = "gameover1.mid";
        stream = this.getClass().getResourceAsStream("/sound/" + soundFile);
        
        try {
            super.effectPlayer = Manager.createPlayer(stream, "audio/midi");
            super.effectPlayer.realize();
            super.effectVolume = (VolumeControl) super.effectPlayer.getControl("VolumeControl");
            super.effectVolume.setLevel(super.volumeLevel * 20);
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Restores every counter and flag to its start value, stacks the snake, places the first block
     * row and the coins, and picks a new snake colour; it is also the restart path from the
     * game-over screen.
     */
    public final void onReset() {
        this.scrollSpeed = 5;
        this.baseScrollSpeed = this.scrollSpeed;
        this.snakeLength = 4;
        // Sideways speed is two more than the start scroll speed: 7 with a scroll speed of 5.
        this.sideSpeed = this.scrollSpeed + 2;
        this.stage = 1;
        this.hitBlockIndex = -1;
        this.hitBonusIndex = -1;
        this.spawnTick = 0;
        // Sideways limits keep the head a quarter sprite width inside each edge of the buffer
        // width; tick stops the move when any segment crosses them.
        this.leftLimit = this.snakeSprites[0].getWidth() / 4;
        this.rightLimit = super.screenHeight - (this.snakeSprites[0].getWidth() + this.snakeSprites[0].getWidth() / 4);
        this.blockHitTicks = 0;
        this.bonusHitTicks = 0;
        this.hitDelay = 15;
        this.labelDivisor = 4;
        this.moveTicks = 0;
        this.moveDelay = 6;
        this.segmentIndex = 1;
        this.segmentSpacing = 3;
        this.baseSpacing = this.segmentSpacing;
        this.spacingStep = 4;
        this.cornerRadius = 15;
        this.colorStep = 5;
        this.turnCount = 0;
        super.lengthAtHit = 0;
        super.lengthAfterHit = 0;
        super.score = 0;
        this.swapTemp = 0;
        this.bonusNextX = 2;
        // The head starts three sprite heights below the buffer's vertical middle, and the loop
        // below stacks each later segment directly beneath the one before.
        this.segmentY = super.screenWidth / 2 + 3 * this.snakeSprites[0].getHeight();
        this.movingLeft = false;
        this.movingRight = false;
        super.gameOver = false;
        super.paused = false;
        this.blockHitLatched = false;
        this.coinHitLatched = false;
        this.bonusHitLatched = false;
        this.blockHitActive = false;
        this.bonusHitActive = false;
        this.snakeTurning = false;
        this.leftTurnDone = false;
        this.rightTurnDone = false;
        this.scoreSprite.setPosition(3, 5);
        
        int i;
        for (i = 0; i < this.snakeSprites.length; ++i) {
            this.snakeSprites[i].setPosition(super.screenHeight / 2 - this.snakeSprites[i].getWidth() / 2, this.segmentY);
            this.segmentY = this.snakeSprites[i].getY() + this.snakeSprites[i].getHeight();
            // Segments other than the head get a zero-size rectangle so only the head's top strip
            // (x 2, y 0, 13 by 4) takes part in collisions.
            if (i != 0) {
                this.snakeSprites[i].defineCollisionRectangle(0, 0, 0, 0);
            } else {
                this.snakeSprites[i].defineCollisionRectangle(2, 0, 13, 4);
            }
        }
        
        for (i = 0; i < this.blockSprites.length; ++i) {
            this.blockSprites[i].setVisible(false);
            // Only a strip starting six pixels above each block's bottom edge counts for
            // collisions, so the head hits a block as it meets the block's lower edge.
            this.blockSprites[i].defineCollisionRectangle(0, this.blockSprites[i].getHeight() - 6, this.blockSprites[i].getWidth(), this.blockSprites[i].getHeight());
        }
        
        for (i = 0; i < this.coinSprites.length; ++i) {
            this.coinSprites[i].setVisible(false);
        }
        
        for (i = 0; i < this.bonusBlockSprites.length; ++i) {
            this.bonusBlockSprites[i].setVisible(false);
            // Bonus blocks use the block image, so the block sprite sizes give them the same
            // collision strip.
            this.bonusBlockSprites[i].defineCollisionRectangle(0, this.blockSprites[i].getHeight() - 6, this.blockSprites[i].getWidth(), this.blockSprites[i].getHeight());
        }
        
        this.blockCount = this.blockSprites.length;
        this.freeWidth = super.screenHeight - this.blockCount * (this.blockSprites[0].getWidth() / 2 + 5);
        this.rowGap = this.freeWidth / (this.blockCount + 16);
        // rowGap is the space left of each block in a row: a sixth of the buffer width minus one
        // block width, for example 240 / 6 - 30 = 10.
        this.rowGap = super.screenHeight / 6 - this.blockSprites[0].getWidth();
        this.nextX = this.rowGap;
        this.spawnRow();
        // Coins start two block heights above the new row, and each next coin is placed three coin
        // heights above the previous one.
        this.coinNextY = this.blockSprites[0].getY() - 2 * this.blockSprites[0].getHeight();
        
        for (i = 0; i < this.coinSprites.length; ++i) {
            this.coinSprites[i].setVisible(true);
            // The x comes from a randomly chosen block column, centred with the coin's width.
            this.coinSprites[i].setPosition(this.blockSprites[this.nextRandom(this.coinSprites.length)].getX() + (this.blockSprites[i].getWidth() / 2 - this.coinSprites[i].getWidth() / 2), this.coinNextY);
            this.coinNextY = this.coinSprites[i].getY() - 3 * this.coinSprites[i].getHeight();
        }
        
        // Rewound so coins recycled in tick start again just above the first row instead of above
        // the last placed coin.
        this.coinNextY = this.blockSprites[0].getY() - 2 * this.blockSprites[0].getHeight();
        // Math.abs of the remainder gives an index 0..6 into the palette.
        this.colorIndex = Math.abs(this.colorRandom.nextInt() % this.palette.length);
    }
    
    /**
     * Creates every sprite from PNG resources; the coin reuses the snake image because drawScreen
     * covers it with a filled circle, and the first exception stops the remaining loads and is
     * only printed.
     */
    private void loadImages() {
        try {
            this.scoreImage = Image.createImage("/scoreImage.png");
            this.snakeImage = Image.createImage("/snakeImage.png");
            this.blockImage = Image.createImage("/block.png");
            this.coinImage = Image.createImage("/snakeImage.png");
            super.footerImage = Image.createImage("/splash1.png");
            this.scoreSprite = new Sprite(this.scoreImage);
            
            int i;
            for (i = 0; i < this.snakeSprites.length; ++i) {
                this.snakeSprites[i] = new Sprite(this.snakeImage);
            }
            
            for (i = 0; i < this.blockSprites.length; ++i) {
                this.blockSprites[i] = new Sprite(this.blockImage);
            }
            
            for (i = 0; i < this.coinSprites.length; ++i) {
                this.coinSprites[i] = new Sprite(this.coinImage);
            }
            
            for (i = 0; i < this.bonusBlockSprites.length; ++i) {
                this.bonusBlockSprites[i] = new Sprite(this.blockImage);
            }
        } catch (Exception e) {
            System.out.println("loading image exception..........");
        }

    }
    
    /**
     * Places one row of blocks above the top edge and sets their values. The row gets stage 1
     * start values or a rolled set, and may include a block equal to the snake length. Coins lying
     * in the row's band are hidden.
     */
    private void spawnRow() {
        this.rollValues();

        int i;
        for (i = 0; i < this.blockSprites.length; ++i) {
            this.blockSprites[i].setVisible(true);
            // Each block starts one and a half heights above the top, so it scrolls in from off
            // screen.
            this.blockSprites[i].setPosition(this.nextX, -(this.blockSprites[i].getHeight() + this.blockSprites[i].getHeight() / 2));
            // The x for block i+1 is (i+2)*rowGap + (i+1)*height; with rowGap 10 and height 30 the
            // blocks sit at 10, 50, 90 and so on.
            this.nextX = (i + 2) * this.rowGap + (i + 1) * this.blockSprites[i].getHeight();
            // Values are copied before the sort below, so the row keeps the rolled order while
            // scaledValues ends up sorted.
            this.blockValues[i] = this.scaledValues[i];
        }
       
        for (i = 0; i < this.blockSprites.length; ++i) {
            if (this.stage > 1) {
                // One bubble-sort pass per i, each shorter by one; after all six passes
                // scaledValues is ascending and its last entry is the largest roll.
                for (int j = 1; j < this.scaledValues.length - i; ++j) {
                    if (this.scaledValues[j - 1] >= this.scaledValues[j]) {
                        this.swapTemp = this.scaledValues[j - 1];
                        this.scaledValues[j - 1] = this.scaledValues[j];
                        this.scaledValues[j] = this.swapTemp;
                    }
                }
            } else {
                this.blockValues[i] = this.initialValues[i];
            }
        }
        
        // From stage 2 on, if the snake's length is not above the largest roll, one random block
        // takes the snake's length as its value; for example length 4 against a largest roll of 27
        // puts a 4 in a random column.
        if (this.snakeLength <= this.scaledValues[this.scaledValues.length - 1] && this.stage > 1) {
            this.blockValues[this.nextRandom(this.blockValues.length)] = this.snakeLength;
            
            for (i = 0; i < this.blockSprites.length; ++i) {
                // Rolled values are at least 1, so a 0 can come only from a snake length of 0
                // copied in above, and that block is hidden.
                if (this.blockValues[i] == 0) {
                    this.blockSprites[i].setVisible(false);
                }
            }
        }
        
        for (i = 0; i < this.blockSprites.length; ++i) {
            for (int j = 0; j < this.coinSprites.length; ++j) {
                // A coin is hidden when its y lies between one and a half block heights above a
                // block's top and that block's bottom, so coins do not overlap the new row.
                if (this.coinSprites[j].getY() >= this.blockSprites[i].getY() - (this.blockSprites[i].getHeight() + this.blockSprites[i].getHeight() / 2) && this.coinSprites[j].getY() <= this.blockSprites[i].getY() + this.blockSprites[i].getHeight()) {
                    this.coinSprites[j].setVisible(false);
                }
            }
        }
       
        // Rewound so the next call lays out the row from the left again.
        this.nextX = this.rowGap;
    }
    
    /**
     * Returns 0..bound-1: the remainder of nextInt lies in -(bound-1)..bound-1 and Math.abs folds
     * it positive; bound must be positive, and the result is also kept in randomIndex.
     */
    private int nextRandom(int bound) {
        this.randomIndex = Math.abs(this.random.nextInt() % bound);
        return this.randomIndex;
    }
    
    /**
     * Refills scaledValues with multipliers[i] times a roll of 1..9; for example multiplier 3 with
     * a roll of 9 gives 27.
     */
    private void rollValues() {
        for (int i = 0; i < this.multipliers.length; ++i) {
            this.randomScale = Math.abs(this.random.nextInt() % 9) + 1;
            this.scaledValues[i] = this.multipliers[i] * this.randomScale;
        }
    }
    
    /**
     * Bonus-block version of the block shrink in drawScreen: while bonusHitActive is set, one unit of
     * bonusValues[index] and of snakeLength is traded every hitDelay ticks, and reaching a
     * negative length ends the game.
     */
    private void updateBonusBlock(int index) {
       
        // drawScreen calls this once per frame and only for the hit bonus block, so bonusHitTicks
        // counts frames.
        if (this.bonusHitActive) {
            ++this.bonusHitTicks;
            if (this.bonusHitTicks > this.hitDelay && this.bonusHitLatched) {
                // If the head's x has left the block's span, the hit ends: the scroll resumes and
                // the score gains the length lost plus one. The trade below still runs in this
                // same step.
                if (this.snakeSprites[0].getX() <= this.bonusBlockSprites[index].getX() || this.snakeSprites[0].getX() >= this.bonusBlockSprites[index].getX() + this.bonusBlockSprites[index].getWidth()) {
                    this.bonusHitLatched = false;
                    super.lengthAfterHit = this.snakeLength;
                    this.bonusHitActive = false;
                    this.scrollSpeed = this.baseScrollSpeed;
                    super.score = super.score + (super.lengthAtHit - super.lengthAfterHit) + 1;
                }
                this.alignSegments();
                --this.bonusValues[index];
                --this.snakeLength;
                this.bonusHitTicks = 0;
            }
            // Once the value is used up the block disappears; for example a hit at length 10 that
            // ends at length 4 adds 6, or one less if the length has gone negative.
            if (this.bonusValues[index] <= 0) {
                super.lengthAfterHit = this.snakeLength;
                this.bonusBlockSprites[index].setVisible(false);
                this.scrollSpeed = this.baseScrollSpeed;
                this.bonusHitActive = false;
                this.bonusHitLatched = false;
                if (this.snakeLength < 0) {
                    super.score = super.score + (super.lengthAtHit - super.lengthAfterHit) - 1;
                } else {
                    super.score += super.lengthAtHit - super.lengthAfterHit;
                }
            }
            // A negative length ends the game; if the hit is still marked active, the length held
            // at the hit is added to the score once more before saving.
            if (this.snakeLength < 0) {
                super.gameOver = true;
                super.stopMusic();
                super.startEffects();
                if (this.bonusHitActive) {
                    super.score += super.lengthAtHit;
                    this.bonusHitActive = false;
                }
                this.saveProgress();
            }
        }
    }
    
    /**
     * Called once per segment from tick's move loop, so moveTicks rises up to four times per tick.
     * When it passes moveDelay, one trailing segment is set directly below its predecessor and
     * offset sideways by width / segmentSpacing, behind the move direction; for example a width of
     * 16 with spacing 3 gives 5 pixels.
     */
    private void advanceSegment() {
        if (this.movingLeft) {
            ++this.moveTicks;
            if (this.moveTicks > this.moveDelay) {
                this.snakeSprites[this.segmentIndex].setPosition(this.snakeSprites[this.segmentIndex - 1].getX() + this.snakeSprites[this.segmentIndex].getWidth() / this.segmentSpacing, this.snakeSprites[this.segmentIndex - 1].getY() + this.snakeSprites[this.segmentIndex - 1].getHeight());
                this.nextSegment();
                return;
            }
        } else if (this.movingRight) {
            ++this.moveTicks;
            if (this.moveTicks > this.moveDelay) {
                this.snakeTurning = true;
                this.snakeSprites[this.segmentIndex].setPosition(this.snakeSprites[this.segmentIndex - 1].getX() - this.snakeSprites[this.segmentIndex].getWidth() / this.segmentSpacing, this.snakeSprites[this.segmentIndex - 1].getY() + this.snakeSprites[this.segmentIndex - 1].getHeight());
                this.nextSegment();
                return;
            }
        }

    }
    
    /**
     * Moves to the next trailing segment and wraps from 3 back to 1. While turning with turnCount
     * at most 1, spacing grows 3, 7, 11, 15; passing 11 resets it to 3 and raises turnCount.
     * Otherwise spacing is fixed at 2.
     */
    private void nextSegment() {
        ++this.segmentIndex;
        this.moveTicks = 0;
        if (this.snakeTurning && this.turnCount <= 1) {
            this.segmentSpacing += this.spacingStep;
            if (this.segmentSpacing > this.baseSpacing + 2 * this.spacingStep) {
                ++this.turnCount;
                this.segmentSpacing = this.baseSpacing;
            }
        } else {
            this.segmentSpacing = 2;
        }
        
        if (this.segmentIndex > this.snakeSprites.length - 1) {
            this.segmentIndex = 1;
        }

    }
    
    /**
     * The test fails only when both move flags are set at once; in every other case all segments
     * are stacked straight below the head at its x.
     */
    private void alignSegments() {
        if (!this.movingLeft || !this.movingRight) {
            // Starting from the head's own y leaves the head in place and puts each next segment
            // one height lower.
            this.segmentY = this.snakeSprites[0].getY();
            
            for (int i = 0; i < this.snakeSprites.length; ++i) {
                this.snakeSprites[i].setPosition(this.snakeSprites[0].getX(), this.segmentY);
                this.segmentY = this.snakeSprites[i].getY() + this.snakeSprites[i].getHeight();
            }
        }
    }

    /**
     * Maps a value to a palette colour in bands of colorStep. With colorStep 5, values 0..5 use
     * palette[0] and 6..10 use palette[1], and so on up to 26..30 with palette[5]; negatives and
     * values over 30 use palette[6], so 12 gives palette[2].
     */
    private void setValueColor(Graphics graphics, int value) {
        
        if (value >= 0 && value <= this.colorStep) {
            graphics.setColor(this.palette[0]);
        } else if (value > this.colorStep && value <= 2 * this.colorStep) {
            graphics.setColor(this.palette[1]);
        } else if (value > 2 * this.colorStep && value <= 3 * this.colorStep) {
            graphics.setColor(this.palette[2]);
        } else if (value > 3 * this.colorStep && value <= 4 * this.colorStep) {
            graphics.setColor(this.palette[3]);
        } else if (value > 4 * this.colorStep && value <= 5 * this.colorStep) {
            graphics.setColor(this.palette[4]);
        } else if (value > 5 * this.colorStep && value <= 6 * this.colorStep) {
            graphics.setColor(this.palette[5]);
        } else {
            graphics.setColor(this.palette[6]);
        }

    }
    
    public final void drawScreen(Graphics graphics) {
        // The clear uses screenHeight as width and screenWidth as height, matching the buffer's
        // rotated layout.
        super.backGraphics.setColor(0, 0, 0);
        super.backGraphics.fillRect(0, 0, super.screenHeight, super.screenWidth);
        if (!super.gameOver && !super.paused) {
            Graphics buffer = super.backGraphics;
            
            int i;
            for (i = 0; i < this.snakeSprites.length; ++i) {
                // Each segment's sprite is painted and then covered by a filled circle in the
                // current snake colour.
                this.snakeSprites[i].paint(buffer);
                buffer.setColor(this.palette[this.colorIndex]);
                buffer.fillArc(this.snakeSprites[i].getX(), this.snakeSprites[i].getY(), this.snakeSprites[i].getWidth(), this.snakeSprites[i].getHeight(), 0, 360);
            }
            
            for (i = 0; i < this.blockSprites.length; ++i) {
                // Sprite.paint draws nothing for a hidden sprite, and the value-coloured fill is
                // skipped for hidden blocks as well.
                this.blockSprites[i].paint(buffer);
                if (this.blockSprites[i].isVisible()) {
                    this.setValueColor(buffer, this.blockValues[i]);
                    buffer.fillRoundRect(this.blockSprites[i].getX(), this.blockSprites[i].getY(), this.blockSprites[i].getWidth(), this.blockSprites[i].getHeight(), this.cornerRadius, this.cornerRadius);
                }
            }
            
            for (i = 0; i < this.bonusBlockSprites.length; ++i) {
                this.bonusBlockSprites[i].paint(buffer);
                if (this.bonusBlockSprites[i].isVisible()) {
                    this.setValueColor(buffer, this.bonusValues[i]);
                    buffer.fillRoundRect(this.bonusBlockSprites[i].getX(), this.bonusBlockSprites[i].getY(), this.bonusBlockSprites[i].getWidth(), this.bonusBlockSprites[i].getHeight(), this.cornerRadius, this.cornerRadius);
                }
            }
            
            for (i = 0; i < this.coinSprites.length; ++i) {
                if (this.coinSprites[i].isVisible()) {
                    this.coinSprites[i].paint(buffer);
                    buffer.setColor(this.palette[this.colorIndex]);
                    buffer.fillArc(this.coinSprites[i].getX(), this.coinSprites[i].getY(), this.coinSprites[i].getWidth(), this.coinSprites[i].getHeight(), 0, 360);
                }
            }
            
            this.scoreSprite.paint(buffer);
            
            // Block hit logic runs inside this paint loop, so how fast a hit drains depends on the
            // repaint rate rather than on tick.
            for (i = 0; i < this.blockSprites.length; ++i) {
                if (this.blockSprites[i].isVisible()) {
                    int hitIndex = this.hitBlockIndex;
                    // While the snake pushes against a block, its value and the snake shrink step by step
                    if (this.blockHitActive && i == hitIndex) {
                        ++this.blockHitTicks;
                        // Same trade as for bonus blocks. For example, a snake of length 10
                        // hitting a block of value 3 trades every 16th frame: 2/9, then 1/8, then
                        // 0/7. The block then hides and the score gains 3.
                        if (this.blockHitTicks > this.hitDelay && this.blockHitLatched) {
                            if (this.snakeSprites[0].getX() <= this.blockSprites[hitIndex].getX() || this.snakeSprites[0].getX() >= this.blockSprites[hitIndex].getX() + this.blockSprites[hitIndex].getWidth()) {
                                this.blockHitLatched = false;
                                super.lengthAfterHit = this.snakeLength;
                                this.blockHitActive = false;
                                this.scrollSpeed = this.baseScrollSpeed;
                                super.score = super.score + (super.lengthAtHit - super.lengthAfterHit) + 1;
                            }
                            this.alignSegments();
                            --this.blockValues[hitIndex];
                            --this.snakeLength;
                            this.blockHitTicks = 0;
                        }
                        if (this.blockValues[hitIndex] <= 0) {
                            super.lengthAfterHit = this.snakeLength;
                            this.blockHitLatched = false;
                            this.blockSprites[hitIndex].setVisible(false);
                            this.scrollSpeed = this.baseScrollSpeed;
                            this.blockHitActive = false;
                            if (this.snakeLength < 0) {
                                super.score = super.score + (super.lengthAtHit - super.lengthAfterHit) - 1;
                            } else {
                                super.score += super.lengthAtHit - super.lengthAfterHit;
                            }
                        }
                        if (this.snakeLength < 0) {
                            super.gameOver = true;
                            super.stopMusic();
                            super.startEffects();
                            if (this.blockHitActive) {
                                super.score += super.lengthAtHit;
                                this.blockHitActive = false;
                            }
                            this.saveProgress();
                        }
                    }
                    // Block values are written in black a quarter of the width in and a quarter of
                    // the height down.
                    buffer.setColor(0);
                    buffer.drawString("" + this.blockValues[i], this.blockSprites[i].getX() + this.blockSprites[i].getWidth() / this.labelDivisor, this.blockSprites[i].getY() + this.blockSprites[i].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                    if (this.blockHitActive) {
                        buffer.drawString("" + this.blockValues[this.hitBlockIndex], this.blockSprites[this.hitBlockIndex].getX() + this.blockSprites[this.hitBlockIndex].getWidth() / this.labelDivisor, this.blockSprites[this.hitBlockIndex].getY() + this.blockSprites[this.hitBlockIndex].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                if (this.bonusBlockSprites[i].isVisible()) {
                    // Only the hit bonus block runs the bonus-hit logic, so it runs once a frame;
                    // while no bonus is hit, bonusHitActive stays false and nothing is indexed.
                    if (i == this.hitBonusIndex) {
                        this.updateBonusBlock(this.hitBonusIndex);
                    }
                    buffer.setColor(0);
                    buffer.drawString("" + this.bonusValues[i], this.bonusBlockSprites[i].getX() + this.bonusBlockSprites[i].getWidth() / this.labelDivisor, this.bonusBlockSprites[i].getY() + this.bonusBlockSprites[i].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                    if (this.bonusHitActive) {
                        buffer.drawString("" + this.bonusValues[this.hitBonusIndex], this.bonusBlockSprites[this.hitBonusIndex].getX() + this.bonusBlockSprites[this.hitBonusIndex].getWidth() / this.labelDivisor, this.bonusBlockSprites[this.hitBonusIndex].getY() + this.bonusBlockSprites[this.hitBonusIndex].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                // Coin values are written in white just above each visible coin.
                if (this.coinSprites[i].isVisible()) {
                    buffer.setColor(16777215);
                    buffer.drawString("" + this.coinValues[i], this.coinSprites[i].getX() + this.coinSprites[i].getWidth() / 6, this.coinSprites[i].getY() - (this.coinSprites[i].getHeight() + 4), Graphics.TOP | Graphics.LEFT);
                }
            }
            
            super.backGraphics.setColor(16777215);
            // The score follows the score sprite at the top left, and the snake length is written
            // just above the head.
            super.backGraphics.drawString(" : " + super.score, this.scoreSprite.getX() + this.scoreSprite.getWidth(), this.scoreSprite.getY(), Graphics.TOP | Graphics.LEFT);
            super.backGraphics.drawString("" + this.snakeLength, this.snakeSprites[0].getX() - this.snakeSprites[0].getWidth() / 10, this.snakeSprites[0].getY() - (this.snakeSprites[0].getHeight() + 4), Graphics.TOP | Graphics.LEFT);
        }
        // The buffer is drawn rotated by 90 degrees onto the screen
        graphics.drawRegion(super.backBuffer, 0, 0, super.screenHeight, super.screenWidth, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);

        // On game over the buffer is cleared and filled with strings[9], strings[2] with the
        // score, strings[3] with the best score, and wrapped strings[14]. It is then drawn rotated
        // again over the frame drawn above.
        if (super.gameOver) {
            super.backGraphics.setColor(0);
            super.backGraphics.fillRect(0, 0, super.screenHeight, super.screenWidth);
            graphics.setFont(super.normalFont);
            super.backGraphics.setColor(16777215);
            super.backGraphics.drawString("" + GameScreen.strings[9], super.screenHeight / 2, super.screenWidth / 4 + 30, Graphics.HCENTER | Graphics.BASELINE);
            super.backGraphics.setColor(super.accentColor);
            super.backGraphics.drawString("" + GameScreen.strings[2] + " " + super.score, super.screenHeight / 2, super.screenWidth / 4 + 60, Graphics.HCENTER | Graphics.BASELINE);
            super.backGraphics.drawString("" + GameScreen.strings[3] + ": " + super.bestScore, super.screenHeight / 2, super.screenWidth / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
            super.drawWrappedText(super.backGraphics, GameScreen.strings[14], super.normalFont, super.screenHeight / 2, super.screenWidth / 2 + 30, 0, 16777215, Graphics.HCENTER | Graphics.TOP);
            graphics.drawRegion(super.backBuffer, 0, 0, this.getHeight(), this.getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
            
        }

        // The pause overlay appears only when the game is not over; the resume prompt for hidden
        // is drawn on top in any state.
        if (super.paused && !super.gameOver) {
            super.drawPauseScreen(graphics);
        }

        if (super.hidden) {
            super.drawResumePrompt(graphics);
        }

    }
    
    /**
     * Runs one game step in a fixed order: coin, bonus and block collisions with length checks
     * between them, then the sideways move, then scrolling with row respawn and coin recycling.
     */
    public final void tick() {
       
        int i;
        for (i = 0; i < this.coinSprites.length; ++i) {
            // collidesWith ignores hidden sprites, so a collected coin cannot count twice, and
            // coinHitLatched allows one collection until a coin passes below the head.
            if (this.snakeSprites[0].collidesWith(this.coinSprites[i], true) && !this.coinHitLatched) {
                this.snakeLength += this.coinValues[i];
                this.coinSprites[i].setVisible(false);
                this.coinHitLatched = true;
            }
        }
       
        for (i = 0; i < this.bonusBlockSprites.length; ++i) {
            // A bonus hit saves the length at the hit, stops scrolling and marks the index that
            // drawScreen's bonus step drains.
            if (this.snakeSprites[0].collidesWith(this.bonusBlockSprites[i], true) && !this.bonusHitLatched) {
                super.lengthAtHit = this.snakeLength;
                this.bonusHitLatched = true;
                this.hitBonusIndex = i;
                this.scrollSpeed = 0;
                this.bonusHitActive = true;
            }
        }
       
        if (this.snakeLength < 0) {
            super.gameOver = true;
            super.stopMusic();
            super.startEffects();
            this.saveProgress();
        }

        for (i = 0; i < this.blockSprites.length; ++i) {
            // A block hit sets up the same way; the latch blocks any new block hit until
            // drawScreen ends the current one.
            if (this.snakeSprites[0].collidesWith(this.blockSprites[i], true) && !this.blockHitLatched) {
                super.lengthAtHit = this.snakeLength;
                this.blockHitLatched = true;
                this.hitBlockIndex = i;
                this.scrollSpeed = 0;
                this.blockHitActive = true;
            }
        }
       
        if (this.snakeLength < 0) {
            super.gameOver = true;
            super.stopMusic();
            super.startEffects();
            this.saveProgress();
        }

        // Every segment moves by sideSpeed, and advanceSegment runs before each move. When any
        // segment reaches a limit, the move stops and the segments realign. The matching done flag
        // then blocks another press in that direction until the opposite one.
        for (i = 0; i < this.snakeSprites.length; ++i) {
            if (this.movingLeft) {
                this.advanceSegment();
                this.snakeSprites[i].move(-this.sideSpeed, 0);
                if (this.snakeSprites[i].getX() <= this.leftLimit) {
                    this.movingLeft = false;
                    this.leftTurnDone = true;
                    this.alignSegments();
                }
            } else if (this.movingRight) {
                this.advanceSegment();
                this.snakeSprites[i].move(this.sideSpeed, 0);
                if (this.snakeSprites[i].getX() >= this.rightLimit) {
                    this.movingRight = false;
                    this.rightTurnDone = true;
                    this.alignSegments();
                }
            }
        }
        
        for (i = 0; i < this.blockSprites.length; ++i) {
            this.blockSprites[i].move(0, this.scrollSpeed);
            // Once the last block leaves the screen a new row starts and the stage advances
            if (this.blockSprites[this.blockSprites.length - 1].getY() > super.screenWidth + this.blockSprites[i].getHeight()) {
                // The stage rises once per new row; reaching 8 wraps it to 2, so the switch below
                // is entered for every row after the first.
                ++this.stage;
                if (this.stage >= 8) {
                    this.stage = 2;
                }
                // spawnRow moves the whole row back above the top, so the test is false for the
                // rest of this loop.
                this.spawnRow();
                // A second roll runs after spawnRow, so bonus blocks get values separate from the
                // ones the new row just used.
                this.rollValues();
                switch (this.stage) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        for (int j = 0; j < this.coinSprites.length; ++j) {
                            // Even stages place bonus blocks in columns 1, 3 and 5; odd stages use
                            // columns 0, 2 and 4.
                            if (this.spawnPattern[this.stage][j]) {
                                this.bonusBlockSprites[j].setVisible(this.spawnPattern[this.stage][j]);
                                // A placed bonus block takes bonusNextX and a random start height;
                                // bonusNextX then becomes block column j+1's x and wraps to rowGap
                                // once it reaches the buffer width.
                                this.bonusBlockSprites[j].setPosition(this.bonusNextX, this.spawnYs[this.nextRandom(this.spawnYs.length)]);
                                this.bonusNextX = (j + 2) * this.rowGap + (j + 1) * this.blockSprites[j].getHeight();
                                this.bonusValues[j] = this.scaledValues[j];
                                if (this.bonusNextX >= super.screenHeight) {
                                    this.bonusNextX = this.rowGap;
                                }
                            }
                        }

                        for (int j = 0; j < this.bonusBlockSprites.length; ++j) {
                            for (int k = 0; k < this.coinSprites.length; ++k) {
                                // Bounding-box tests hide any coin that overlaps a bonus block.
                                if (this.coinSprites[k].collidesWith(this.bonusBlockSprites[j], false)) {
                                    this.coinSprites[k].setVisible(false);
                                }
                            }
                        }
                }
            }
        }
        
        for (i = 0; i < this.bonusBlockSprites.length; ++i) {
            this.bonusBlockSprites[i].move(0, this.scrollSpeed);
            // A bonus block is hidden once it has passed one block height below the bottom.
            if (this.bonusBlockSprites[i].getY() > super.screenWidth + this.bonusBlockSprites[i].getHeight()) {
                this.bonusBlockSprites[i].setVisible(false);
            }
        }

        for (i = 0; i < this.coinSprites.length; ++i) {
            this.coinSprites[i].move(0, this.scrollSpeed);
            // The coin latch is released once any coin moves below the head's top, which allows
            // the next coin to count.
            if (this.coinSprites[i].getY() > this.snakeSprites[0].getY()) {
                this.coinHitLatched = false;
            }
            
            // A coin past the bottom is placed again at coinNextY above a random block column.
            // coinNextY then rises by three coin heights and is only rewound by onReset.
            if (this.coinSprites[i].getY() > super.screenWidth + this.blockSprites[i].getHeight()) {
                this.coinSprites[i].setVisible(false);
                
                this.coinSprites[i].setVisible(true);
                this.coinSprites[i].setPosition(this.blockSprites[this.nextRandom(this.blockSprites.length)].getX() + (this.blockSprites[i].getWidth() / 2 - this.coinSprites[i].getWidth() / 2), this.coinNextY);
                this.coinNextY = this.coinSprites[i].getY() - 3 * this.coinSprites[i].getHeight();
                
                for (int j = 0; j < this.bonusBlockSprites.length; ++j) {
                    // A recycled coin that lands on a bonus block is hidden again.
                    if (this.bonusBlockSprites[j].collidesWith(this.coinSprites[i], false)) {
                        this.coinSprites[i].setVisible(false);
                    }
                }
            }
        }

    }    
    
    /**
     * Creates a timer only when none exists and schedules an IdleTickTask for this screen every
     * 100 ms after timerDelay, so a second call does nothing.
     */
    public final void startTimer() {
        if (super.timer == null) {
            super.timer = new Timer();
            super.timerTask = new IdleTickTask(this);
            super.timer.schedule(super.timerTask, super.timerDelay, 100L);
        }
    }
    
    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared to let startTimer
     * build a new one.
     */
    public final void stopTimer() {
        if (super.timer != null) {
            super.timer.cancel();
            super.timer = null;
        }
    }
    
    public final void handleKey(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        // All keys are ignored unless screenState is 0.
        if (super.screenState == 0) {
            if (!super.gameOver && !super.paused) {
                // Key '8' or DOWN starts the right move only once per side: rightTurnDone
                // blocks it after the right limit is reached, until a left press clears the flag.
                if ((keyCode == '8' || gameAction == Canvas.DOWN) && !this.movingRight && !this.rightTurnDone) {
                    this.movingRight = true;
                    this.snakeTurning = true;
                    this.leftTurnDone = false;
                    this.turnCount = 0;
                }
                
                // Mirror of the DOWN case: leftTurnDone blocks a second left move until a right
                // press clears it, and turnCount is reset so nextSegment widens the spacing again.
                if ((keyCode == '2' || gameAction == Canvas.UP) && !this.movingLeft && !this.leftTurnDone) {
                    this.movingLeft = true;
                    this.snakeTurning = true;
                    this.rightTurnDone = false;
                    this.turnCount = 0;
                }
            }
            
            if (super.gameOver) {
                // On the game-over screen, key '5', FIRE or the 'g' key restarts the game;
                // key '#' stops the timer and sound and sets screenState 9 with selected 0.
                if (keyCode == '5' || gameAction == Canvas.FIRE || keyCode == 'g') {
                    // Restart stops the effect, restarts the music and runs onReset to rebuild the
                    // game state.
                    super.stopEffects();
                    super.startMusic();
                    super.screenState = 0;
                    this.onReset();
                    super.paused = false;
                    super.inMenu = false;
                    return;
                }
                
                if (keyCode == '#') {
                    if (super.screenState == 0) {
                        this.stopTimer();
                        super.stopEffects();
                        super.stopMusic();
                    }
                    super.selected = 0;
                    super.screenState = 9;
                }
            }
        }

    }
    
    /**
     * Releasing a key ends the sideways move early without setting leftTurnDone or rightTurnDone,
     * so the same direction can be pressed again.
     */
    public final void handleKeyRelease(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        // A release of key '8' or DOWN only clears the right move while movingRight is
        // set; alignSegments then stacks every segment straight behind the head again.
        if ((gameAction == Canvas.DOWN || keyCode == '8') && this.movingRight) {
            this.movingRight = false;
            this.snakeTurning = false;
            this.alignSegments();
        }
        
        // The && binds before the ||, so any release of UP clears the left move, even
        // when the snake is not moving left; only key '2' checks movingLeft.
        if (gameAction == Canvas.UP || keyCode == '2' && this.movingLeft) {
            this.movingLeft = false;
            this.snakeTurning = false;
            this.alignSegments();
        }

    }
    
    /**
     * Empties items, reads the records of the BestScore store through gameData, and takes
     * bestScore from the first record parsed as an int.
     */
    public final void loadData() {
        if (super.items.size() > 0) {
            super.items.removeAllElements();
        }
        super.gameData.open("BestScore");
        super.items = super.gameData.readRecords();
        super.gameData.close();
        if (super.items.size() > 0) {
            super.bestScore = Integer.parseInt(super.items.elementAt(0).toString());
        }

    }
    
    /**
     * Keeps the store holding a single record with the higher of the session best and the stored
     * best. For example, with score 40, best 30 and stored 35, bestScore becomes 40 and "40" is
     * written.
     */
    public final void saveProgress() {
        if (super.bestScore < super.score) {
            super.bestScore = super.score;
        }
        super.gameData.open("BestScore");
        super.items = super.gameData.readRecords();
        super.gameData.close();
        int storedBest = 0;
        if (super.items.size() > 0) {
            storedBest = Integer.parseInt(super.items.elementAt(0).toString());
        }
        if (super.items.size() > 0) {
            // listRecordStores returns null when the MIDlet owns no record stores, so deletion is
            // tried only when some exist.
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore("BestScore");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.items.removeAllElements();
        }
        // The stored value can only raise bestScore here, never lower it.
        if (super.bestScore < storedBest) {
            super.bestScore = storedBest;
        }
        super.gameData.open("BestScore");
        // The best score is stored as its decimal digits in bytes.
        byte[] bytes = String.valueOf(super.bestScore).getBytes();
        try {
            super.gameData.recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.gameData.close();
    }
    
    /**
     * Exceptions from destroyApp are printed, and notifyDestroyed still runs afterwards.
     */
    public final void onFinish() {
        try {
            this.midlet.destroyApp(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.midlet.notifyDestroyed();
    }
}
