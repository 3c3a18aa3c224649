import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameTest {
    @Test
    public void arrowsMoveTileByTileAndTheBorderBlocks() {
        startNewGame();
        // DOWN raises dx by one and RIGHT lowers dy by one.
        assertEquals(8, game.player.dx);
        assertEquals(4, game.player.dy);
        walk(DOWN);
        assertEquals(9, game.player.dx);
        walk(RIGHT);
        assertEquals(3, game.player.dy);
        walk(LEFT, UP, UP, UP, UP);
        assertEquals(5, game.player.dx);
        // (4, 4) is on the map's border.
        walk(UP);
        assertEquals(5, game.player.dx);
        assertEquals(4, game.player.dy);
    }
}
