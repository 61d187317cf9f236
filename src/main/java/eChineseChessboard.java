/*
 * Runs a xiangqi board for two sides as a browser applet. init reads colors, sizes, sounds and the
 * timer position from applet parameters and builds translucent images. run loads the piece and
 * mark images, then repaints on a timer while tracking elapsed play time, and paint composes each
 * frame on an offscreen buffer before copying it to the screen. Board cells are indexed row * 9 +
 * column, and board.pieces holds positive values for red, negative for black and zero for empty,
 * which every drawing and move check relies on. A piece is picked up by hovering and moved with
 * mouseDrag; the next mouseMove judges the drop with isLegalMove, applies it and flips blackTurn.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Runs as its own animation thread through Runnable; start creates the thread, and the run loop
 * goes on only while the thread field still refers to it, so stop ends it by clearing that field.
 */
public class eChineseChessboard extends Applet implements Runnable {

    Thread thread = null;
    Image offscreen;
    Image bgImage;
    String bgImageName;
    Graphics offGraphics;
    int width, height;
    MediaTracker tracker;
    boolean showCopyright = false;
    int frameDelay = 100;
    int border = 0;
    /**
     * Index into board.pieces of the piece under the pointer, or -1 when there is none; paint
     * skips it in the normal piece pass and draws it last, on top.
     */
    int selectedCell = -1;
    boolean gameOver = false;
    String audioFile1, audioFile2;
    AudioClip moveSound, illegalMoveSound;
    boolean imagesLoaded = false;
    int loadingMode = 1;
    boolean registered = false;
    /**
     * Piece images are indexed by absolute piece value minus one: value 4 uses redImages[3], and
     * -4 uses blackImages[3].
     */
    Image[] redImages = new Image[7];
    Image[] blackImages = new Image[7];
    /**
     * Four mark images, drawn along the row-4 line at columns 1, 2, 5 and 6.
     */
    Image[] markImages = new Image[4];

    /**
     * Pointer position during a drag, or -1 when no drag is in progress; dragX >= 0 makes paint
     * draw the selected piece under the pointer and makes mouseMove treat its next call as a drop.
     */
    int dragX = -1;
    int dragY = -1;
    XiangqiBoard board;

    //-----default colors----------
    Color bgColor = new Color(0, 220, 220); //background color of the applet / page
    Color fgColor = new Color(0, 0, 0); //color of Reset Button Text
    Color buttonBgColor = new Color(220, 220, 220); //color of Reset Button
    Color borderColor = new Color(0, 220, 220); //default border color equals bgColor
    Color lineColor = new Color(0, 0, 0); //default color of vertical/horizontal lines
    //--------------------------

    //reset button position and dimension
    int buttonWidth = 60,
            buttonHeight = 25,
            buttonX = 0,
            buttonY = 0;

    /**
     * False means red moves; mouseMove only selects pieces of the side to move and flips this
     * after each legal move, so red moves first after init and after a reset.
     */
    boolean blackTurn = false;
    int buttonState = 0; //0-off, 1-inside, 2-pressed

    //transparent circle drawn below selected checkers to give a shadowed effect
    Image shadowImage = null;
    /**
     * ARGB pixels in row-major order, cellSize by cellSize, backing shadowImage.
     */
    int[] shadowPixels;

    String buttonCaption = "Reset";

    //time display
    String timerText = "00:00:00";
    int timerX = 0, timerY = 0;

    //elapsed game timer
    long startTime = 0,
            currentTime = 0,
            elapsedSeconds = 0;

    /**
     * Translucent fill behind the grid, 8 cells wide and 9 high, drawn at the board margin.
     */
    Image boardImage = null;

    /**
     * Seconds left of the registration notice; while it is above zero, paint shows only the notice
     * and mouseDown opens the registration page instead of handling the board.
     */
    int registerCountdown = 0;

    /**
     * Each color parameter must yield at least three numbers, and cellsize, border and loading
     * must parse as integers, or init throws before the board exists.
     */
    public final void init() {
        super.init();

        //set applet dimension
        width = size().width;
        height = size().height;

        //check to see if this program is registered
        checkRegistration();

        int[] numcodes;

        //read color data from <param> tags passed from HTML
        numcodes = parseIntList(getParameter("bgcolor"));
        bgColor = new Color(numcodes[0], numcodes[1], numcodes[2]);

        numcodes = parseIntList(getParameter("fgcolor"));
        fgColor = new Color(numcodes[0], numcodes[1], numcodes[2]);

        numcodes = parseIntList(getParameter("linecolor"));
        lineColor = new Color(numcodes[0], numcodes[1], numcodes[2]);

        //semi-transparent board color: alpha 0x80 plus the given red, green, blue
        numcodes = parseIntList(getParameter("glasscolor"));
        // Example: "255 255 255" gives 0x80FFFFFF; the & 255 keeps each component to one byte so a
        // larger number cannot spill into the neighbouring channel.
        int boardColor = 0x80000000 | ((numcodes[0] & 255) << 16) | ((numcodes[1] & 255) << 8)
                | ((numcodes[2] & 255));

        numcodes = parseIntList(getParameter("buttonbg"));
        buttonBgColor = new Color(numcodes[0], numcodes[1], numcodes[2]);

        buttonCaption = getParameter("buttoncap");
        // Trimmed so the centring in paint measures only the visible caption text.
        buttonCaption = buttonCaption.trim();

        //initiate grid game board
        int cellSize = Integer.parseInt(getParameter("cellsize"));
        // The board object supplies the margins, the cell coordinates and the pieces array used by
        // painting and by the move rules.
        board = new XiangqiBoard(cellSize);

        //create shadow image buffer array
        shadowPixels = new int[cellSize * cellSize];
        int x = 0, y = 0;
        int halfCell = cellSize / 2;

        //to create transparent isomorphic circle inside the square area
        int radiusSquared = cellSize * cellSize / 4;

        for (y = 0; y < cellSize; y++) {
            for (x = 0; x < cellSize; x++) {
                if ((x - halfCell) * (x - halfCell) + (y - halfCell) * (y - halfCell)
                        <= radiusSquared) {
                    shadowPixels[cellSize * y + x] = 0x7F444444; //half-transparent dark grey
                } else {
                    // Zero is fully transparent, so only the circle darkens what lies beneath it.
                    shadowPixels[cellSize * y + x] = 0;
                }
            }
        }
        shadowImage = createImage(new MemoryImageSource(cellSize, cellSize,
                shadowPixels, 0, cellSize));

        //create grid board transparent image buffer
        int[] boardPixels = new int[9 * board.cellSize * 8 * board.cellSize];
        for (int i = 0; i < boardPixels.length; i++) {
            boardPixels[i] = boardColor;

        }

        // The scan size equals the width, 8 * board.cellSize, so each run of that many entries in
        // the array becomes one image row.
        boardImage = createImage(new MemoryImageSource(8 * board.cellSize, 9 * board.cellSize,
                boardPixels, 0, 8 * board.cellSize));
        // getWidth and getHeight return -1 until the image size is known, so init spins here until
        // both are available.
        while (boardImage.getWidth(this) < 0 || boardImage.getHeight(this) < 0) {
    	//wait for boardImage to load
        }

        //position of the reset button
        buttonX = board.marginX + 9 * board.cellSize - buttonWidth - 3;
        buttonY = board.marginY - buttonHeight - (board.halfCell + 15);

        // The value "none", in any case, makes run keep the plain bgcolor fill.
        bgImageName = getParameter("bgimage");

        numcodes = parseIntList(getParameter("bordercolor"));
        borderColor = new Color(numcodes[0], numcodes[1], numcodes[2]);

        // Number of nested 3D rectangles paint draws around the applet edge; 0 draws none.
        border = Integer.parseInt(getParameter("border"));

        // A value of 1 makes run paint a progress line on screen for each image it loads.
        loadingMode = Integer.parseInt(getParameter("loading"));

        //-----load audio---------
        //---legal move
        audioFile1 = getParameter("audiofile1");
        // Resolved against the page's URL, as are all the images loaded in run.
        moveSound = getAudioClip(getDocumentBase(), audioFile1);
        //----illegal move
        audioFile2 = getParameter("audiofile2");
        illegalMoveSound = getAudioClip(getDocumentBase(), audioFile2);
        
        //--- get timer display x, y position ---
        int[] parameterData = parseIntList(getParameter("timerpos"));
        timerX = parameterData[0];
        timerY = parameterData[1];
        //--- end get timer display position ---
        
    }

    //convert a String of color codes to an IntArray
    final int[] parseIntList(String params) {
        int i = params.indexOf("#");
        if (i > -1) {
            //remove the text after the hatchmark #
            params = params.substring(0, i);
        }
        //get color numbers
        params.trim();
        StringTokenizer paramTokenizer = new StringTokenizer(params, " ");
        int[] colorNums = new int[paramTokenizer.countTokens()];
        for (i = 0; i < colorNums.length; i++) {
            colorNums[i] = Integer.parseInt(paramTokenizer.nextToken());
        }
        return colorNums;
    }

    /**
     * Creates the animation thread only if none exists, so a repeated start from the browser does
     * not add a second loop.
     */
    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Clearing thread also ends the loop in run, whose condition compares the current thread with
     * this field.
     */
    public final void stop() {
        if (thread != null && thread.isAlive()) {
            thread.stop();
        }
        thread = null;
        offscreen = null;
        System.gc();
    }

    /**
     * Disposes the Graphics and flushes the buffer image so their native resources are released
     * once the applet is gone.
     */
    public final void destroy() {
        //clear memory before killing applet
        if (offscreen != null) {
            offscreen.flush();
        }
        offscreen = null;
        if (offGraphics != null) {
            offGraphics.dispose();
        }
        offGraphics = null;
        System.gc();
    }

    /**
     * The first run loads all images and builds the offscreen buffer. Later runs skip loading
     * because imagesLoaded stays true, and only rebuild the buffer that stop released.
     */
    public final void run() {

        /* ---------loading images into memory ---------*/
        if (!imagesLoaded) {
            // Progress text goes straight onto the screen, because the offscreen buffer does not
            // exist yet.
            Graphics g = getGraphics();
            String loadingString;
            tracker = new MediaTracker(this);

            //----load checker images----
            //----black checkers----
            for (int i = 0; i < 7; i++) {
                if (this.loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    loadingString = "Loading checker \"eChineseChessboard_b" + i + ".gif\"...";
                    g.drawString(loadingString, 4, 29);
                }
                blackImages[i] = getImage(getDocumentBase(), "eChineseChessboard_b" + i + ".gif");
                // All images share tracker ID 0, so waitForImages waits for every image added so
                // far; since the earlier ones are already done, that means just this one.
                tracker.addImage(blackImages[i], 0);
                waitForImages(); //--- load images one by one -----

            }

            //----load red checkers----
            for (int i = 0; i < 7; i++) {
                if (this.loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    loadingString = "Loading checker \"eChineseChessboard_r" + i + ".gif\"...";
                    g.drawString(loadingString, 4, 29);
                }
                redImages[i] = getImage(getDocumentBase(), "eChineseChessboard_r" + i + ".gif");
                tracker.addImage(redImages[i], 0);
                waitForImages(); //--- load images one by one -----
            }

            //-----load board mark images
            for (int i = 0; i < 4; i++) {
                if (this.loadingMode == 1) {
                    g.setColor(Color.white);
                    g.fillRect(0, 0, width, height);
                    g.setColor(Color.black);
                    loadingString = "Loading checker \"eChineseChessboard_s" + i + ".gif\"...";
                    g.drawString(loadingString, 4, 29);
                }
                markImages[i] = getImage(getDocumentBase(), "eChineseChessboard_s" + i + ".gif");
                tracker.addImage(markImages[i], 0);
                waitForImages(); //--- load images one by one -----
            }

            // Applies the size read in init, then creates the offscreen buffer that paint draws
            // into.
            resize(width, height);
            offscreen = createImage(width, height);
            offGraphics = offscreen.getGraphics();

            if (bgImageName.equalsIgnoreCase("none")) {
                bgImage = null;
            } else {
                bgImage = getImage(getDocumentBase(), bgImageName);
                tracker.addImage(bgImage, 0);
                waitForImages(); //--- load images one by one -----
                //an image that failed to load has no size to tile by, so bgcolor is used instead
                if ((checkImage(bgImage, this) & ERROR) != 0) {
                    bgImage = null;
                }
            }
            // Only after this does paint draw anything, since it returns at once while
            // imagesLoaded is false.
            imagesLoaded = true;
            startTime = System.currentTimeMillis(); //start timer upon load completion

        } else if (offscreen == null) {
            //stop released the offscreen buffer, so a restart builds it again
            offscreen = createImage(width, height);
            offGraphics = offscreen.getGraphics();
        }

        /* ---------image loading completed---------*/
        System.gc();
        // One screen Graphics is reused for every frame this loop paints.
        Graphics g = getGraphics();
        int frame = 0;

        //animation loop
        while (Thread.currentThread() == thread) {
            // Every 1000 frames, about 100 seconds at the 100 ms delay, the loop asks for a
            // garbage collection.
            if (frame++ > 1000) {
                frame = 0;
                System.gc();
            }
            // paint is called directly from this thread; its lock keeps a frame from overlapping
            // the synchronized mouse handlers.
            paint(g);
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }

            //set timer text display
            if (startTime > 0) {
                currentTime = System.currentTimeMillis();
                // Example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60
                // = 5 seconds, shown as "01:02:05".
                elapsedSeconds = (currentTime - startTime) / 1000;
                int hours, minutes, seconds;
                hours = (int) (elapsedSeconds / 3600);
                minutes = (int) ((elapsedSeconds % 3600) / 60);
                seconds = (int) (elapsedSeconds % 60);
                //update text display
                String timerDisplay = "";
                // Pads each field to two digits; hours above 99 simply print with more digits.
                if (hours < 10) {
                    timerDisplay += "0" + hours + ":";
                } else {
                    timerDisplay += (hours) + ":";
                }

                if (minutes < 10) {
                    timerDisplay += "0" + minutes + ":";
                } else {
                    timerDisplay += (minutes) + ":";
                }

                if (seconds < 10) {
                    timerDisplay += "0" + seconds;
                } else {
                    timerDisplay += (seconds) + "";
                }
                //update timer display text
                timerText = timerDisplay;
            } //--- elapsedTimer ---

            //if not registered, show registration notice when minutes end in 0 or 5
            if (!registered) {
                Date dateObj = new Date();
                int minutes = dateObj.getMinutes();
                int seconds = dateObj.getSeconds();
                // Example: at minute 15 and second 7 of the local clock the countdown is 13; from
                // second 20 on, or in any minute not divisible by 5, it drops to 0 and the board
                // returns.
                if (minutes % 5 == 0 && seconds < 20) { //show for the first 20 seconds
                    registerCountdown = 20 - seconds;
                } else {
                    registerCountdown = 0;
                }
            }
        } //end while
    } //--- end run ---

    /**
     * Skips the default clearing of the screen before paint; each frame fills the whole area from
     * the offscreen buffer anyway.
     */
    public final synchronized void update(Graphics g) {
        paint(g);
    }

    /**
     * Synchronized because both the animation thread and AWT repaints call it, and both draw
     * through the shared offGraphics. The mouse handlers that change the selection or the board
     * hold the same lock, so a frame never sees them half done.
     */
    public final synchronized void paint(Graphics g) {
    	// Until the images are loaded, the piece images and offGraphics are not ready, so nothing
    	// is drawn.
    	if(!imagesLoaded)
    	{
    		return;
    	}
        // The notice screen replaces the whole frame and returns early, so neither the board nor
        // the timer is shown while it counts down.
        if (registerCountdown > 0) { //print registration nag info
            offGraphics.setColor(Color.blue);
            offGraphics.fillRect(0, 0, width, height);
            offGraphics.setColor(Color.white);
            String[] nagString = new String[4];
            nagString[0] = "\"eChineseChessboard\"";
            nagString[1] = "by";
            nagString[2] = "www.boardgames.example";
            nagString[3] = "Click to register: " + registerCountdown;

            int nagStringX = 0,
                    nagStringY = (height / 2) - 30;

            for (int i = 0; i < nagString.length; i++) {
                if (i == 0) {
                    offGraphics.setFont(new Font("Helvetica", Font.BOLD, 14));
                } else {
                    offGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
                }
                // Centres each line horizontally; the first line uses a 14-point font and the rest
                // 11-point, and the color turns yellow after the third line so the countdown line
                // stands out.
                nagStringX = (width - offGraphics.getFontMetrics().stringWidth(nagString[i])) / 2;
                offGraphics.drawString(nagString[i], nagStringX, nagStringY);
                if (i == 0) {
                    nagStringY += 16;
                } else if (i == 2) {
                    offGraphics.setColor(Color.yellow);
                    nagStringY += 20;
                } else {
                    nagStringY += 13;
                }
            }
            g.drawImage(offscreen, 0, 0, this);
            return;
        } //--- end display registration nag for ordering ---

        //update offscreen
        if (bgImage != null) {
            // Tiles the image from the top-left corner in steps of its own width and height until
            // the applet area is covered.
            for (int y = 0; y < height - 1; y += bgImage.getHeight(this)) {
                for (int x = 0; x < width - 1; x += bgImage.getWidth(this)) {
                    offGraphics.drawImage(bgImage, x, y, this);
                }
            }
        } else {
            offGraphics.setColor(bgColor);
            offGraphics.fillRect(0, 0, width, height);
        }

        //------display timer------
        offGraphics.setColor(fgColor);
        offGraphics.setFont(new Font("Helvetica", Font.BOLD, 12));
        offGraphics.drawString(timerText, timerX, timerY);

        //------end timer display------
        //-----display turns text------
        offGraphics.setColor(fgColor);
        offGraphics.setFont(new Font("Helvetica", Font.BOLD, 20));
        int turnStringY;
        // The turn text baseline sits halfCell + 20 pixels above the top grid line; the icon
        // beside it is raised by its own height so that its bottom ends 10 pixels below that
        // baseline.
        turnStringY = board.halfCell + 20;
        offGraphics.drawString("Turn: ", board.marginX + 3, board.marginY - turnStringY);

        if (blackTurn) {
            offGraphics.drawImage(blackImages[0], board.marginX + 60,
                    board.marginY - (turnStringY - 10) - (blackImages[0].getHeight(this)), this);
        } else {
            offGraphics.drawImage(redImages[0], board.marginX + 60,
                    board.marginY - (turnStringY - 10) - (blackImages[0].getHeight(this)), this);
        }

        //-----end turns text-------
        //-----draw the Reset Button-------
        if (buttonState == 1) { //mouse over
            offGraphics.setColor(Color.red);
        } else if (buttonState == 2) { //pressed
            offGraphics.setColor(fgColor);
        } else { //off
            offGraphics.setColor(buttonBgColor);
        }
        offGraphics.fillRoundRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1, 11, 11);
        if (buttonState == 2) {
            offGraphics.setColor(bgColor);
        } else {
            offGraphics.setColor(fgColor);
        }
        offGraphics.setFont(new Font("Helvetica", Font.BOLD, 15));
        // Centres the caption in the button, with its baseline 18 pixels below the button's top.
        offGraphics.drawString(buttonCaption, buttonX + ((buttonWidth
                - offGraphics.getFontMetrics().stringWidth(buttonCaption)) / 2), buttonY + 18);
        offGraphics.drawRoundRect(buttonX, buttonY, buttonWidth - 1, buttonHeight - 1, 11, 11);
        //----- end reset button --------
        //------checkerboard area------
        //drawImage transparent grid board
        if (boardImage != null) {
            // Drawn before the lines and pieces so that its translucent tint lies underneath them.
            offGraphics.drawImage(boardImage, board.marginX, board.marginY, this);
        }

        //draw checkerboards lines
        offGraphics.setColor(lineColor);

        // -----draw board marks-----
        offGraphics.drawImage(markImages[0], board.marginX + board.cellSize * 1,
                board.marginY + board.cellSize * 4, this);
        // Marks sit at cell corners on row 4, the top edge of the river.
        offGraphics.drawImage(markImages[1], board.marginX + board.cellSize * 2,
                board.marginY + board.cellSize * 4, this);
        offGraphics.drawImage(markImages[2], board.marginX + board.cellSize * 5,
                board.marginY + board.cellSize * 4, this);
        offGraphics.drawImage(markImages[3], board.marginX + board.cellSize * 6,
                board.marginY + board.cellSize * 4, this);

        //-----end board marks-----
        
        //----draw the grid lines for the board----

        //draw horizontal lines
        int boardRight = 8 * board.cellSize + board.marginX;
        // Ten horizontal lines, rows 0 to 9, each 8 cells long; the 9 vertical lines below stop at
        // row 4 and restart at row 5, leaving the river open, and the two side lines drawn after
        // them close its edges.
        for (int i = 0; i < 10; i++) {
            int lineY = i * board.cellSize + board.marginY;
            offGraphics.drawLine(board.marginX, lineY, boardRight, lineY);
        }

        //draw vertical lines - interrupted by the river
        int riverTop = 4 * board.cellSize + board.marginY;
        int riverBottom = 5 * board.cellSize + board.marginY;
        int boardBottom = 9 * board.cellSize + board.marginY;

        for (int i = 0; i < 9; i++) {
            int lineX = i * board.cellSize + board.marginX;
            offGraphics.drawLine(lineX, board.marginY, lineX, riverTop);
            offGraphics.drawLine(lineX, riverBottom, lineX, boardBottom);
        }

        //draw diagonals
        //top palace
        offGraphics.drawLine(board.marginX + board.cellSize * 3, board.marginY,
                board.marginX + board.cellSize * 5, board.marginY + board.cellSize * 2);
        // Each palace covers columns 3 to 5 over three rows; these crosses span the same squares
        // isInPalace accepts.
        offGraphics.drawLine(board.marginX + board.cellSize * 5, board.marginY,
                board.marginX + board.cellSize * 3, board.marginY + board.cellSize * 2);
        //bottom palace
        offGraphics.drawLine(board.marginX + board.cellSize * 3, board.marginY + board.cellSize * 7,
                board.marginX + board.cellSize * 5, board.marginY + board.cellSize * 9);
        offGraphics.drawLine(board.marginX + board.cellSize * 5, board.marginY + board.cellSize * 7,
                board.marginX + board.cellSize * 3, board.marginY + board.cellSize * 9);

        //draw the side lines across the river
        offGraphics.drawLine(board.marginX, board.marginY + board.cellSize * 4,
                board.marginX, board.marginY + board.cellSize * 5);
        offGraphics.drawLine(board.marginX + board.cellSize * 8, board.marginY + board.cellSize * 4,
                board.marginX + board.cellSize * 8, board.marginY + board.cellSize * 5);
        //-----end line drawing-----


        //---draw all checkers---
        for (int i = 0; i < board.cellCount; i++) {
            // Each piece is centred in the cell square at xCoords/yCoords by half the difference
            // between cellSize and the image size; the selected piece is skipped here and drawn
            // after all the others.
            if ((i != selectedCell) && (board.pieces[i] < 0)) {
                //negative piece values are black, drawn with blackImages[-value - 1]
                int piecePosX = board.xCoords[i] + ((board.cellSize - blackImages[-board.pieces[i] - 1].getWidth(this)) / 2);
                int piecePosY = board.yCoords[i] + ((board.cellSize - blackImages[-board.pieces[i] - 1].getHeight(this)) / 2);
                offGraphics.drawImage(blackImages[-board.pieces[i] - 1], piecePosX, piecePosY, this);
            } else if ((i != selectedCell) && (board.pieces[i] > 0)) {
                int piecePosX = board.xCoords[i] + ((board.cellSize - redImages[board.pieces[i] - 1].getWidth(this)) / 2);
                int piecePosY = board.yCoords[i] + ((board.cellSize - redImages[board.pieces[i] - 1].getHeight(this)) / 2);
                offGraphics.drawImage(redImages[board.pieces[i] - 1], piecePosX, piecePosY, this);
            }
        }//---end draw all checkers---

        //---draw selected checker---
        if (selectedCell >= 0) {
            int selectedX, selectedY;
            // While dragging, the shadow and the red frame follow the pointer and are centred on
            // it; otherwise they sit on the piece's own cell.
            if (dragX >= 0) {
                selectedX = dragX - board.halfCell; //cellSize/2;
                selectedY = dragY - board.halfCell; //cellSize/2;
            } else {
                selectedX = board.xCoords[selectedCell];
                selectedY = board.yCoords[selectedCell];
            }

            //draw shadow image circle beneath selected checker
            if (shadowImage != null) {
                // Offset 6 pixels right and down so the circle shows as a drop shadow beside the
                // piece.
                offGraphics.drawImage(shadowImage, selectedX + 6, selectedY + 6, this);
            }

            // The four branches cover both colors, dragged or resting; a dragged piece is centred
            // on the pointer rather than in a cell.
            if ((dragX >= 0) && (board.pieces[selectedCell] < 0)) { //don't forget -valued pieces[] is black
                int piecePosX = dragX - blackImages[-board.pieces[selectedCell] - 1].getWidth(this) / 2;
                int piecePosY = dragY - blackImages[-board.pieces[selectedCell] - 1].getHeight(this) / 2;
                offGraphics.drawImage(blackImages[-board.pieces[selectedCell] - 1], piecePosX, piecePosY, this);
            } else if ((dragX >= 0) && (board.pieces[selectedCell] > 0)) {
                int piecePosX = dragX - redImages[board.pieces[selectedCell] - 1].getWidth(this) / 2;
                int piecePosY = dragY - redImages[board.pieces[selectedCell] - 1].getHeight(this) / 2;
                offGraphics.drawImage(redImages[board.pieces[selectedCell] - 1], piecePosX, piecePosY, this);
            } else if ((dragX < 0) && (board.pieces[selectedCell] < 0)) {
                int piecePosX = board.xCoords[selectedCell] + ((board.cellSize - blackImages[-board.pieces[selectedCell] - 1].getWidth(this)) / 2);
                int piecePosY = board.yCoords[selectedCell] + ((board.cellSize - blackImages[-board.pieces[selectedCell] - 1].getHeight(this)) / 2);
                offGraphics.drawImage(blackImages[-board.pieces[selectedCell] - 1], piecePosX, piecePosY, this);
            } else if ((dragX < 0) && (board.pieces[selectedCell] > 0)) {
                int piecePosX = board.xCoords[selectedCell] + ((board.cellSize - redImages[board.pieces[selectedCell] - 1].getWidth(this)) / 2);
                int piecePosY = board.yCoords[selectedCell] + ((board.cellSize - redImages[board.pieces[selectedCell] - 1].getHeight(this)) / 2);
                offGraphics.drawImage(redImages[board.pieces[selectedCell] - 1], piecePosX, piecePosY, this);
            }
            offGraphics.setColor(Color.red);
            offGraphics.drawRect(selectedX, selectedY, board.cellSize - 1, board.cellSize - 1);
        }
        //---end draw selected checker---

        if (gameOver) {
            // With startTime at zero the run loop stops updating timerText; a reset in mouseDown
            // starts it again.
            startTime = 0; //--- stop elapsedTimer
            offGraphics.setFont(new Font("Helvetica", Font.BOLD, 40));
            String msg = "Game Over";
            int x = (width - offGraphics.getFontMetrics().stringWidth(msg)) / 2;
            int y = height / 2 + 30;
            offGraphics.setColor(Color.red);
            // Drawing the text four times offset by one pixel in red, then once in white on top,
            // gives white letters with a red outline.
            offGraphics.drawString(msg, x, y - 1);
            offGraphics.drawString(msg, x, y + 1);
            offGraphics.drawString(msg, x - 1, y);
            offGraphics.drawString(msg, x + 1, y);
            offGraphics.setColor(Color.white);
            offGraphics.drawString(msg, x, y);
        } //---end gameOver code block---

        //------end checkerboard area------
        //apply border
        //----- draw a raised border -----
        if (border != 0) {
            offGraphics.setColor(borderColor);
            // Each pass insets one pixel and shrinks by two, so a border of N gives N nested
            // raised rims.
            for (int i = 0; i < border; i++) {
                offGraphics.draw3DRect(i, i, width - 1 - i * 2, height - 1 - i * 2, true);
            }
        }

        // -----draw advertisement----
        if (!registered && showCopyright) {
            offGraphics.setFont(new Font("Helvetica", Font.BOLD, 11));
            String msg = "eChineseChessboard (C) boardgames.example 2006";
            // Right-aligned 4 pixels inside the border and 6 pixels above the bottom border,
            // outlined in blue the same way as the game-over text.
            int x = width - offGraphics.getFontMetrics().stringWidth(msg) - 4 - border;
            int y = height - border - 6;
            offGraphics.setColor(Color.blue);
            offGraphics.drawString(msg, x, y - 1);
            offGraphics.drawString(msg, x, y + 1);
            offGraphics.drawString(msg, x - 1, y);
            offGraphics.drawString(msg, x + 1, y);
            offGraphics.setColor(Color.white);
            offGraphics.drawString(msg, x, y);
        }
        // -----end draw advertisement-----
        g.drawImage(offscreen, 0, 0, this);
    }//---end paint---

    /**
     * A positive player is red, with its palace at rows 7 to 9, and any other value is black, at
     * rows 0 to 2; both use columns 3 to 5. Example: (4, 8) is inside for red but outside for
     * black.
     */
    public final boolean isInPalace(int player, int x2, int y2) {
        boolean validCoords = false;
        if (player > 0) {
            if ((y2 >= 7) && (y2 <= 9) && (x2 >= 3) && (x2 <= 5)) {
                validCoords = true;
            }
        } else {
            if ((y2 >= 0) && (y2 <= 2) && (x2 >= 3) && (x2 <= 5)) {
                validCoords = true;
            }
        }
        return validCoords;
    }

    /**
     * Checks only the geometry of the move for the piece at id1 against the current pieces array;
     * mouseMove has already rejected drops on the source and on same-color pieces, and uses the
     * result to apply or refuse the move. Coordinates come from id = row * 9 + column, so id 40
     * gives x 4, y 4.
     */
    public final boolean isLegalMove(int id1, int id2) {
        int checkerValue = board.pieces[id1];
        int x1 = id1 % 9;
        int y1 = id1 / 9;
        int x2 = id2 % 9;
        int y2 = id2 / 9;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        boolean isCurrViable = true;

        // Prints the move being checked to standard output on every call.
        System.out.println("checker value = " + checkerValue + "\nid1 = " + id1 + ", x1 = " + x1 + ", y1 = " + y1);
        System.out.println("id2 = " + id2 + ", x2 = " + x2 + ", y2 = " + y2);
        System.out.println("dx = " + dx + ", dy = " + dy + "\n");

        switch (checkerValue) {
            case 1: // ---Red General---
                // General: one orthogonal step (dx + dy == 1) that ends inside its own palace.
                if ((dx + dy == 1) && (isInPalace(1, x2, y2))) {
                    isCurrViable = true;
                } else {
                    isCurrViable = false;
                }
                break;
            case -1: // ---Black General---
                if ((dx + dy == 1) && (isInPalace(-1, x2, y2))) {
                    isCurrViable = true;
                } else {
                    isCurrViable = false;
                }
                break;
            case 2: // ---Red Guard---
                // Guard: one diagonal step that ends inside its own palace.
                if ((dx == 1) && (dy == 1) && (isInPalace(1, x2, y2))) {
                    isCurrViable = true;
                } else {
                    isCurrViable = false;
                }
                break;
            case -2: // ---Black Guard---
                if ((dx == 1) && (dy == 1) && (isInPalace(-1, x2, y2))) {
                    isCurrViable = true;
                } else {
                    isCurrViable = false;
                }
                break;
            case -3: // ---Black Bishop---
                // Black bishop: exactly two diagonal steps, staying in rows 0 to 4 so it never
                // crosses the river; the midpoint is the eye and must be empty. Example: from id 2
                // (x 2, y 0) to id 22 (x 4, y 2) the eye is (1 * 9) + 3 = 12.
                if ((dx == 2) && (dy == 2) && (y2 >= 0) && (y2 <= 4)) {
                    int eyeCell = (((y1 + y2) / 2) * 9) + ((x1 + x2) / 2);
                    if (board.pieces[eyeCell] == 0) { //not eye blocked
                        isCurrViable = true;
                    } else {
                        isCurrViable = false;
                    }
                } else {
                    isCurrViable = false;
                }
                break;
            case 3: //---Red Bishop---
                // Red bishop mirrors the black one but is kept to rows 5 to 9.
                if ((dx == 2) && (dy == 2) && (y2 >= 5) && (y2 <= 9)) {
                    int eyeCell = (((y1 + y2) / 2) * 9) + ((x1 + x2) / 2);
                    if (board.pieces[eyeCell] == 0) { //not eye blocked
                        isCurrViable = true;
                    } else {
                        isCurrViable = false;
                    }
                } else {
                    isCurrViable = false;
                }
                break;
            case 4: //---Red Chariot---
            case -4: //---Black Chariot---
                // Chariot: straight along a row or a column; a one-step move has no cells in
                // between, so only longer moves scan for blockers.
                if (((dx > 0) && (dy == 0)) || ((dx == 0) && (dy > 0))) {
                    if ((dx == 1) || (dy == 1)) {
                        isCurrViable = true;
                    } else {
                        if (dx > 1) {
                            // Within one row the cells between the ends have consecutive indices,
                            // so stepping by 1 from the lower index visits exactly them; ordering
                            // by x here gives the same result as ordering by id.
                            int lowCell = 0, highCell = 0;
                            if (x1 > x2) {
                                lowCell = id2;
                                highCell = id1;
                            } else {
                                lowCell = id1;
                                highCell = id2;
                            }
                            isCurrViable = true; //default TRUE
                            //----check for horizontal obstruction----
                            for (int i = lowCell + 1; i < highCell; i++) {
                                if (board.pieces[i] != 0) {
                                    isCurrViable = false;
                                    break;
                                }
                            }
                        } else { //dy > 1
                            // Within one column the cells are 9 apart, so the scan steps by 9 from
                            // the lower index. Example: id 4 to id 40 checks 13, 22 and 31.
                            int lowCell = 0, highCell = 0;
                            if (id1 > id2) {
                                lowCell = id2;
                                highCell = id1;
                            } else {
                                lowCell = id1;
                                highCell = id2;
                            }
                            isCurrViable = true; //default TRUE
                            //----check for vertical obstruction ---
                            for (int i = lowCell + 9; i < highCell; i += 9) {
                                if (board.pieces[i] != 0) {
                                    isCurrViable = false;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    isCurrViable = false;
                }
                break;
            case 5: // ---Red Horse---
            case -5: // ---Black Horse---
                // Horse: an L of one by two; the leg is the cell one step along the long side from
                // the start, and a piece there blocks the move. Example: from (1, 0) to (2, 2) dy
                // is 2, so the leg is ((0 + 2) / 2) * 9 + 1 = 10.
                if (((dx == 1) && (dy == 2)) || ((dx == 2) && (dy == 1))) {
                    int legCell = 0;
                    if (dx == 2) {
                        legCell = (y1 * 9) + ((x1 + x2) / 2);
                    } else if (dy == 2) {
                        legCell = (((y1 + y2) / 2) * 9) + x1;
                    }
                    if (board.pieces[legCell] == 0) { //no checker at the leg
                        isCurrViable = true;
                    } else {
                        isCurrViable = false;
                    }
                } else {
                    isCurrViable = false;
                }
                break;
            case 6: // ---Red Cannon---
            case -6: // ---Black Cannon---
                // Cannon: moves straight like the chariot, but counts every piece between the two
                // ends.
                if (((dx > 0) && (dy == 0)) || ((dx == 0) && (dy > 0))) {
                    int lowCell = 0, highCell = 0;
                    if (dx > 0) {
                        if (x1 > x2) {
                            lowCell = id2;
                            highCell = id1;
                        } else {
                            lowCell = id1;
                            highCell = id2;
                        }
                        int count = 0;
                        for (int i = lowCell + 1; i < highCell; i++) {
                            if (board.pieces[i] != 0) {
                                count++;
                            }
                        }
                        // A capture needs exactly one piece in between, and a move onto an empty
                        // cell needs none. Example: one piece in between with an empty target
                        // gives count 1 and the move fails.
                        if (board.pieces[id2] != 0 && count == 1) {
                            isCurrViable = true;
                        } else if (board.pieces[id2] == 0 && count == 0) {
                            isCurrViable = true;
                        } else {
                            isCurrViable = false;
                        }
                    } else { //dy>0
                        if (id1 > id2) {
                            lowCell = id2;
                            highCell = id1;
                        } else {
                            lowCell = id1;
                            highCell = id2;
                        }
                        int count = 0;
                        for (int i = lowCell + 9; i < highCell; i += 9) {
                            if (board.pieces[i] != 0) {
                                count++;
                            }
                        }
                        if (board.pieces[id2] != 0 && count == 1) {
                            isCurrViable = true;
                        } else if (board.pieces[id2] == 0 && count == 0) {
                            isCurrViable = true;
                        } else {
                            isCurrViable = false;
                        }
                    }
                } else {
                    isCurrViable = false;
                }
                break;
            case 7: // ---Red Pawn---
                // Red pawns move toward row 0. Before crossing the river (row 5 or more) they may
                // only step one row forward; from row 4 on they may also step one cell sideways,
                // but never back.
                if ((y1 >= 5) && (y2 - y1 == -1) && (dx == 0)) {
                    isCurrViable = true;
                } else if ((y1 <= 4) && (((y2 - y1 == -1) && (dx == 0)) || ((dy == 0) && (dx == 1)))) {
                    isCurrViable = true;
                } else {
                    isCurrViable = false;
                }
                break;
            case -7: // ---Black Pawn---
                // Black pawns mirror red: they move toward row 9 and gain the sideways step from
                // row 5 on.
                if ((y1 <= 4) && (y2 - y1 == 1) && (dx == 0)) {
                    isCurrViable = true;
                } else if ((y1 >= 5) && (((y2 - y1 == 1) && (dx == 0)) || ((dy == 0) && (dx == 1)))) {
                    isCurrViable = true;
                } else {
                    isCurrViable = false;
                }
                break;
        }
        return isCurrViable;
    } //---end isLegalMove---

    /**
     * Drops any selection and drag when the pointer leaves, so a piece dragged off the applet
     * stays on its cell and no move is made; it also hides the corner notice and resets the status
     * line.
     */
    public final synchronized boolean mouseExit(Event evt, int x, int y) {
        selectedCell = -1;
        dragY = -1;
        dragX = -1;
        buttonState = 0;
        showCopyright = false;
        if (!registered) {
            showStatus("eChineseChessboard (C) boardgames.example 2006");
        } else {
            showStatus("");
        }
        return true;
    }

    /**
     * Only records the pointer; paint makes the piece follow it, and the next mouseMove sees dragX
     * > -1 and judges the drop.
     */
    public final boolean mouseDrag(Event evt, int x, int y) {
        buttonState = 0;
        dragX = x;
        dragY = y;
        return true;
    }

    /**
     * While the registration notice is up, a click opens the registration page in a new browser
     * window and does nothing else; otherwise only a click inside the button has an effect.
     */
    public final synchronized boolean mouseDown(Event evt, int x, int y) {
        if (registerCountdown > 0) {
            try {
                URL currentURL = new URL(getDocumentBase(),
                        "http://www.boardgames.example/cgi-bin/unregistered.cgi?p=eChineseChessboard");
                AppletContext ac = getAppletContext();
                ac.showDocument(currentURL, "_blank");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        if ((x >= buttonX) && (x < buttonX + buttonWidth) && (y >= buttonY) && (y < buttonY + buttonHeight)) {
            // Resets the turn, the game-over state and the timer, then has the board lay out the
            // starting position.
            buttonState = 2;
            blackTurn = false;
            gameOver = false;
            startTime = System.currentTimeMillis();
            board.initBoard();

        }
        return true;
    }

    /**
     * For each character of the upper-cased source, takes the next key character in turn, wrapping
     * after the last, as a base-36 digit k, and outputs the base-36 digit li for which (li + k)
     * mod 36 gives the source character, so the key is subtracted digit by digit. Example: source
     * "C" (12) with key digit "5" gives li 7, output "7".
     */
    private String encodeWithKey(String source, String key) {
        int j = 0, i = 0, li = 0;
        String stringout = "";
        int n = key.length();
        String stringin = source.toUpperCase();
        key = key.toUpperCase();
        int k = 0;
        while (j < stringin.length()) {
            char ci = 0;
            if ((key.charAt(i) >= '0') && (key.charAt(i) <= '9')) {
                k = key.charAt(i) - 48; //convert digits to numbers
            } else {
                if ((key.charAt(i) >= 'A') && (key.charAt(i) <= 'Z')) {
                    k = key.charAt(i) - 65 + 10;
                }
            }
            char cj = 0;
            li = 0;
            while (true) {
                // Maps li + k back to a character: 0 to 9 become '0' to '9', and 10 to 35 become
                // 'A' to 'Z'.
                int m = (li + k) % 36;
                if (m < 10) {
                    ci = (char) (m + 48);
                } else {
                    ci = (char) (m - 10 + 65);
                }
                if (stringin.charAt(j) != ci) {
                    li++;
                    continue;
                } else {
                    if (li < 10) {
                        stringout += (li + "");
                    } else {
                        cj = (char) (li - 10 + 65);
                        stringout += (cj + "");
                    }
                    break;
                }
            }
            i = (i + 1) % n;
            j++;
        } //while
        return stringout;
    }

    /**
     * Adds the base-36 values of the last n letters and digits of an upper-case string, scanning
     * from its end and skipping other characters. Example: "AB.1" with n = 2 adds 1 for '1', skips
     * '.', adds 11 for 'B', and stops with 12.
     */
    private int digitSum(String in, int n) {
        int m = 0, total = 0;
        for (int i = in.length() - 1; i >= 0; i--) {
            if (in.charAt(i) >= 'A' && in.charAt(i) <= 'Z') {
                total = total + (in.charAt(i) - 65 + 10);
                m++;
            } else if (in.charAt(i) >= '0' && in.charAt(i) <= '9') {
                total = total + (in.charAt(i) - 48);
                m++;
            }
            if (m >= n) {
                break;
            }
        }
        return total;
    }

    /**
     * Decides the registered flag from the upper-cased page host and the regcode parameter: one
     * test sums the last 12 letters and digits of the host with digitSum, and the other decodes a
     * 20-character code with encodeWithKey.
     */
    private void checkRegistration() {
        String catCode = "";
        int k = -1, yr = -1, mr = -1, tikCnt = -1, n = -1, sum = 0, rsn = 0;
        String sn = getParameter("regcode").trim();
        String docbase = getDocumentBase().getHost().toUpperCase();
        if (catCode.length() > 5 && catCode.compareTo(sn) == 0) {
            registered = true;
        } else if (digitSum(docbase, 12) == 230) {
            registered = true;
        } else if (sn.length() == 20) {
            // The decoded code is read as six numeric fields of 2, 3, 2, 3, 6 and 4 digits; the
            // first sets how many trailing host characters digitSum adds, and the last must equal
            // a value derived from that sum and the fourth field. A field with a non-digit makes
            // parseInt throw.
            sn = encodeWithKey(sn, "eChineseChessboard");
            rsn = Integer.parseInt(sn.substring(0, 2));
            n = Integer.parseInt(sn.substring(2, 5));
            k = Integer.parseInt(sn.substring(5, 7));
            yr = Integer.parseInt(sn.substring(7, 10));
            mr = Integer.parseInt(sn.substring(10, 16));
            tikCnt = Integer.parseInt(sn.substring(16, 20));
            if (docbase.length() > 0) {
                sum = digitSum(docbase, rsn);
            } else {
                tikCnt = 4444;
            }
            if (yr == 399 && tikCnt == ((yr * sum + 4444) % 10000)) {
                registered = true;
            }
        }
        // Prints the upper-cased host to standard output.
        System.out.println("proginfo: " + docbase);
    }

    /**
     * Handles hover, drops and selection in one pass: it updates the button highlight, completes a
     * pending drag as a move, then reselects the piece of the side to move under the pointer.
     */
    public final synchronized boolean mouseMove(Event evt, int x, int y) {
        //check for buttonState highlighting
        buttonState = 0;
        if ((x >= buttonX) && (x < buttonX + buttonWidth) && (y >= buttonY) && (y < buttonY + buttonHeight)) {
            buttonState = 1;
        }

        if ((!gameOver) && (selectedCell >= 0)) {
            if (dragX > -1) { //checker was dropped
                // Rounds the drop point to the nearest intersection by adding halfCell before
                // dividing. Example: cellSize 40, halfCell 20, marginY 50 and dragY 135 give (135
                // - 50 + 20) / 40 = 2, so the row is 2 and i is 18.
                int i = ((dragY - board.marginY + board.halfCell) / board.cellSize) * 9;
                int j = ((dragX - board.marginX + board.halfCell) / board.cellSize);
                int id2 = i + j;
                boolean isCurrViable = true;
                //dropped on source
                if (id2 == selectedCell) {
                    isCurrViable = false; //this piece will stay as previously selected
                }
                //dropped outside the board
                if (j < 0 || j > 8 || id2 < 0 || id2 >= board.cellCount) {
                    isCurrViable = false;
                }
                //black attack black, red attack red
                if (isCurrViable && ((board.pieces[selectedCell] * board.pieces[id2]) > 0)) {
                    isCurrViable = false;
                }
                if (isCurrViable) {
                    isCurrViable = isLegalMove(selectedCell, id2);
                }
                if (isCurrViable) {
                    // Capturing a piece of absolute value 1, a general, ends the game; the
                    // gameOver check above then ignores later drops.
                    if ((Math.abs(board.pieces[id2]) == 1)) {
                        gameOver = true;
                    }
                    // The captured piece, if any, is overwritten by the moving one.
                    board.pieces[id2] = board.pieces[selectedCell];
                    board.pieces[selectedCell] = 0;
                    blackTurn = !blackTurn;
                    moveSound.play();
                } else {
                    illegalMoveSound.play();
                }
            }
        } //end drop handling

        //select a checker
        selectedCell = -1;
        dragY = -1;
        dragX = -1;
        for (int i = 0; i < board.cellCount; i++) {
            if ((board.pieces[i] != 0) && (x >= board.xCoords[i]) && (x < board.xCoords[i] + board.cellSize) && (y >= board.yCoords[i]) && (y < board.yCoords[i] + board.cellSize) && ((blackTurn && board.pieces[i] < 0) || ((!blackTurn) && board.pieces[i] > 0))) {
                selectedCell = i;
                break;
            }
        }

        if (!registered) {
            showStatus("eChineseChessboard (C) boardgames.example 2006");
        } else {
            showStatus("");
        }
        showCopyright = true;
        return true;
    }

    /**
     * Reports the size read in init for layout.
     */
    public final Dimension preferredSize() {
        return new Dimension(width, height);
    }

    /**
     * Polls every 20 ms until all images under tracker ID 0 have finished, and the true argument
     * starts loading any that have not begun; MediaTracker counts a failed image as finished, so a
     * missing file does not hold the loop.
     */
    private void waitForImages() {
        while (!tracker.checkID(0, true)) {
            //----wait for images to load-----
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
        }

    }
}
