/*
 * Runs the in-game screen as a state machine that both updates and paints inside draw. State 1
 * shows the loading screen, state 2 runs the world under a fade until it finishes, and state 3
 * plays, with subState choosing which overlay is updated, painted and given keys. handleKey gives
 * each key to the first of rank, dialogue, scene dialog, save menu or subState handler that
 * applies. The Scene2 callbacks move it from loading into the fade. Static fields hold session
 * flags used across classes, and static helpers edit the party list and clear the session.
 */
import javax.microedition.lcdui.Graphics;

public final class CharacterManager implements Scene2 {

    /**
     * 1 is the loading screen, 2 the fade-in over the world, 3 play; draw paints nothing for any
     * other value.
     */
    public byte state;
    /**
     * Read only in state 3: 0 free play, 1 panel screen, 2 message, 3 mechanism, 4 death view, 5
     * battle, 6 credits, 7 attack menu, as the branches of draw and handleKeyAction show.
     */
    public byte subState;

    public GameScene world = new GameScene(this);

    public ScriptEventRunner menu;

    private LoadingScreen loadingScreen;
    private TransitionEffect fader = new TransitionEffect();
    public static Scene game;
    public static BattleUnit[] sceneUnits;
    public static MechanismControl[] sceneMechanisms;
    /**
     * While true, every state 3 frame ends with the whole screen filled black and the canvas's
     * loading display shown.
     */
    public boolean needsClear;
    public int pendingAction;
    public static boolean scriptBattle;
    public static boolean losingBattle;
    /**
     * While on, canAct stops treating a busy menu as blocking, and the key 3 interaction cannot
     * start a matched script event.
     */
    private static boolean leaveCountdownActive;
    private static long leaveStartTime;
    private static short leaveSeconds;
    /**
     * Cleared together with losingBattleStart and losingBattleEvent by reset, when above 0.
     */
    public static byte losingBattleSeconds;
    public static long losingBattleStart;
    public static short losingBattleEvent;
    // The survive run's points: shown on the HUD and uploaded to the ranking.
    public int challengePoints;

    public final void draw(Graphics graphics) {
        if (this.state == 1) {
            this.loadingScreen.draw(graphics);
        } else {
            if (this.state == 2) {
                // The world keeps updating during the fade, so it is already moving when play
                // starts.
                this.world.update();
                this.world.paint(graphics);
                this.fader.paint(graphics);
                if (this.fader.isFinished()) {
                    // Play starts in free play once the fade has run out.
                    this.state = 3;
                    this.subState = 0;
                    return;
                }
            } else if (this.state == 3) {
                if (this.subState == 0) {
                    this.world.update();
                    this.menu.updateScript();
                    // Player input is polled only in free play.
                    SaveManager.player.handleInput();
                    this.world.paint(graphics);
                    FadeScreen.paint(graphics);
                } else if (this.subState == 1) {
                    // The panel screen pauses the world; only the script runs.
                    this.menu.updateScript();
                    Panel.paintScreen(graphics);
                } else if (this.subState == 4) {
                    this.world.update();
                    this.menu.updateScript();
                    this.world.paintDeath(graphics);
                } else if (this.subState == 2) {
                    // The world and the script wait while Message is not ready, but the world is
                    // still painted behind the message.
                    if (Message.isReady()) {
                        this.world.update();
                        this.menu.updateScript();
                    }
                    this.world.paint(graphics);
                    // The letterbox lies on the world under the black screen too, so a script that
                    // opens or closes it while the screen is black still steps on.
                    FadeScreen.paint(graphics);
                    Message.paintCurrent(graphics);
                } else if (this.subState == 3) {
                    this.world.update();
                    this.menu.updateScript();
                    this.world.paint(graphics);
                    MechanismControl.drawMechanism(graphics);
                } else if (this.subState == 5) {
                    // The battle subState paints the world without updating it or the script.
                    this.world.paint(graphics);
                    Enemy.drawBattle(graphics);
                } else if (this.subState == 6) {
                    CreditsScreen.paint(graphics);
                } else if (this.subState == 7) {
                    this.world.update();
                    this.menu.updateScript();
                    this.world.paint(graphics);
                    AttackMode.drawMenu(graphics);
                }
                // Rank, dialogue and, except on the panel screen, the save overlay are drawn over
                // every subState, in that order.
                RankManager.drawRank(graphics);
                if (DialogueManager.isShowing()) {
                    DialogueManager.render(graphics);
                }
                if (this.subState != 1) {
                    SaveManager.paint(graphics);
                }
                if (this.needsClear) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.instance.screenWidth, GameCanvas.instance.screenHeight);
                    GameCanvas.instance.showLoading();
                }
            }
        }
    }

    /**
     * A key goes to exactly one handler. Rank data comes first, and soft right also resets it.
     * Then an open dialogue, then the scene's dialog check, then the save menu unless on the panel
     * screen. Last is the subState handler, when canAct allows.
     */
    public final void handleKey(int key) {
        if (this.state == 3) {
            if (RankManager.hasRankData()) {
                RankManager.handleKey(key);
                if (key == KeyMap.softRightCode) {
                    RankManager.resetRank();
                }
            } else if (DialogueManager.isShowing()) {
                DialogueManager.handleKey(key);
            } else if (GameScene.checkDialogKey(key)) {
                // the scene consumed the key
            } else if (SaveManager.isSaveMenuShown() && this.subState != 1) {
                SaveManager.handleKey(key);
            } else if (canAct()) {
                this.handleKeyAction(key);
            }
        }
    }

    /**
     * The numbers compared here equal MIDP Canvas constants: 1, 2, 5 and 6 are UP, LEFT, RIGHT and
     * DOWN, 8 is FIRE, and 35 and 48 to 57 are the keys # and 0 to 9.
     */
    public final void handleKeyAction(int key) {
        if (this.subState == 0) {
            if (key == KeyMap.softLeftCode) {
                if (SaveManager.openSysUI) {
                    Panel.setScreen((byte) 5);
                }
            } else if (key == 8) {
                // FIRE acts only while a battle unit is held.
                if (BattleUnit.isHolding()) {
                    BattleUnit.use(SaveManager.player);
                }
            } else if (key != 6 && key != 1 && key != 2 && key != 5) {
                if (key == KeyMap.softRightCode) {
                    if (SaveManager.openWeaponUI) {
                        this.world.startWeaponSwitch();
                    }
                } else if (key == 49) {
                    // Key 1 toggles the radar, only when the map UI is open.
                    if (SaveManager.openMapUI) {
                        SaveManager.allowShowRadar = !SaveManager.allowShowRadar;
                    }
                } else if (key == 51) {
                    // Interaction tries, in order: engage an enemy, trigger a mechanism, use a
                    // battle unit, start the matched script event, then load the actor's script.
                    // It starts only if no script battle, losing battle or leave countdown is on.
                    if (SaveManager.openFindUI && !Enemy.engageAt(SaveManager.player.getAttackRect())) {
                        if (MechanismControl.isTriggered(new Actor2[]{SaveManager.player})) {
                            SaveManager.player.setAnim((byte) 0);
                        } else if (!BattleUnit.use(SaveManager.player)) {
                            if (this.menu.hasMatch && !scriptBattle && !losingBattle && !leaveCountdownActive) {
                                this.menu.startEvent(this.menu.matchedEvent);
                                SaveManager.player.setAnim((byte) 0);
                            } else if (this.world.nearbyNpc != null) {
                                this.world.loadScript();
                            }
                        }
                    }
                } else if (key == 55) {
                    if (SaveManager.openShortCutUI) {
                        // When the shortcut item count is zero, a warning message is added and no
                        // item is used.
                        if (ItemInventory.countItem(SaveManager.player.getShortcut()) > 0) {
                            String message = ItemInventory.useItem(SaveManager.player.getShortcut(), false);
                            this.world.addMessage(message, 1);
                        } else {
                            this.world.addMessage("Tidak ada obat!", 1);
                        }
                    }
                } else if (key == 57) {
                    if (SaveManager.openWeaponUI) {
                        SaveManager.player.stopAttack();
                    }
                } else if (key == 48) {
                    // Key 0 jumps to the next scene only in debug builds.
                    if (GameConfig.debug) {
                        this.world.nextScene();
                    }
                } else if (key == 35 && GameConfig.debug) {
                    return;
                }
            } else if (!BattleUnit.isHolding()) {
                // Direction keys move the player unless a battle unit is held.
                SaveManager.player.move(key);
            }
        } else if (this.subState == 1) {
            // Other subStates get the key whole; credits (6) take no keys.
            Panel.sendKey(key);
        } else if (this.subState == 3) {
            MechanismControl.handleKey(key);
        } else if (this.subState == 4) {
            this.world.handleKey(key);
        } else if (this.subState == 2) {
            Message.onKey(key);
        } else if (this.subState == 5) {
            Enemy.dispatchTap(key);
        } else if (this.subState == 7) {
            AttackMode.handleKey(key);
        }
    }

    public final void startLoading() {
        // The loading screen is kept until detachLoader drops it.
        this.loadingScreen = new LoadingScreen(this, (byte) 1);
        this.loadingScreen.start();
        this.state = 1;
    }

    public final void attachLoader() {
        // Hands the current loading screen to world.loadScene.
        this.world.loadScene(this.loadingScreen);
    }

    public final void renderWorld(Graphics graphics) {
        // Steps and paints the world only while ItemData.stepRender is set.
        if (ItemData.stepRender) {
            this.world.update();
            this.world.paint(graphics);
        }
    }

    public final void detachLoader() {
        // Reversing the fader and entering state 2 makes draw run the fade, then switch to play
        // when it ends.
        this.fader.reverse();
        this.state = 2;
        this.loadingScreen = null;
    }

    /**
     * && binds tighter than ||. Acting is blocked while the menu is busy with no script battle,
     * losing battle, countdown or message, and always while a message box or dialog shows.
     */
    public static boolean canAct() {
        if (GameCanvas.instance.gameScreen.menu.busy && !scriptBattle && !losingBattle && !leaveCountdownActive && !Message.isShowing() || MessageBox.isShowing() || DialogueManager.isShowing()) {
            return false;
        }
        return true;
    }

    public static boolean isIdle() {
        // True only in free play of state 3 with no save menu shown.
        if (GameCanvas.instance.gameScreen.state == 3 && GameCanvas.instance.gameScreen.subState == 0 && !SaveManager.isSaveMenuShown()) {
            return true;
        }
        return false;
    }

    public static void startCountdown(final int seconds) {
        // Seconds are kept as a short, and the countdown runs on wall-clock time, not frames.
        leaveSeconds = (short) seconds;
        leaveStartTime = System.currentTimeMillis();
        leaveCountdownActive = true;
    }

    public static void drawCountdown(final Graphics graphics) {
        if (leaveCountdownActive) {
            // The shown number is whole seconds left by integer division: with 10 seconds and
            // 3,500 ms gone it shows 10 - 3 = 7.
            GfxUtil.drawText(graphics, new StringBuffer().append(leaveSeconds - (System.currentTimeMillis() - leaveStartTime) / 1000L).append(" Meninggalkan area").toString(), GameCanvas.instance.screenWidth / 2, GameCanvas.instance.screenHeight / 2, 16777215, 12590879, Graphics.HCENTER | Graphics.BOTTOM);
            // Ends only once elapsed time is strictly over the limit, so at exactly 10,000 ms it
            // still shows 0. Then the script steps on with advanceStep(0) and the countdown is
            // cleared.
            if (System.currentTimeMillis() - leaveStartTime > leaveSeconds * 1000) {
                GameCanvas.instance.gameScreen.menu.advanceStep(0);
                leaveStartTime = 0L;
                leaveSeconds = 0;
                leaveCountdownActive = false;
            }
        }
    }

    /**
     * Clears the losing battle's timer only when one was on and its seconds are above 0.
     */
    public static void reset() {
        scriptBattle = false;
        // The player is reset only when a losing battle was on; the countdown and message are
        // cleared every time.
        if (losingBattle) {
            if (losingBattleSeconds > 0) {
                losingBattleSeconds = 0;
                losingBattleStart = 0L;
                losingBattleEvent = 0;
            }
            SaveManager.player.reset();
            losingBattle = false;
        }
        leaveCountdownActive = false;
        leaveStartTime = 0L;
        leaveSeconds = 0;
        Message.clear();
    }

    public static BattleActor findPartyMember(final int roleId) {
        // Returns null when game or its actor list is null, or when no type-1 actor has the id.
        for (int i = 0; game != null && game.actors != null && i < game.actors.length; ++i) {
            Actor2 actor;
            if ((actor = game.actors[i]) != null && actor.actorType == 1 && actor.actorId == roleId) {
                return (BattleActor) actor;
            }
        }
        return null;
    }

    public static void removeMember(final short roleId) {
        BattleActor member;
        if ((member = findPartyMember(roleId)) != null) {
            // Each id is added to deleteRoleIds only once.
            if (!MathUtil.contains(SaveManager.deleteRoleIds, roleId)) {
                SaveManager.deleteRoleIds = MathUtil.append(SaveManager.deleteRoleIds, roleId);
            }
            BattleHud.unregister((BattleHud) member);
            // After the unregister, the scene's actor array is set back to itself and the scene is
            // refreshed.
            game.setActors(game.actors);
            game.refresh();
        }
        // The script steps on with advanceStep(0) whether or not the member was found.
        GameCanvas.instance.gameScreen.menu.advanceStep(0);
    }

    public static void addMember(final BattleActor member) {
        if (member != null) {
            if (SaveManager.teamRoles == null) {
                SaveManager.teamRoles = new BattleActor[1];
                SaveManager.teamRoles[0] = member;
            } else {
                // Each add copies into an array one longer: a party of 2 becomes a new array of 3
                // with the member last.
                BattleActor[] roles = new BattleActor[SaveManager.teamRoles.length + 1];
                System.arraycopy(SaveManager.teamRoles, 0, roles, 0, SaveManager.teamRoles.length);
                roles[roles.length - 1] = member;
                SaveManager.teamRoles = roles;
            }
            logPartySize();
        } else {
            // A null member only prints a console message; the party stays unchanged.
            System.out.println("\u6dfb\u52a0\u5230\u961f\u4f0d\u4e2d\u7684\u4eba\u7269\u4e0d\u5b58\u5728\uff01");
        }
    }

    public static void logPartySize() {
        // Prints the party size (0 when there is no array) and one line for each null slot.
        System.out.println(new StringBuffer().append("\u5f53\u524d\u961f\u4f0d\u4eba\u6570\uff1a").append(SaveManager.teamRoles != null ? SaveManager.teamRoles.length : 0).toString());
        for (int i = 0; SaveManager.teamRoles != null && i < SaveManager.teamRoles.length; ++i) {
            if (SaveManager.teamRoles[i] == null) {
                System.out.println("\u6570\u636e\u5f02\u5e38\uff0c\u961f\u4f0d\u4e2d\u6709\u7a7a\u4eba\u7269");
            }
        }
    }

    /**
     * Drops the props and mechanisms of the scene left behind.
     */
    public static void clearCharacters() {
        sceneUnits = null;
        sceneMechanisms = null;
    }

    public static void clearSession() {
        // Does nothing when there is no game screen. Otherwise, game and gameScreen are set to
        // null only after the scene, panel, save, cheat and graphics resets have run.
        if (GameCanvas.instance.gameScreen != null) {
            GameScene.unloadScene();
            Panel.resetScreen();
            SaveManager.resetAll();
            CheatMenu.noLimitEnabled = false;
            CheatMenu.closeAiEnabled = false;
            CheatMenu.godEnabled = false;
            CheatMenu.killEnabled = false;
            GfxUtil.resetAll();
            game = null;
            GameCanvas.instance.gameScreen = null;
        }
    }
}
