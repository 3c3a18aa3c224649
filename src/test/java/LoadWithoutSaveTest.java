import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadWithoutSaveTest extends GameTest {
    @Test
    public void loadingWithAnEmptyStoreStartsANewGame() {
        // With no record in the store, loading falls back to a new game's opening text.
        chooseOnTitle(1);
        waitForState(55);
        assertTrue(game.firstRun);
    }
}
