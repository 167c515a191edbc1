/*
 * Shows one modal dialog at a time, kept in the static current. show builds a speech bubble (kinds
 * 0 and 1) or a choice list (kind 2), and keeps it only if its text box or list was made. render
 * and handleKey both wait for the frame animation before drawing or taking keys. Closing a dialog,
 * by finishing its text or picking an entry, calls the script menu's advanceStep(3) and clears
 * current. A speech line may begin with a speaker id and a dot, which adds a name, a face and, for
 * a party member on screen, a pointer bubble beside them; xorEncode is a separate string helper.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogueManager {
    /**
     * After construction, 0 means a text bubble (kinds 0 and 1 both end here) and 2 a choice list.
     */
    private byte type;
    private short bubbleX;
    private short bubbleY;
    private short bubbleWidth;
    private short bubbleHeight;
    private boolean hasPointer;
    /**
     * Frame index 0 to 3 passed to drawImageFrame: 1 and 3 are for the left half, 0 and 2 for the
     * right half, and 2 and 3 put the pointer below the speaker.
     */
    private byte pointerSide;
    private int pointerAnchor;
    private short pointerX;
    private short pointerY;
    private short speakerId;
    private String speakerName;
    private Image faceImage;
    private TextBox textBox;
    private ScrollList choiceList;
    private RectAnimation frame;
    private Image pointerImage;
    private static DialogueManager current;

    private DialogueManager(final byte kind, final String[] lines) {
        // Clears the canvas's keysDown each time a dialog is built.
        GameCanvas.instance.keysDown = null;
        this.type = kind;
        // A kind other than 0, 1 or 2 sets nothing, so show keeps no dialog.
        if (this.type != 0 && this.type != 1) {
            if (this.type == 2) {
                // Three lines high plus 10 px padding, placed 3 px from the bottom and sides.
                this.bubbleHeight = (short) (MathUtil.lineHeight * 3 + 10);
                this.bubbleY = (short) (GameCanvas.instance.screenHeight - this.bubbleHeight - 3);
                this.bubbleX = 3;
                this.bubbleWidth = (short) (GameCanvas.instance.screenWidth - (this.bubbleX << 1));
                if (lines != null) {
                    this.choiceList = new ScrollList((byte) 0, this.bubbleX + 5, this.bubbleY + 5, this.bubbleWidth - 10, this.bubbleHeight - 10, 0, MathUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
                    this.choiceList.addTexts(lines);
                    this.type = 2;
                } else {
                    System.out.println("\u9009\u62e9\u5185\u5bb9\u4e3a\u7a7a\uff01");
                    // With no lines, the script is stepped on and current is cleared at once; show
                    // then drops this instance, since no list was made.
                    dismiss();
                }
                this.frame = new RectAnimation(3, this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            String text = lines[0];
            // Text before the first dot is the speaker id: "12.Hello" gives id 12 and text
            // "Hello". A name needs the id in GameScene.roleIds. A face also needs the id in
            // faceIds and a face file name set.
            int dot = text.indexOf(".");
            if (dot >= 0) {
                this.speakerId = MathUtil.parseShort(text.substring(0, dot));
                short roleIndex = ItemData.indexOfShort(GameScene.roleIds, this.speakerId);
                text = text.substring(dot + 1);
                if (roleIndex >= 0) {
                    this.speakerName = GameScene.getRoleName(this.speakerId);
                    short faceIndex;
                    if ((faceIndex = ItemData.indexOfShort(GameScene.faceIds, this.speakerId)) >= 0
                            && !GameScene.faceNames[faceIndex].equals("")) {
                        this.faceImage = GfxUtil.loadImage(null, "/face/" + GameScene.faceNames[faceIndex], 0, true);
                    }
                }
            }
            if (text == null) {
                System.out.println("\u5bf9\u8bdd\u5185\u5bb9\u4e3a\u7a7a\uff01");
                dismiss();
                return;
            }
            // Only party members found by findPartyMember can get a pointer bubble.
            BattleActor speaker = CharacterManager.findPartyMember(this.speakerId);
            boolean onScreen = false;
            if (speaker != null) {
                short[] focus = GameScene.getFocusPosition();
                // On screen means inside the screen-sized rectangle that starts at the focus
                // position, edges included.
                if (speaker.posX >= focus[0] && speaker.posX <= focus[0] + GameCanvas.instance.screenWidth
                        && speaker.posY >= focus[1] && speaker.posY <= focus[1] + GameCanvas.instance.screenHeight) {
                    onScreen = true;
                }
            }
            if (onScreen) {
                this.bubbleHeight = (short) ((MathUtil.lineHeight << 1) + 10);
                this.bubbleY = 0;
                this.bubbleX = 15;
                this.bubbleWidth = (short) (GameCanvas.instance.screenWidth - (this.bubbleX << 1));
                // The pointer point is the speaker's x and top y, converted by
                // GameScene.screenToWorldX and screenToWorldY.
                this.pointerX = GameScene.screenToWorldX(speaker.posX);
                this.pointerY = GameScene.screenToWorldY(speaker.getTopY());
                if (this.type == 0) {
                    this.pointerImage = GfxUtil.loadImage(null, "/sys/chatcor.png", 1, true);
                } else if (this.type == 1) {
                    this.pointerImage = GfxUtil.loadImage(null, "/sys/chatcor2.png", 1, true);
                }
                // The pointer goes above the speaker if, after half the pointer height, at least
                // topLimit remains. E.g. pointerY 80, pointer height 20 and topLimit 40 give 70 >=
                // 40, so it goes above with bubbleY = 80 - bubbleHeight - 10 + 1.
                int topLimit = this.faceImage != null ? this.faceImage.getHeight() : this.bubbleHeight;
                // Speakers in the left half get a LEFT-anchored pointer, all others a
                // RIGHT-anchored one.
                if (this.pointerX <= GameCanvas.instance.screenWidth / 2) {
                    if (this.pointerY - this.pointerImage.getHeight() / 2 >= topLimit) {
                        this.pointerSide = 1;
                        this.pointerAnchor = Graphics.LEFT | Graphics.BOTTOM;
                        this.bubbleY = (short) (this.pointerY - this.bubbleHeight - this.pointerImage.getHeight() / 2 + 1);
                    } else {
                        this.pointerSide = 3;
                        this.pointerAnchor = Graphics.LEFT | Graphics.TOP;
                        // Below the speaker, the pointer drops by half the sprite's bounds height
                        // and the bubble starts just under it.
                        this.pointerY += speaker.sprite.getBounds()[3] / 2;
                        this.bubbleY = (short) (this.pointerY + this.pointerImage.getHeight() / 2 - 1);
                    }
                } else if (this.pointerY - this.pointerImage.getHeight() / 2 >= topLimit) {
                    this.pointerSide = 0;
                    this.pointerAnchor = Graphics.RIGHT | Graphics.BOTTOM;
                    this.bubbleY = (short) (this.pointerY - this.bubbleHeight - this.pointerImage.getHeight() / 2 + 1);
                } else {
                    this.pointerSide = 2;
                    this.pointerAnchor = Graphics.RIGHT | Graphics.TOP;
                    this.pointerY += speaker.sprite.getBounds()[3] / 2;
                    this.bubbleY = (short) (this.pointerY + this.pointerImage.getHeight() / 2 - 1);
                }
                this.hasPointer = true;
                if (this.type == 0) {
                    this.frame = new RectAnimation(1, this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight, this.pointerAnchor);
                } else if (this.type == 1) {
                    // Kind 1 uses frame style 2 where kind 0 uses style 1.
                    this.frame = new RectAnimation(2, this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight, this.pointerAnchor);
                }
            } else {
                // An off-screen or non-party speaker gets a three-line box at the bottom with no
                // pointer.
                this.bubbleHeight = (short) (MathUtil.lineHeight * 3 + 10);
                this.bubbleY = (short) (GameCanvas.instance.screenHeight - this.bubbleHeight - 3);
                this.bubbleX = 3;
                this.bubbleWidth = (short) (GameCanvas.instance.screenWidth - (this.bubbleX << 1));
                this.hasPointer = false;
                this.frame = new RectAnimation(1, this.bubbleX, this.bubbleY, this.bubbleWidth, this.bubbleHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
            StringBuffer content = new StringBuffer();
            if (this.speakerName != null) {
                // The name comes first, with a color tag and a colon.
                content.append(new StringBuffer().append("<0xffff00").append(this.speakerName).append(">\uff1a").toString());
            }
            content.append(text);
            byte faceOffset = 0;
            byte faceWidth = 0;
            if (this.faceImage != null) {
                faceWidth = (byte) this.faceImage.getWidth();
                faceOffset = faceWidth;
            }
            // The text starts to the right of the face, and its width shrinks by the face width
            // plus 10.
            this.textBox = new TextBox((byte) 3, this.bubbleX + faceOffset + 5, this.bubbleY, this.bubbleWidth - faceWidth - 10, this.bubbleHeight, 5);
            this.textBox.setText(content.toString(), "|", Graphics.LEFT | Graphics.TOP, 16448250, 1251875);
            // Kind 1 also becomes type 0, so render and handleKey treat both kinds alike.
            this.type = 0;
        }
    }

    public static void render(Graphics graphics) {
        if (current != null) {
            DialogueManager dialog = current;
            dialog.frame.paint(graphics);
            // Until the frame animation finishes, only the frame is drawn.
            if (dialog.frame.isFinished()) {
                if (dialog.type == 0) {
                    dialog.textBox.paint(graphics);
                    if (dialog.hasPointer) {
                        MathUtil.drawImageFrame(graphics, dialog.pointerImage, dialog.pointerImage.getWidth() / 2, dialog.pointerImage.getHeight() / 2, dialog.pointerSide, dialog.pointerX, dialog.pointerY, dialog.pointerAnchor);
                    }
                    if (dialog.faceImage != null) {
                        // The face sits at the bubble's bottom-left corner, one pixel inside.
                        graphics.drawImage(dialog.faceImage, dialog.bubbleX + 1, dialog.bubbleY + dialog.bubbleHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else if (dialog.type == 2) {
                    dialog.choiceList.drawList(graphics);
                }
            }
        }
    }

    public static void handleKey(final int key) {
        if (current != null) {
            DialogueManager dialog = current;
            // Keys are ignored until the frame animation finishes.
            if (dialog.frame.isFinished()) {
                if (dialog.type == 0) {
                    // Soft left, FIRE and 3 page the text box; once it is finished, the same keys
                    // close the dialog. Any other key does nothing.
                    if (key == KeyMap.softLeftCode || key == Canvas.FIRE || key == Canvas.KEY_NUM3) {
                        if (!dialog.textBox.isFinished()) {
                            dialog.textBox.handleKey(key);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    if (dialog.type != 2) {
                        return;
                    }
                    // Down and up move the selection. A confirm key reports the selected text to
                    // the script menu, then closes.
                    if (key == Canvas.DOWN || key == Canvas.UP) {
                        dialog.choiceList.handleKey(key, true);
                        return;
                    }
                    if (key == KeyMap.softLeftCode || key == Canvas.FIRE || key == Canvas.KEY_NUM3) {
                        // The choice is reported only when there is a script menu; the dialog
                        // closes either way.
                        if (GameCanvas.instance.gameScreen.menu != null) {
                            GameCanvas.instance.gameScreen.menu.addChoiceResult(dialog.choiceList.getCurrentText());
                        }
                    } else {
                        return;
                    }
                }
                dismiss();
            }
        }
    }

    public static void show(final byte kind, final String[] lines) {
        DialogueManager dialog = new DialogueManager(kind, lines);
        // A dialog that dismissed itself while being built (no lines) is not kept.
        if (dialog.textBox != null || dialog.choiceList != null) {
            current = dialog;
        }
    }

    public static boolean isShowing() {
        if (current != null) {
            return true;
        }
        return false;
    }

    private static void dismiss() {
        // The script is stepped on with advanceStep(3) before current is cleared.
        GameCanvas.instance.gameScreen.menu.advanceStep(3);
        current = null;
    }

    /**
     * Builds an empty dialog that is never made current.
     */
    public DialogueManager() {
    }

    /**
     * XORs each input char with the key char at the same position, cycling the key. Each code
     * below 1000 is written as four zero-padded decimal digits: "A" with key "B" gives 65 XOR 66 =
     * 3, written "0003".
     */
    public static String xorEncode(final String input, final String key) {
        int[] codes = new int[input.length()];
        String result = "";
        String chunk = "";
        int i = 0;
        int k = 0;
        while (i < input.length()) {
            // Wraps the key index so a short key repeats along the input.
            if (k == key.length()) {
                k = 0;
            }
            codes[i] = input.charAt(i) ^ key.charAt(k);
            ++i;
            ++k;
        }
        for (int j = 0; j < input.length(); ++j) {
            if (codes[j] < 10) {
                chunk = new StringBuffer().append("000").append(codes[j]).toString();
            } else if (codes[j] < 100) {
                chunk = new StringBuffer().append("00").append(codes[j]).toString();
            } else if (codes[j] < 1000) {
                chunk = new StringBuffer().append("0").append(codes[j]).toString();
            }
            result = new StringBuffer().append(result).append(chunk).toString();
        }
        return result;
    }
}
