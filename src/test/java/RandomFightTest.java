import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RandomFightTest extends GameTest {
    @Test
    public void walkingOnEncounterGroundLeadsToAFightOfTheMapsBand() {
        startRandomFight();
        assertEquals(26, GameCanvas.gameState);
        assertEquals(1, Player2.enemies.size());
        // The single enemy must be of the kind getEnemyKind gives for this map.
        assertEquals(game.getEnemyKind(), enemy().kind);
        assertEquals("街道小混混", enemy().displayName);
    }
}
