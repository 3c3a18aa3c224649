import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class EnemyTargetTest extends GameTest {
    /** Gives the values in turn to GameCanvas.randomInt, then 0. */
    static class Scripted extends Random {
        final int[] values;
        int next;

        Scripted(int... values) {
            this.values = values;
        }

        /**
         * Only nextInt() is scripted; the other Random methods still draw real values.
         */
        public int nextInt() {
            return next < values.length ? values[next++] : 0;
        }
    }

    /**
     * hp 0, state 3 and removal from battleUnits together make the hero count as dead in the
     * fight.
     */
    static void dies(Player2 hero) {
        hero.hp = 0;
        hero.state = 3;
        game.battleUnits.removeElement(hero);
    }

    /** Keeps every enemy alive, lets the living heroes strike and waits for the enemy's blow; returns its target. */
    static int nextTarget() {
        waitUntil("an enemy's blow", () -> {
            if (game.battleStep == 0) {
                for (int i = 0; i < Player2.enemies.size(); i++) {
                    ((BattleUnit) Player2.enemies.elementAt(i)).hp = 1000;
                }
                press(FIRE, FIRE);
            }
            return game.battleStep == 11;
        });
        return game.actorIndex;
    }

    @Test
    public void anEnemyAimsAtALivingMemberOfThree() {
        // Three members, so the enemy's targets run from 0 to 2.
        game.party.addElement(game.heroes[1]);
        game.party.addElement(game.heroes[2]);
        startRandomFight();
        // The first of three members is dead: the enemy turns to 1 or 2 (3 is out of range).
        dies(game.heroes[0]);
        GameCanvas.random = new Scripted(0, 2);
        assertEquals(1, nextTarget());
        waitUntil("the next round", () -> game.battleStep == 0 && game.cursorPos == 0);

        // The third is dead too: the enemy turns from it to 0 or 1.
        dies(game.heroes[2]);
        GameCanvas.random = new Scripted(2, 1);
        assertEquals(1, nextTarget());
    }
}
