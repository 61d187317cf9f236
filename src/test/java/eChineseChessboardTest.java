import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;

/** The board's jobs, driven through the applet as its host drives it, then the rules they rest on. */
public class eChineseChessboardTest {
    static final String COPYRIGHT = "eChineseChessboard (C) boardgames.example 2006";

    TestHost host;
    eChineseChessboard applet;

    @Before
    public void setUp() throws Exception {
        host = new TestHost();
        applet = host.applet();
    }

    int x(int cell) {
        return applet.board.xCoords[cell] + applet.board.halfCell;
    }

    int y(int cell) {
        return applet.board.yCoords[cell] + applet.board.halfCell;
    }

    /** Picks the piece on cell from, drags it over cell to and drops it there with the next move. */
    void drag(int from, int to) {
        applet.mouseMove(null, x(from), y(from));
        applet.mouseDrag(null, x(to), y(to));
        applet.mouseMove(null, x(to), y(to));
    }

    /** Puts piece on from and a black pawn on each occupied cell of an empty board. */
    boolean legal(int piece, int from, int to, int... occupied) {
        Arrays.fill(applet.board.pieces, 0);
        for (int cell : occupied) {
            applet.board.pieces[cell] = -7;
        }
        applet.board.pieces[from] = piece;
        return applet.isLegalMove(from, to);
    }

    /** Shows the applet in a window, as the loop paints on the applet's own Graphics, and starts it. */
    static Frame show(eChineseChessboard applet) throws InterruptedException {
        Frame frame = new Frame();
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.start();
        while (applet.startTime == 0) {
            Thread.sleep(20);
        }
        return frame;
    }

    /** The top left pixel of a frame that paint draws, black where it draws nothing. */
    static int corner(eChineseChessboard applet) {
        BufferedImage shown = new BufferedImage(applet.width, applet.height, BufferedImage.TYPE_INT_RGB);
        applet.paint(shown.getGraphics());
        return shown.getRGB(0, 0);
    }

    @Test
    public void initSetsUpTheBoardFromTheJnlpParameters() {
        // rows 0 to 3 from black's side; red's rows 6 to 9 mirror them with positive values
        int[] black = {-4, -5, -3, -2, -1, -2, -3, -5, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, -6, 0, 0, 0, 0, 0, -6, 0, -7, 0, -7, 0, -7, 0, -7, 0, -7};
        for (int i = 0; i < 45; i++) {
            int expected = i < black.length ? black[i] : 0;
            assertEquals(expected, applet.board.pieces[i]);
            assertEquals(-expected, applet.board.pieces[89 - i]);
        }
        assertEquals(1, applet.board.pieces[85]);
        assertEquals(-1, applet.board.pieces[4]);
        // cellsize 40 gives margins 60 and 80
        assertEquals(60 + 9 * 40 - 60 - 3, applet.buttonX);
        assertEquals(80 - 25 - (20 + 15), applet.buttonY);
        assertEquals(new Color(0, 160, 160), applet.bgColor);
        assertEquals(new Color(220, 220, 220), applet.buttonBgColor);
        assertEquals(new Color(0, 200, 200), applet.borderColor);
        assertFalse(applet.blackTurn);
    }

    @Test
    public void aPieceMovesByTheRulesAndTheTurnPasses() {
        int[] start = applet.board.pieces.clone();
        drag(54, 36); // a red pawn two rows forward
        drag(81, 54); // the red chariot onto a red pawn
        applet.mouseMove(null, x(54), y(54));
        applet.mouseDrag(null, x(45), y(45));
        applet.mouseExit(null, x(45), 0);
        applet.mouseMove(null, x(45), y(45));
        assertArrayEquals(start, applet.board.pieces);
        assertFalse(applet.blackTurn);
        String illegal = host.params.get("audiofile2");
        assertEquals(Arrays.asList(illegal, illegal), host.played);

        drag(54, 45);
        assertEquals(7, applet.board.pieces[45]);
        assertEquals(0, applet.board.pieces[54]);
        assertTrue(applet.blackTurn);
        assertEquals(host.params.get("audiofile1"), host.played.get(2));
    }

    @Test
    public void generalGuardBishopAndHorseRules() {
        // general and guard: one step in the palace, straight for the general, diagonal for the guard
        assertTrue(legal(1, 85, 76));
        assertFalse(legal(1, 85, 75));
        assertFalse(legal(1, 66, 65));
        assertTrue(legal(-1, 4, 13));
        assertFalse(legal(-1, 22, 31));
        assertTrue(legal(2, 84, 76));
        assertFalse(legal(2, 84, 75));
        assertFalse(legal(2, 66, 56));
        assertFalse(legal(-2, 21, 31));
        // bishop: two diagonally on its own side, with the eye between empty
        assertTrue(legal(3, 83, 67));
        assertFalse(legal(3, 83, 67, 75));
        assertFalse(legal(3, 47, 31));
        assertTrue(legal(-3, 2, 22));
        assertFalse(legal(-3, 2, 22, 12));
        assertFalse(legal(-3, 38, 58));
        // horse: stopped by a piece on its leg
        assertTrue(legal(5, 82, 65));
        assertFalse(legal(5, 82, 65, 73));
        assertTrue(legal(5, 82, 75));
        assertFalse(legal(5, 82, 75, 83));
        assertFalse(legal(5, 82, 64));
    }

    @Test
    public void chariotCannonAndPawnRules() {
        // chariot: straight, over empty cells only
        assertTrue(legal(4, 81, 45));
        assertFalse(legal(4, 81, 45, 63));
        assertFalse(legal(4, 81, 89, 85));
        assertFalse(legal(4, 81, 73));
        // cannon: moves over a clear path, captures over exactly one screen
        assertTrue(legal(6, 64, 28));
        assertFalse(legal(6, 64, 10, 19));
        assertTrue(legal(6, 64, 1, 1, 19));
        assertFalse(legal(6, 64, 1, 1));
        assertFalse(legal(6, 64, 1, 1, 19, 37));
        assertTrue(legal(6, 64, 70, 70, 67));
        assertFalse(legal(6, 64, 70, 70, 66, 67));
        // pawn: forward only before the river, sideways too after it, never back
        assertTrue(legal(7, 58, 49));
        assertFalse(legal(7, 58, 59));
        assertFalse(legal(7, 58, 48));
        assertFalse(legal(7, 58, 40));
        assertTrue(legal(7, 40, 41));
        assertTrue(legal(7, 40, 31));
        assertFalse(legal(7, 40, 49));
        assertTrue(legal(-7, 31, 40));
        assertFalse(legal(-7, 31, 32));
        assertTrue(legal(-7, 49, 48));
        assertFalse(legal(-7, 49, 40));
    }

    @Test
    public void capturingAGeneralEndsTheGame() {
        int[] pieces = applet.board.pieces;
        Arrays.fill(pieces, 0);
        pieces[4] = -1;
        pieces[0] = -4;
        pieces[49] = 4;
        drag(49, 4);
        assertTrue(applet.gameOver);
        assertEquals(4, pieces[4]);
        drag(0, 9);
        assertEquals(-4, pieces[0]);
        assertEquals(0, pieces[9]);
    }

    @Test
    public void theResetButtonRestoresTheStart() {
        int[] start = applet.board.pieces.clone();
        drag(54, 45);
        applet.gameOver = true;
        applet.mouseDown(null, applet.buttonX - 1, applet.buttonY + 1);
        assertEquals(7, applet.board.pieces[45]);
        assertTrue(applet.blackTurn);
        assertTrue(applet.gameOver);

        applet.mouseDown(null, applet.buttonX + 1, applet.buttonY + 1);
        assertArrayEquals(start, applet.board.pieces);
        assertFalse(applet.blackTurn);
        assertFalse(applet.gameOver);
    }

    @Test(timeout = 20000)
    public void startLoadsTheImagesAndRunsTheTimer() throws Exception {
        Frame frame = show(applet);
        Frame missingFrame = null;
        try {
            assertTrue(applet.imagesLoaded);
            assertEquals(18, host.images.size());
            assertEquals(new URL(host.base, "eChineseChessboard_b0.gif"), host.images.get(0));
            assertEquals(new URL(host.base, "eChineseChessboard_s3.gif"), host.images.get(17));
            applet.startTime = System.currentTimeMillis() - 3725 * 1000L;
            while (!applet.timerText.equals("01:02:05")) {
                Thread.sleep(20);
            }
            Thread thread = applet.thread;
            applet.stop();
            thread.join(5000);
            assertFalse(thread.isAlive());

            // a move that drops the selection while a frame draws it waits for that frame
            applet.mouseMove(null, x(85), y(85));
            applet.registerCountdown = 0;
            CountDownLatch drawn = new CountDownLatch(1);
            applet.redImages[0] = new BufferedImage(36, 36, BufferedImage.TYPE_INT_ARGB) {
                public int getWidth(ImageObserver observer) {
                    if (observer == applet && drawn.getCount() > 0) {
                        Thread move = new Thread(() -> applet.mouseMove(null, 0, 0));
                        move.start();
                        try {
                            move.join(500);
                        } catch (InterruptedException e) {
                        }
                        drawn.countDown();
                    }
                    return super.getWidth(observer);
                }
            };
            corner(applet);
            assertEquals(0, drawn.getCount());

            // started again, as on returning to the page, the loop draws its frames again
            applet.timerText = "";
            applet.start();
            while (applet.timerText.isEmpty()) {
                Thread.sleep(20);
            }
            assertNotEquals(Color.black.getRGB(), corner(applet));
            applet.stop();

            // a background image that fails to load leaves the bgcolor, and frames are drawn
            host.params.put("bgimage", "missing.gif");
            eChineseChessboard missing = host.applet();
            missingFrame = show(missing);
            assertNotEquals(Color.black.getRGB(), corner(missing));
            missing.stop();
        } finally {
            frame.dispose();
            if (missingFrame != null) {
                missingFrame.dispose();
            }
        }
    }

    @Test
    public void anUnregisteredBoardShowsTheNoticeAndItsLink() throws Exception {
        assertFalse(applet.registered);
        applet.mouseMove(null, 0, 0);
        assertEquals(COPYRIGHT, host.status);
        // twenty characters that the check reads as all zeros: well formed, and wrong
        host.params.put("regcode", "ECHINESECHESSBOARDEC");
        assertFalse(host.applet().registered);

        drag(54, 45);
        applet.registerCountdown = 5;
        applet.mouseDown(null, applet.buttonX + 1, applet.buttonY + 1);
        assertEquals("_blank", host.shownTarget);
        assertTrue(host.shownDocument.toString().contains("unregistered"));
        assertEquals(7, applet.board.pieces[45]);
        assertTrue(applet.blackTurn);
    }
}
