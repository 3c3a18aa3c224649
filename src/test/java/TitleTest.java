import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameTest {
    @Test
    public void startReachesTheTitleAfterTheLoadingBar() {
        // startGame waited for state 3; the load steps have built the party and the first map.
        assertEquals(3, GameCanvas.gameState);
        // The party holds one member before any test adds to it.
        assertEquals(1, game.party.size());
        assertEquals(-2, game.battleMapId);
    }

    @Test
    public void helpAndAboutOpenFromTheTitleAndBackReturnsToIt() {
        chooseOnTitle(2);
        waitForState(4);
        press(BACK);
        waitForState(3);
        // The same title entry opens help (state 4) the first time and about (state 7) the second.
        chooseOnTitle(2);
        waitForState(7);
        assertEquals("游戏关于", game.cachedText[0]);
        press(BACK);
        waitForState(3);
    }

    @Test
    public void singleLineFeedsAndABreakAtTheEndWrapAsLines() {
        assertArrayEquals(new String[] {"ab", "cd", "", "ef", ""}, game.loadWrappedText("/lf.txt"));
    }
}
