import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MenuScreen
  implements Scene2
{

    public final void paint(Graphics g)
    {
        // States: 0 loading, 1 press-to-start, 2 main list, 3 sub list, 4 panel from a main entry,
        // 5 screen from a sub entry.
        if(state == 0)
        {
            loader.draw(g);
            return;
        }
        g.drawImage(menuBackground, GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, 3);
        if(state == 1)
        {
            g.drawImage(titleImage, loadTitleX, loadTitleY, 33);
            // blinkTime of 0 marks the first frame of state 1; the hint starts visible and then
            // toggles every 500 ms.
            if(blinkTime == 0L)
            {
                blinkOn = true;
                blinkTime = System.currentTimeMillis();
            }
            g.setColor(0xffffff);
            g.fillRect(0, hintY, GameCanvas.instance.screenWidth, MathUtil.lineHeight);
            if(blinkOn)
            {
                g.setColor(0xab0000);
                g.drawString(tekanUntukMemulai, centerX, hintY, 17);
            }
            if(System.currentTimeMillis() - blinkTime > 500L)
            {
                blinkOn = !blinkOn;
                blinkTime = System.currentTimeMillis();
            }

            return;
        }
        if(state == 2 || state == 3)
        {
            footerBar.setText(getSelectedText());
            GfxUtil.fillAlphaRect(g, 0, GameCanvas.instance.screenHeight - MathUtil.lineHeight, GameCanvas.instance.screenWidth, MathUtil.lineHeight, 0, 60);
            footerBar.draw(g);
            g.drawImage(titleImage, menuTitleX, menuTitleY, 33);
            if(GameConfig.alphaFill)
                GfxUtil.fillAlphaRect(g, menuX, menuY, menuWidth, menuHeight, 0, 50);
            if(state == 2)
            {
                mainList.drawList(g);
                return;
            }
            if(state == 3)
            {
                // Draws the chosen main entry's row from itemImageB, which is split vertically
                // into visibleCount equal rows, above the sub list.
                MathUtil.drawImageFrame(g, itemImageB, itemImageB.getWidth(), itemImageB.getHeight() / visibleCount, mainList.getCursor(), GameCanvas.instance.screenWidth / 2, mainList.originY, 17);
                subList.drawList(g);
                Panel.drawTopBar(g, (byte)4);
            }
            return;
        }
        if(state != 4 && state != 5)
            return;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
        // text stays empty when no branch sets it, so drawCenteredTitle then draws an empty string.
        String text = "";
        byte mainValue = (byte)mainList.getCurrentValue();
        byte subValue = (byte)subList.getCurrentValue();
        if(state == 4)
        {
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
                // For entry 4, the caption appears only once the panel reports confirmation.
                if(Panel.isHelpList())
                    text = mainList.getCurrentText();
            } else
            if(mainValue == 5)
            {
                infoBox.paint(g);
                // The info box is updated during paint, so its scrolling advances once per frame
                // drawn.
                infoBox.update(); 
                Panel.drawTopBar(g, (byte)2);
                text = mainList.getCurrentText();
            }
        } else
        if(state == 5)
            if(mainValue == 0 || mainValue == 1)
            {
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

    public final void renderWorld(Graphics g)
    {
    }

    /**
     * Maps the highlighted entry's key to its footer text. It returns an empty string when nothing
     * matches or when the state has no list.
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
        // On the first call from loadResources, itemKeys is already filled, so the footer starts
        // with the first entry's text.
        for(int i = 0; itemKeys != null && i < itemKeys.length; i++)
            if(itemKeys[i].equals(text))
            {
                ret = itemTexts[i];
                break;
            }

        return ret;
    }

    private void loadResources()
    {
        String path = ItemData.uiPosition("menu");
        String ind = MathUtil.getString(path, "fm");
        menuBackground = GfxUtil.loadImage((Image)null, ind, -1, true);
        titleImage = GfxUtil.loadImage((Image)null, "/sys/menu_title.png", -1, true);
        ind = "/sys/menu_item1_a.png";
        itemImageA = GfxUtil.loadImage((Image)null, ind, -1, true);
        ind = "/sys/menu_item1_b.png";
        itemImageB = GfxUtil.loadImage((Image)null, ind, -1, true);
        ind = "/sys/menu_item2_a.png";
        item2ImageA = GfxUtil.loadImage((Image)null, ind, -1, true);
        ind = "/sys/menu_item2_b.png";
        item2ImageB = GfxUtil.loadImage((Image)null, ind, -1, true);
        lockImage = GfxUtil.loadImage((Image)null, "/sys/lock.png", -1, true);
        ind = "/sys/menu_aim.av";
        aimSprite = GfxUtil.loadAnimation((Animation)null, ind, -1, true);
        ind = "/sys/menu_gun.av";
        gunSprite = GfxUtil.loadAnimation((Animation)null, ind, -1, true);
        ind = "/sys/menu_bomb.av";
        bombSprite = GfxUtil.loadAnimation((Animation)null, ind, -1, true);
        ind = "/sys/sms.png";
        smsImage = GfxUtil.loadImage((Image)null, ind, -1, true);
        // The scaled variants are decoded from the raw file bytes through ImageCodec rather than
        // GfxUtil, producing separate Image objects from the same PNGs.
        byte data[] = MathUtil.readFile("/sys/menu_item1_a.png", true);
        data = PngEditor.toGrayscale(data, null);
        itemImageAScaled = Image.createImage(data, 0, data.length);
        data = MathUtil.readFile("/sys/menu_item1_b.png", true);
        data = PngEditor.toGrayscale(data, null);
        itemImageBScaled = Image.createImage(data, 0, data.length);
        loadTitleX = MathUtil.getInt(path, "loadTitleX");
        loadTitleY = MathUtil.getInt(path, "loadTitleY");
        menuTitleX = MathUtil.getInt(path, "menuTitleX");
        menuTitleY = MathUtil.getInt(path, "menuTitleY");
        centerX = GameCanvas.instance.screenWidth / 2;
        // The blinking hint sits two font heights above the bottom edge, just above the footer
        // row.
        hintY = GameCanvas.instance.screenHeight - (MathUtil.lineHeight << 1);
        menuWidth = 145;
        menuX = (GameCanvas.instance.screenWidth - menuWidth) / 2;
        menuY = menuTitleY;
        // The menu area runs from the title baseline to one font height above the bottom, which
        // keeps the footer bar uncovered.
        menuHeight = (GameCanvas.instance.screenHeight - menuY) - MathUtil.lineHeight;
        String s = MathUtil.readText("/data/menu.txt", true);
        String arr[][] = MathUtil.parseTable(s, "menu:", "menuEnd", null, "\t");
        // itemSubIds is sized from arr.length before the null check in the loop, so a missing
        // section fails here.
        itemSubIds = new byte[arr.length][];
        for(byte idx = 0; arr != null && idx < arr.length; idx++)
        {
            // The parallel arrays grow together, one element per menu.txt row; index idx is the
            // same entry across all of them. The columns are id, key, enabled flag, code,
            // comma-separated sub ids (or "0" for none), and footer text.
            itemIds = MathUtil.append(itemIds, MathUtil.parseByte(arr[idx][0]));
            itemKeys = MathUtil.append(itemKeys, arr[idx][1]);
            itemEnabled = MathUtil.append(itemEnabled, MathUtil.parseByte(arr[idx][2]));
            itemCodes = MathUtil.append(itemCodes, MathUtil.parseByte(arr[idx][3]));
            // A sub-id column of "0" leaves the slot null, which later means the entry acts
            // directly instead of opening the sub list.
            if(arr[idx][4] != null && !arr[idx][4].equals("0"))
                itemSubIds[idx] = MathUtil.splitBytes(arr[idx][4], ",");
            itemTexts = MathUtil.append(itemTexts, arr[idx][5]);
        }

        // visibleCount counts the enabled rows and serves as the divisor for the row heights
        // below. If no row is enabled, those divisions throw ArithmeticException. It is never
        // reset, so calling loadResources again adds to the old count.
        for(int idx = 0; itemIds != null && idx < itemIds.length; idx++)
            if(itemEnabled[idx] == 1)
                visibleCount++;

        int mainW = itemImageB.getWidth();
        int mainX = (GameCanvas.instance.screenWidth - mainW) / 2;
        // The expression reduces to ScrollList.centerOffset(menuHeight - 20, 0, rowHeight), where
        // rowHeight is itemImageA's height divided by the number of visible entries. For example,
        // with a 120-pixel strip and 4 visible entries, each row is 30 pixels high.
        int mainH = (menuHeight - 20) - ((menuHeight - 20) - ScrollList.centerOffset(menuHeight - 20, 0, itemImageA.getHeight() / visibleCount));
        int mainY = menuY + (menuHeight - mainH) / 2;
        int subW = item2ImageB.getWidth();
        int subX = (GameCanvas.instance.screenWidth - subW) / 2;
        // The sub list starts two main-row heights below the main list, which leaves room for the
        // highlighted main entry drawn above it in state 3.
        int subY = mainY + (itemImageB.getHeight() / visibleCount << 1);
        int subH = mainH - (itemImageB.getHeight() / visibleCount << 1);
        mainList = new ScrollList((byte)3, mainX, mainY, mainW, mainH, 0, itemImageB.getHeight() / visibleCount, 17);
        for(byte idx = 0; itemIds != null && idx < itemIds.length; idx++)
            if(itemEnabled[idx] == 1)
                mainList.addEntry(new BuildingSlot(this, idx, itemIds[idx], itemKeys[idx]));

        subList = new ScrollList((byte)3, subX, subY, subW, subH, 0, item2ImageB.getHeight() / 4, 17);
        footerBar = new ScrollText(getSelectedText(), 10, GameCanvas.instance.screenHeight - MathUtil.lineHeight, GameCanvas.instance.screenWidth - 20, MathUtil.lineHeight, 0xaaaaaa, 0, 17);
    }

    private void startMusic()
    {
        musicStarted = true;
        GameCanvas.playSound("/music/sq.wav", 1);
    }

    public final void keyPressed(int keyCode)
    {
        if(state == 0)
            return;
        // Input is locked while the selection animation plays, so the highlighted entry cannot
        // move before drawFireAnimation reads it.
        if(musicStarted)
            return;
        // Both values are read before the state check because the states 4 and 5 branches depend
        // on them.
        byte mainValue = (byte)mainList.getCurrentValue();
        byte subValue = (byte)subList.getCurrentValue();
        if(state == 1)
        {
            // Any key leaves the press-to-start screen.
            state = 2;
            return;
        }
        if(state == 2)
        {
            // Keys 1 and 6 move the list cursor; left soft key or 8 selects.
            if(keyCode == 1 || keyCode == 6)
            {
                mainList.handleKey(keyCode, true);
                return;
            }
            if(keyCode == KeyMap.softLeftCode || keyCode == 8)
            {
                // Modes that SaveManager treats as valid are checked for availability. Other
                // entries go straight to the animation.
                if(SaveManager.isValidMode(mainValue))
                {
                    if(Sprite.isValid())
                    {
                        if(SaveManager.isModeAvailable(mainValue))
                        {
                            // startMusic does not act on the selection itself. It only sets
                            // musicStarted, and drawFireAnimation carries out the entry after the
                            // bomb finishes.
                            startMusic();
                            return;
                        }
                        // This is a special case for entry 1 when mode 2 is open but mode 1 is
                        // not: it shows the unlimited-ammo purchase hint instead of the lock
                        // message.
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
                startMusic();
                return;
            }
        } else
        if(state == 3)
        {
            if(keyCode == 1 || keyCode == 6)
            {
                subList.handleKey(keyCode, true);
                return;
            }
            if(keyCode == KeyMap.softLeftCode || keyCode == 8)
            {
                // Sub entry 11 asks for the rank list first. The listener decides what happens
                // next, and no animation plays.
                if(subValue == 11)
                {
                    RankManager.requestRankList(new RankListener(this));
                    return;
                }
                startMusic();
                return;
            }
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
                // For entry 4, the right soft key closes the panel only after confirmation; before
                // that, it is passed to the panel like any other key.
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
            if(mainValue == 5 && keyCode == KeyMap.softRightCode)
            {
                state = 2;
                return;
            }
        } else
        if(state == 5)
        {
            // Entries 0 and 1 share the save screen under sub entry 10. Entry 2 with sub entry 11
            // is the rank screen.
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

    static byte visibleCount(MenuScreen ms)
    {
        return ms.visibleCount;
    }

    static Image itemImageAScaled(MenuScreen ms)
    {
        return ms.itemImageAScaled;
    }

    static Image itemImageBScaled(MenuScreen ms)
    {
        return ms.itemImageBScaled;
    }

    static boolean gunFired(MenuScreen ms)
    {
        return ms.gunFired;
    }

    static ScrollList mainList(MenuScreen ms)
    {
        return ms.mainList;
    }

    /**
     * These four accessors return the other image of each a/b pair (item2ImageA returns
     * item2ImageB, and so on); callers receive the swapped image.
     */
    static Image item2ImageA(MenuScreen ms)
    {
        return ms.item2ImageB;
    }

    static Image item2ImageB(MenuScreen ms)
    {
        return ms.item2ImageA;
    }

    static Image itemImageA(MenuScreen ms)
    {
        return ms.itemImageB;
    }

    static Image itemImageB(MenuScreen ms)
    {
        return ms.itemImageA;
    }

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
        ms.gunSprite.setPosition(gunX, gunY);
        ms.gunSprite.paint(g);
        if(ms.musicStarted)
        {
            if(GameCanvas.instance.frameCounter % 3 == 0)
                ms.gunSprite.nextFrame(false);
            if(ms.gunSprite.getFrame() > 2)
            {
                ms.gunFired = true;
                ms.bombSprite.setPosition(bombX, bombY);
                ms.bombSprite.paint(g);
                if(GameCanvas.instance.frameCounter % 3 == 0)
                    ms.bombSprite.nextFrame(false);
                // The chosen action runs only once the bomb reaches its last frame. After that,
                // the flags and both sprites are reset, so the next selection replays the
                // animation from the start.
                if(ms.bombSprite.getFrame() >= ms.bombSprite.getFrameCount() - 1)
                {
                    byte mainValue = (byte)ms.mainList.getCurrentValue();
                    byte subValue = (byte)ms.subList.getCurrentValue();
                    if(ms.state == 2)
                    {
                        byte subIds[] = null;
                        // This is a linear search for the row whose id matches the highlighted
                        // value. If no row matches, subIds stays null and the single-action
                        // branches below are tried instead.
                        for(byte idx = 0; ms.itemIds != null && idx < ms.itemIds.length; idx++)
                            if(ms.itemIds[idx] == ms.mainList.getCurrentValue())
                                subIds = ms.itemSubIds[idx];

                        if(subIds != null)
                        {
                            ms.subList.clear();
                            for(byte idx = 0; subIds != null && idx < subIds.length; idx++)
                            {
                                // Each sub id is looked up again in itemIds to find its code and
                                // key; a sub id with no row in menu.txt gives a position that
                                // cannot index itemCodes.
                                short pos = ItemData.indexOfByte(ms.itemIds, subIds[idx]);
                                ms.subList.addEntry(new BuildingSlot(ms, ms.itemCodes[pos], subIds[idx], ms.itemKeys[pos]));
                            }

                            if(SaveManager.isValidMode(mainValue))
                            {
                                SaveManager.setMode(mainValue);
                                // When saves exist for this mode, the cursor starts on the second
                                // sub entry instead of the first.
                                if(SaveManager.hasSaves(mainValue))
                                    ms.subList.setCursor(1);
                            }
                            ms.state = 3;
                        } else
                        if(mainValue == 6)
                            openUrl(GameData.text);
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
                            ms.infoBox = new TextBox((byte)1, 15, Panel.getHeaderHeight(), GameCanvas.instance.screenWidth - 30, (GameCanvas.instance.screenHeight - Panel.getHeaderHeight() - Panel.getPanelHeight()) - 3, 5);
                            ms.infoBox.setText(GameData.defaultText, "\r\n", 20, 0xffffff);
                            ms.state = 4;
                        } else
                        if(mainValue == 7)
                            try
                            {
                                Main.self.destroyApp(true);
                            }
                            catch(MIDletStateChangeException e) {e.printStackTrace(); }
                    } else
                    if(ms.state == 3)
                        if(subValue == 8)
                            GameCanvas.instance.showMainMenu();
                        else
                        if(subValue == 9)
                            GameCanvas.instance.showMainMenu();
                        else
                        if(subValue == 10)
                        {
                            SaveManager.showSaveMenu(false);
                            ms.state = 5;
                        } else
                        if(subValue == 11)
                            ms.state = 5;
                    // Clearing musicStarted here lets keyPressed accept input again; while it is
                    // true, every key is ignored.
                    ms.musicStarted = false;
                    ms.gunFired = false;
                    ms.gunSprite.setFrame(0);
                    ms.bombSprite.setFrame(0);
                }
            }
        }
    }

    /**
     * On timeout, the press-to-start screen advances as if key 8 were pressed.
     */
    public final void onTimeout()
    {
        if(state == 1)
            keyPressed(8);
    }

    /**
     * Stops the game thread, asks the platform to open the given URL (skipped when null), and then
     * always destroys the app, even if the request fails.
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

    static void playMusic(MenuScreen ms)
    {
        ms.startMusic();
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
        loader = new LoadingScreen(this, (byte)0);
        loader.start();
        state = 0;
    }

    public final void attachLoader()
    {
        // The data tables are loaded only once per run because initialized is static. Showing the
        // screen again skips straight to the per-show steps at 80%.
        if(!initialized)
        {
            loader.setProgressMessage(10, muatAdegan);
            String path = "/data/gameSet.txt";
            ItemData.dataSource = MathUtil.readText(path, true);
            ItemData.storyStartScene = MathUtil.getShortArray(ItemData.dataSource, "storyDefault");
            ItemData.surviveStartScene = MathUtil.getShortArray(ItemData.dataSource, "existDefault");
            ItemData.difficulty = MathUtil.getByte(ItemData.dataSource, "smsItemShopNum");
            ItemData.stepRender = MathUtil.getByte(ItemData.dataSource, "firstBuffer") == 1;
            ItemData.showHelp = MathUtil.getByte(ItemData.dataSource, "music") == 1;
            ItemData.showTutorial = MathUtil.getByte(ItemData.dataSource, "sound") == 1;
            SaveManager.musicVolume = 50;
            SaveManager.soundVolume = MathUtil.getByte(ItemData.dataSource, "soundVolume");
            // vibrateOn is true for every edition value except 1001001.
            ItemData.vibrateOn = MathUtil.getInt(ItemData.dataSource, "edition") != 1001001;
            GameScene.loadData();
            loader.setProgressMessage(40, muatGrafis);
            // tileIds being null means data.txt has not been parsed yet; every table below is
            // filled by appending, so a second pass would duplicate entries.
            if(ItemData.tileIds == null)
            {
                path = "/data/data.txt";
                String dmap = MathUtil.readText(path, true);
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
                // Nested tables are sized from the section length before the loop's null check, so
                // a missing section throws here. Each table keeps one slot per row, null where the
                // column is "0".
                ItemData.levelGrid = new short[enemy.length][][];
                ItemData.tileRows = new short[enemy.length][];
                for(int idx = 0; enemy != null && idx < enemy.length; idx++)
                {
                    ItemData.tileIds = MathUtil.append(ItemData.tileIds, MathUtil.parseShort(enemy[idx][0]));
                    ItemData.labelNames = MathUtil.append(ItemData.labelNames, enemy[idx][1]);
                    ItemData.frameData = MathUtil.append(ItemData.frameData, MathUtil.splitBytes(enemy[idx][2], ","));
                    ItemData.nameList = MathUtil.append(ItemData.nameList, enemy[idx][3]);
                    ItemData.counts = MathUtil.append(ItemData.counts, MathUtil.parseByte(enemy[idx][4]));
                    ItemData.flags = MathUtil.append(ItemData.flags, MathUtil.parseInt(enemy[idx][5]));
                    ItemData.posX = MathUtil.append(ItemData.posX, MathUtil.parseShort(enemy[idx][6]));
                    ItemData.posY = MathUtil.append(ItemData.posY, MathUtil.parseShort(enemy[idx][7]));
                    ItemData.sizeW = MathUtil.append(ItemData.sizeW, MathUtil.parseShort(enemy[idx][8]));
                    ItemData.sizeH = MathUtil.append(ItemData.sizeH, MathUtil.parseShort(enemy[idx][9]));
                    ItemData.offsetX = MathUtil.append(ItemData.offsetX, MathUtil.parseShort(enemy[idx][10]));
                    ItemData.offsetY = MathUtil.append(ItemData.offsetY, MathUtil.parseShort(enemy[idx][11]));
                    ItemData.stepBytes = MathUtil.append(ItemData.stepBytes, MathUtil.parseInt(enemy[idx][12]));
                    if(enemy[idx][13] != null && !enemy[idx][13].equals("0"))
                    {
                        ItemData.levelGrid[idx] = MathUtil.parseShortMatrix(enemy[idx][13], "|", ",");
                        ItemData.tileRows[idx] = MathUtil.splitShorts(enemy[idx][14], ",");
                    }
                    ItemData.dataBytes = MathUtil.append(ItemData.dataBytes, MathUtil.parseByte(enemy[idx][15]));
                }

                for(int idx = 0; enemyAtkType != null && idx < enemyAtkType.length; idx++)
                {
                    ItemData.saveFlags = MathUtil.append(ItemData.saveFlags, MathUtil.parseByte(enemyAtkType[idx][0]));
                    ItemData.hitX = MathUtil.append(ItemData.hitX, MathUtil.parseByte(enemyAtkType[idx][1]));
                    ItemData.hitY = MathUtil.append(ItemData.hitY, MathUtil.parseByte(enemyAtkType[idx][2]));
                }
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
                    ItemData.scoreTable = MathUtil.append(ItemData.scoreTable, MathUtil.parseShort(weapon[idx][0]));
                    ItemData.hints = MathUtil.append(ItemData.hints, weapon[idx][1]);
                    ItemData.paletteBytes = MathUtil.append(ItemData.paletteBytes, MathUtil.splitBytes(weapon[idx][2], ","));
                    ItemData.idleBytes = MathUtil.append(ItemData.idleBytes, MathUtil.parseInt(weapon[idx][3]));
                    ItemData.lockBytes = MathUtil.append(ItemData.lockBytes, MathUtil.parseInt(weapon[idx][4]));
                    ItemData.timeTable = MathUtil.append(ItemData.timeTable, MathUtil.parseShort(weapon[idx][5]));
                    ItemData.rankBytes = MathUtil.append(ItemData.rankBytes, MathUtil.parseInt(weapon[idx][6]));
                    ItemData.iconBytes = MathUtil.append(ItemData.iconBytes, MathUtil.splitBytes(weapon[idx][7], ","));
                    ItemData.damageTable = MathUtil.append(ItemData.damageTable, MathUtil.parseShort(weapon[idx][8]));
                    ItemData.pathTable = MathUtil.append(ItemData.pathTable, MathUtil.splitShorts(weapon[idx][9], ","));
                    ItemData.cooldownTable = MathUtil.append(ItemData.cooldownTable, MathUtil.parseByte(weapon[idx][10]));
                    ItemData.unlockBytes = MathUtil.append(ItemData.unlockBytes, MathUtil.parseInt(weapon[idx][11]));
                    ItemData.rewardIds = MathUtil.append(ItemData.rewardIds, MathUtil.parseInt(weapon[idx][12]));
                    ItemData.questBytes = MathUtil.append(ItemData.questBytes, MathUtil.parseInt(weapon[idx][13]));
                    ItemData.menuLabels = MathUtil.append(ItemData.menuLabels, weapon[idx][14]);
                    ItemData.priceTable = MathUtil.append(ItemData.priceTable, MathUtil.parseInt(weapon[idx][15]));
                    ItemData.endBytes = MathUtil.append(ItemData.endBytes, MathUtil.parseByte(weapon[idx][16]));
                }

                for(int idx = 0; armor != null && idx < armor.length; idx++)
                {
                    ItemData.ratioTable = MathUtil.append(ItemData.ratioTable, MathUtil.parseShort(armor[idx][0]));
                    ItemData.descriptions = MathUtil.append(ItemData.descriptions, armor[idx][1]);
                    ItemData.itemBytes = MathUtil.append(ItemData.itemBytes, MathUtil.splitBytes(armor[idx][2], ","));
                    ItemData.xpTable = MathUtil.append(ItemData.xpTable, MathUtil.parseShort(armor[idx][3]));
                    ItemData.names2 = MathUtil.append(ItemData.names2, armor[idx][4]);
                    ItemData.stepCounts = MathUtil.append(ItemData.stepCounts, MathUtil.parseInt(armor[idx][5]));
                }
                
                ItemData.textLines = new String[bullet.length];
                ItemData.tips = new String[bullet.length];
                ItemData.achievements = new String[bullet.length];
                for(int idx = 0; bullet != null && idx < bullet.length; idx++)
                {
                    ItemData.rateTable = MathUtil.append(ItemData.rateTable, MathUtil.parseShort(bullet[idx][0]));
                    ItemData.skillBytes = MathUtil.append(ItemData.skillBytes, MathUtil.parseInt(bullet[idx][1]));
                    ItemData.bulletDamage = MathUtil.append(ItemData.bulletDamage, MathUtil.parseShort(bullet[idx][2]));
                    ItemData.limitTable = MathUtil.append(ItemData.limitTable, MathUtil.parseShort(bullet[idx][3]));
                    if(bullet[idx][4] != null && !bullet[idx][4].equals("0"))
                    {
                        ItemData.textLines[idx] = bullet[idx][4];
                        // These loadAnimation calls discard their result and appear to be run only
                        // to load each listed animation ahead of time.
                        GfxUtil.loadAnimation((Animation)null, ItemData.textLines[idx], 1, true);
                    }
                    ItemData.shopBytes = MathUtil.append(ItemData.shopBytes, MathUtil.parseInt(bullet[idx][5]));
                    ItemData.fleeBytes = MathUtil.append(ItemData.fleeBytes, MathUtil.parseInt(bullet[idx][6]));
                    if(bullet[idx][7] != null && !bullet[idx][7].equals("0"))
                    {
                        ItemData.tips[idx] = bullet[idx][7];
                        GfxUtil.loadAnimation((Animation)null, "/battle/" + ItemData.tips[idx], 1, false);
                    }
                    if(bullet[idx][8] != null && !bullet[idx][8].equals("0"))
                    {
                        ItemData.achievements[idx] = bullet[idx][8];
                        GfxUtil.loadAnimation((Animation)null, "/battle/" + ItemData.achievements[idx], 1, false);
                    }
                    ItemData.iconLabels = MathUtil.append(ItemData.iconLabels, bullet[idx][9]);
                    ItemData.statusBytes = MathUtil.append(ItemData.statusBytes, MathUtil.parseByte(bullet[idx][10]));
                }

                for(int idx = 0; item != null && idx < item.length; idx++)
                {
                    ItemData.healTable = MathUtil.append(ItemData.healTable, MathUtil.parseShort(item[idx][0]));
                    ItemData.bossNames = MathUtil.append(ItemData.bossNames, item[idx][1]);
                    ItemData.bossBytes = MathUtil.append(ItemData.bossBytes, MathUtil.splitBytes(item[idx][2], ","));
                    ItemData.trapBytes = MathUtil.append(ItemData.trapBytes, MathUtil.parseInt(item[idx][3]));
                    ItemData.weatherBytes = MathUtil.append(ItemData.weatherBytes, MathUtil.parseInt(item[idx][4]));
                    ItemData.enemyTable = MathUtil.append(ItemData.enemyTable, MathUtil.splitShorts(item[idx][5], ","));
                    ItemData.ammoBytes = MathUtil.append(ItemData.ammoBytes, MathUtil.parseByte(item[idx][6]));
                    ItemData.itemPrices = MathUtil.append(ItemData.itemPrices, MathUtil.parseInt(item[idx][7]));
                    ItemData.itemNames = MathUtil.append(ItemData.itemNames, item[idx][8]);
                }

                for(int idx = 0; music != null && idx < music.length; idx++)
                {
                    ItemData.speedTable2 = MathUtil.append(ItemData.speedTable2, MathUtil.parseShort(music[idx][0]));
                    ItemData.storyLines = MathUtil.append(ItemData.storyLines, music[idx][1]);
                    ItemData.doorBytes = MathUtil.append(ItemData.doorBytes, MathUtil.parseInt(music[idx][2]));
                }

                ItemData.sceneTable = new short[transform.length][][];
                for(int idx = 0; transform != null && idx < transform.length; idx++)
                {
                    ItemData.keyTable = MathUtil.append(ItemData.keyTable, MathUtil.parseShort(transform[idx][0]));
                    ItemData.questNames = MathUtil.append(ItemData.questNames, transform[idx][1]);
                    ItemData.tileBytes = MathUtil.append(ItemData.tileBytes, MathUtil.splitBytes(transform[idx][2], ","));
                    if(transform[idx][3] != null && !transform[idx][3].equals("0"))
                        ItemData.sceneTable[idx] = MathUtil.parseShortMatrix(transform[idx][3], "|", ",");
                    ItemData.sceneNames = MathUtil.append(ItemData.sceneNames, transform[idx][4]);
                }

                for(int idx = 0; imgIcon != null && idx < imgIcon.length; idx++)
                {
                    ItemData.soundFlags = MathUtil.append(ItemData.soundFlags, MathUtil.parseInt(imgIcon[idx][0]));
                    ItemData.buttonLabels = MathUtil.append(ItemData.buttonLabels, imgIcon[idx][1]);
                    ItemData.messageLines = MathUtil.append(ItemData.messageLines, imgIcon[idx][2]);
                    ItemData.colorBytes = MathUtil.append(ItemData.colorBytes, MathUtil.parseInt(imgIcon[idx][3]));
                }

                for(int idx = 0; aviIcon != null && idx < aviIcon.length; idx++)
                {
                    ItemData.volumeBytes = MathUtil.append(ItemData.volumeBytes, MathUtil.parseInt(aviIcon[idx][0]));
                    ItemData.dialogLines = MathUtil.append(ItemData.dialogLines, aviIcon[idx][1]);
                    GfxUtil.loadAnimation((Animation)null, "/icon/" + ItemData.dialogLines[idx], 1, false);
                }

                ItemData.gridNames = new String[change.length][];
                ItemData.gridLabels = new String[change.length][];
                for(int idx = 0; change != null && idx < change.length; idx++)
                {
                    ItemData.shakeBytes = MathUtil.append(ItemData.shakeBytes, MathUtil.parseInt(change[idx][0]));
                    // Unlike the other sections, these columns are not null-checked, so an absent
                    // column throws.
                    if(!change[idx][1].equals("0"))
                        ItemData.gridNames[idx] = MathUtil.splitStrings(change[idx][1], ",");
                    if(!change[idx][2].equals("0"))
                        ItemData.gridLabels[idx] = MathUtil.splitStrings(change[idx][2], ",");
                }

                for(int idx = 0; emotion != null && idx < emotion.length; idx++)
                {
                    ItemData.lightBytes = MathUtil.append(ItemData.lightBytes, MathUtil.parseShort(emotion[idx][0]));
                    ItemData.fontNames = MathUtil.append(ItemData.fontNames, emotion[idx][1]);
                    GfxUtil.loadAnimation((Animation)null, "/emotion/" + ItemData.fontNames[idx], 1, true);
                }

                ItemData.bulletTable = new short[enemyAtk.length][];
                for(int idx = 0; enemyAtk != null && idx < enemyAtk.length; idx++)
                {
                    ItemData.fontTable = MathUtil.append(ItemData.fontTable, MathUtil.parseShort(enemyAtk[idx][0]));
                    ItemData.fadeBytes = MathUtil.append(ItemData.fadeBytes, MathUtil.parseInt(enemyAtk[idx][1]));
                    ItemData.paletteIndexBytes = MathUtil.append(ItemData.paletteIndexBytes, MathUtil.parseInt(enemyAtk[idx][2]));
                    if(enemyAtk[idx][3] != null && !enemyAtk[idx][3].equals("0"))
                        ItemData.bulletTable[idx] = MathUtil.splitShorts(enemyAtk[idx][3], ",");
                    ItemData.bombTable = MathUtil.append(ItemData.bombTable, MathUtil.splitShorts(enemyAtk[idx][4], ","));
                    ItemData.coinBytes = MathUtil.append(ItemData.coinBytes, MathUtil.splitBytes(enemyAtk[idx][5], ","));
                    ItemData.gemBytes = MathUtil.append(ItemData.gemBytes, MathUtil.parseInt(enemyAtk[idx][6]));
                    ItemData.portalTable = MathUtil.append(ItemData.portalTable, MathUtil.splitShorts(enemyAtk[idx][7], ","));
                    ItemData.switchBytes = MathUtil.append(ItemData.switchBytes, MathUtil.splitBytes(enemyAtk[idx][8], ","));
                }

                ItemData.waveTable = new short[challenge.length][];
                for(byte idx = 0; challenge != null && idx < challenge.length; idx++)
                {
                    ItemData.leverBytes = MathUtil.append(ItemData.leverBytes, MathUtil.parseByte(challenge[idx][0]));
                    ItemData.cutsceneNames = MathUtil.append(ItemData.cutsceneNames, challenge[idx][1]);
                    if(challenge[idx][2] != null && !challenge[idx][2].equals("0"))
                        ItemData.waveTable[idx] = MathUtil.splitShorts(challenge[idx][2], ",");
                    ItemData.rewardTable = MathUtil.append(ItemData.rewardTable, MathUtil.splitShorts(challenge[idx][3], ","));
                }

                // There is one challenge state per challenge row, so this must follow the
                // challenge loop.
                SaveManager.challengeStates = new byte[ItemData.leverBytes.length];
                GameCanvas.loadMusicList();
            }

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
            initialized = true;
        }
        // These steps run on every show: character data is verified, menu resources are rebuilt,
        // and the cover music restarts.
        loader.setProgressMessage(80, periksaData);
        CharacterManager.clearSession();
        loader.setProgressMessage(95, muatMenu);
        loadResources();
        loader.setProgressMessage(100, muatMusik);
        GameCanvas.playMusic("/music/cover.mid");
    }

    /**
     * Dropping the loader after loading leaves state 1, the press-to-start screen.
     */
    public final void detachLoader()
    {
        state = 1;
        loader = null;
    }


    private byte state;
    private boolean musicStarted;
    private boolean gunFired;
    private boolean blinkOn;
    private long blinkTime;
    private byte visibleCount;
    private byte itemIds[];
    private String itemKeys[];
    private byte itemEnabled[];
    private byte itemCodes[];
    private byte itemSubIds[][];
    private String itemTexts[];
    private ScrollList mainList;
    private ScrollList subList;
    private TextBox infoBox;
    private ScrollText footerBar;
    private Image menuBackground;
    private Image titleImage;
    private Image itemImageA;
    private Image itemImageB;
    private Image itemImageAScaled;
    private Image itemImageBScaled;
    private Image item2ImageA;
    private Image item2ImageB;
    private Image lockImage;
    private Animation aimSprite;
    private Animation gunSprite;
    private Animation bombSprite;
    private Image smsImage;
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
    private static boolean initialized;

}
