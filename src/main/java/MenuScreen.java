/*
 * Runs the game's main menu as a state machine kept in `state`: 0 while loading, 1 for the
 * press-to-start screen, 2 for the main list, 3 for a sub list, 4 for the music, help and info
 * panels, and 5 for the save and rank screens. show starts a LoadingScreen. attachLoader parses
 * the shared game tables once per process and then builds the menu's own images and lists, and
 * detachLoader switches to the start screen. keyPressed changes state directly for plain
 * navigation, but a selection only sets `firing`. The chosen action runs later in
 * drawFireAnimation, once the bomb animation reaches its last frame. Static accessors taking the
 * instance give other classes read access to the private fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * keyPressed and the static drawFireAnimation both change `state` and `firing`, so any new state
 * has to be handled consistently in paint, keyPressed and drawFireAnimation.
 */
public final class MenuScreen
  implements Scene2
{

    /**
     * Each call draws one frame for the current state. Any state value other than 0 to 5 draws
     * only the background.
     */
    public final void paint(Graphics g)
    {
        if(state == 0)
        {
            // Returning before the background matters: menuBackground and the other images are
            // only loaded by loadResources during attachLoader, so they may still be null in state
            // 0.
            loader.draw(g);
            return;
        }
        // The background is anchored by its centre at the screen midpoint, so it stays centred
        // whatever its size.
        g.drawImage(menuBackground, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        if(state == 1)
        {
            g.drawImage(titleImage, loadTitleX, loadTitleY, Graphics.HCENTER | Graphics.BOTTOM);
            // A blinkTime of 0 means the blink has not started. The first paint in state 1
            // therefore shows the hint at once and starts the timer from that moment.
            if(blinkTime == 0L)
            {
                blinkOn = true;
                blinkTime = System.currentTimeMillis();
            }
            g.setColor(0xffffff);
            // The white strip is one text line tall and is filled on every frame, even when the
            // text is hidden, so only the text blinks and the bar stays steady.
            g.fillRect(0, hintY, GameCanvas.instance.screenWidth, MathUtil.lineHeight);
            if(blinkOn)
            {
                g.setColor(0xab0000);
                g.drawString(tekanUntukMemulai, centerX, hintY, Graphics.HCENTER | Graphics.TOP);
            }
            // The toggle uses wall-clock time, not frame counts. If the timer starts at T, the
            // first paint after T+500 ms hides the hint and restarts the timer. The exact on and
            // off lengths therefore depend on how often paint runs.
            if(System.currentTimeMillis() - blinkTime > 500L)
            {
                blinkOn = !blinkOn;
                blinkTime = System.currentTimeMillis();
            }

            return;
        }
        if(state == 2 || state == 3)
        {
            // The footer text is refreshed on every frame, so it follows the cursor in whichever
            // list is active.
            footerBar.setText(getSelectedText());
            // A translucent bar one line high is drawn across the bottom of the screen behind the
            // footer text.
            GfxUtil.fillAlphaRect(g, 0, GameCanvas.instance.screenHeight - MathUtil.lineHeight, GameCanvas.instance.screenWidth, MathUtil.lineHeight, 0, 60);
            footerBar.draw(g);
            g.drawImage(titleImage, menuTitleX, menuTitleY, Graphics.HCENTER | Graphics.BOTTOM);
            // The translucent panel behind the lists covers the menuX/menuY/menuWidth/menuHeight
            // rectangle that loadResources computes, and it is drawn only when
            // GameConfig.alphaFill is set.
            if(GameConfig.alphaFill)
                GfxUtil.fillAlphaRect(g, menuX, menuY, menuWidth, menuHeight, 0, 50);
            if(state == 2)
            {
                mainList.drawList(g);
                return;
            }
            if(state == 3)
            {
                // In the sub menu the parent entry stays visible as one frame of itemImageB. The
                // frame height is the image height divided by visibleCount and the frame index is
                // the main cursor, drawn at the main list's origin. For example, with a 300-pixel
                // image and 6 enabled rows, cursor 2 selects the 50-pixel frame starting at 100.
                MathUtil.drawImageFrame(g, itemImageB, itemImageB.getWidth(), itemImageB.getHeight() / visibleCount, mainList.getCursor(), GameCanvas.instance.screenWidth / 2, mainList.originY, Graphics.HCENTER | Graphics.TOP);
                subList.drawList(g);
                Panel.drawTopBar(g, (byte)4);
            }
            return;
        }
        if(state != 4 && state != 5)
            return;
        // States 4 and 5 clear the whole screen to black rather than keeping the menu background.
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        // text stays empty when no branch sets it, so drawCenteredTitle then draws an empty string.
        String text = "";
        // Both values are compared against the ids from the menu table. drawFireAnimation uses the
        // same numbers to decide which of these screens to enter.
        byte mainValue = (byte)mainList.getCurrentValue();
        byte subValue = (byte)subList.getCurrentValue();
        if(state == 4)
        {
            // Main values 3, 4 and 5 are the three entries that drawFireAnimation routes into
            // state 4.
            if(mainValue == 3)
            {
                Panel.drawMusicPanel(g);
                Panel.drawTopBar(g, (byte)2);
                text = mainList.getCurrentText();
            } else
            if(mainValue == 4)
            {
                Panel.drawHelp(g);
                Panel.drawTopBar(g, (byte)4);
                // The help title is shown only while help is in its list view. In any other help
                // view, text stays empty.
                if(Panel.isHelpList())
                    text = mainList.getCurrentText();
            } else
            if(mainValue == 5)
            {
                // infoBox is created by drawFireAnimation when entry 5 is chosen, so it already
                // exists here. update runs after paint, so its effect appears on the next frame.
                infoBox.paint(g);
                infoBox.update(); 
                Panel.drawTopBar(g, (byte)2);
                text = mainList.getCurrentText();
            }
        } else
        if(state == 5)
            if(mainValue == 0 || mainValue == 1)
            {
                // Among main entries 0 and 1, only sub value 10, the save menu opened by
                // drawFireAnimation, draws anything in state 5.
                if(subValue == 10)
                {
                    SaveManager.paint(g);
                    Panel.drawTopBar(g, (byte)4);
                    text = subList.getCurrentText();
                }
            } else
            if(mainValue == 2 && subValue == 11)
                RankManager.drawRank(g);
        Panel.drawCenteredTitle(g, text);
    }

    /**
     * The menu has no separate world layer: everything is drawn in paint.
     */
    public final void renderWorld(Graphics g)
    {
    }

    /**
     * Maps the active list's current text to the footer text of the same menu row with a linear
     * search over itemKeys. With duplicate keys the first row wins because of the break. The
     * result is empty when the state is not 2 or 3, when the table was not loaded, or when nothing
     * matches.
     */
    private String getSelectedText()
    {
        String text = "";
        String ret = "";
        if(state == 2)
            text = mainList.getCurrentText();
        else
        if(state == 3)
            text = subList.getCurrentText();
        // The null test covers both a menu table with no rows and calls made before any row has
        // been appended.
        for(int i = 0; itemKeys != null && i < itemKeys.length; i++)
            if(itemKeys[i].equals(text))
            {
                ret = itemTexts[i];
                break;
            }

        return ret;
    }

    /**
     * Runs on every attachLoader call. It expects a freshly constructed instance, because the menu
     * arrays grow by appending and visibleCount by incrementing from their default null and zero.
     */
    private void loadResources()
    {
        // Every layout value below, including the background file name and the four title
        // coordinates, is read by key from this one layout string.
        String layout = ItemData.uiPosition("menu");
        String file = MathUtil.getString(layout, "fm");
        menuBackground = GfxUtil.loadImage(null, file, -1, true);
        titleImage = GfxUtil.loadImage(null, "/sys/menu_title.png", -1, true);
        file = "/sys/menu_item1_a.png";
        itemImageA = GfxUtil.loadImage(null, file, -1, true);
        file = "/sys/menu_item1_b.png";
        itemImageB = GfxUtil.loadImage(null, file, -1, true);
        file = "/sys/menu_item2_a.png";
        item2ImageA = GfxUtil.loadImage(null, file, -1, true);
        file = "/sys/menu_item2_b.png";
        item2ImageB = GfxUtil.loadImage(null, file, -1, true);
        lockImage = GfxUtil.loadImage(null, "/sys/lock.png", -1, true);
        file = "/sys/menu_aim.av";
        aimSprite = GfxUtil.loadAnimation(null, file, -1, true);
        file = "/sys/menu_gun.av";
        gunSprite = GfxUtil.loadAnimation(null, file, -1, true);
        file = "/sys/menu_bomb.av";
        bombSprite = GfxUtil.loadAnimation(null, file, -1, true);
        file = "/sys/sms.png";
        smsImage = GfxUtil.loadImage(null, file, -1, true);
        // The grey variants are decoded from the raw file bytes through PngEditor rather than
        // GfxUtil, producing separate Image objects from the same PNGs.
        byte data[] = MathUtil.readFile("/sys/menu_item1_a.png", true);
        data = PngEditor.toGrayscale(data, null);
        itemImageAGray = Image.createImage(data, 0, data.length);
        data = MathUtil.readFile("/sys/menu_item1_b.png", true);
        data = PngEditor.toGrayscale(data, null);
        itemImageBGray = Image.createImage(data, 0, data.length);
        // paint anchors the title with HCENTER | BOTTOM, so these coordinates give the
        // bottom-centre point of the title image, not its top-left corner.
        loadTitleX = MathUtil.getInt(layout, "loadTitleX");
        loadTitleY = MathUtil.getInt(layout, "loadTitleY");
        menuTitleX = MathUtil.getInt(layout, "menuTitleX");
        menuTitleY = MathUtil.getInt(layout, "menuTitleY");
        centerX = GameCanvas.instance.screenWidth / 2;
        // The hint sits two text lines above the bottom edge. For example, a 320-pixel screen with
        // 16-pixel lines gives hintY 288, and its bar covers 288 to 303.
        hintY = GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1);
        // The panel has a fixed width of 145 and is centred: a 240-pixel screen gives menuX 47.
        menuWidth = 145;
        menuX = (GameCanvas.instance.screenWidth - menuWidth) / 2;
        // The panel starts at menuTitleY, which is the title's bottom edge because of the BOTTOM
        // anchor. It ends one line above the screen bottom, leaving room for the footer. For
        // example, a screen of 320, menuTitleY 100 and lineHeight 16 give menuHeight 204.
        menuY = menuTitleY;
        menuHeight = (GameCanvas.instance.screenHeight - menuY) - MathUtil.lineHeight;
        String menuText = MathUtil.readText("/data/menu.txt", true);
        // Each row of the tab-separated section between "menu:" and "menuEnd" is read as six
        // columns: id, key, enabled flag, code, a comma list of sub-entry ids or "0", and footer
        // text. The parallel arrays below share the row index.
        String rows[][] = MathUtil.parseTable(menuText, "menu:", "menuEnd", null, "\t");
        // itemSubIds is sized from rows.length before the null check in the loop, so a missing
        // section fails here.
        itemSubIds = new byte[rows.length][];
        for(byte idx = 0; rows != null && idx < rows.length; idx++)
        {
            itemIds = MathUtil.append(itemIds, MathUtil.parseByte(rows[idx][0]));
            itemKeys = MathUtil.append(itemKeys, rows[idx][1]);
            itemEnabled = MathUtil.append(itemEnabled, MathUtil.parseByte(rows[idx][2]));
            itemCodes = MathUtil.append(itemCodes, MathUtil.parseByte(rows[idx][3]));
            // A missing or "0" column leaves the row's entry null. drawFireAnimation treats a null
            // entry as a leaf that performs an action instead of opening a sub list.
            if(rows[idx][4] != null && !rows[idx][4].equals("0"))
                itemSubIds[idx] = MathUtil.splitBytes(rows[idx][4], ",");
            itemTexts = MathUtil.append(itemTexts, rows[idx][5]);
        }

        // visibleCount counts the rows whose enabled flag is exactly 1. It is used below as the
        // number of frames stacked in the item images, so at least one row must be enabled,
        // otherwise the divisions below throw ArithmeticException.
        for(int idx = 0; itemIds != null && idx < itemIds.length; idx++)
            if(itemEnabled[idx] == 1)
                visibleCount++;

        int mainW = itemImageB.getWidth();
        int mainX = (GameCanvas.instance.screenWidth - mainW) / 2;
        // The expression reduces algebraically to the centerOffset result itself, computed for the
        // panel height less 20 and one itemImageA frame height.
        int mainH = (menuHeight - 20) - ((menuHeight - 20) - ScrollList.centerOffset(menuHeight - 20, 0, itemImageA.getHeight() / visibleCount));
        // The main list is centred vertically in the panel. For example, menuHeight 204 and mainH
        // 150 give mainY = menuY + 27.
        int mainY = menuY + (menuHeight - mainH) / 2;
        int subW = item2ImageB.getWidth();
        int subX = (GameCanvas.instance.screenWidth - subW) / 2;
        // The shift binds looser than the division, so this is twice one itemImageB frame height.
        // With a 50-pixel frame, the sub list starts 100 below mainY and is 100 shorter. That
        // leaves room above it for the parent frame that paint draws at the main list's origin.
        int subY = mainY + (itemImageB.getHeight() / visibleCount << 1);
        int subH = mainH - (itemImageB.getHeight() / visibleCount << 1);
        // Each main row is exactly one itemImageB frame tall, matching the frame slicing in paint.
        mainList = new ScrollList((byte)3, mainX, mainY, mainW, mainH, 0, itemImageB.getHeight() / visibleCount, Graphics.HCENTER | Graphics.TOP);
        // Only enabled rows become entries. Each slot receives the menu row index along with the
        // row's id and key, so cursor positions count enabled rows only.
        for(byte idx = 0; itemIds != null && idx < itemIds.length; idx++)
            if(itemEnabled[idx] == 1)
                mainList.addEntry(new BuildingSlot(this, idx, itemIds[idx], itemKeys[idx]));

        // Sub-list rows are one quarter of item2ImageB's height.
        subList = new ScrollList((byte)3, subX, subY, subW, subH, 0, item2ImageB.getHeight() / 4, Graphics.HCENTER | Graphics.TOP);
        // While state is still 0 the initial footer text is empty. paint replaces it on every
        // frame in states 2 and 3.
        footerBar = new ScrollText(getSelectedText(), 10, GameCanvas.instance.screenHeight - MathUtil.lineHeight, GameCanvas.instance.screenWidth - 20, MathUtil.lineHeight, 0xaaaaaa, 0, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The flag blocks further key input and lets drawFireAnimation advance the gun animation. The
     * sound plays once at the start of the sequence.
     */
    private void startFiring()
    {
        firing = true;
        GameCanvas.playSound("/music/sq.wav", 1);
    }

    /**
     * Key input is ignored during loading and for the whole fire sequence. Otherwise it is handled
     * per state: up and down scroll the lists, fire or the left soft key select, and the right
     * soft key backs out one level.
     */
    public final void keyPressed(int keyCode)
    {
        if(state == 0)
            return;
        if(firing)
            return;
        // Both lists are read before branching, which relies on attachLoader having built them.
        // Reaching any state but 0 requires detachLoader to have run.
        byte mainValue = (byte)mainList.getCurrentValue();
        byte subValue = (byte)subList.getCurrentValue();
        if(state == 1)
        {
            // Any key at all, soft keys included, leaves the press-to-start screen.
            state = 2;
            return;
        }
        if(state == 2)
        {
            // Up and down move the list cursor; left soft key or fire selects.
            if(keyCode == Canvas.UP || keyCode == Canvas.DOWN)
            {
                mainList.handleKey(keyCode, true);
                return;
            }
            if(keyCode == KeyMap.softLeftCode || keyCode == Canvas.FIRE)
            {
                // Entries that SaveManager accepts as a mode must pass Sprite.isValid(), otherwise
                // an info message is shown. Next they must pass isModeAvailable. Failing that,
                // entry 1 opens the trade screen when vibrateOn is set and mode 2 is available but
                // mode 1 is not, and a locked message is shown otherwise. Entries that are not
                // modes fire straight away.
                if(SaveManager.isValidMode(mainValue))
                {
                    if(Sprite.isValid())
                    {
                        if(SaveManager.isModeAvailable(mainValue))
                        {
                            // startFiring does not act on the selection itself. It only sets
                            // firing, and drawFireAnimation carries out the entry after the
                            // bomb finishes.
                            startFiring();
                            return;
                        }
                        if(ItemData.vibrateOn && mainValue == 1 && SaveManager.isModeAvailable((byte)2) && !SaveManager.isModeAvailable((byte)1))
                        {
                            Panel.openTradeScreen(PurchaseScreen.TYPE_UNLIMITED_AMMO);
                            return;
                        }
                        MessageBox.showLoading("Masih terkunci!");
                        return;
                    }
                    MessageBox.showInfo("Lanjutkan menjalankan gamesmu!");
                    return;
                }
                startFiring();
                return;
            }
        } else
        if(state == 3)
        {
            if(keyCode == Canvas.UP || keyCode == Canvas.DOWN)
            {
                subList.handleKey(keyCode, true);
                return;
            }
            if(keyCode == KeyMap.softLeftCode || keyCode == Canvas.FIRE)
            {
                // Sub value 11 does not start the fire sequence. It requests the rank list from
                // RankManager with a listener bound to this screen, and the state stays 3 here.
                if(subValue == 11)
                {
                    RankManager.requestRankList(new RankListener(this));
                    return;
                }
                startFiring();
                return;
            }
            // Backing out keeps the sub list's entries. They are cleared and rebuilt the next time
            // a main entry with sub entries completes its fire sequence.
            if(keyCode == KeyMap.softRightCode)
            {
                state = 2;
                return;
            }
        } else
        if(state == 4)
        {
            if(mainValue == 3)
            {
                // Leaving the music panel releases the images that drawFireAnimation loaded on
                // entry. Every other key goes to the music panel.
                if(keyCode == KeyMap.softRightCode)
                {
                    state = 2;
                    Panel.unloadMusicImages();
                    return;
                }
                Panel.handleMusicKey(keyCode);
                return;
            }
            if(mainValue == 4)
            {
                // The right soft key leaves help only from its list view, resetting help for the
                // next visit. In any other view it is passed to the help handler like all other
                // keys.
                if(keyCode == KeyMap.softRightCode)
                    if(Panel.isHelpList())
                    {
                        state = 2;
                        Panel.resetHelp();
                        return;
                    } else
                    {
                        Panel.handleHelpKey(keyCode);
                        return;
                    }
                Panel.handleHelpKey(keyCode);
                return;
            }
            // The info panel reacts only to the right soft key. infoBox stays allocated and is
            // replaced on the next visit.
            if(mainValue == 5 && keyCode == KeyMap.softRightCode)
            {
                state = 2;
                return;
            }
        } else
        if(state == 5)
        {
            // In state 5 the key is always passed to SaveManager or RankManager first, the right
            // soft key included. Only after that does the right soft key return to the sub list,
            // and for ranks the rank data is also reset.
            if(mainValue != 0 && mainValue != 1)
            {
                if(mainValue == 2 && subValue == 11)
                {
                    RankManager.handleKey(keyCode);
                    if(keyCode == KeyMap.softRightCode)
                    {
                        state = 3;
                        RankManager.resetRank();
                    }
                }
            } else
            if(subValue == 10)
            {
                SaveManager.handleKey(keyCode);
                if(keyCode == KeyMap.softRightCode)
                {
                    state = 3;
                    return;
                }
            }
        }
    }

    /**
     * These static accessors only return the named field of the given instance and have no side
     * effects.
     */
    static Image smsImage(MenuScreen ms)
    {
        return ms.smsImage;
    }

    static ScrollList subList(MenuScreen ms)
    {
        return ms.subList;
    }

    static Image lockImage(MenuScreen ms)
    {
        return ms.lockImage;
    }

    /**
     * The number of enabled menu rows, which is also the frame count used to slice itemImageA and
     * itemImageB.
     */
    static byte visibleCount(MenuScreen ms)
    {
        return ms.visibleCount;
    }

    static Image itemImageAGray(MenuScreen ms)
    {
        return ms.itemImageAGray;
    }

    static Image itemImageBGray(MenuScreen ms)
    {
        return ms.itemImageBGray;
    }

    /**
     * True from the moment the gun animation passes frame 2 until the bomb animation completes and
     * drawFireAnimation resets it.
     */
    static boolean gunFired(MenuScreen ms)
    {
        return ms.gunFired;
    }

    static ScrollList mainList(MenuScreen ms)
    {
        return ms.mainList;
    }

    static Image item2ImageB(MenuScreen ms)
    {
        return ms.item2ImageB;
    }

    static Image item2ImageA(MenuScreen ms)
    {
        return ms.item2ImageA;
    }

    static Image itemImageB(MenuScreen ms)
    {
        return ms.itemImageB;
    }

    static Image itemImageA(MenuScreen ms)
    {
        return ms.itemImageA;
    }

    /**
     * Positions and paints the aim animation at the given point. It moves one frame on each
     * frameCounter value divisible by 3, passing true to nextFrame, while the gun and bomb pass
     * false.
     */
    static void drawAim(MenuScreen ms, Graphics g, int x, int y)
    {
        ms.aimSprite.setPosition(x, y);
        ms.aimSprite.paint(g);
        if(GameCanvas.instance.frameCounter % 3 == 0)
            ms.aimSprite.nextFrame(true);
    }

    // Runs the gun and bomb animation after a selection; when the bomb finishes, the selected entry is carried out
    static void drawFireAnimation(MenuScreen ms, Graphics g, int gunX, int gunY, int bombX, int bombY)
    {
        // The gun is painted even when not firing, so it rests on frame 0, to which the completion
        // step rewinds it.
        ms.gunSprite.setPosition(gunX, gunY);
        ms.gunSprite.paint(g);
        if(ms.firing)
        {
            // Each animation frame stays on screen for three frameCounter ticks, because frames
            // advance only on multiples of 3.
            if(GameCanvas.instance.frameCounter % 3 == 0)
                ms.gunSprite.nextFrame(false);
            // The bomb starts once the gun reaches frame 3. From then on gunFired is set again on
            // every call until the sequence completes.
            if(ms.gunSprite.getFrame() > 2)
            {
                ms.gunFired = true;
                ms.bombSprite.setPosition(bombX, bombY);
                ms.bombSprite.paint(g);
                if(GameCanvas.instance.frameCounter % 3 == 0)
                    ms.bombSprite.nextFrame(false);
                // Completion is reached when the bomb shows its last frame index. For example, an
                // 8-frame bomb completes at frame 7.
                if(ms.bombSprite.getFrame() >= ms.bombSprite.getFrameCount() - 1)
                {
                    // The selection is read at completion, not at key press. This is safe to rely
                    // on because keyPressed ignores every key while firing, so the cursor cannot
                    // move in between.
                    byte mainValue = (byte)ms.mainList.getCurrentValue();
                    byte subValue = (byte)ms.subList.getCurrentValue();
                    if(ms.state == 2)
                    {
                        byte subIds[] = null;
                        // There is no break, so if several rows share an id the last one's sub ids
                        // are used.
                        for(byte idx = 0; ms.itemIds != null && idx < ms.itemIds.length; idx++)
                            if(ms.itemIds[idx] == ms.mainList.getCurrentValue())
                                subIds = ms.itemSubIds[idx];

                        // The sub list is rebuilt from scratch. Each sub id is looked up in
                        // itemIds to get its code and key, and unlike main entries the slot
                        // receives that code rather than a row index.
                        if(subIds != null)
                        {
                            ms.subList.clear();
                            for(byte idx = 0; subIds != null && idx < subIds.length; idx++)
                            {
                                short pos = ItemData.indexOfByte(ms.itemIds, subIds[idx]);
                                ms.subList.addEntry(new BuildingSlot(ms, ms.itemCodes[pos], subIds[idx], ms.itemKeys[pos]));
                            }

                            // For mode entries, SaveManager's mode is switched. If that mode
                            // already has saves, the cursor starts on the second entry, index 1,
                            // instead of the first.
                            if(SaveManager.isValidMode(mainValue))
                            {
                                SaveManager.setMode(mainValue);
                                if(SaveManager.hasSaves(mainValue))
                                    ms.subList.setCursor(1);
                            }
                            ms.state = 3;
                        } else
                        if(mainValue == 6)
                            openUrl(GameData.menuLinkUrl);
                        else
                        if(mainValue == 3)
                        {
                            Panel.loadMusicImages();
                            ms.state = 4;
                        } else
                        if(mainValue == 4)
                        {
                            Panel.loadHelp();
                            ms.state = 4;
                        } else
                        if(mainValue == 5)
                        {
                            // The box has 15-pixel side margins and starts below the header. Its
                            // height is whatever remains above the bottom panel, less 3. For
                            // example, a 240x320 screen with a 30-pixel header and a 40-pixel
                            // panel gives a 210x247 box at (15, 30).
                            ms.infoBox = new TextBox((byte)1, 15, Panel.getHeaderHeight(), GameCanvas.instance.screenWidth - 30, (GameCanvas.instance.screenHeight - Panel.getHeaderHeight() - Panel.getPanelHeight()) - 3, 5);
                            // The about text is split into lines on CRLF and drawn left and top
                            // aligned in white.
                            ms.infoBox.setText(GameData.aboutText, "\r\n", Graphics.LEFT | Graphics.TOP, 0xffffff);
                            ms.state = 4;
                        } else
                        if(mainValue == 7)
                            try
                            {
                                // With unconditional true, MIDP does not let the MIDlet refuse, so
                                // the declared exception is only logged.
                                Main.self.destroyApp(true);
                            }
                            catch(MIDletStateChangeException e) {e.printStackTrace(); }
                    } else
                    if(ms.state == 3)
                        if(subValue == 8)
                            GameCanvas.instance.startNewGame();
                        else
                        if(subValue == 9)
                            GameCanvas.instance.startNewGame();
                        else
                        if(subValue == 10)
                        {
                            SaveManager.showSaveMenu(false);
                            ms.state = 5;
                        } else
                        if(subValue == 11)
                            ms.state = 5;
                    // Clearing firing here lets keyPressed accept input again; while it is
                    // true, every key is ignored.
                    ms.firing = false;
                    ms.gunFired = false;
                    // Rewinding both animations lets the next selection replay them from the
                    // start, and it makes the bomb's completion test false again.
                    ms.gunSprite.setFrame(0);
                    ms.bombSprite.setFrame(0);
                }
            }
        }
    }

    /**
     * On timeout, the press-to-start screen advances as if fire were pressed.
     */
    public final void onTimeout()
    {
        // In state 1 keyPressed ignores the key code, so passing FIRE simply moves the screen to
        // state 2. In every other state a timeout does nothing.
        if(state == 1)
            keyPressed(Canvas.FIRE);
    }

    /**
     * Stops the game thread and, for a non-null url, hands it to the platform. It then destroys
     * the application whether or not the request succeeded. Any exception from platformRequest is
     * printed and ignored, and its boolean result is not used.
     */
    private static void openUrl(String url)
    {
        Main.self.stopThread();
        try
        {
            if(url != null)
                Main.self.platformRequest(url);
        }
        catch(Exception e) { e.printStackTrace(); }
        try
        {
            Main.self.destroyApp(true);
        }
        catch(MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lets code outside the class start the same fire sequence as a key selection, with the same
     * sound and input lock.
     */
    static void startFiring(MenuScreen ms)
    {
        ms.startFiring();
    }

    static byte state(MenuScreen ms)
    {
        return ms.state;
    }

    /**
     * Loading starts in state 0, and paint hands drawing over to the loader until detachLoader moves to
     * state 1.
     */
    public final void show()
    {
        // Resetting state to 0 here makes paint draw only the loader and makes keyPressed ignore
        // keys until detachLoader runs.
        loader = new LoadingScreen(this, (byte)0);
        loader.start();
        state = 0;
    }

    /**
     * Reports progress through the loader from 10 to 100. The shared game tables are parsed only
     * while the static initialized flag is false, so once per process. The menu's own resources
     * and music are loaded on every call.
     */
    public final void attachLoader()
    {
        if(!initialized)
        {
            loader.setProgressMessage(10, muatAdegan);
            String path = "/data/gameSet.txt";
            // The game settings file is kept in ItemData.dataSource, and every setting below is
            // looked up from it by key.
            ItemData.dataSource = MathUtil.readText(path, true);
            ItemData.storyStartScene = MathUtil.getShortArray(ItemData.dataSource, "storyDefault");
            ItemData.surviveStartScene = MathUtil.getShortArray(ItemData.dataSource, "existDefault");
            ItemData.difficulty = MathUtil.getByte(ItemData.dataSource, "smsItemShopNum");
            ItemData.stepRender = MathUtil.getByte(ItemData.dataSource, "firstBuffer") == 1;
            ItemData.musicAllowed = MathUtil.getByte(ItemData.dataSource, "music") == 1;
            ItemData.soundAllowed = MathUtil.getByte(ItemData.dataSource, "sound") == 1;
            // Music volume is fixed at 50, while sound volume comes from the settings file.
            SaveManager.musicVolume = 50;
            SaveManager.soundVolume = MathUtil.getByte(ItemData.dataSource, "soundVolume");
            // vibrateOn is true for every edition value except 1001001.
            ItemData.vibrateOn = MathUtil.getInt(ItemData.dataSource, "edition") != 1001001;
            GameScene.loadData();
            loader.setProgressMessage(40, muatGrafis);
            // enemyIds being null means data.txt has not been parsed yet; every table below is
            // filled by appending, so a second pass would duplicate entries.
            if(ItemData.enemyIds == null)
            {
                path = "/data/data.txt";
                String dmap = MathUtil.readText(path, true);
                // Every section is cut out between "<name>:" and "<name>End" and split on tabs
                // into rows. Each section below then fills a set of parallel ItemData arrays that
                // share the row index.
                String enemy[][] = MathUtil.parseTable(dmap, "enemy:", "enemyEnd", null, "\t");
                String enemyAtkType[][] = MathUtil.parseTable(dmap, "enatktype:", "enatktypeEnd", null, "\t");
                String boss[][] = MathUtil.parseTable(dmap, "boss:", "bossEnd", null, "\t");
                String weapon[][] = MathUtil.parseTable(dmap, "weapon:", "weaponEnd", null, "\t");
                String armor[][] = MathUtil.parseTable(dmap, "armor:", "armorEnd", null, "\t");
                String bullet[][] = MathUtil.parseTable(dmap, "bullet:", "bulletEnd", null, "\t");
                String item[][] = MathUtil.parseTable(dmap, "item:", "itemEnd", null, "\t");
                String music[][] = MathUtil.parseTable(dmap, "music:", "musicEnd", null, "\t");
                String transform[][] = MathUtil.parseTable(dmap, "transform:", "transformEnd", null, "\t");
                String imgIcon[][] = MathUtil.parseTable(dmap, "imgicon:", "imgiconEnd", null, "\t");
                String aviIcon[][] = MathUtil.parseTable(dmap, "avicon:", "aviconEnd", null, "\t");
                String change[][] = MathUtil.parseTable(dmap, "change:", "changeEnd", null, "\t");
                String emotion[][] = MathUtil.parseTable(dmap, "emotion:", "emotionEnd", null, "\t");
                String enemyAtk[][] = MathUtil.parseTable(dmap, "enemyatk:", "enemyatkEnd", null, "\t");
                String challenge[][] = MathUtil.parseTable(dmap, "challenge:", "challengeEnd", null, "\t");
                // The drop tables are sized to the enemy count and filled by index. A row whose
                // drop column is null or "0" leaves both of its entries null.
                ItemData.enemyDrops = new short[enemy.length][][];
                ItemData.enemyDropChances = new short[enemy.length][];
                for(int idx = 0; enemy != null && idx < enemy.length; idx++)
                {
                    ItemData.enemyIds = MathUtil.append(ItemData.enemyIds, MathUtil.parseShort(enemy[idx][0]));
                    ItemData.enemyNames = MathUtil.append(ItemData.enemyNames, enemy[idx][1]);
                    ItemData.enemyAttackTypes = MathUtil.append(ItemData.enemyAttackTypes, MathUtil.splitBytes(enemy[idx][2], ","));
                    ItemData.enemyAnimFiles = MathUtil.append(ItemData.enemyAnimFiles, enemy[idx][3]);
                    ItemData.enemySpeeds = MathUtil.append(ItemData.enemySpeeds, MathUtil.parseByte(enemy[idx][4]));
                    ItemData.enemyHp = MathUtil.append(ItemData.enemyHp, MathUtil.parseInt(enemy[idx][5]));
                    ItemData.enemyApproachRanges = MathUtil.append(ItemData.enemyApproachRanges, MathUtil.parseShort(enemy[idx][6]));
                    ItemData.enemyAttackRanges = MathUtil.append(ItemData.enemyAttackRanges, MathUtil.parseShort(enemy[idx][7]));
                    ItemData.enemyDamage = MathUtil.append(ItemData.enemyDamage, MathUtil.parseShort(enemy[idx][8]));
                    ItemData.enemyKnockback = MathUtil.append(ItemData.enemyKnockback, MathUtil.parseShort(enemy[idx][9]));
                    ItemData.enemyShotRanges = MathUtil.append(ItemData.enemyShotRanges, MathUtil.parseShort(enemy[idx][10]));
                    ItemData.enemyChallengePoints = MathUtil.append(ItemData.enemyChallengePoints, MathUtil.parseShort(enemy[idx][11]));
                    ItemData.enemyAttackIntervals = MathUtil.append(ItemData.enemyAttackIntervals, MathUtil.parseInt(enemy[idx][12]));
                    if(enemy[idx][13] != null && !enemy[idx][13].equals("0"))
                    {
                        // The drop column is split into groups on "|" and each group into values
                        // on ",". Chances are parsed only for enemies that have drops.
                        ItemData.enemyDrops[idx] = MathUtil.parseShortMatrix(enemy[idx][13], "|", ",");
                        ItemData.enemyDropChances[idx] = MathUtil.splitShorts(enemy[idx][14], ",");
                    }
                    ItemData.dataBytes = MathUtil.append(ItemData.dataBytes, MathUtil.parseByte(enemy[idx][15]));
                }

                for(int idx = 0; enemyAtkType != null && idx < enemyAtkType.length; idx++)
                {
                    ItemData.attackTypeIds = MathUtil.append(ItemData.attackTypeIds, MathUtil.parseByte(enemyAtkType[idx][0]));
                    ItemData.attackTypeKinds = MathUtil.append(ItemData.attackTypeKinds, MathUtil.parseByte(enemyAtkType[idx][1]));
                    ItemData.attackTypeBulletIds = MathUtil.append(ItemData.attackTypeBulletIds, MathUtil.parseByte(enemyAtkType[idx][2]));
                }
                // The four boss tables are indexed by row. Title and spawn list are set only when
                // column 4 is not "0", and each layer matrix only when its own column is not "0".
                ItemData.titles = new String[boss.length];
                ItemData.spawnTable = new short[boss.length][];
                ItemData.mapLayers = new short[boss.length][][];
                ItemData.collisionLayers = new short[boss.length][][];
                for(int idx = 0; boss != null && idx < boss.length; idx++)
                {
                    ItemData.animBytes = MathUtil.append(ItemData.animBytes, MathUtil.parseByte(boss[idx][0]));
                    ItemData.speedTable = MathUtil.append(ItemData.speedTable, MathUtil.parseByte(boss[idx][1]));
                    ItemData.soundBytes = MathUtil.append(ItemData.soundBytes, MathUtil.parseByte(boss[idx][2]));
                    ItemData.musicBytes = MathUtil.append(ItemData.musicBytes, MathUtil.parseByte(boss[idx][3]));
                    if(boss[idx][4] != null && !boss[idx][4].equals("0"))
                    {
                        ItemData.titles[idx] = boss[idx][4];
                        ItemData.spawnTable[idx] = MathUtil.splitShorts(boss[idx][5], ",");
                    }
                    if(boss[idx][6] != null && !boss[idx][6].equals("0"))
                        ItemData.mapLayers[idx] = MathUtil.parseShortMatrix(boss[idx][6], "|", ",");
                    if(boss[idx][7] != null && !boss[idx][7].equals("0"))
                        ItemData.collisionLayers[idx] = MathUtil.parseShortMatrix(boss[idx][7], "|", ",");
                }
                
                for(int idx = 0; weapon != null && idx < weapon.length; idx++)
                {
                    ItemData.weaponIds = MathUtil.append(ItemData.weaponIds, MathUtil.parseShort(weapon[idx][0]));
                    ItemData.weaponNames = MathUtil.append(ItemData.weaponNames, weapon[idx][1]);
                    ItemData.weaponIcons = MathUtil.append(ItemData.weaponIcons, MathUtil.splitBytes(weapon[idx][2], ","));
                    ItemData.weaponTypes = MathUtil.append(ItemData.weaponTypes, MathUtil.parseInt(weapon[idx][3]));
                    ItemData.lockBytes = MathUtil.append(ItemData.lockBytes, MathUtil.parseInt(weapon[idx][4]));
                    ItemData.weaponBaseAttacks = MathUtil.append(ItemData.weaponBaseAttacks, MathUtil.parseShort(weapon[idx][5]));
                    ItemData.rankBytes = MathUtil.append(ItemData.rankBytes, MathUtil.parseInt(weapon[idx][6]));
                    ItemData.iconBytes = MathUtil.append(ItemData.iconBytes, MathUtil.splitBytes(weapon[idx][7], ","));
                    ItemData.damageTable = MathUtil.append(ItemData.damageTable, MathUtil.parseShort(weapon[idx][8]));
                    ItemData.weaponBulletIds = MathUtil.append(ItemData.weaponBulletIds, MathUtil.splitShorts(weapon[idx][9], ","));
                    ItemData.weaponMagazines = MathUtil.append(ItemData.weaponMagazines, MathUtil.parseByte(weapon[idx][10]));
                    ItemData.unlockBytes = MathUtil.append(ItemData.unlockBytes, MathUtil.parseInt(weapon[idx][11]));
                    ItemData.rewardIds = MathUtil.append(ItemData.rewardIds, MathUtil.parseInt(weapon[idx][12]));
                    ItemData.weaponSoundIds = MathUtil.append(ItemData.weaponSoundIds, MathUtil.parseInt(weapon[idx][13]));
                    ItemData.weaponDescriptions = MathUtil.append(ItemData.weaponDescriptions, weapon[idx][14]);
                    ItemData.weaponPrices = MathUtil.append(ItemData.weaponPrices, MathUtil.parseInt(weapon[idx][15]));
                    ItemData.endBytes = MathUtil.append(ItemData.endBytes, MathUtil.parseByte(weapon[idx][16]));
                }

                for(int idx = 0; armor != null && idx < armor.length; idx++)
                {
                    ItemData.armorIds = MathUtil.append(ItemData.armorIds, MathUtil.parseShort(armor[idx][0]));
                    ItemData.armorNames = MathUtil.append(ItemData.armorNames, armor[idx][1]);
                    ItemData.armorIcons = MathUtil.append(ItemData.armorIcons, MathUtil.splitBytes(armor[idx][2], ","));
                    ItemData.armorRanges = MathUtil.append(ItemData.armorRanges, MathUtil.parseShort(armor[idx][3]));
                    ItemData.armorDescriptions = MathUtil.append(ItemData.armorDescriptions, armor[idx][4]);
                    ItemData.armorPrices = MathUtil.append(ItemData.armorPrices, MathUtil.parseInt(armor[idx][5]));
                }
                
                // The three file tables keep a null entry for every bullet whose column is "0".
                ItemData.bulletAnimFiles = new String[bullet.length];
                ItemData.bulletHeadFiles = new String[bullet.length];
                ItemData.bulletTrailFiles = new String[bullet.length];
                for(int idx = 0; bullet != null && idx < bullet.length; idx++)
                {
                    ItemData.bulletIds = MathUtil.append(ItemData.bulletIds, MathUtil.parseShort(bullet[idx][0]));
                    ItemData.bulletSpeeds = MathUtil.append(ItemData.bulletSpeeds, MathUtil.parseInt(bullet[idx][1]));
                    ItemData.bulletDamage = MathUtil.append(ItemData.bulletDamage, MathUtil.parseShort(bullet[idx][2]));
                    ItemData.bulletSizes = MathUtil.append(ItemData.bulletSizes, MathUtil.parseShort(bullet[idx][3]));
                    if(bullet[idx][4] != null && !bullet[idx][4].equals("0"))
                    {
                        ItemData.bulletAnimFiles[idx] = bullet[idx][4];
                        // The returned animation is not kept. The load call is made only for what
                        // it does inside GfxUtil. Head and trail files are looked up under
                        // "/battle/", while this one uses its path as given.
                        GfxUtil.loadAnimation(null, ItemData.bulletAnimFiles[idx], 1, true);
                    }
                    ItemData.bulletHomingModes = MathUtil.append(ItemData.bulletHomingModes, MathUtil.parseInt(bullet[idx][5]));
                    ItemData.bulletSoundIds = MathUtil.append(ItemData.bulletSoundIds, MathUtil.parseInt(bullet[idx][6]));
                    if(bullet[idx][7] != null && !bullet[idx][7].equals("0"))
                    {
                        ItemData.bulletHeadFiles[idx] = bullet[idx][7];
                        GfxUtil.loadAnimation(null, "/battle/" + ItemData.bulletHeadFiles[idx], 1, false);
                    }
                    if(bullet[idx][8] != null && !bullet[idx][8].equals("0"))
                    {
                        ItemData.bulletTrailFiles[idx] = bullet[idx][8];
                        GfxUtil.loadAnimation(null, "/battle/" + ItemData.bulletTrailFiles[idx], 1, false);
                    }
                    ItemData.bulletIconFiles = MathUtil.append(ItemData.bulletIconFiles, bullet[idx][9]);
                    ItemData.bulletIconLimits = MathUtil.append(ItemData.bulletIconLimits, MathUtil.parseByte(bullet[idx][10]));
                }

                for(int idx = 0; item != null && idx < item.length; idx++)
                {
                    ItemData.itemIds = MathUtil.append(ItemData.itemIds, MathUtil.parseShort(item[idx][0]));
                    ItemData.itemNames = MathUtil.append(ItemData.itemNames, item[idx][1]);
                    ItemData.itemIcons = MathUtil.append(ItemData.itemIcons, MathUtil.splitBytes(item[idx][2], ","));
                    ItemData.itemAvIconIds = MathUtil.append(ItemData.itemAvIconIds, MathUtil.parseInt(item[idx][3]));
                    ItemData.itemKinds = MathUtil.append(ItemData.itemKinds, MathUtil.parseInt(item[idx][4]));
                    ItemData.itemEffects = MathUtil.append(ItemData.itemEffects, MathUtil.splitShorts(item[idx][5], ","));
                    ItemData.ammoBytes = MathUtil.append(ItemData.ammoBytes, MathUtil.parseByte(item[idx][6]));
                    ItemData.itemPrices = MathUtil.append(ItemData.itemPrices, MathUtil.parseInt(item[idx][7]));
                    ItemData.itemDescriptions = MathUtil.append(ItemData.itemDescriptions, item[idx][8]);
                }

                for(int idx = 0; music != null && idx < music.length; idx++)
                {
                    ItemData.musicIds = MathUtil.append(ItemData.musicIds, MathUtil.parseShort(music[idx][0]));
                    ItemData.musicFiles = MathUtil.append(ItemData.musicFiles, music[idx][1]);
                    ItemData.musicPreloads = MathUtil.append(ItemData.musicPreloads, MathUtil.parseInt(music[idx][2]));
                }

                // Upgrade costs use the same "|" and "," matrix format as enemy drops, with null
                // for "0".
                ItemData.upgradeCosts = new short[transform.length][][];
                for(int idx = 0; transform != null && idx < transform.length; idx++)
                {
                    ItemData.upgradeIds = MathUtil.append(ItemData.upgradeIds, MathUtil.parseShort(transform[idx][0]));
                    ItemData.upgradeNames = MathUtil.append(ItemData.upgradeNames, transform[idx][1]);
                    ItemData.upgradeWeaponTypes = MathUtil.append(ItemData.upgradeWeaponTypes, MathUtil.splitBytes(transform[idx][2], ","));
                    if(transform[idx][3] != null && !transform[idx][3].equals("0"))
                        ItemData.upgradeCosts[idx] = MathUtil.parseShortMatrix(transform[idx][3], "|", ",");
                    ItemData.upgradeDescriptions = MathUtil.append(ItemData.upgradeDescriptions, transform[idx][4]);
                }

                for(int idx = 0; imgIcon != null && idx < imgIcon.length; idx++)
                {
                    ItemData.imgIconIds = MathUtil.append(ItemData.imgIconIds, MathUtil.parseInt(imgIcon[idx][0]));
                    ItemData.imgIconFiles = MathUtil.append(ItemData.imgIconFiles, imgIcon[idx][1]);
                    ItemData.imgIconAltFiles = MathUtil.append(ItemData.imgIconAltFiles, imgIcon[idx][2]);
                    ItemData.imgIconSizes = MathUtil.append(ItemData.imgIconSizes, MathUtil.parseInt(imgIcon[idx][3]));
                }

                for(int idx = 0; aviIcon != null && idx < aviIcon.length; idx++)
                {
                    ItemData.avIconIds = MathUtil.append(ItemData.avIconIds, MathUtil.parseInt(aviIcon[idx][0]));
                    ItemData.avIconFiles = MathUtil.append(ItemData.avIconFiles, aviIcon[idx][1]);
                    // Avatar icons are loaded from "/icon/" and emotions from "/emotion/" as soon
                    // as each row is read, again without keeping the result.
                    GfxUtil.loadAnimation(null, "/icon/" + ItemData.avIconFiles[idx], 1, false);
                }

                // Swap lists are comma-split strings, and a column of "0" leaves the row's entry
                // null.
                ItemData.partSwapFrom = new String[change.length][];
                ItemData.partSwapTo = new String[change.length][];
                for(int idx = 0; change != null && idx < change.length; idx++)
                {
                    ItemData.partSwapIds = MathUtil.append(ItemData.partSwapIds, MathUtil.parseInt(change[idx][0]));
                    if(!change[idx][1].equals("0"))
                        ItemData.partSwapFrom[idx] = MathUtil.splitStrings(change[idx][1], ",");
                    if(!change[idx][2].equals("0"))
                        ItemData.partSwapTo[idx] = MathUtil.splitStrings(change[idx][2], ",");
                }

                for(int idx = 0; emotion != null && idx < emotion.length; idx++)
                {
                    ItemData.emotionIds = MathUtil.append(ItemData.emotionIds, MathUtil.parseShort(emotion[idx][0]));
                    ItemData.emotionFiles = MathUtil.append(ItemData.emotionFiles, emotion[idx][1]);
                    GfxUtil.loadAnimation(null, "/emotion/" + ItemData.emotionFiles[idx], 1, true);
                }

                // Routes are parsed only for rows whose column 3 is not "0". The remaining
                // attack-mode columns are always appended.
                ItemData.attackModeRoutes = new short[enemyAtk.length][];
                for(int idx = 0; enemyAtk != null && idx < enemyAtk.length; idx++)
                {
                    ItemData.attackModeScenes = MathUtil.append(ItemData.attackModeScenes, MathUtil.parseShort(enemyAtk[idx][0]));
                    ItemData.attackModeIds = MathUtil.append(ItemData.attackModeIds, MathUtil.parseInt(enemyAtk[idx][1]));
                    ItemData.paletteIndexBytes = MathUtil.append(ItemData.paletteIndexBytes, MathUtil.parseInt(enemyAtk[idx][2]));
                    if(enemyAtk[idx][3] != null && !enemyAtk[idx][3].equals("0"))
                        ItemData.attackModeRoutes[idx] = MathUtil.splitShorts(enemyAtk[idx][3], ",");
                    ItemData.attackModeMonsters = MathUtil.append(ItemData.attackModeMonsters, MathUtil.splitShorts(enemyAtk[idx][4], ","));
                    ItemData.attackModeSpawnCounts = MathUtil.append(ItemData.attackModeSpawnCounts, MathUtil.splitBytes(enemyAtk[idx][5], ","));
                    ItemData.attackModeWaveCounts = MathUtil.append(ItemData.attackModeWaveCounts, MathUtil.parseInt(enemyAtk[idx][6]));
                    ItemData.attackModeSpawnRects = MathUtil.append(ItemData.attackModeSpawnRects, MathUtil.splitShorts(enemyAtk[idx][7], ","));
                    ItemData.attackModeWaveTimes = MathUtil.append(ItemData.attackModeWaveTimes, MathUtil.splitBytes(enemyAtk[idx][8], ","));
                }

                ItemData.challengePhases = new short[challenge.length][];
                for(byte idx = 0; challenge != null && idx < challenge.length; idx++)
                {
                    ItemData.challengeNumbers = MathUtil.append(ItemData.challengeNumbers, MathUtil.parseByte(challenge[idx][0]));
                    ItemData.challengeNames = MathUtil.append(ItemData.challengeNames, challenge[idx][1]);
                    if(challenge[idx][2] != null && !challenge[idx][2].equals("0"))
                        ItemData.challengePhases[idx] = MathUtil.splitShorts(challenge[idx][2], ",");
                    ItemData.challengeScenes = MathUtil.append(ItemData.challengeScenes, MathUtil.splitShorts(challenge[idx][3], ","));
                }

                // One challenge-state byte is allocated per challenge row. This runs after the
                // challenge table, and the music list is loaded after the music table has been
                // filled.
                SaveManager.challengeStates = new byte[ItemData.challengeNumbers.length];
                GameCanvas.loadMusicList();
            }

            // The remaining loaders run in this fixed order, each preceded by a progress step. The
            // save data is initialised before its header is read.
            loader.setProgressMessage(45, muatCerita);
            ScriptEventRunner.loadAutoEvents();
            loader.setProgressMessage(50, muatAlat);
            BattleUnit.init();
            ShopPanel.loadShopData();
            MechanismControl.init();
            TaskManager.loadData();
            loader.setProgressMessage(70, muatSumber);
            GfxUtil.loadCommonImages();
            loader.setProgressMessage(75, reset);
            SaveManager.initSaveData();
            SaveManager.loadHeader();
            PurchaseScreen.loadArchive();
            RankManager.loadAccount();
            ItemData.loadTeams();
            // The flag is set only after every step above has returned. Until then, each call
            // repeats the settings part, while the data.txt part is still skipped if enemyIds was
            // already filled.
            initialized = true;
        }
        loader.setProgressMessage(80, periksaData);
        // This per-visit part runs even when the game data was already loaded: it clears the
        // character session, builds the menu resources and starts the menu music.
        CharacterManager.clearSession();
        loader.setProgressMessage(95, muatMenu);
        loadResources();
        loader.setProgressMessage(100, muatMusik);
        GameCanvas.playMusic("/music/cover.mid");
    }

    /**
     * Must follow attachLoader, because state 1 paints the images that loadResources loads.
     * Dropping the loader reference means paint never draws it again.
     */
    public final void detachLoader()
    {
        state = 1;
        loader = null;
    }


    /**
     * 0 while loading, 1 for press to start, 2 for the main list, 3 for the sub list, 4 for the
     * music, help or info panels, and 5 for the save or rank screens.
     */
    private byte state;
    /**
     * While true, keyPressed ignores every key and drawFireAnimation advances the gun and bomb
     * animations.
     */
    private boolean firing;
    private boolean gunFired;
    private boolean blinkOn;
    /**
     * Time of the last blink toggle in milliseconds. Zero means the blink has not started yet.
     */
    private long blinkTime;
    private byte visibleCount;
    /**
     * The six parallel arrays below share the menu row index from the menu table. Only the per-row
     * sub-id table is sized up front, and its entries are null for leaf rows.
     */
    private byte itemIds[];
    private String itemKeys[];
    private byte itemEnabled[];
    private byte itemCodes[];
    private byte itemSubIds[][];
    private String itemTexts[];
    private ScrollList mainList;
    private ScrollList subList;
    /**
     * Created anew each time the info entry completes its fire sequence, and null before the first
     * time.
     */
    private TextBox infoBox;
    private ScrollText footerBar;
    private Image menuBackground;
    private Image titleImage;
    private Image itemImageA;
    private Image itemImageB;
    private Image itemImageAGray;
    private Image itemImageBGray;
    private Image item2ImageA;
    private Image item2ImageB;
    private Image lockImage;
    private Animation aimSprite;
    private Animation gunSprite;
    private Animation bombSprite;
    private Image smsImage;
    /**
     * Screen centre and hint row, cached by loadResources from the screen size and line height.
     */
    private int centerX;
    private int hintY;
    private int loadTitleX;
    private int loadTitleY;
    private int menuTitleX;
    private int menuTitleY;
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    /**
     * Set by show and cleared by detachLoader. paint uses it only in state 0.
     */
    private LoadingScreen loader;
    private static final String tekanUntukMemulai = "Tekan 5 untuk memulai";
    private static final String muatAdegan = "Memuat adegan...";
    private static final String muatGrafis = "Memuat data grafis...";
    private static final String muatCerita = "Memuat data cerita...";
    private static final String muatAlat = "Memuat data peralatan...";
    private static final String muatSumber = "Memuat sumber gambar...";
    private static final String reset = "Mengatur ulang games...";
    private static final String periksaData = "Periksa data games...";
    private static final String muatMenu = "Memuat menu utama...";
    private static final String muatMusik = "Memuat musik...";
    /**
     * Static, so the game tables are parsed once for all menu instances in the process, not once
     * per visit.
     */
    private static boolean initialized;

}
