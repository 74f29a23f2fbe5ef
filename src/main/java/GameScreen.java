/*
 * Runs the whole application on a 320x240 full-screen canvas. A background thread paces frames at
 * about 100 ms, plays a slideshow, then runs one loading step per frame. After loading, each frame
 * turns latched key presses into menu navigation or game input, updates the active screen and
 * repaints synchronously. Menus, levels and items are built once during loading and kept in static
 * fields; currentScreen, screenState and screenMode decide what handleAction and paint act on.
 * Settings, progress and two ten-entry score tables go into one record-store record through
 * saveGame and come back through loadGame, while three MIDI players follow the volume menu items.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the new object in the static instance field and starts its own game
 * thread, so creating the canvas starts the intro at once.
 */
public final class GameScreen extends FullCanvas {

    // Pozycja Y menu pauzy i animowanych kropek
    public static int textY;
    // Odstęp przekazywany do konstruktorów poziomów
    public static int itemSpacing;

    // Fałsz po ukryciu ekranu; pierwszy klawisz po powrocie wznawia muzykę
    public boolean keyReady = true;

    // ── Pętla gry ────────────────────────────────────────────────────────────
    public Thread gameThread = null;

    /**
     * Set in the constructor and used by the static helpers that need application properties,
     * resources or the destroy calls.
     */
    public static CoJGameMIDlet midlet;
    public static GameScreen instance;

    /**
     * Passed as the first argument to every Menu built during loading.
     */
    public static int menuColor = 0;

    // ── Stan ekranu / overlay ─────────────────────────────────────────────────
    public static int screenMode = 0;  // 101 = lista More Games z menu, 102 = lista More Games przed wyjściem
    public static int screenState = 0; // 0 = menu, 1 = gra

    // ── Obrazy interfejsu ─────────────────────────────────────────────────────
    public static Image[] uiImages;

    // Animacja ekranu ładowania
    public SpriteAnimation loadingAnim;

    // ── Flagi intro ──────────────────────────────────────────────────────────
    public boolean introActive = true;
    /**
     * Cleared by loadSlides when the slide archive does not load, or by the game thread after the
     * last slide. While it is set, introFrame does not advance.
     */
    public boolean slideshowActive = true;

    // ── Indeks kroku intro ────────────────────────────────────────────────────
    public int introFrame = 0;

    // ── Slideshow ─────────────────────────────────────────────────────────────
    public int slideIndex = 0;
    /**
     * Time the current slide started; the game thread moves on once more than 1500 ms have passed.
     */
    public long lastSlideTime = 0L;
    /**
     * Static so releaseSlides can drop the images; it is null once the slideshow ends.
     */
    public static Image[] slides;
    /**
     * Number of slides. It also offsets the loading steps: introFrame values slideCount to
     * slideCount+6 select the steps in runIntroStep, and any value past slideCount+6 enables
     * input.
     */
    public int slideCount = 0;

    // Animowane kropki podczas wysyłania wyniku
    public String sendingDots = "";

    // ── Wybrany indeks, -1 = nic nie wybrano ─────────────────────────────────
    public static int selectedLanguage = -1;

    // ── Flagi dialogów klawiatury ─────────────────────────────────────────────
    public static boolean textDialogActive = false;
    /**
     * Set by the end-of-game flow; while it is set, the name text box takes keys, and confirming
     * or cancelling submits the score.
     */
    public static boolean nameDialogActive = false;
    /**
     * While set, keys go to optionsBox and paint draws only that box.
     */
    public static boolean optionsDialogActive = false;

    // Klawisz przekazywany do dialogów
    public int dialogKey = -100;

    // ── Dialogi ───────────────────────────────────────────────────────────────
    public TextBox textBox;
    /**
     * Created in the last loading step together with textBox, so both are null until loading ends.
     */
    public OptionsBox optionsBox;

    // ── Poziomy More Games ────────────────────────────────────────────────────
    public static Level[] moreGamesPages;

    // ── More Games ────────────────────────────────────────────────────────────
    public boolean moreGamesEnabled = true;
    /**
     * Addresses read by loadMoreGames, one per page. A null entry hides the left soft key on that
     * page and makes select do nothing there.
     */
    public String[] moreGamesAddresses;
    public String[][] moreGamesLinks;     // [index][0] = tekst linku
    // Ustawiane przy wyborze gry z listy More Games tuż przed wyjściem
    public boolean moreGamesChosen = false;

    // ── Indeks wybranej pozycji More Games ────────────────────────────────────
    public int moreGamesIndex = 0;
    /**
     * loadMoreGames counts up on each of its three passes, so after loading this is always 3,
     * whichever properties exist.
     */
    public int moreGamesCount = 0;
    /**
     * Built as " : " plus the MIDlet-Version property plus a space.
     */
    public static String versionLabel;

    /**
     * Holds the game state that this class reads and writes directly: phase and ending flags,
     * pause, difficulty, saved-game data and records.
     */
    public GameLogic gameLogic;

    // Podpowiedź klawiatury
    public int blinkCounter = 0;
    /**
     * Flipped by keyPressed when the hint condition holds; its current value picks setHintUp or
     * setHintDown.
     */
    public boolean hintToggle = false;
    /**
     * While set, paint draws the hint banner over the frame and clears the flag itself after ten
     * paints.
     */
    public boolean hintVisible = false;
    /**
     * Chooses the hint text in paint: text 111 when set, 112 when clear.
     */
    public boolean hintMode = false;
    public StringBuffer keyBuffer = new StringBuffer();

    /**
     * Loop condition of the game thread. exitGame clears it, and the thread then destroys and
     * notifies the MIDlet after the current frame.
     */
    public boolean running = true;
    /**
     * Set on every visible frame and by showNotify, cleared by suspendGame. It keeps suspendGame
     * from running again on every 500 ms idle pass while the canvas stays hidden.
     */
    public boolean shown;
    /**
     * Key code latched by keyPressed for the next frame. suspendGame resets it to -100, the no-key
     * value.
     */
    public int pendingKey = 0;
    /**
     * Latches one press per frame: keyPressed ignores further presses for menus and dialogs until
     * the game thread has handled this one and cleared the flag.
     */
    public boolean keyPressedFlag = false;
    /**
     * Latches one release per frame; the game thread calls finishKeyPress and clears it after
     * updateState.
     */
    public boolean keyReleasedFlag = false;

    /**
     * Bits are ORed in by setKeyBit while screenState is 1.
     */
    public int keyMask = 0;

    /**
     * Shared by the static drawBackgroundAnim, which advances bgFrame through animation 0 of this
     * object.
     */
    public static SpriteAnimation backgroundAnim;
    /**
     * Frame pieces loaded from menu.bin: image 0 is the centred background, 1 the side pieces, 2
     * the corners and 3 the middle edge pieces, drawn flipped and rotated by drawBackground and
     * drawLeftEdge.
     */
    public Image[] menuImages;
    /**
     * Holds the difficulty picked in difficultyMenu while the newGameLevel confirmation is shown;
     * it is copied into gameLogic.hardMode only if the player confirms.
     */
    public boolean hardModeChosen = false;
    /**
     * Set to 74 during loading; it is the y origin for most menus and non-centred levels.
     */
    public int menuTop = 0;
    /**
     * Set to the width of menuImages[1] plus 5, so menu text starts just right of the left frame
     * edge.
     */
    public int menuLeft = 0;
    /**
     * Current frame of the background animation, shared across all callers of drawBackgroundAnim.
     */
    public static int bgFrame = 0;

    /**
     * Parallel ten-slot tables: slot i of a names array belongs to slot i of the matching scores
     * array. The hard pair serves hard mode; saveGame writes each pair in slot order and loadGame
     * reads it back the same way.
     */
    public StringBuffer[] hardScoreNames;
    public int[] hardScores;
    public StringBuffer[] scoreNames;
    public int[] scores;
    /**
     * Reused for every row in drawScores to build the zero-padded score text without allocating a
     * new buffer each time.
     */
    public StringBuffer scoreBuffer = new StringBuffer();

    /**
     * Picks the table shown in the score menu: 0 normal, 1 hard. Left and right flip it, and the
     * name dialog sets it from gameLogic.hardMode before opening the table.
     */
    public byte scoreDifficulty;

    /**
     * The Menu or Level that handleAction, updateState and paint act on while screenState is 0.
     * Changing it alone does not refresh the screen; most paths call refresh after assigning it.
     */
    public static Menu currentScreen;
    public static Level soundLevel;
    public static Level newGameLevel;
    public static Level leaveLevel;
    public static Menu mainMenu;
    public static Menu playMenu;
    public static Menu pauseMenu;
    public static Menu pauseOptionsMenu;
    public static Menu helpMenu;
    public static Menu optionsMenu;
    public static Menu difficultyMenu;
    public static Level exitLevel;
    public static Level aboutLevel;
    public static Level exitDetailLevel;
    public static Level helpIntroLevel;
    public static Level helpControlsLevel;
    public static MenuItem playButton;
    public static MenuItem newGameItem;
    public static MenuItem helpIntroItem;
    public static MenuItem helpControlsItem;
    public static MenuItem pauseContinueButton;
    public static MenuItem pauseHelpButton;
    public static MenuItem mainMenuButton;
    public static MenuItem pauseExitButton;
    public static MenuItem pauseNameItem;
    public static MenuItem pauseVibrationToggle;
    public static MenuItem pauseResetScoresItem;
    public static MenuItem resumeButton;
    public static MenuItem nameItem;
    public static MenuItem optionsButton;
    public static MenuItem pauseOptionsButton;
    public static MenuItem resetScoresItem;
    public static MenuItem helpButton;
    public static MenuItem aboutButton;
    public static MenuItem scoreButton;
    public static MenuItem continueItem;
    public static MenuItem normalItem;
    public static MenuItem hardItem;
    public static MenuItem vibrationToggle;
    public static MenuItem moreGamesButton;
    public static MenuItem exitButton;
    public static MenuItem musicVolume; // głośność muzyki 0..5
    public static MenuItem pauseMusicVolume; // głośność muzyki 0..5 (menu pauzy)
    public static Menu languageMenu;
    public static MenuItem[] languageItems;
    public static MenuItem languageButton;
    public static Menu scoreMenu;
    public static Level sendLevel;
    public static Level sendingLevel;
    public static Level sentLevel;
    public static Level notSentLevel;
    public static Level resetScoresLevel;

    /**
     * Name restored by loadGame. A text or name dialog closed with an empty box is refilled with
     * it, and opening a name item first copies the current text into it.
     */
    public String savedName;

    public static Random random = new Random();
    /**
     * Players for /0.mid, /1.mid and /2.mid; a slot stays null if creating that player fails.
     */
    public static Player[] players;
    /**
     * Holds the control of whichever player was touched last; applyVolume and loadMusic overwrite
     * it for each player.
     */
    public static VolumeControl volumeControl;

    public ScoreUploader uploader;

    private Thread uploadThread;

    /**
     * Reply stored by setInfoText; updateState compares it with a fixed success message.
     */
    public String infoText;
    /**
     * Set together with infoText and cleared once updateState has switched to the result screen,
     * so each reply is applied once.
     */
    public boolean infoPending;

    /**
     * Creates empty score tables and the game logic, then loads the slides, ui.bin and the loading
     * animation before starting the game thread. Menus, texts, save data and music are not created
     * here but in later intro steps on that thread.
     */
    public GameScreen(CoJGameMIDlet midlet) {
        scoreDifficulty = 0;
        savedName = "";
        infoPending = false;

        // Ten empty buffers per table. loadGame and clearScores later change these same objects in
        // place instead of replacing them.
        scoreNames = new StringBuffer[10];
        hardScoreNames = new StringBuffer[10];
        for (int i = 0; i < 10; i++) {
            scoreNames[i] = new StringBuffer();
            hardScoreNames[i] = new StringBuffer();
        }
        scores = new int[10];
        hardScores = new int[10];

        gameLogic = new GameLogic(midlet);
        // Pełny ekran — API S40
        setFullScreenMode(true);
        // Example: a MIDlet-Version property of 1.0.2 gives " : 1.0.2 ".
        versionLabel = " : " + midlet.getAppProperty("MIDlet-Version") + " ";
        GameScreen.midlet = midlet;

        instance = this;
        // Runs before the thread starts, so slideCount is final by the time the thread uses it to
        // place the loading steps.
        loadSlides();

        // Ładuj obrazy interfejsu
        uiImages = loadImages("ui.bin", true);

        // Animacja ekranu ładowania
        loadingAnim = new SpriteAnimation(GameScreen.midlet, "loading.ani", "loading.bgs", null, true, 320, 240);

        screenMode = 0;
        textDialogActive = false;
        optionsDialogActive = false;
        nameDialogActive = false;

        // Frame loop. On a visible frame it sleeps to pad the frame to about 100 ms, advances the
        // intro and slideshow, handles latched key events, updates and repaints synchronously.
        // When the canvas is hidden it suspends once and then polls every 500 ms.
        gameThread = new Thread() {

            private long startTime;

            public final void run() {
                // Starts 100 ms in the past, so the first elapsed-time computation gives about 100
                // and the first sleep is the 1 ms minimum.
                startTime = System.currentTimeMillis() - 100L;
                shown = true;
                lastSlideTime = System.currentTimeMillis();
                while (running) {
                    if (isShown()) {
                        // startTime now holds how long the previous frame took. Example: 30 ms of
                        // work leaves a 70 ms sleep; 150 ms of work gives -50, which is clamped to
                        // a 1 ms sleep.
                        startTime = System.currentTimeMillis() - startTime;

                        // Klatka co ok. 100 ms; w grze tylko przy ograniczeniu klatek
                        if (screenState != 1) {
                            long delay = 100L - startTime;
                            try {
                                Thread.sleep(delay > 1L ? delay : 1L);
                            } catch (InterruptedException ex) {
                            }
                        } else if (gameLogic.frameLimited) {
                            long delay = 100L - startTime;
                            try {
                                Thread.sleep(delay > 1L ? delay : 1L);
                            } catch (InterruptedException ex) {
                            }
                        }

                        // Starts timing the new frame's work after the sleep, so the sleep itself
                        // is not counted next time.
                        startTime = System.currentTimeMillis();
                        shown = true;

                        // Obsługa intro
                        if (introActive) {
                            // While the slideshow plays, introFrame stays put and this call
                            // repeats with the same value, which does nothing. Afterwards one
                            // loading step runs per frame, about 100 ms apart.
                            runIntroStep(introFrame);

                            if (!slideshowActive) {
                                introFrame++;
                                // The counter reaches slideCount+7 right after step slideCount+6,
                                // which ends the intro. The same threshold enables input below and
                                // the suspend logic in suspendGame.
                                if (introFrame > 6 + slideCount) {
                                    // Koniec całego intro
                                    introActive = false;
                                }
                            }

                            // Presses and releases during the intro are dropped, so they cannot
                            // act on menus once these appear.
                            keyPressedFlag = false;
                            keyReleasedFlag = false;
                        }

                        // Obsługa slideshow
                        if (slideshowActive) {
                            // Moves on every 1.5 s. Example with 4 slides: the index goes 0, then
                            // straight to 2, then 3; when 3+1 reaches slideCount the slides are
                            // released and the slideshow ends with the index left at 3.
                            if (System.currentTimeMillis() - lastSlideTime > 1500L) {
                                if (slideIndex + 1 >= slideCount) {
                                    // Koniec slideshow
                                    releaseSlides();
                                    slideshowActive = false;
                                }
                                if (slideIndex + 1 != slideCount) {
                                    slideIndex++;
                                }
                                lastSlideTime = System.currentTimeMillis();

                                // Sztuczka: pomijamy slajd 1, przechodzimy od razu do 2
                                if (slideIndex == 1) {
                                    slideIndex++;
                                    lastSlideTime = System.currentTimeMillis();
                                }
                            }
                        }

                        // Obsługa inputu po intro
                        if (introFrame > 6 + slideCount) {
                            if (keyPressedFlag) {
                                handleAction();
                                keyPressedFlag = false;
                            }
                            updateState();
                            if (keyReleasedFlag) {
                                finishKeyPress();
                                keyReleasedFlag = false;
                            }
                        }

                        // serviceRepaints waits until paint has run, so paint sees this frame's
                        // state before gameLogic.afterFrame changes it.
                        repaint();
                        serviceRepaints();
                        gameLogic.afterFrame();
                    } else {
                        // Because suspendGame clears shown, it runs once per hide; showNotify or
                        // the next visible frame sets shown again.
                        if (shown) {
                            suspendGame();
                        }
                        // Ekran niewidoczny — czekaj dłużej, 500 ms
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException ex) {
                        }
                    }
                }

                // Pętla się skończyła — zakończ MIDlet
                GameScreen.midlet.destroyApp(true);
                GameScreen.midlet.notifyDestroyed();
            }

        };

        gameThread.start();
    }

    // Utrata ekranu: zatrzymaj muzykę, zwolnij klawisz i w razie potrzeby zapauzuj grę
    public final void suspendGame() {
        keyReady = false;
        if (introFrame > 6 + slideCount) {
            stopMusic();
            // keyReleased latches the release and frees dialog keys. finishKeyPress then delivers
            // it to the current screen directly, because the hidden-canvas branch of the game
            // thread does not call it.
            keyReleased(pendingKey);
            if (pendingKey != 0) {
                finishKeyPress();
            }

            // Pauses only in these states: phase 1 with no level or game ending; phase 0 with no
            // cutscene activity and no ending, or in a cutscene that is waiting; any phase 2
            // state. Other phases, and phase 0 during endings or a running cutscene, are left as
            // they are.
            if (screenState == 1
                    && (gameLogic.phase != 1 ? (gameLogic.phase != 0 ? gameLogic.phase == 2
                    : (!gameLogic.cutscene && !gameLogic.cutsceneStarting && !gameLogic.levelEnding && !gameLogic.gameEnding) || (gameLogic.cutscene && gameLogic.cutsceneWaiting))
                    : !gameLogic.levelEnding && !gameLogic.gameEnding)) {
                gameLogic.paused = true;
                currentScreen = pauseMenu;
                currentScreen.refresh();
                screenState = 0;
            }
        }

        // Resetuj stan wejścia
        shown = false;
        // -100 is the no-key value that dialogs and keyReleased use, so a stale press is not
        // replayed when the canvas returns.
        pendingKey = -100;
        dialogKey = -100;
        keyPressedFlag = false;
        keyReleasedFlag = false;
    }

    // Ekran ukryty
    public final void hideNotify() {
        // Guarded by shown, so a hide already handled by the game thread does not suspend a second
        // time.
        if (shown) {
            suspendGame();
        }

    }

    // Ekran znów widoczny
    public final void showNotify() {
        // Only marks the canvas as shown. Music restarts later, on the first key that handleAction
        // handles while keyReady is false.
        shown = true;
    }

    // Zapisz stan, zakończ pętlę i zatrzymaj muzykę
    private void exitGame() {
        // Saving comes first. Clearing running then lets the game thread finish its frame and shut
        // down the MIDlet.
        saveGame();
        running = false;
        stopMusic();
    }

    // Wywoływane co klatkę — aktualizuje dialogi, poziom More Games i bieżący ekran
    public final void updateState() {
        if (nameDialogActive) {
            textBox.tick(dialogKey);
        }
        if (textDialogActive) {
            textBox.tick(dialogKey);
        }
        if (optionsDialogActive) {
            optionsBox.tick(dialogKey);
        }
        // moreGamesPages exists once loadMoreGames has run, so the current page ticks even when
        // the list is not on screen.
        if (moreGamesPages != null) {
            moreGamesPages[moreGamesIndex].tick();
        }
        if (currentScreen == sendingLevel) {
            // Changes the dots once per frame: "", ".", "..", "...", "....", then back to "" when
            // a fifth dot would appear.
            sendingDots = sendingDots + ".";
            if (sendingDots.compareTo(".....") == 0) {
                sendingDots = "";
            }
        }
        // A reply stored by setInfoText is applied here on the game thread: an exact match with
        // the success message shows sentLevel, and any other text shows notSentLevel.
        if (infoPending) {
            if (infoText.compareTo("INF/Wynik zostal wprowadzony.") == 0) {
                currentScreen = sentLevel;
            } else {
                currentScreen = notSentLevel;
            }
            currentScreen.refresh();
            infoPending = false;
        }
        // Menus tick only outside gameplay; during gameplay the game logic is driven elsewhere.
        if (screenState == 0) {
            currentScreen.tick();
        }
    }

    // Ustawia bit maski klawiszy w trakcie gry (kody fizyczne i odpowiedniki QWERTY)
    private void setKeyBit(int key) {
        try {
            switch (key) {
                case -6:
                    keyMask |= 0x8000;
                    return;
                case -5:
                case 103:
                    keyMask |= 0x40;
                    break;
                case -4:
                case 104:
                    keyMask |= 0x08;
                    break;
                case -3:
                case 102:
                    keyMask |= 0x04;
                    break;
                case -2:
                case 98:
                    keyMask |= 0x02;
                    break;
                case -1:
                case 116:
                    keyMask |= 0x01;
                    break;
                case 106:
                    keyMask |= 0x80;
                    break;
                case 109:
                    keyMask |= 0x800;
                    break;
                case 110:
                    keyMask |= 0x2000;
                    break;
                case 114:
                    keyMask |= 0x200;
                    break;
                case 117:
                    keyMask |= 0x4000;
                    break;
                case 118:
                    keyMask |= 0x1000;
                    break;
                case 121:
                    keyMask |= 0x400;
                    break;
                default:
                    return;
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    // ── Obsługa klawiszy ──────────────────────────────────────────────────────
    public final void keyPressed(int key) {
        if (screenState == 1) {
            setKeyBit(key);
        }
        if (!keyPressedFlag) {
            keyPressedFlag = true;
            pendingKey = key;
        }
        // Any press hides a hint banner that is still showing.
        hintVisible = false;
        if (hintToggle) {
            hintToggle = false;
        }

        if (keyBuffer.toString().length() >= "".length()) {
            keyBuffer.delete(0, 1);
        }
        if (pendingKey == KEY_NUM1) {
            keyBuffer.append("1");
        } else if (pendingKey == KEY_NUM2) {
            keyBuffer.append("2");
        } else if (pendingKey == KEY_NUM3) {
            keyBuffer.append("3");
        } else if (pendingKey == KEY_NUM4) {
            keyBuffer.append("4");
        } else if (pendingKey == KEY_NUM5) {
            keyBuffer.append("5");
        } else if (pendingKey == KEY_NUM6) {
            keyBuffer.append("6");
        } else if (pendingKey == KEY_NUM7) {
            keyBuffer.append("7");
        } else if (pendingKey == KEY_NUM8) {
            keyBuffer.append("8");
        } else if (pendingKey == KEY_NUM9) {
            keyBuffer.append("9");
        } else if (pendingKey == KEY_NUM0) {
            keyBuffer.append("0");
        } else if (pendingKey == KEY_POUND) {
            keyBuffer.append("*");
        } else if (pendingKey == KEY_STAR) {
            keyBuffer.append("#");
        }

        if (keyBuffer.toString().equals("")) {
            hintToggle = !hintToggle;
            if (!hintMode) {
                setHintUp();
            } else {
                setHintDown();
            }
        }

        // Dialogs get the latched key through dialogKey, which updateState passes to their tick
        // every frame until the release.
        if (textDialogActive || optionsDialogActive || nameDialogActive) {
            dialogKey = pendingKey;
        }

    }

    /**
     * In gameplay every release clears the game's held keys. Only the first release per frame is
     * latched. That release also frees the key in whichever dialog is open and resets dialogKey to
     * -100, so the dialog stops receiving it.
     */
    public final void keyReleased(int key) {
        if (screenState == 1) {
            gameLogic.releaseKeys();
        }
        if (!keyReleasedFlag) {
            keyReleasedFlag = true;

            if (nameDialogActive) {
                textBox.releaseKey();
                dialogKey = -100;
            }
            if (textDialogActive) {
                textBox.releaseKey();
                dialogKey = -100;
            }
            if (optionsDialogActive) {
                optionsBox.releaseKey();
                dialogKey = -100;
            }
        }
    }

    // ── Obsługa wciśniętego klawisza ──────────────────────────────────────────
    public final void handleAction() {
        // mapKeyCode turns the raw code into 299 for select, 300 to 303 for up, down, left and
        // right, and 304 or 305 for the left and right soft keys. Outside gameplay the branches
        // below run in a fixed order, and most return as soon as they act. In gameplay the mapped
        // code goes straight to gameLogic.
        int mapped = mapKeyCode(pendingKey);

        // Pierwszy klawisz po powrocie na ekran wznawia muzykę
        if (!keyReady) {
            keyReady = true;
            if (musicVolume.value > 0) {
                if (screenState != 1
                        && currentScreen != pauseMenu
                        && currentScreen != pauseOptionsMenu
                        && (!gameLogic.paused || currentScreen != helpIntroLevel)
                        && (!gameLogic.paused || currentScreen != helpControlsLevel)
                        && (!gameLogic.paused || currentScreen != helpMenu)
                        && (!gameLogic.paused || currentScreen != exitLevel)
                        && (!gameLogic.paused || currentScreen != leaveLevel)) {
                    playMusic(0);
                } else {
                    gameLogic.playGameMusic();
                }
            }
        }

        if (screenState == 0) {
            // Wybór gry z listy More Games
            if ((screenMode == 101 || screenMode == 102) && (mapped == 299 || mapped == 304)) {
                if (moreGamesAddresses[moreGamesIndex] != null) {
                    moreGamesChosen = true;
                    exitGame();
                }
                return;
            }

            // Przewijanie listy More Games
            if (screenMode == 101 || screenMode == 102) {
                if (mapped == 300 || mapped == 301) {
                    moreGamesPages[moreGamesIndex].handleKey(mapped);
                }
                if (mapped == 302) {
                    // Left and right cycle through the pages and wrap around. Example with 3
                    // pages: left from index 0 goes to 2, and right from index 2 goes to 0.
                    moreGamesIndex = (moreGamesIndex > 0 ? moreGamesIndex : moreGamesCount) - 1;
                }
                if (mapped == 303) {
                    moreGamesIndex = moreGamesIndex < moreGamesCount - 1 ? moreGamesIndex + 1 : 0;
                }
                // Back returns to the main menu from the list opened there (101). From the list
                // shown at exit (102), back quits.
                if (screenMode == 101) {
                    if (mapped == 305) {
                        screenMode = 0;
                        currentScreen = mainMenu;
                        currentScreen.refresh();
                    }
                } else if (screenMode == 102) {
                    if (mapped == 305) {
                        exitGame();
                    }
                }
                return;
            }


            // Dialog wpisywania nazwy po grze
            if (nameDialogActive) {
                if (mapped == 305 && textBox.text.length() == 0) {
                    textBox.cursor = 0;
                    textBox.offset = 0;
                    // Anulujemy dialog
                    nameDialogActive = false;
                    if (textBox.text.length() == 0) {
                        textBox.text.append(savedName);
                    }
                    // One advanceCursor call per character puts the cursor after the text; a
                    // five-letter name takes five calls.
                    for (int i = 0; i < textBox.text.length(); i++) {
                        textBox.advanceCursor();
                    }

                    textBox.refresh();
                    gameLogic.submitScore();
                    currentScreen = scoreMenu;
                    scoreDifficulty = gameLogic.hardMode ? (byte) 1 : (byte) 0;
                    currentScreen.refresh();
                    return;
                } else if (mapped == 304) {
                    // Zatwierdzamy dialog
                    if (textBox.text.length() == 0) {
                        textBox.text.append(savedName);
                    }
                    for (int i = 0; i < textBox.text.length(); i++) {
                        textBox.advanceCursor();
                    }
                    textBox.refresh();
                    nameDialogActive = false;

                    gameLogic.submitScore();
                    currentScreen = scoreMenu;
                    scoreDifficulty = gameLogic.hardMode ? (byte) 1 : (byte) 0;
                    currentScreen.refresh();
                    return;
                }
                // Obsługa klawiatury dialogowej
                textBox.handleKey(pendingKey);
                currentScreen.refresh();
                return;
            } else if (textDialogActive) {
                if (mapped == 305 && textBox.text.length() == 0) {
                    System.out.println("soft2");
                    textBox.cursor = 0;
                    textBox.offset = 0;
                    // Anulujemy dialog
                    textDialogActive = false;
                    if (textBox.text.length() == 0) {
                        textBox.text.append(savedName);
                    }
                    for (int i = 0; i < textBox.text.length(); i++) {
                        textBox.advanceCursor();
                    }
                    textBox.refresh();
                    currentScreen.refresh();

                    return;
                } else if (mapped == 304) {
                    System.out.println("soft1");
                    // Zatwierdzamy dialog
                    if (textBox.text.length() == 0) {
                        textBox.text.append(savedName);
                    }
                    for (int i = 0; i < textBox.text.length(); i++) {
                        textBox.advanceCursor();
                    }
                    textBox.refresh();

                    textDialogActive = false;
                }
                // Obsługa klawiatury dialogowej
                textBox.handleKey(pendingKey);
                currentScreen.refresh();
                return;
            } else if (optionsDialogActive) {
                // Options dialog: back closes it only when its text is empty and resets its
                // cursor, select closes it, and every other key goes to optionsBox.
                if (mapped == 305 && optionsBox.text.length() == 0) {
                    // Anulujemy dialog
                    optionsDialogActive = false;
                    optionsBox.cursor = 0;
                    optionsBox.offset = 0;
                    currentScreen.refresh();
                    return;
                } else if (mapped == 304) {
                    // Zatwierdzamy dialog
                    optionsDialogActive = false;
                    currentScreen.refresh();
                    return;
                }

                // Obsługa klawiatury dialogowej
                optionsBox.handleKey(pendingKey);
                currentScreen.refresh();
                return;
            }

            // Strzałki w lewo / w prawo
            if (mapped == 302) {
                if (currentScreen == scoreMenu) {
                    scoreDifficulty = scoreDifficulty > 0 ? (byte) 0 : (byte) 1;
                    return;
                } else if (currentScreen == optionsMenu || currentScreen == pauseOptionsMenu) {
                    MenuItem item = currentScreen.selectedItem();
                    // The main and pause menus each have their own vibration and volume items.
                    // Every change copies the value to the other item, and vibration also goes to
                    // GameLogic.vibrationOn, so both menus agree. Vibration changes are saved at
                    // once; volume is not saved.
                    if (item == pauseVibrationToggle) {
                        pauseVibrationToggle.checked = !pauseVibrationToggle.checked;
                        vibrationToggle.checked = pauseVibrationToggle.checked;
                        GameLogic.vibrationOn = vibrationToggle.checked;
                        saveGame();
                        return;
                    } else if (item == vibrationToggle) {
                        vibrationToggle.checked = !vibrationToggle.checked;
                        GameLogic.vibrationOn = vibrationToggle.checked;
                        pauseVibrationToggle.checked = vibrationToggle.checked;
                        saveGame();
                        return;
                    } else {
                        if (item == pauseMusicVolume) {
                            // The volume floor is 0: from 1 it drops to 0 and all music stops.
                            // Example: from 3 it becomes 2 and applyVolume sets every player to
                            // level 40.
                            if (--pauseMusicVolume.value <= 0) {
                                pauseMusicVolume.value = 0;
                                musicVolume.value = pauseMusicVolume.value;
                                stopMusic();
                            } else {
                                musicVolume.value = pauseMusicVolume.value;
                                applyVolume();
                            }
                        }
                        if (item == musicVolume) {
                            if (--musicVolume.value <= 0) {
                                musicVolume.value = 0;
                                stopMusic();
                            } else {
                                applyVolume();
                            }
                            pauseMusicVolume.value = musicVolume.value;
                        }
                    }
                    return;
                }
            } else if (mapped == 303) {
                if (currentScreen == scoreMenu) {
                    scoreDifficulty = scoreDifficulty > 0 ? (byte) 0 : (byte) 1;
                    return;
                } else if (currentScreen == optionsMenu || currentScreen == pauseOptionsMenu) {
                    MenuItem item = currentScreen.selectedItem();
                    if (item == musicVolume) {
                        // The ceiling is 5: a press at 5 reaches 6 and is stepped back. Rising
                        // from 0 to 1 starts track 0 again, because music was stopped when the
                        // volume reached 0.
                        if (++musicVolume.value == 6) {
                            musicVolume.value--;
                            pauseMusicVolume.value = musicVolume.value;
                        } else {
                            pauseMusicVolume.value = musicVolume.value;
                            applyVolume();
                            if (musicVolume.value == 1) {
                                playMusic(0);
                            }
                        }
                    }
                    // The pause-menu copy restarts the game's own music rather than the menu track
                    // when it rises from 0 to 1.
                    if (item == pauseMusicVolume) {
                        if (++pauseMusicVolume.value == 6) {
                            pauseMusicVolume.value--;
                            musicVolume.value = pauseMusicVolume.value;
                        } else {
                            musicVolume.value = pauseMusicVolume.value;
                            if (pauseMusicVolume.value == 1) {
                                gameLogic.playGameMusic();
                            } else {
                                applyVolume();
                            }
                        }
                    }
                    if (item == pauseVibrationToggle) {
                        pauseVibrationToggle.checked = !pauseVibrationToggle.checked;
                        GameLogic.vibrationOn = pauseVibrationToggle.checked;
                        vibrationToggle.checked = pauseVibrationToggle.checked;
                        saveGame();
                    }
                    if (item == vibrationToggle) {
                        vibrationToggle.checked = !vibrationToggle.checked;
                        GameLogic.vibrationOn = vibrationToggle.checked;
                        pauseVibrationToggle.checked = vibrationToggle.checked;
                        saveGame();
                    }
                    return;
                }
            }

            // Prawy klawisz funkcyjny => WSTECZ
            if (mapped == 305) {
                if (currentScreen == leaveLevel) {
                    // Leaving the leave confirmation returns to the pause menu without a refresh.
                    currentScreen = pauseMenu;
                    return;
                } else if (currentScreen == newGameLevel) {
                    currentScreen = mainMenu;
                    return;
                } else if (currentScreen == sentLevel || currentScreen == notSentLevel) {
                    currentScreen = scoreMenu;
                    currentScreen.refresh();
                    return;
                }
                // A language menu shown at first launch has soundLevel as its parent and must be
                // answered, so back does nothing there.
                if (currentScreen == languageMenu
                        && currentScreen.parent == soundLevel) {
                    return;
                }
                if (currentScreen == playMenu && musicVolume.value > 0) {
                    playMusic(0);
                }
                if (currentScreen == mainMenu || currentScreen == pauseMenu) {
                    if (currentScreen != pauseMenu) {
                        // Zaznacz ostatnią pozycję i przewiń tak, by była widoczna
                        currentScreen.selection = currentScreen.items.size() - 1;
                        if (currentScreen.isScrollable()) {
                            int scrollCount = 0;
                            while (currentScreen.scrollY + currentScreen.items.size() * currentScreen.selectedItem().height > 240 - uiImages[3].getHeight() - 2) {
                                currentScreen.scrollY = 0 - scrollCount * currentScreen.selectedItem().height;
                                scrollCount++;
                            }
                        }
                        currentScreen.refresh();
                    } else {
                        // Back on the pause menu resumes play directly.
                        gameLogic.paused = false;
                        screenState = 1;
                    }
                    return;
                }
                if (currentScreen instanceof Level) {
                    currentScreen.handleKey(mapped);
                    return;
                }
                if (currentScreen.parent != null) {
                    currentScreen = currentScreen.parent;
                }
                currentScreen.refresh();
                return;
            }

            // Any key other than select or the left soft key goes to the current screen's own
            // handler, and the select branches below are skipped.
            if (mapped != 299 && mapped != 304) {
                currentScreen.handleKey(mapped);
                return;
            }

            // Lewy klawisz funkcyjny lub środkowy => WYBIERZ
            if (currentScreen == sentLevel || currentScreen == notSentLevel) {
                currentScreen = scoreMenu;
                currentScreen.refresh();
                return;
            }
            // Confirming leave clears the pause flag, returns to the main menu and starts the menu
            // track when music is on.
            if (currentScreen == leaveLevel) {
                gameLogic.paused = false;
                currentScreen = mainMenu;
                if (musicVolume.value > 0) {
                    playMusic(0);
                }
                return;
            } else if (currentScreen == newGameLevel) {
                screenState = 1;
                // Starts a new game with the difficulty remembered in hardModeChosen, because the
                // player has confirmed overwriting the saved game.
                gameLogic.hardMode = hardModeChosen;
                gameLogic.startGame(0);
                return;
            } else if (currentScreen == languageMenu
                    && (mapped == 304 || mapped == 299)) {
                // After a choice, the first-run path continues to soundLevel with its first entry
                // selected. From the options menu it returns there and keeps that menu's
                // selection, because 100 means no change.
                selectLanguage(currentScreen.selection);
                if (currentScreen.parent != optionsMenu) {
                    showScreen(soundLevel, null, 0);
                } else {
                    showScreen(currentScreen.parent, null, 100);
                }
                return;
            }
            if (currentScreen == exitLevel) {
                // When More Games is enabled, the exit-time list (102) is shown first and quitting
                // happens from there.
                if (moreGamesEnabled) {
                    screenMode = 102;
                } else {
                    exitGame();
                }
                return;
            } else if (currentScreen == sendLevel) {
                // The sending screen shows before the upload thread starts; the result comes back
                // later through setInfoText and updateState.
                currentScreen = sendingLevel;
                currentScreen.refresh();
                startUpload();
                return;
            }
            if (currentScreen == scoreMenu) {
                // Select on the score menu opens the send prompt with the score menu as its
                // parent. The remaining checks then treat sendLevel as the current screen.
                currentScreen = sendLevel;
                currentScreen.refresh();
                currentScreen.parent = scoreMenu;
            }

            if (currentScreen == soundLevel) {
                // Answers the first-run music question: select sets both volume items to 3 and
                // starts track 0, and keyReady is set so the next key does not restart it. The
                // main menu then opens at its first item.
                if (mapped == 304 || mapped == 299) {
                    musicVolume.value = 3;
                    pauseMusicVolume.value = 3;
                    playMusic(0);
                    keyReady = true;
                } else if (mapped == 305) {
                    musicVolume.value = 0;
                    pauseMusicVolume.value = 0;
                }
                showScreen(mainMenu, null, 0);
                return;
            }

            if (currentScreen == resetScoresLevel) {
                resetScores();
                // After clearing, returns to the menu that opened the reset screen and restores
                // that menu's own parent.
                showScreen(resetScoresLevel.parent, resetScoresLevel.parent.parent, 0);
                return;
            }

            MenuItem item;
            item = currentScreen.selectedItem();
            // Only enabled items react; paint disables resumeButton whenever there is no saved
            // game.
            if (item != null && item.enabled) {
                if (item == nameItem) {
                    // The current text is kept in savedName so an empty-box cancel can restore it.
                    textDialogActive = true;
                    savedName = textBox.text.toString();
                }
                if (item == pauseNameItem) {
                    textDialogActive = true;
                    savedName = textBox.text.toString();
                }
                if (currentScreen == difficultyMenu) {
                    if (item == normalItem) {
                        // With a saved game present, newGameLevel asks for confirmation first;
                        // otherwise the game starts at once with the chosen difficulty.
                        if (gameLogic.hasSavedGame) {
                            hardModeChosen = false;
                            currentScreen = newGameLevel;
                        } else {
                            screenState = 1;
                            gameLogic.hardMode = false;
                            gameLogic.startGame(0);
                        }
                        return;
                    }
                    if (item == hardItem) {
                        if (gameLogic.hasSavedGame) {
                            hardModeChosen = true;
                            currentScreen = newGameLevel;
                        } else {
                            gameLogic.hardMode = true;
                            screenState = 1;
                            gameLogic.startGame(0);
                        }
                        return;
                    }
                }

                if (currentScreen == playMenu) {
                    if (item == newGameItem) {
                        currentScreen = difficultyMenu;
                        return;
                    }
                    if (item == continueItem) {
                        screenState = 1;
                        // Continue calls startGame with 1, and New Game goes through
                        // difficultyMenu and calls startGame with 0.
                        gameLogic.startGame(1);
                        return;
                    }
                }

                if (currentScreen == pauseMenu) {
                    if (item == pauseContinueButton) {
                        screenState = 1;
                        gameLogic.paused = false;
                    }
                    // Before opening, scrolls the pause menu up one pixel at a time until its
                    // items end at least 10 px above the bottom bar.
                    if (item == pauseOptionsButton) {
                        currentScreen.scrollY = 0;
                        while (currentScreen.scrollY + currentScreen.items.size() * currentScreen.selectedItem().height >= 240 - uiImages[3].getHeight() - 10) {
                            currentScreen.scrollY--;
                        }
                        currentScreen.refresh();
                    }
                    // Main Menu from pause goes to the leaveLevel confirmation. Every other pause
                    // item opens with pauseMenu as its parent.
                    if (item == mainMenuButton) {
                        currentScreen = leaveLevel;
                    } else {
                        item.open(pauseMenu);
                    }
                    return;
                }
                if (currentScreen == pauseOptionsMenu || currentScreen == optionsMenu) {
                    if (item == musicVolume) {
                        // Select raises the volume like right does but stops at 5 without going
                        // past it. Reaching 1 starts track 0; higher values only update the level.
                        if (musicVolume.value < 5) {
                            musicVolume.value++;
                            pauseMusicVolume.value = musicVolume.value;
                            if (musicVolume.value == 1) {
                                playMusic(0);
                            } else {
                                applyVolume();
                            }
                        }
                        return;
                    }
                    if (item == pauseMusicVolume) {
                        if (++pauseMusicVolume.value == 6) {
                            pauseMusicVolume.value--;
                            musicVolume.value = pauseMusicVolume.value;
                        } else {
                            musicVolume.value = pauseMusicVolume.value;
                            if (pauseMusicVolume.value == 1) {
                                playMusic(0);
                            } else {
                                applyVolume();
                            }
                        }
                        return;
                    }
                    if (item == pauseVibrationToggle) {
                        pauseVibrationToggle.checked = !pauseVibrationToggle.checked;
                        GameLogic.vibrationOn = pauseVibrationToggle.checked;
                        vibrationToggle.checked = pauseVibrationToggle.checked;
                        saveGame();
                    }
                    if (item == vibrationToggle) {
                        vibrationToggle.checked = !vibrationToggle.checked;
                        GameLogic.vibrationOn = vibrationToggle.checked;
                        pauseVibrationToggle.checked = vibrationToggle.checked;
                        saveGame();
                    }
                    // The language menu opens with optionsMenu as its parent, so the language
                    // branch above returns to options rather than to soundLevel.
                    if (item == languageButton) {
                        showScreen(languageMenu, optionsMenu, 0);
                        return;
                    } else if (item == pauseResetScoresItem) {
                        if (currentScreen == pauseOptionsMenu) {
                            item.open(pauseOptionsMenu);
                            return;
                        }
                    } else if (item == resetScoresItem) {
                        item.open(optionsMenu);
                        return;
                    }
                } else if (currentScreen == exitDetailLevel || currentScreen == exitLevel) {
                    exitGame();
                    return;
                }

                if (currentScreen == helpMenu) {
                    item.open(helpMenu);
                    return;
                }

                // When open reports false, resume and More Games are handled here, and anything
                // else goes to the screen's own handler. Resume needs a saved game.
                if (!item.open(mainMenu)) {
                    if (item == resumeButton) {
                        if (gameLogic.hasSavedGame) {
                            screenState = 1;
                            gameLogic.resumeGame();
                        }
                        return;
                    } else if (item == moreGamesButton) {
                        screenMode = 101;
                        return;
                    }
                    currentScreen.handleKey(mapped);
                }
                return;
            }
            return;

        }

        // Klawisz w trakcie gry
        gameLogic.handleKey(mapped);

    }

    // Zdarzenia po zwolnieniu klawisza
    public final void finishKeyPress() {
        mapKeyCode(pendingKey);

        if (screenMode == 101 || screenMode == 102) {
            moreGamesPages[moreGamesIndex].releaseKey();
        }

        if (screenState == 0) {
            currentScreen.releaseKey();
        }
    }

    // Kolejne kroki ładowania po slideshow
    public final void runIntroStep(int frame) {
        if (frame == slideCount) {
            // Nic
            return;
        } else if (frame == slideCount + 1) {
            // Wczytaj zapis
            loadGame();
            return;
        } else if (frame == slideCount + 2) {
            // Wczytaj teksty
            TextResources.load(midlet, false, true);
            repaintProgress(1, 2, 7);
            // selectedLanguage was restored by loadGame in the previous step. When it is still -1,
            // because no language was ever chosen, language 0 is used.
            TextResources.setLanguage(midlet, selectedLanguage != -1 ? selectedLanguage : 0);
            return;
        } else if (frame == slideCount + 3) {
            backgroundAnim = new SpriteAnimation(midlet, "background.ani", "background.bgs", null, true, 320, 240);
            menuImages = loadImages("menu.bin", false);
            System.out.println("1");
            menuTop = 90 - 16;
            textY = menuTop;
            // Menu text starts 5 px right of the side frame piece drawn by drawLeftEdge.
            menuLeft = menuImages[1].getWidth() + 5;
            System.out.println("1.1");
            // The parents set here drive the back key. Example: difficultyMenu goes back to
            // playMenu, which goes back to mainMenu; mainMenu and pauseMenu have no parent.
            mainMenu = new Menu(menuColor, null);
            playMenu = new Menu(menuColor, mainMenu);
            optionsMenu = new Menu(menuColor, mainMenu);
            helpMenu = new Menu(menuColor, mainMenu);
            scoreMenu = new Menu(menuColor, mainMenu);
            pauseMenu = new Menu(menuColor, null);
            pauseOptionsMenu = new Menu(menuColor, pauseMenu);
            difficultyMenu = new Menu(menuColor, playMenu);
            System.out.println("1.11");
            soundLevel = new Level(5, mainMenu, itemSpacing, 1, 5, true);
            System.out.println("1.12");
            exitLevel = new Level(15, mainMenu, itemSpacing, 1, 5, true);
            leaveLevel = new Level(105, pauseMenu, itemSpacing, 1, 5, true);
            newGameLevel = new Level(106, mainMenu, itemSpacing, 1, 5, true);
            System.out.println("1.13");
            sendLevel = new Level(33, scoreMenu, itemSpacing, 1, 5, true);
            sendingLevel = new Level(38, scoreMenu, itemSpacing, 1, 5, true);
            sentLevel = new Level(35, mainMenu, itemSpacing, 1, 5, false);
            notSentLevel = new Level(36, mainMenu, itemSpacing, 1, 5, false);
            exitDetailLevel = new Level(15, exitLevel, itemSpacing, 1, 5, true);
            aboutLevel = new Level(14, mainMenu, itemSpacing, 1, 5, false);
            helpIntroLevel = new Level(13, helpMenu, itemSpacing, 1, 5, false);
            helpControlsLevel = new Level(47, helpMenu, itemSpacing, 1, 5, false);
            resetScoresLevel = new Level(44, optionsMenu, itemSpacing, 1, 5, true);
            System.out.println("1.2");
            return;
        } else if (frame == slideCount + 4) {
            System.out.println("2");
            loadMusic();
            // One item per language, with ids from 1000. selectLanguage later uses the selected
            // position as the language index, so the order must match TextResources.
            languageMenu = new Menu(menuColor, null);
            languageItems = new MenuItem[TextResources.languageCount()];
            for (int i = 0; i < TextResources.languageCount(); i++) {
                languageItems[i] = new MenuItem(1000 + i, null);
                languageMenu.addItem(languageItems[i]);
            }
            return;
        } else if (frame == slideCount + 5) {
            System.out.println("3");
            // First launch, no saved language: the language menu is offered only when there is
            // more than one language, with soundLevel as its parent; with one language, soundLevel
            // opens directly. A saved language is applied and soundLevel opens.
            if (selectedLanguage == -1) {
                if (TextResources.languageCount() > 1) {
                    showScreen(languageMenu, soundLevel, 0);
                } else {
                    showScreen(soundLevel, mainMenu, 0);
                }
            } else {
                TextResources.setLanguage(midlet, selectedLanguage);
                showScreen(soundLevel, mainMenu, 0);
            }
            return;
        } else if (frame == slideCount + 6) {
            System.out.println("4");
            pauseContinueButton = new MenuItem(88, null);
            pauseExitButton = new MenuItem(92, exitLevel);
            pauseVibrationToggle = new MenuItem(103, 18, 2);
            pauseHelpButton = new MenuItem(90, helpMenu);
            mainMenuButton = new MenuItem(91, mainMenu);
            resumeButton = new MenuItem(27, null);
            playButton = new MenuItem(8, playMenu);
            optionsButton = new MenuItem(9, optionsMenu);
            pauseOptionsButton = new MenuItem(89, pauseOptionsMenu);
            helpButton = new MenuItem(10, helpMenu);
            resetScoresItem = new MenuItem(24, resetScoresLevel);
            pauseResetScoresItem = new MenuItem(96, resetScoresLevel);
            scoreButton = new MenuItem(26, scoreMenu);
            aboutButton = new MenuItem(11, aboutLevel);
            if (moreGamesEnabled) {
                moreGamesButton = new MenuItem(22, null);
            }
            exitButton = new MenuItem(12, exitLevel);
            // Both volume items start at 0. The soundLevel answer or a menu press raises them, and
            // they are not part of the saved data, so every launch asks again.
            musicVolume = new MenuItem(16, 19, 6);
            musicVolume.value = 0;
            pauseMusicVolume = new MenuItem(93, 95, 6);
            pauseMusicVolume.value = 0;
            languageButton = new MenuItem(20, languageMenu);
            mainMenu.addItem(resumeButton);
            mainMenu.addItem(playButton);
            mainMenu.addItem(optionsButton);
            mainMenu.addItem(scoreButton);
            mainMenu.addItem(helpButton);
            mainMenu.addItem(aboutButton);
            // Runs before the More Games button is added, so its result decides whether the button
            // goes into the main menu.
            loadMoreGames();
            if (moreGamesEnabled) {
                mainMenu.addItem(moreGamesButton);
            }
            mainMenu.addItem(exitButton);
            helpIntroItem = new MenuItem(31, helpIntroLevel);
            helpControlsItem = new MenuItem(32, helpControlsLevel);
            helpMenu.addItem(helpIntroItem);
            helpMenu.addItem(helpControlsItem);
            new MenuItem(29, null);
            new MenuItem(43, null);
            new MenuItem(42, mainMenu);
            pauseMenu.addItem(pauseContinueButton);
            pauseMenu.addItem(pauseOptionsButton);
            pauseMenu.addItem(pauseHelpButton);
            pauseMenu.addItem(mainMenuButton);
            pauseMenu.addItem(pauseExitButton);
            newGameItem = new MenuItem(30, null);
            continueItem = new MenuItem(46, null);
            normalItem = new MenuItem(107, null);
            hardItem = new MenuItem(108, null);
            difficultyMenu.addItem(normalItem);
            difficultyMenu.addItem(hardItem);
            playMenu.addItem(newGameItem);
            playMenu.addItem(continueItem);
            vibrationToggle = new MenuItem(83, 18, 2);
            // Both vibration items take the value loaded by loadGame in step 1.
            vibrationToggle.checked = GameLogic.vibrationOn;
            pauseVibrationToggle.checked = GameLogic.vibrationOn;
            optionsMenu.addItem(musicVolume);
            pauseOptionsMenu.addItem(pauseMusicVolume);
            if (TextResources.languageCount() > 1) {
                optionsMenu.addItem(languageButton);
            }
            optionsMenu.addItem(resetScoresItem);
            optionsMenu.addItem(vibrationToggle);
            pauseOptionsMenu.addItem(pauseResetScoresItem);
            pauseOptionsMenu.addItem(pauseVibrationToggle);
            optionsBox = new OptionsBox(20, 3);
            textBox = new TextBox(108);
            // The text box starts with the saved name and its cursor after the last character, the
            // same way the dialogs restore it.
            textBox.text.append(savedName);
            for (int i = 0; i < savedName.length(); i++) {
                textBox.advanceCursor();
            }
            textBox.refresh();
            nameItem = new MenuItem(57, null);
            pauseNameItem = new MenuItem(97, null);
            optionsMenu.addItem(nameItem);
            pauseOptionsMenu.addItem(pauseNameItem);
        }

    }

    // Przełącz bieżący ekran; opcjonalnie ustaw rodzica i zaznaczenie (100 = bez zmiany)
    public static void showScreen(Menu menu, Menu submenu, int offset) {
        currentScreen = menu;
        if (submenu != null) {
            currentScreen.parent = submenu;
        }
        if (offset != 100) {
            currentScreen.selection = offset;
        }
        currentScreen.refresh();
    }

    /**
     * Records the choice. When it differs from the active language, it switches texts, reloads the
     * menus and levels that hold text and rebuilds the More Games pages. The choice is saved
     * either way.
     */
    private void selectLanguage(int index) {
        selectedLanguage = index;
        if (index == TextResources.currentLanguage) {
            return;
        } else {
            TextResources.setLanguage(midlet, index);
            mainMenu.reloadTexts();
            pauseMenu.reloadTexts();
            loadMoreGames();

            for (int i = 0; i < moreGamesCount; i++) {
                moreGamesPages[i].reloadTexts();
                moreGamesPages[i].refresh();
            }
            exitDetailLevel.reloadTexts();
            soundLevel.reloadTexts();
            notSentLevel.reloadTexts();
            sendLevel.reloadTexts();
            sentLevel.reloadTexts();
            sendingLevel.reloadTexts();
        }
        saveGame();
    }

    // Wczytuje obrazy z archiwum zasobu; flaga włącza odświeżanie ekranu po każdym obrazie
    public final Image[] loadImages(String archiveName, boolean flag) {
        Image[] imagesArray = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        int imageCount = 0;
        int dataSize = 0;
        byte[] imageBytes = null;
        Image img = null;

        try {
            inputStream = getClass().getResourceAsStream(archiveName);
            dataInputStream = new DataInputStream(inputStream);

            imageCount = dataInputStream.readInt();

            imagesArray = new Image[imageCount];

            for (int i = 0; i < imageCount; i++) {
                dataSize = dataInputStream.readInt();
                img = null;

                if (dataSize > 0) {
                    imageBytes = new byte[dataSize];

                    for (int j = 0; j < dataSize; j++) {
                        imageBytes[j] = dataInputStream.readByte();
                    }

                    // Image.createImage decodes the bytes, which MIDP requires to support PNG.
                    img = Image.createImage(imageBytes, 0, imageBytes.length);
                }
                imagesArray[i] = img;

                // Odśwież ekran w trakcie ładowania
                if (flag) {
                    repaintProgress(i, imageCount, 7);
                }
            }

            // Zamknij strumienie
            dataInputStream.close();
            dataInputStream = null;
            inputStream = null;

        } catch (Exception e) {
            System.out.println("loadImages Exception: Błąd pliku o nazwie:  " + archiveName);
            imagesArray = null;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception ex) {
                }
            }
        }
        return imagesArray;
    }

// ── Ładowanie slideshow ───────────────────────────────────────────────────
    private void loadSlides() {
        // If this returns null, the slideshow is skipped and slideCount stays 0, so the loading
        // steps start at introFrame 0.
        slides = loadImages("slides.bin", true);

        if (slides == null) {
            // Brak slideshow — pomiń
            slideshowActive = false;
        } else {
            slideCount = slides.length;
        }
    }

// ── Ładowanie pozycji More Games ──────────────────────────────────────────
    private void loadMoreGames() {
        int i, j, k;
        moreGamesCount = 0;

        // Odczytaj z JAD pozycje More Games (maks. 3)
        moreGamesAddresses = new String[3];
        moreGamesLinks = new String[3][10];
        int lastLinkIndex = 0;

        for (i = 0; i < 3; i++) {
            moreGamesAddresses[i] = midlet.getAppProperty("" + (i + 1));
            moreGamesLinks[i][0] = midlet.getAppProperty("MoreGames-" + (i + 1));
            moreGamesCount++;
            if (moreGamesLinks[i][0] != null) {
                lastLinkIndex = i;
            } else {
                moreGamesLinks[i][0] = TextResources.getText(45);
            }
        }

        boolean charFound = false;
        boolean upperUsed = false;

        int i2, j2;

        // Dopasuj wielkość liter do znaków dostępnych w czcionce
        if (moreGamesLinks[lastLinkIndex][0] != null) {
            final char firstChar = moreGamesLinks[lastLinkIndex][0].charAt(0);

            for (i2 = 0; i2 < TextResources.fontChars.length; i2++) {
                for (j2 = 0; j2 < TextResources.fontChars[i2].length; j2++) {
                    if (TextResources.fontChars[i2][j2]
                            == firstChar) {
                        charFound = true;
                    }
                }
            }
            if (!charFound) {
                moreGamesLinks[lastLinkIndex][0] = moreGamesLinks[lastLinkIndex][0].toUpperCase();

                final char firstCharUpper = moreGamesLinks[lastLinkIndex][0].charAt(0);

                for (i2 = 0; i2 < TextResources.fontChars.length; i2++) {
                    for (j2 = 0; j2 < TextResources.fontChars[i2].length; j2++) {
                        if (TextResources.fontChars[i2][j2]
                                == firstCharUpper) {
                            upperUsed = true;
                            charFound = true;
                        }
                    }
                }
                if (!charFound) {
                    moreGamesLinks[lastLinkIndex][0] = moreGamesLinks[lastLinkIndex][0].toLowerCase();

                    final char firstCharLower = moreGamesLinks[lastLinkIndex][0].charAt(0);

                    for (i2 = 0; i2 < TextResources.fontChars.length; i2++) {
                        for (j2 = 0; j2 < TextResources.fontChars[i2].length; j2++) {
                            if (TextResources.fontChars[i2][j2]
                                    == firstCharLower) {
                                charFound = true;
                            }
                        }
                    }
                }
                if (charFound) {
                    for (i2 = 0; i2 < moreGamesLinks.length; i2++) {
                        if (moreGamesLinks[i2][0] != null) {
                            moreGamesLinks[i2][0] = upperUsed
                                    ? moreGamesLinks[i2][0].toUpperCase() : moreGamesLinks[i2][0].toLowerCase();
                        }
                    }
                }
            }
        }

        if (moreGamesCount == 0) {
            moreGamesEnabled = false;
            return;
        }

        // Utwórz ekrany pozycji More Games
        moreGamesPages = new Level[moreGamesCount];
        for (i = 0; i < moreGamesCount; i++) {
            // Dopisz tekst linku do tekstu pozycji
            if (moreGamesLinks[i] != null && moreGamesLinks[i][0] != null) {
                // Text blocks 0 to 2 belong to pages 0 to 2. Each gets two more lines: the first
                // line of text 22 plus a colon, then the encoded link. This replaces
                // TextResources.texts[i], so it must run only on freshly loaded texts, or the
                // lines would be added twice.
                byte[][] originalText = TextResources.texts[i];
                byte[][] extendedText = new byte[originalText.length + 2][];

                for (j = 0; j < originalText.length; j++) {
                    extendedText[j] = new byte[originalText[j].length];
                    for (k = 0; k < originalText[j].length; k++) {
                        extendedText[j][k] = originalText[j][k];
                    }
                }
                extendedText[originalText.length] = new byte[TextResources.texts[22][0].length + 1];

                for (j = 0; j < TextResources.texts[22][0].length; j++) {
                    extendedText[originalText.length][j] = TextResources.texts[22][0][j];
                }
                extendedText[originalText.length][TextResources.texts[22][0].length] = TextResources.encode(":", 0)[0];
                extendedText[originalText.length + 1] = TextResources.encode(moreGamesLinks[i][0], 0);

                TextResources.texts[i] = extendedText;
            }

            moreGamesPages[i] = new Level(i, mainMenu, itemSpacing, 1, 5, false);

            // Wraps the extended text to 224 px before the page refreshes its layout.
            TextResources.wrap(i, 224, true);
            moreGamesPages[i].refresh();
        }
    }

    // Zwolnij pamięć slideshow
    public static void releaseSlides() {
        // Drops every image reference so the slides can be garbage-collected; paint shows only the
        // loading animation afterwards.
        if (slides != null) {
            for (int i = 0; i < slides.length; i++) {
                slides[i] = null;
            }
            slides = null;
        }
    }

    private void setHintUp() {
        // The hint banner shows text 111 and stays visible for the next ten paints.
        hintMode = true;
        hintVisible = true;
    }

    private void setHintDown() {
        hintMode = false;
        hintVisible = true;
    }

    // ── Wyczyść wyniki i zapisz ───────────────────────────────────────────────
    private void resetScores() {
        // Clears both tables and saves at once, so the reset survives a restart.
        clearScores();
        saveGame();
    }

// ── Rysuj animację w tle ─────────────────────────────────────────────────────
    public static void drawBackgroundAnim(Graphics g, int x, int y) {
        g.setClip(-320, -240, 640, 480);
        backgroundAnim.drawFrame(0, bgFrame, x, y, 0, g);
        bgFrame++;
        if (bgFrame >= backgroundAnim.frames[0].length) {
            bgFrame = 0;
        }
    }

    // ── Rysuj elementy ramki przy lewej krawędzi ──────────────────────────────
    private void drawLeftEdge(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 320, 240);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.drawImage(menuImages[1], 0,
                menuImages[2].getHeight(),
                0, DirectGraphics.ROTATE_180);
        dg.drawImage(menuImages[1], 0,
                240 - menuImages[2].getHeight() - menuImages[1].getHeight(),
                0, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(menuImages[3], 0,
                120 - menuImages[3].getWidth(),
                0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
        dg.drawImage(menuImages[3], 0, 120, 0, DirectGraphics.ROTATE_270);
    }

    // ── Rysuj tło i pozostałe elementy ramki ─────────────────────────────────
    private void drawBackground(Graphics g) {

        g.setClip(0, 0, 320, 240);
        // Example: a 300 px wide background is drawn at x = 10.
        g.drawImage(menuImages[0], (320 - menuImages[0].getWidth()) / 2,
                menuImages[2].getHeight(), 0);

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Prawa krawędź i cztery rogi
        dg.drawImage(menuImages[1],
                320 - menuImages[2].getHeight(),
                240 - menuImages[2].getHeight() - menuImages[1].getHeight(),
                0, 0);
        dg.drawImage(menuImages[1],
                320 - menuImages[2].getHeight(),
                menuImages[2].getHeight(),
                0, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(menuImages[2],
                0,
                0,
                0, DirectGraphics.ROTATE_180);
        dg.drawImage(menuImages[2],
                320 - menuImages[2].getWidth(),
                240 - menuImages[2].getHeight(),
                0, 0);
        dg.drawImage(menuImages[2],
                320 - menuImages[2].getWidth(),
                0,
                0, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(menuImages[2],
                0,
                240 - menuImages[2].getHeight(),
                0, DirectGraphics.FLIP_HORIZONTAL);

        // Środkowe elementy krawędzi
        dg.drawImage(menuImages[3], 160 - menuImages[3].getWidth(), 0,
                0, DirectGraphics.ROTATE_180);
        dg.drawImage(menuImages[3], 160, 0,
                0, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(menuImages[3], 160, 240 - menuImages[3].getHeight(),
                0, 0);
        dg.drawImage(menuImages[3], 160 - menuImages[3].getWidth(),
                240 - menuImages[3].getHeight(),
                0, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(menuImages[3], 320 - menuImages[3].getHeight(),
                120 - menuImages[3].getWidth(),
                0, DirectGraphics.ROTATE_90);
        dg.drawImage(menuImages[3], 320 - menuImages[3].getHeight(),
                120,
                0, DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
    }

    /**
     * Empties both tables in place, keeping the same StringBuffer objects, and sets every score to
     * 0.
     */
    private void clearScores() {
        for (int i = 0; i < 10; i++) {
            scoreNames[i].delete(0, scoreNames[i].length());
            hardScoreNames[i].delete(0, hardScoreNames[i].length());
            scoreNames[i].append("");
            hardScoreNames[i].append("");
            scores[i] = 0;
            hardScores[i] = 0;
        }
    }

    // ── Tablica wyników ────────────────────────────────────────────────────
    private void drawScores(Graphics g) {

        g.setClip(0, 0, 320, 240);
        g.drawImage(uiImages[4],
                155 - uiImages[4].getWidth(),
                238 - uiImages[4].getHeight(), 0);
        g.drawImage(uiImages[5],
                155 + 10,
                238 - uiImages[5].getHeight(), 0);

        int startX = (320 - TextResources.textWidth(109, 0)) / 2;
        if (scoreDifficulty != 0) {
            startX = (320 - TextResources.textWidth(110, 0)) / 2;
        }
        TextResources.drawText(
                ((scoreDifficulty == 0) ? 109 : 110), 0, startX, 72, g, 0);

        // Rows start two line heights below the title at y = 72 and move down one line height
        // each.
        int yOffset = 72 + (TextResources.lineHeight(109) << 1);

        for (int i = 0; i < 10; i++) {
            if (scoreDifficulty == 0) {
                TextResources.drawString((i + 1) + ".", 47, yOffset, 1, 1, g, 0);
                TextResources.drawString(scoreNames[i].toString(), 80, yOffset, 1, 1, g, 0);
                scoreBuffer.delete(0, scoreBuffer.length());
                // Pads to five digits: 42 becomes 00042 and 1234 becomes 01234; 10000 and above
                // are written without padding.
                if (scores[i] < 10) {
                    scoreBuffer.insert(0, "0000");
                } else if (scores[i] < 100) {
                    scoreBuffer.insert(0, "000");
                } else if (scores[i] < 1000) {
                    scoreBuffer.insert(0, "00");
                } else if (scores[i] < 10000) {
                    scoreBuffer.insert(0, "0");
                }
                scoreBuffer.append(Integer.toString(scores[i]));
            } else {
                TextResources.drawString((i + 1) + ".", 47, yOffset, 1, 1, g, 0);
                TextResources.drawString(hardScoreNames[i].toString(), 80, yOffset, 1, 1, g, 0);

                scoreBuffer.delete(0, scoreBuffer.length());
                if (hardScores[i] < 10) {
                    scoreBuffer.insert(0, "0000");
                } else if (hardScores[i] < 100) {
                    scoreBuffer.insert(0, "000");
                } else if (hardScores[i] < 1000) {
                    scoreBuffer.insert(0, "00");
                } else if (hardScores[i] < 10000) {
                    scoreBuffer.insert(0, "0");
                }
                scoreBuffer.append(Integer.toString(hardScores[i]));
            }
            int scoreWidth = TextResources.stringWidth(scoreBuffer.toString(), 1, 1);
            TextResources.drawString(scoreBuffer.toString(), 278 - scoreWidth, yOffset, 1, 1, g, 0);

            yOffset += TextResources.lineHeight(109);

        }
    }

    // ── Rysowanie ekranu ──────────────────────────────────────────────────────
    public final void paint(Graphics g) {

        if (gameLogic != null && resumeButton != null) {
            // Updated on every paint, so the resume item follows gameLogic.hasSavedGame without
            // separate bookkeeping.
            resumeButton.enabled = gameLogic.hasSavedGame;
        }

        g.setClip(0, 0, 320, 240);
        g.setColor(0x000000);
        g.fillRect(0, 0, 320, 240);

        // Dialogi rysowane zamiast ekranu
        if (textDialogActive) {
            drawBackground(g);
            drawLeftEdge(g);
            int headerWidth = TextResources.textWidth(29, 0);
            int headerX = (320 - headerWidth) / 2;
            TextResources.drawText(29, 0, headerX, 84, g, 0);
            textBox.draw(g);
            return;
        }
        if (nameDialogActive) {
            drawBackground(g);
            drawLeftEdge(g);
            int headerWidth = TextResources.textWidth(29, 0);
            int headerX = (320 - headerWidth) / 2;
            TextResources.drawText(29, 0, headerX, 84, g, 0);
            textBox.draw(g);
            return;
        }
        if (optionsDialogActive) {
            optionsBox.draw(g);
            return;
        }
        if (slideshowActive || introActive) {
            if (introActive && !slideshowActive) {
                // Progress is introFrame - slideCount + 1 out of 8. Example: at introFrame =
                // slideCount + 3 it draws step 4 of 8.
                drawLoadingProgress(g, introFrame - slideCount + 1, 8);
            }

            // releaseSlides has nulled the array by the time loading runs, so only the progress
            // animation shows then.
            if (slides == null) {
                return;
            }

            // Czarne tło
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, 240);

            g.setColor(0x0000FF);

            // On the first slide, slide 1 is centred and slide 0 is centred horizontally with its
            // centre at 235 minus its height. Example: a 40 px tall slide 0 is centred at y = 195,
            // covering 175 to 215.
            if (slideIndex == 0) {
                // Slajd 0: slajd 1 na środku, slajd 0 przy dolnej krawędzi
                if (slides[slideIndex + 1] != null) {
                    g.drawImage(slides[slideIndex + 1],
                            320 / 2, 240 / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    if (slides[slideIndex] != null) {
                        g.drawImage(slides[slideIndex],
                                320 / 2, 235 - slides[slideIndex].getHeight(),
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            } else {
                // Pozostałe slajdy: na środku
                if (slides[slideIndex] != null) {
                    g.drawImage(slides[slideIndex],
                            320 / 2, 240 / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            return;
        }

        // Normalny ekran menu / gry
        if (screenState == 0) {
            if (screenMode == 101 || screenMode == 102) {
                drawMoreGamesList(g);
            } else if (screenMode == 0) {
                // Pause screens draw the game underneath, then the menu at menuLeft, textY.
                if (currentScreen == pauseMenu || currentScreen == pauseOptionsMenu
                        || currentScreen == leaveLevel) {
                    gameLogic.draw(g);
                    currentScreen.draw(g, menuLeft, textY);

                } else {
                    g.setClip(0, 0, 320, 240);
                    if (currentScreen instanceof Level) {
                        if (((Level) currentScreen).centered) {
                            // poziom wyśrodkowany na ekranie
                            drawBackground(g);
                            currentScreen.draw(g, 320 / 2, 240 / 2);
                            drawLeftEdge(g);
                        } else {
                            drawBackground(g);
                            drawLeftEdge(g);
                            if (currentScreen != sentLevel && currentScreen != notSentLevel) {
                                currentScreen.draw(g, menuLeft, menuTop);
                            } else {
                                // Result screens are centred for four lines. Example: with 15 px
                                // lines, y = (240 - 60) / 2 = 90.
                                currentScreen.draw(g, menuLeft, (240 - TextResources.lineHeight(35) * 4) / 2);
                            }
                        }
                    } else if (currentScreen == scoreMenu) {
                        drawBackground(g);
                        drawScores(g);
                        currentScreen.draw(g, menuLeft, menuTop);
                        drawLeftEdge(g);
                    } else {
                        drawBackground(g);
                        currentScreen.draw(g, menuLeft, menuTop);
                        drawLeftEdge(g);
                    }
                }
                // animowane kropki podczas wysyłania wyniku
                if (currentScreen == sendingLevel) {
                    // Text 34 with the current dots is drawn at x = 160 over the sending screen.
                    TextResources.drawTextWithSuffix(34, 0, sendingDots, 160, textY, 0, 0, g, 1);
                }
            }
        } else {
            gameLogic.draw(g);
        }

        if (hintVisible) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, 320, 240);
            g.setColor(0x000000);
            g.fillRect(160 - TextResources.textWidth(112, 0) / 2,
                    120, TextResources.textWidth(112, 0) + 3,
                    TextResources.lineHeight(94));
            blinkCounter++;
            // Blinks: the text shows on even counts over a black box drawn on every paint. At the
            // tenth count the banner is removed, about one second at 100 ms frames.
            if (blinkCounter % 2 == 0) {
                TextResources.drawTextWithSuffix(hintMode ? 111 : 112, 0, "", 160, 120, 0, 0, g, 1);
                if (blinkCounter == 10) {
                    hintVisible = false;
                    blinkCounter = 0;
                }
            }
        }
    }

    // Rysuj strzałki przewijania przy prawej krawędzi
    public static final void drawArrows(final Graphics graphics, final boolean upArrow, final boolean downArrow) {
        graphics.setClip(0, 0, 320, 240);
        if (upArrow) {
            graphics.drawRegion(uiImages[4],
                    0, 0,
                    uiImages[4].getWidth(), uiImages[4].getHeight(),
                    Sprite.TRANS_MIRROR_ROT270,
                    320 - uiImages[4].getWidth() - 2,
                    120 - (uiImages[4].getHeight() / 2),
                    0);
        }
        if (downArrow) {
            graphics.drawRegion(uiImages[4],
                    0, 0,
                    uiImages[4].getWidth(), uiImages[4].getHeight(),
                    Sprite.TRANS_ROT270,
                    320 - uiImages[4].getWidth() - 2,
                    120 + (uiImages[4].getHeight() / 2),
                    0);
        }
    }

    // Rysuj ikony klawiszy funkcyjnych (-100 = brak)
    public static final void drawSoftKeys(final Graphics graphics, final int leftSoftKeyIndex, final int rightSoftKeyIndex) {
        graphics.setClip(0, 0, 320, 240);
        if (rightSoftKeyIndex != -100) {
            graphics.drawImage(uiImages[rightSoftKeyIndex],
                    315 - uiImages[rightSoftKeyIndex].getWidth(), 238 - uiImages[rightSoftKeyIndex].getHeight(), 0);
        }
        if (leftSoftKeyIndex != -100) {
            graphics.drawImage(uiImages[leftSoftKeyIndex],
                    5, 238 - uiImages[leftSoftKeyIndex].getHeight(), 0);
        }
    }

    /**
     * Maps step current of total onto animation 0 as current × frameCount / (total - 1), clamped
     * to the valid range. Example with 14 frames and a total of 8: current 4 gives frame 8, and
     * current 7 gives 14, clamped to 13. With a total of 1 or less, frame 0 is drawn.
     */
    private void drawLoadingProgress(Graphics g, int current, int total) {
        int frame = 0;
        if (total > 1) {
            frame = (current * loadingAnim.frames[0].length) / (total - 1);
            if (frame > loadingAnim.frames[0].length - 1) {
                frame = loadingAnim.frames[0].length - 1;
            }
            if (frame < 0) {
                frame = 0;
            }
        }

        loadingAnim.drawFrame(0, frame, 320 / 2, 240 / 2, 0, g);
    }

    /**
     * Draws the current page centred vertically for three lines. The left soft key (image 2) shows
     * only when the page has an address; the right one is image 3 in the list opened from the menu
     * and image 0 in the list shown at exit.
     */
    private void drawMoreGamesList(Graphics g) {
        drawBackground(g);
        drawLeftEdge(g);

        g.drawImage(uiImages[4],
                155 - uiImages[4].getWidth(),
                238 - uiImages[4].getHeight(), 0);
        g.drawImage(uiImages[5],
                155 + 10,
                238 - uiImages[5].getHeight(), 0);

        if (moreGamesLinks[moreGamesIndex][0] != null) {
            moreGamesPages[moreGamesIndex].draw(g, 0, (240 - TextResources.lineHeight(0) * 3) / 2);
            g.setClip(0, 0, 320, 240);
            if (screenMode == 101) {
                drawSoftKeys(g, moreGamesAddresses[moreGamesIndex] != null ? 2 : -100, 3);
            } else if (screenMode == 102) {
                drawSoftKeys(g, moreGamesAddresses[moreGamesIndex] != null ? 2 : -100, 0);
            }
        }
    }

    // Natychmiastowe przerysowanie ekranu w trakcie ładowania
    public final void repaintProgress(int current, int total, int steps) {
        repaint();
        serviceRepaints();
    }

    /**
     * Matches by absolute value, so both negative device codes and small positive codes map: 6 to
     * 304, 7 to 305, 8 to 306, 5 or 103 to 299, and 1 to 4 or their character-code twins to 300 to
     * 303. Directions and select map only while no dialog is open, so dialogs receive raw codes.
     * Every other key is returned unchanged.
     */
    private static int mapKeyCode(int key) {
        if (Math.abs(key) == 6) {
            return 304;
        }
        if (Math.abs(key) == 7) {
            return 305;
        }
        if (Math.abs(key) == 8) {
            return 306;
        }
        if (!textDialogActive && !optionsDialogActive && !nameDialogActive) {
            if (Math.abs(key) == 5 || key == 103) {
                return 299;
            } else if (Math.abs(key) == 1 || key == 116) {
                return 300;
            } else if (Math.abs(key) == 2 || key == 98) {
                return 301;
            } else if (Math.abs(key) == 3 || key == 102) {
                return 302;
            } else if (Math.abs(key) == 4 || key == 104) {
                return 303;
            }
        }
        return key;
    }

    /**
     * Serialises settings, progress, the current name and both score tables in a fixed order that
     * loadGame reads back field by field; adding or reordering a field means changing both. The
     * store keeps one record: the newest is deleted before the new one is added. Any exception
     * ends the save silently.
     */
    public final void saveGame() {
        System.out.println("save");
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        RecordStore recordStore = null;

        try {
            dataOutputStream.writeInt(selectedLanguage);
            dataOutputStream.writeBoolean(GameLogic.vibrationOn);
            dataOutputStream.writeBoolean(gameLogic.hasSavedGame);
            dataOutputStream.writeBoolean(gameLogic.hardMode);
            dataOutputStream.writeInt(gameLogic.stage);
            dataOutputStream.writeInt(gameLogic.score);
            dataOutputStream.writeInt(gameLogic.lives);
            dataOutputStream.writeInt(gameLogic.records[0]);
            dataOutputStream.writeInt(gameLogic.records[1]);
            dataOutputStream.writeBoolean(gameLogic.tutorialDone);
            dataOutputStream.writeBoolean(gameLogic.unlocked[0]);
            dataOutputStream.writeBoolean(gameLogic.unlocked[1]);
            // The name saved is the live text of textBox, which is what the next loadGame returns
            // as savedName.
            dataOutputStream.writeUTF(textBox.text.toString());
            for (int i = 0; i < 10; i++) {
                dataOutputStream.writeInt(scores[i]);
                dataOutputStream.writeUTF(scoreNames[i].toString());
            }
            for (int i = 0; i < 10; i++) {
                dataOutputStream.writeInt(hardScores[i]);
                dataOutputStream.writeUTF(hardScoreNames[i].toString());
            }
            System.out.println("rekordy nagrane");

            recordStore = RecordStore.openRecordStore("", true);
            if (recordStore.getNumRecords() != 0) {
                // getNextRecordID() - 1 is the ID of the most recently added record. Example:
                // after IDs 1 to 4 have been used it is 4.
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }

            byte[] saveData = byteArrayOutputStream.toByteArray();
            recordStore.addRecord(saveData, 0, saveData.length);

            dataOutputStream.close();
            byteArrayOutputStream.close();

        } catch (Exception ex) {
        } finally {
            try {
                // If opening the store failed, recordStore is null and the resulting exception is
                // ignored here.
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the newest record in the same order saveGame wrote it; with no record, both tables are
     * cleared. A read failure partway through keeps the fields read so far and leaves the rest as
     * they were.
     */
    public final void loadGame() {
        RecordStore recordStore = null;
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;

        byte[] recordData = null;
        int i;

        try {
            recordStore = RecordStore.openRecordStore("", true);

            if (recordStore.getNumRecords() == 0) {
                // pierwszy start – puste tabele wyników
                clearScores();
            } else {
                recordData = recordStore.getRecord(recordStore.getNextRecordID() - 1);

                byteArrayInputStream = new ByteArrayInputStream(recordData);
                dataInputStream = new DataInputStream(byteArrayInputStream);

                // --- odczyt danych ---
                selectedLanguage = dataInputStream.readInt();
                GameLogic.vibrationOn = dataInputStream.readBoolean();
                gameLogic.hasSavedGame = dataInputStream.readBoolean();
                gameLogic.hardMode = dataInputStream.readBoolean();
                gameLogic.stage = dataInputStream.readInt();
                gameLogic.score = dataInputStream.readInt();
                gameLogic.lives = dataInputStream.readInt();
                gameLogic.records[0] = dataInputStream.readInt();
                gameLogic.records[1] = dataInputStream.readInt();
                gameLogic.tutorialDone = dataInputStream.readBoolean();
                gameLogic.unlocked[0] = dataInputStream.readBoolean();
                gameLogic.unlocked[1] = dataInputStream.readBoolean();

                savedName = dataInputStream.readUTF();
                System.out.println(savedName);
                String tempEntry = null;

                for (i = 0; i < 10; i++) {
                    scores[i] = dataInputStream.readInt();
                    tempEntry = dataInputStream.readUTF();
                    // Replaces the contents in place, keeping the same StringBuffer objects that
                    // clearScores and drawScores use.
                    scoreNames[i].delete(0, scoreNames[i].length());
                    scoreNames[i].append(tempEntry);
                }

                for (i = 0; i < 10; i++) {
                    hardScores[i] = dataInputStream.readInt();
                    tempEntry = dataInputStream.readUTF();
                    hardScoreNames[i].delete(0, hardScoreNames[i].length());
                    hardScoreNames[i].append(tempEntry);
                }

                System.out.println("");

                dataInputStream.close();
                byteArrayInputStream.close();
            }

        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    public static int randomRange(int min, int max) {
        // Inclusive range. Example: randomRange(2, 5) returns 2 + (|n| mod 4), which is one of 2
        // to 5.
        return min + Math.abs(random.nextInt()) % (1 + max - min);
    }

    /**
     * Sets every player to 20 × musicVolume, so volumes 1 to 5 give 20 to 100 on the VolumeControl
     * 0–100 scale. A missing player or control throws and ends the loop, leaving later players
     * unchanged.
     */
    private static void applyVolume() {
        try {
            for (int t = 0; t < 3; t++) {
                volumeControl = (VolumeControl) players[t].getControl("VolumeControl");
                volumeControl.setLevel(20 * musicVolume.value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates, realises and prefetches players for tracks 0 to 2. Track 0 starts at level 80 and
     * the others at 50 until applyVolume overrides them. A failure on one track leaves only that
     * slot null.
     */
    private static void loadMusic() {
        players = new Player[3];
        for (int t = 0; t < 3; t++) {
            try {
                InputStream input = midlet.getClass().getResourceAsStream("/" + t + ".mid");
                players[t] = Manager.createPlayer(input, "audio/midi");
                players[t].realize();
                players[t].prefetch();

                volumeControl = (VolumeControl) players[t].getControl("VolumeControl");
                if (volumeControl != null) {
                    if (t == 0) {
                        volumeControl.setLevel(80);
                    } else {
                        volumeControl.setLevel(50);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void playMusic(int track) {
        // Stops everything first so only one track plays, and does nothing at volume 0. A loop
        // count of 255 plays the track 255 times.
        stopMusic();
        if (musicVolume.value == 0) {
            return;
        }
        try {
            players[track].setLoopCount(255);
            applyVolume();
            players[track].start();
        } catch (Exception e) {
        }
    }

    /**
     * Rewinds and stops only players in the STARTED state; a negative media time is treated as
     * zero. Errors are caught per player, so one failing player does not stop the loop for the
     * others.
     */
    private static void stopMusic() {
        if (players == null) {
            return;
        }
        for (int t = 0; t < 3; t++) {
            try {
                if (players[t] != null) {
                    if (players[t].getState() == Player.STARTED) {
                        try {
                            players[t].setMediaTime(-1L); // może rzucić MediaException
                        } catch (Exception ex) {
                            // ignorujemy błąd resetu czasu
                        }
                        players[t].stop();
                    }
                }
            } catch (Exception e) {
                // pomijamy wszelkie błędy odtwarzacza
            }
        }
    }

    /**
     * Runs a ScoreUploader on a new thread with a request built from a table's top name and score.
     * The reply arrives through setInfoText, and updateState turns it into the sent or not-sent
     * screen.
     */
    private void startUpload() {
        String scoreString = Integer.toString(scores[0]);
        String name = scoreNames[0].toString();
        uploader = new ScoreUploader("MAXX/R/" + name + "/CallOfJuarez/" + scoreString);
        scoreString = Integer.toString(hardScores[0]);
        name = hardScoreNames[0].toString();
        uploader = new ScoreUploader("MAXX/R/" + name + "/CallOfJuarez_Hard/" + scoreString);
        uploadThread = new Thread(uploader);
        uploadThread.start();
    }

    /**
     * Can be called from another thread, such as the upload thread. It only stores the message and
     * a flag, and updateState makes the screen change later on the game thread.
     */
    public final synchronized void setInfoText(String msg) {
        infoText = msg;
        infoPending = true;
    }
}
