import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundAndExitTest extends GameTest {
    @Test
    public void soundTogglesItsLabelAndExitEndsTheGame() {
        // Row 3 is sound; FIRE flips its label, and two DOWNs then reach the entry that ends the
        // game loop thread.
        chooseOnTitle(3);
        assertEquals("声音 关", game.menuLabels2[3]);
        assertFalse(game.soundOn);
        press(FIRE);
        assertEquals("声音 开", game.menuLabels2[3]);
        press(DOWN, DOWN, FIRE);
        waitUntil("the game loop to end", () -> !game.gameThread.isAlive());
    }
}
