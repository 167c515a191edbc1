import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 4: .av animations as GfxUtil loads them (src/test/resources/animtest/two.av: two stages
 * of two frames, parts a.png 4x6 red and b.png 3x2 with a green left column and blue after it,
 * and a part "gone" without an image), and the hero's walk playing in the running game.
 */
public class AnimationTest {
   static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

   @BeforeClass
   public static void start() throws Exception {
      // The running game is started once and shared by every test of the class.
      Game.start();
   }

   static Animation load() {
      return GfxUtil.loadAnimation(null, "/animtest/two.av", 1, true);
   }

   static int rgb(Image image, int x, int y) {
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, x, y, 1, 1);
      // getRGB gives ARGB; the alpha byte is dropped so that the colours compare as plain RGB.
      return pixel[0] & 0xFFFFFF;
   }

   @Test
   public void loadsTwoStagesOfTwoFrames() {
      Animation anim = load();
      assertNotNull(anim);
      assertEquals(2, anim.getStageCount());
      assertEquals(2, anim.getFrameCountOf(0));
      assertEquals(2, anim.getFrameCountOf(1));
      assertArrayEquals(new String[]{"b"}, anim.map.getEquipNames());
      // Each frame keeps its own rects: the frame rect of stage 0 frame 1 differs from frame 0's.
      assertArrayEquals(new short[]{-4, -8, 10, 8}, anim.getFrameRects());
      anim.nextFrame(true);
      assertArrayEquals(new short[]{-4, -9, 4, 6}, anim.getFrameRects());
      anim.nextFrame(true);
      // Two steps over two frames wrap back to frame 0.
      assertEquals(0, anim.getFrame());
   }

   @Test
   public void typedRectsComeBackInWorldCoordinatesAndMirrored() {
      Animation anim = load();
      anim.setPosition(100, 50);
      // Offsets are added to the position: a rect at -3,-2, size 6x2, at 100,50 gives 97,48.
      assertArrayEquals(new short[]{97, 48, 6, 2}, anim.getFrameBounds(1));
      // Two rects of one type, four values each.
      assertArrayEquals(new short[]{96, 42, 4, 6, 101, 45, 3, 2}, anim.getFrameBounds(2));
      // A type that the stage lacks gives null, not an empty array.
      assertNull(anim.getFrameBounds(3));
      anim.setStage(1);
      assertArrayEquals(new short[]{104, 44, 5, 2}, anim.getFrameBounds(3));

      // Mirrored, x becomes posX - (x + w); the whole box flips about the origin.
      anim.mirrored = true;
      // The stage 1 rect has local x 4 and width 5, so mirrored it gives 100 - (4 + 5) = 91.
      assertArrayEquals(new short[]{91, 44, 5, 2}, anim.getFrameBounds(3));
      // The local box x -4 and width 10 mirror to -(-4 + 10) = -6.
      assertArrayEquals(new short[]{-6, -8, 10, 8}, anim.getBounds());
   }

   @Test
   public void paintingAFrameDrawsItsPartsAtTheirOffsets() {
      Animation anim = load();
      anim.setPosition(20, 20);
      Image image = Image.createImage(40, 30);
      anim.paint(image.getGraphics());
      // a at -4,-8: x 16..19, y 12..17; b at 1,-5: x 21..23, y 15..16, its green column first.
      assertEquals(RED, rgb(image, 16, 12));
      assertEquals(RED, rgb(image, 19, 17));
      // White pixels just beside the part check that it is neither drawn larger nor shifted by a
      // pixel.
      assertEquals(WHITE, rgb(image, 15, 12));
      assertEquals(WHITE, rgb(image, 16, 11));
      assertEquals(WHITE, rgb(image, 20, 15));
      assertEquals(GREEN, rgb(image, 21, 15));
      assertEquals(BLUE, rgb(image, 23, 16));
      assertEquals(WHITE, rgb(image, 24, 16));

      // Mirrored, each part is flipped with its right edge at posX - x: a x 20..23, b x 16..18
      // with the green column last.
      image = Image.createImage(40, 30);
      anim.mirrored = true;
      anim.paint(image.getGraphics());
      // a has x -4 and width 4, so its right edge is at 20 + 4 = 24, and it covers 20 to 23.
      assertEquals(RED, rgb(image, 20, 12));
      assertEquals(RED, rgb(image, 23, 17));
      assertEquals(WHITE, rgb(image, 24, 12));
      assertEquals(BLUE, rgb(image, 16, 15));
      assertEquals(GREEN, rgb(image, 18, 16));
      assertEquals(WHITE, rgb(image, 19, 16));

      // A part without an image is skipped and the next part still drawn (stage 1 frame 1).
      image = Image.createImage(40, 30);
      anim.mirrored = false;
      anim.setStage(1);
      anim.setFrame(1);
      anim.paint(image.getGraphics());
      assertEquals(RED, rgb(image, 16, 12));

      // An equipment skin: the part named b drawn with a's image (stage 1 frame 0: b at -2,-2).
      image = Image.createImage(40, 30);
      // The skin draws the part named b with a's image, so b's place turns red.
      anim.map.refreshEquip(new String[]{"b"}, new String[]{"a"});
      anim.setFrame(0);
      anim.paint(image.getGraphics());
      assertEquals(RED, rgb(image, 18, 18));
      assertEquals(RED, rgb(image, 21, 23));
   }

   @Test
   public void aMissingAnimationOrImageGivesNullAndIsLogged() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      // The old debug flag and System.out are restored in finally, so the other tests keep them
      // even when an assert fails.
      boolean debug = GameConfig.debug;
      // GfxUtil logs through CheatMenu.log, which prints in debug mode only.
      GameConfig.debug = true;
      System.setOut(new PrintStream(out, true));
      try {
         assertNull(GfxUtil.loadAnimation(null, "/animtest/none.av", 1, true));
         assertNull(GfxUtil.loadImage(null, "/animtest/pics/none.png", 1, true));
         // A part image missing from an animation is logged but does not stop the animation from
         // loading.
         assertNotNull(load());
      } finally {
         System.setOut(stdout);
         GameConfig.debug = debug;
      }
      String log = out.toString();
      assertTrue(log, log.contains("the Ani path : /animtest/none.av is not found!!"));
      assertTrue(log, log.contains("the img path : /animtest/pics/none.png is not found!!"));
      // A part image missing from an animation that loads.
      assertTrue(log, log.contains("the img path : /animtest/pics/gone.png is not found!!"));
   }

   @Test
   public void theHerosWalkPlaysItsFramesAsHeMoves() throws Exception {
      // A new game, not "Lanjutkan": no story save left by another class in the same user.home.
      Game.clearStores();
      Game.newGame(0);
      // The story opens with a script (dialogs, a choice): key 5 steps through it until the
      // player is free to move, a few frames between presses.
      Game.waitFor("the opening script", () -> Game.screen().menu.busy, 5000);
      Game.waitFor("the end of the opening script", () -> {
         if (!Game.screen().menu.busy && Game.screen().subState == 0) {
            return true;
         }
         // Keys are pressed only while the script still runs, so the player is not moved
         // afterwards.
         Game.press('5');
         Game.frames(10);
         return false;
      }, 60000);
      assertFalse(Game.screen().menu.busy);

      Player hero = Game.player();
      int startX = hero.posX;
      boolean[] seen = new boolean[2];
      // Right is held until he has moved and both walk frames were seen, not for a count of
      // frames that a busy machine may sample too seldom.
      Game.holdUntil(Game.RIGHT, "the walk's two frames", () -> {
         if (hero.sprite.getStage() == 7) {
            // The walk stage has two frames, so getFrame is 0 or 1 here.
            seen[hero.sprite.getFrame()] = true;
         }
         return hero.posX > startX && seen[0] && seen[1];
      });
      // Stage 7 = walk (act 1) facing right (3): both of its frames were shown as he moved.
      assertTrue(hero.posX > startX);
      assertTrue(seen[0] && seen[1]);
   }
}
