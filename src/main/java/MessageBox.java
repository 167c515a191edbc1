/*
 * Shows one modal message box at a time and queues later requests in order. The static show
 * methods all go through enqueue, which either builds the box as current or appends it to five
 * index-aligned queue arrays. dismiss clears current and promotes the head of the queue. paint
 * grows the background through RectAnimation and draws the contents once it finishes; kinds 2 and
 * 3 close themselves there after their duration. keyPressed and pointerPressed send input to the
 * current box and report whether one is showing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
   /**
    * Box type: 0 closes on confirm, 1 asks Ya/Kembali and runs an option action, 2 closes after
    * its duration, 3 draws centred lines without a title and closes after its duration.
    */
   private byte kind;
   /**
    * Only used by kind 1; selects the action handleKey runs on confirm.
    */
   private byte option;
   private short left;
   private short top;
   private short width;
   private short height;
   private String title;
   /**
    * When set, dismiss also advances the game menu's step.
    */
   private boolean pauseOnClose;
   /**
    * Set at construction for kinds 2 and 3; paint compares it with duration in milliseconds.
    */
   private long startTime;
   private int duration;
   private String[] lines;
   /**
    * Holds the body text for kinds 0 to 2; not created for kind 3, which draws lines directly.
    */
   private TextBox buttons;
   private RectAnimation background;
   /**
    * The single box on screen, or null when none is showing.
    */
   private static MessageBox current;
   // Messages waiting to be shown once the current one is dismissed
   private static byte[] queueKinds;
   /**
    * Entry i of every queue array describes one pending box, so all five are appended and trimmed
    * together.
    */
   private static String[] queueTexts;
   private static byte[] queueOptions;
   private static int[] queueDurations;
   private static boolean[] queueFlags;

   private MessageBox(byte kind, String text) {
      this.kind = kind;
      // Drops the canvas's held key state when a box opens.
      GameCanvas.instance.keysDown = null;
      this.left = 15;
      // Leaves a 15 px margin on each side; a 240 px wide screen gives a width of 210.
      this.width = (short)(GameCanvas.instance.screenWidth - 2 * this.left);
      String[] parts;
      byte visibleLines;
      if (kind == 3) {
         this.lines = MathUtil.wrapText(text, null, this.width);
         // Adds 10 px of padding to the lines and centres the box; 3 lines at lineHeight 16 give a
         // height of 58.
         this.height = (short)(MathUtil.lineHeight * this.lines.length + 10);
         this.top = (short)((GameCanvas.instance.screenHeight - this.height) / 2);
         this.startTime = System.currentTimeMillis();
      } else if ((parts = MathUtil.wrapText(text, "|", this.width - 10)) != null) {
         // At most 6 lines count toward the height, even when the text wraps to more.
         visibleLines = (byte)Math.min(parts.length, 6);
         // One extra line is added for the title row; 2 lines at lineHeight 16 give 16*2+10+16 =
         // 58.
         this.height = (short)(MathUtil.lineHeight * visibleLines + 10 + MathUtil.lineHeight);
         this.top = (short)((GameCanvas.instance.screenHeight - this.height) / 2);
         // The text area starts below the title row, which is the line paint draws at
         // top+lineHeight.
         int textHeight = this.height - MathUtil.lineHeight;
         int textTop = this.top + MathUtil.lineHeight;
         if (kind == 0) {
            this.title = "Informasi";
         } else if (kind == 1) {
            // The confirm box remaps the right soft key; dismiss sets it back to KEY_NUM3.
            GameCanvas.setRightButtonKey(KeyMap.softRightCode);
            this.title = "Konfirmasi pilihan";
            // Keeps room at the bottom for the label row: the box grows by a line, or at 6 lines
            // the text area shrinks instead.
            if (visibleLines < 6) {
               this.height += MathUtil.lineHeight;
            } else {
               textHeight -= MathUtil.lineHeight;
            }
         } else if (kind == 2) {
            this.title = "Informasi";
            // The timer starts here, so the background's grow-in frames count toward the duration.
            this.startTime = System.currentTimeMillis();
         }

         this.buttons = new TextBox((byte)1, this.left, textTop, this.width, textHeight, 5);
         // Single-line text is centred; wrapped text is left aligned.
         if (parts.length == 1) {
            this.buttons.setText(text, "|", Graphics.HCENTER | Graphics.TOP, 16448250, 1251875);
         } else {
            this.buttons.setText(text, "|", Graphics.LEFT | Graphics.TOP, 16448250, 1251875);
         }
      }

      this.background = new RectAnimation(1, this.left, this.top, this.width, this.height, Graphics.HCENTER | Graphics.VCENTER);
   }

   private void handleKey(int key) {
      // Input is ignored until the background finishes, and only kinds 0 and 1 react; kinds 2 and
      // 3 close only on timeout.
      if (this.background.isFinished() && (this.kind == 0 || this.kind == 1)) {
         // Soft-left, fire and 3 all act as confirm; soft-right acts as back; other keys are
         // ignored.
         if (key != KeyMap.softLeftCode && key != Canvas.FIRE && key != Canvas.KEY_NUM3) {
            // For option 1, back records a choice and advances the menu step before closing; the
            // other options just close.
            if (key == KeyMap.softRightCode) {
               if (this.kind == 1 && this.option == 1) {
                  GameCanvas.instance.gameScreen.menu.addChoiceResult("询问返回");
                  GameCanvas.instance.gameScreen.menu.advanceStep(0);
               }

               dismiss();
            }

         } else if (this.buttons.isConfirmed()) {
            // The confirm keys act only once the TextBox reports it is confirmed; until then the
            // key does nothing.
            if (this.kind == 1) {
               // Option 1 records a choice, while 2 to 9 run their own action; any other value
               // simply closes.
               if (this.option == 1) {
                  GameCanvas.instance.gameScreen.menu.addChoiceResult("询问确定");
                  GameCanvas.instance.gameScreen.menu.advanceStep(0);
               } else {
                  if (this.option == 2) {
                     SaveManager.saveGame();
                  } else if (this.option == 3) {
                     GameCanvas.instance.startGame();
                  } else if (this.option == 4) {
                     GameCanvas.instance.showLoading();
                  } else if (this.option == 5) {
                     ((ShopPanel)Panel.currentScreen).purchase();
                  } else if (this.option == 6) {
                     RankManager.sendAccountSync(new RankCallback());
                  } else if (this.option == 7) {
                     RankManager.requestRankList(new RankCallback());
                  } else if (this.option == 9) {
                     Main.disp.setCurrent(new MenuScreen2((byte)1));
                  }
               }

               // Runs after the action while this box is still current, so any message the action
               // shows is queued and appears next.
               dismiss();

            } else if (this.kind == 0) {
               dismiss();
            }
         }
      }
   }

   private void dismiss() {
      // Restores the right soft key that a confirm box remapped.
      GameCanvas.setRightButtonKey(Canvas.KEY_NUM3);
      if (this.pauseOnClose) {
         GameCanvas.instance.gameScreen.menu.advanceStep(0);
      }

      // After reset the background's paint draws nothing.
      this.background.reset();
      // current is cleared first, so the queued head is built at once instead of being queued
      // again.
      current = null;
      if (queueKinds != null) {
         // Shows the head through enqueue, then removes index 0 from every array to keep them
         // aligned.
         enqueue(queueKinds[0], queueTexts[0], queueOptions[0], queueDurations[0], queueFlags[0]);
         queueKinds = MathUtil.removeAt(queueKinds, 0);
         queueTexts = MathUtil.removeAt(queueTexts, 0);
         queueOptions = MathUtil.removeAt(queueOptions, 0);
         queueDurations = MathUtil.removeAt(queueDurations, 0);
         queueFlags = MathUtil.removeAt(queueFlags, 0);
      }
   }

   public static void showInfo(String text) {
      if (text != null) {
         enqueue((byte)0, text, 0, 0, false);
      }
   }

   public static void showConfirm(String text, byte option) {
      if (text != null) {
         enqueue((byte)1, text, option, 0, false);
      }
   }

   public static void showTimed(String text, int time) {
      if (text != null) {
         // Queues a kind 2 box, which paint closes 500 ms after it is created.
         enqueue((byte)2, text, 0, 500, false);
      }
   }

   public static void showLoading(String text) {
      if (text != null) {
         enqueue((byte)3, text, 0, 0, false);
      }
   }

   public static void showSticky(String text) {
      if (text != null) {
         // Kind 0 with pauseOnClose set, so closing it also advances the menu step.
         enqueue((byte)0, text, 0, 0, true);
      }
   }

   public static void showLoadingSticky(String text) {
      if (text != null) {
         enqueue((byte)3, text, 0, 0, true);
      }
   }

   /**
    * Builds the box immediately when none is showing; otherwise appends it to the queue.
    */
   private static void enqueue(byte kind, String text, int option, int duration, boolean pauseOnClose) {
      if (current == null) {
         if (kind == 0) {
            current = new MessageBox((byte)0, text);
         } else if (kind == 1) {
            current = new MessageBox((byte)1, text);
            current.option = (byte)option;
         } else if (kind == 2) {
            current = new MessageBox((byte)2, text);
            current.duration = duration;
         } else if (kind == 3) {
            current = new MessageBox(kind, text);
            // Kind 3 always uses 1000 ms, whatever duration it was passed.
            current.duration = 1000;
         }

         current.pauseOnClose = pauseOnClose;
      } else {
         queueKinds = MathUtil.append(queueKinds, kind);
         queueTexts = MathUtil.append(queueTexts, text);
         // The option is narrowed to a byte when queued, as it is when set directly.
         queueOptions = MathUtil.append(queueOptions, (byte)option);
         queueDurations = MathUtil.append(queueDurations, duration);
         queueFlags = MathUtil.append(queueFlags, pauseOnClose);
      }

   }

   /**
    * Call once per frame; each call advances the background one frame.
    */
   public static void paint(Graphics g) {
      if (current != null) {
         MessageBox box = current;
         box.background.paint(g);
         if (box.background.isFinished()) {
            byte lineIndex;
            if (box.kind == 3) {
               for (lineIndex = 0; lineIndex < box.lines.length; ++lineIndex) {
                  GfxUtil.drawText(g, box.lines[lineIndex], GameCanvas.instance.screenWidth / 2, box.top + 5 + MathUtil.lineHeight * lineIndex, 16777215, 1251875, Graphics.HCENTER | Graphics.TOP);
               }

               // The timeout is checked only here, so a timed box closes only while paint keeps
               // running.
               if (System.currentTimeMillis() - box.startTime > box.duration) {
                  box.dismiss();
               }

            } else {
               g.setColor(16777215);
               g.drawString(box.title, box.left + box.width / 2, box.top, Graphics.HCENTER | Graphics.TOP);
               // Separator under the title row.
               g.drawLine(box.left + 5, box.top + MathUtil.lineHeight, box.left + box.width - 5, box.top + MathUtil.lineHeight);
               box.buttons.paint(g);
               box.buttons.update();
               if (box.kind == 2) {
                  if (System.currentTimeMillis() - box.startTime > box.duration) {
                     box.dismiss();
                  }
               } else if (box.kind == 1) {
                  // The labels sit at the bottom corners, matching the tap squares in
                  // pointerPressed.
                  Panel.drawLabelPair(g, (byte)4, "Ya", "Kembali", box.left + 3, box.top + box.height - 3, box.left + box.width - 3, box.top + box.height - 3);
               }

            }
         }
      }
   }

   /**
    * Returns true whenever a box is showing, even for ignored keys, which keeps the box modal.
    */
   public static boolean keyPressed(int key) {
      boolean handled = false;
      if (current != null) {
         current.handleKey(key);
         handled = true;
      }

      return handled;
   }

   public static boolean pointerPressed(int x, int y) {
      boolean handled = false;
      if (current != null) {
         if (current.kind == 0) {
            current.handleKey(Canvas.FIRE);
         } else if (current.kind == 1) {
            // The tap squares are 40 px, inset 3 px from the bottom corners; with left 15, top 100
            // and height 90 the confirm square spans x 18 to 58 and y 147 to 187.
            if (GfxUtil.isPointInRects(x, y, new short[]{(short)(current.left + 3), (short)(current.top + current.height - 3 - 40), 40, 40})) {
               current.handleKey(KeyMap.softLeftCode);
            } else if (GfxUtil.isPointInRects(x, y, new short[]{(short)(current.left + current.width - 3 - 40), (short)(current.top + current.height - 3 - 40), 40, 40})) {
               current.handleKey(KeyMap.softRightCode);
            }
         }

         // Taps are consumed while a box shows, even if they miss both squares.
         handled = true;
      }

      return handled;
   }

   public static boolean isShowing() {
      if (current != null) {
         return true;
      } else {
         return false;
      }
   }
}
