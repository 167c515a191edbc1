import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 13: the MIDlet starts in its host, passes the slide show and the music prompt, shows the
 * title menu, starts a new game and pauses and resumes.
 */
public class StartTest {
   @Test
   public void startsToTheTitleMenuThenIntoANewGameAndPauses() throws Exception {
      // No saves: with one, the sub list opens on "Lanjutkan".
      Game.clearStores();
      // The music setting is on after the start, when no save holds another choice.
      Game.toTitle();
      assertTrue(SaveManager.musicOn);
      // "Tekan 5 untuk memulai": any key shows the mode list.
      Game.press(Game.FIRE);
      Game.waitFor("the mode list", () -> Game.titleState() == 2, 5000);

      // Story mode, then its first sub entry: new game.
      Game.press(Game.FIRE);
      Game.waitFor("the story sub list", () -> Game.titleState() == 3, 10000);
      Game.press(Game.FIRE);
      Game.waitFor("play", Game::playing, 30000);
      assertEquals(0, Game.screen().subState);

      // Hiding the application pauses into screenState 6; key 5 returns to the game.
      GameCanvas.instance.hideNotify();
      // The host calls these in this order; screenState is still 6 after showNotify, so showing
      // the application again does not resume play by itself.
      GameCanvas.instance.showNotify();
      assertEquals(6, GameCanvas.screenState);
      Game.press('5');
      // Screen state 5 is play again, set by key 5 alone.
      assertEquals(5, GameCanvas.screenState);
   }
}
