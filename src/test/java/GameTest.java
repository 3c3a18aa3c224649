import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

/**
 * Starts the real game in MicroEmulator, headless, once per JVM (Surefire forks one JVM per test
 * class), and drives it by keys on the emulator's event thread.
 */
public abstract class GameTest {
    /**
     * Arrow and soft keys have negative codes; KEY0 is the character code of '0', 48.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7, KEY0 = 48;

    /**
     * Shared by every test in the JVM, so each test starts where the previous one left the game.
     */
    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        // The emulator runs on its own thread so startGame can wait on it; as a daemon it never
        // keeps the JVM alive.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "JpmMIDlet"}));
        host.setDaemon(true);
        host.start();
        waitUntil("the MIDlet starts", () -> JpmMIDlet.instance != null);
        game = JpmMIDlet.instance.canvas;
        waitUntil("the title menu", () -> GameCanvas.gameState == 3);
    }

    /** Presses and releases each key in turn, as the emulator's event thread delivers keys. */
    static void press(int... keys) {
        for (int key : keys) {
            onEventThread(() -> {
                // Each key is released before the next is pressed, so no key is held across
                // frames.
                game.keyPressed(key);
                game.keyReleased(key);
            });
        }
    }

    /**
     * Blocks until the event thread has run the task, so the next line sees its effect; called
     * from the event thread itself, it would wait forever.
     */
    static void onEventThread(Runnable keys) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(JpmMIDlet.instance).callSerially(() -> {
            keys.run();
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // Each condition gets 30 s; a stuck game then fails with its state shown instead of
        // hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (gameState " + GameCanvas.gameState + ")");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForState(int state) {
        waitUntil("gameState " + state, () -> GameCanvas.gameState == state);
    }

    /** Waits for count passes of the game loop, each of which paints the screen once. */
    static void waitFrames(int count) {
        for (int i = 0; i < count; i++) {
            // frameStartMillis changes once per pass; two passes in the same millisecond would
            // count as one.
            long start = game.frameStartMillis;
            waitUntil("the next frame", () -> game.frameStartMillis != start);
        }
    }

    /** FIRE opens a purchase dialog, which stays open while unpaid until BACK cancels it. */
    static void purchaseStaysOpenUntilBack(int dialogState, int backState) {
        press(FIRE);
        waitForState(dialogState);
        // Ten frames give the dialog the chance to close by itself before the test asserts it did
        // not.
        waitFrames(10);
        assertEquals(dialogState, GameCanvas.gameState);
        press(BACK);
        waitForState(backState);
    }

    /** Chooses title menu entry index with DOWN presses, then FIRE. */
    static void chooseOnTitle(int index) {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the title: new game, skip the opening text, page through the first conversation. */
    static void startNewGame() {
        chooseOnTitle(0);
        waitUntil("the opening text", () -> GameCanvas.gameState == 55 && game.cachedText != null);
        press(BACK);
        waitUntil("the first conversation", () -> GameCanvas.gameState == 25 && game.caption != null);
        // Each FIRE turns one page; waiting for pageEnd makes sure the page is drawn before it is
        // turned.
        while (GameCanvas.gameState == 25) {
            waitUntil("the caption drawn", () -> game.pageEnd > 0);
            press(FIRE);
        }
        waitForState(1);
    }

    /** Starts a new game the first time a test of the class asks for one, and expects play. */
    static void inPlay() {
        // Only from the title; otherwise the game stays as the previous test left it.
        if (GameCanvas.gameState == 3) {
            startNewGame();
        }
        waitForState(1);
    }

    /** The menu entry at row of the game menu, opened with the left soft key from play. */
    static void openGameMenu(int row) {
        press(MENU);
        waitForState(9);
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the start of a new game, walks to map 0's exit and through it, paid, to map 1. */
    static void goToMapOne() {
        startNewGame();
        walkToMapOne();
    }

    static void walkToMapOne() {
        walk(DOWN, DOWN, DOWN, DOWN);
        // Paid before FIRE, so the exit's purchase dialog closes on its first frame.
        game.host.markPaid();
        press(FIRE);
        waitUntil("map 1", () -> GameCanvas.gameState == 1 && game.mapId == 1);
    }

    /**
     * From a new game, walks onto the encounter ground of map 0 and back and forth on it until a
     * fight starts; returns the tile the fight began on, once the hero may act.
     */
    static int startRandomFight() {
        startNewGame();
        // The last step lands on (13, 4), tile 122, the first cell of encounter ground; LEFT and
        // RIGHT then go to (13, 5), tile 128, and back.
        walk(DOWN, DOWN, DOWN, DOWN, DOWN);
        int key = RIGHT;
        while (GameCanvas.gameState == 1) {
            // LEFT and RIGHT alternate, so every step stays on encounter ground until the fight
            // starts.
            key = key == LEFT ? RIGHT : LEFT;
            walk(key);
        }
        heroTurn();
        // A last step LEFT ends on 128, a last step RIGHT back on 122.
        return key == LEFT ? 128 : 122;
    }

    /** Waits until the fight waits for the hero's command. */
    static void heroTurn() {
        waitUntil("the hero's turn", () -> GameCanvas.gameState == 26 && game.battleStep == 0);
    }

    static BattleUnit enemy() {
        return (BattleUnit) Player2.enemies.elementAt(0);
    }

    /** One step for each key, in its direction; waits until each step is over. */
    static void walk(int... keys) {
        for (int key : keys) {
            press(key);
            // pendingAction must also be 0, or a step's event could still be running when the next
            // key comes.
            waitUntil("the step to end", () -> !game.player.moving && game.player.moveTimer == 0
                    && game.currentMap.pendingAction == 0);
        }
    }
}
