/*
 * Runs a full-screen canvas whose one animation thread waits for a frame request, or for the rest
 * of a 50 ms period in threaded mode, pauses or resumes music by visibility, then calls repaint.
 * paint applies pending state changes, then either hands the frame to Game or feeds one buffered
 * menu key press and release through the inner state machine and draws. Key handlers only fill the
 * one-deep buffers that paint drains. paintState, wantsFrame and repaintPending are shared between
 * the loop and paint under the gameThread lock. runTask reuses run() as the body of short worker
 * threads, chosen by taskCode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
//  game canvas — renders the game screen and handles input
// ---------------------------------------------------------------------------
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor before the thread starts; run() and runTask both lock on it for the
     * worker start handshake.
     */
    public static GameCanvas instance;
    /**
     * When true the frame loop exits and keyPressed ignores input.
     */
    public static boolean stopped;

    /**
     * Read once at the top of run(): -1 selects the frame loop, 0 to 2 select a worker task in
     * executeTask.
     */
    public static int taskCode;
    public static Thread gameThread;
    /**
     * 0 once the loop has asked for a repaint, 1 while paint runs, 2 after paint has finished;
     * paint draws only in state 0.
     */
    public static volatile int paintState;
    /**
     * Set when the loop found a paint still running and skipped its request, so paint's finally
     * knows to wake the loop.
     */
    public static boolean repaintPending;
    /**
     * One-shot frame request from requestFrame, cleared at the end of every paint that gets past
     * its first check.
     */
    public static boolean wantsFrame;

    /**
     * When true the loop repaints on its own every period without needing requestFrame.
     */
    public static boolean threaded;

    /**
     * One press waits in pendingKey and a second in queuedKey; a third press while both are full
     * overwrites queuedKey. Releases use the same scheme.
     */
    public static int pendingKey;
    public static int queuedKey;
    public static int releasedKey;
    public static int queuedRelease;
    public static boolean hasQueuedKey;
    public static boolean hasQueuedRelease;
    public static boolean keyPending;
    public static boolean releasePending;

    /**
     * processState runs transitions until currentState catches up with targetState.
     */
    public static int currentState;
    public static int targetState;

    public static int keyPound   = 35;   // '#' key
    public static int softKeyRepeat   = 15;

    /**
     * While hidden, idleTicks drops 1 per pass; on the second hidden pass it goes below zero,
     * music pauses and idleCounter becomes 20. Once visible again, the 20th pass brings
     * idleCounter to 0 and music resumes.
     */
    public static int idleCounter;
    public static int idleTicks = 1;

    /**
     * taskCode is -1 and instance is set before the thread starts, so the new thread takes the
     * frame-loop path.
     */
    public GameCanvas(boolean useThread) {
        setFullScreenMode(true);
        currentState = 0;
        threaded = useThread;
        taskCode = -1;
        instance = this;
        (gameThread = new Thread(this)).start();
    }

    // runs a pending task, otherwise loops requesting repaints
    public final void run() {
        // taskCode is read before notifyAll, because that notify lets runTask return and set
        // taskCode for another worker.
        int n = taskCode;
        synchronized (instance) {
            instance.notifyAll();
        }

        if (n >= 0) {
            try {
                executeTask(n);
                return;
            } catch (Throwable e) {
                App.exitApp();
                return;
            }
        }
        // Time of the last repaint request. Requested at 1000 and now 1030 gives a 20 ms wait;
        // past 1050 the wait is 1 ms, because wait(0) would block forever.
        long frameStart = 0;
        while (!stopped) {
            synchronized (gameThread) {
                // a frame asked for is not asked again before its paint begins: under MicroEmulator a repaint
                // that meets the one being dispatched can throw and end this thread
                if (!wantsFrame || paintState == 0) {
                    try {
                        if (threaded || wantsFrame) {
                            // the rest of the frame: at most about 20 frames a second; requestFrame still wakes it
                            gameThread.wait(Math.max(1, frameStart + 50 - System.currentTimeMillis()));
                        } else {
                            gameThread.wait();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Each pass while the app is active but its screen is not shown calls Menu.onHidden.
            if (App.active && App.display.getCurrent() != null && !App.display.getCurrent().isShown()) {
                Menu.onHidden();
            }
            if (App.loaded && !stopped) {
                Displayable current;
                if ((current = App.display.getCurrent()) != null && current.isShown()) {
                    if (--idleCounter == 0) {
                        App.resumeMusic();
                        idleTicks = 1;
                        if (App.loaded) {
                            App.queueTrack(0);
                        }
                    }
                } else if (--idleTicks < 0) {
                    idleTicks = 1;
                    MultiTapField.blinkPending = false;
                    Menu.menuDirty = false;
                    App.pauseMusic();
                    idleCounter = 20;
                }
            }
            // No new repaint is asked for while paint is still running. That skip is stored in
            // repaintPending so the finishing paint can notify the loop.
            if ((threaded || wantsFrame) && !(repaintPending = paintState == 1)) {
                paintState = 0;
                frameStart = System.currentTimeMillis();
                repaint(0, 0, 240, 320);
                Thread.yield();
            }
        }
    }

    // signal the animation thread to render next frame
    public static void requestFrame() {
        // The unlocked check avoids taking the lock when a request is already outstanding.
        if (!wantsFrame) {
            synchronized (gameThread) {
                wantsFrame = true;
                gameThread.notify();
            }
        }
        Thread.yield();
    }

    // launch a background worker for the given task code
    public static Thread runTask(int n) {
        // The lock is held from setting taskCode until wait(). The worker cannot reach its
        // notifyAll until then, so the notify cannot be lost. Task 1 gets top priority only after
        // it has started.
        Thread thread = new Thread(instance);
        synchronized(instance) {
            taskCode = n;
            thread.start();
            try {
                instance.wait();
                if(n == 1) {
                    thread.setPriority(Thread.MAX_PRIORITY);
                }
            } catch (Exception e) {
            }
        }
        return thread;
    }

    // thread mode — yield continuously instead of waiting for frame requests
    public static void setThreaded(boolean useThread) {
        // The notify wakes a loop blocked in its untimed wait, so it sees the new mode.
        threaded = useThread;
        synchronized (gameThread) {
            gameThread.notify();
        }
    }

    // canvas render — called by the display system via repaint()
    public final void paint(Graphics graphics) {
        // Repaints the system makes on its own, outside a loop request, draw nothing.
        if (!threaded && !wantsFrame || paintState != 0) {
            return;
        }
        try {
            synchronized (gameThread) {
                // Marks the paint as running, so the loop holds back its next repaint request.
                paintState = 1;
            }

            // A queued track starts here, on the paint thread.
            if(App.trackQueued) {
                App.trackQueued = false;
                App.playTrack(App.queuedTrack);
            }
            // State transitions run before input or drawing, so a key from the last frame that
            // changed targetState takes effect now.
            processState();
            if (App.playing) {
                Game.paint(graphics);
            } else {
                // The queued press moves up only once the pending slot is empty, so at most one
                // press is handled per frame.
                if (!keyPending && hasQueuedKey) {
                    keyPending = true;
                    hasQueuedKey = false;
                    pendingKey = queuedKey;
                }
                if (keyPending) {
                    tickState(pendingKey, mapKey(pendingKey));
                    keyPending = false;
                }
                drawState(graphics);
                if (!releasePending && hasQueuedRelease) {
                    releasePending = true;
                    hasQueuedRelease = false;
                    releasedKey = queuedRelease;
                }
                if (releasePending) {
                    // The mapped action is discarded; a release only clears state flags.
                    mapKey(releasedKey);
                    resetFlags();
                    releasePending = false;
                }
            }

        } catch (Throwable e) {
        } finally {
            synchronized (gameThread) {
                // wantsFrame is cleared even when the paint threw. The notify then wakes a loop
                // that skipped a request while this paint ran.
                wantsFrame = false;
                paintState = 2;
                if (repaintPending && !wantsFrame) {
                    Thread.yield();
                    gameThread.notify();
                }
            }
        }
    }

    // key press handler — routes to game or menu
    public final void keyPressed(int key) {
        if (stopped) {
            return;
        }
        // During play every key except '#' and '0' goes straight to Game.
        if (App.playing && key != '#' && key != '0') {
            Game.keyPressed(key);
            return;
        }
        // '0' toggles sound except on screens[18], where it is buffered like any other key.
        if ((App.active && key == '0') && SceneManager.currentScreen != SceneManager.screens[18]) {
            App.toggleSound();
            return;
        }
        if (key == '#') {
            // On screens[18] while active, '#' neither exits nor reaches the buffer.
            if (!App.active || SceneManager.currentScreen != SceneManager.screens[18]) {
                App.exitApp();
                return;
            }
        } else {
            if(!keyPending) {
                keyPending = true;
                pendingKey = key;
                return;
            }
            hasQueuedKey = true;
            queuedKey = key;
        }
    }

    // key release handler
    public final void keyReleased(int key) {
        // Unlike keyPressed, releases still pass on after stopped is set.
        if (App.playing) {
            Game.keyReleased(key);
            return;
        }
        if (!releasePending) {
            releasePending = true;
            releasedKey = key;
            return;
        }
        hasQueuedRelease = true;
        queuedRelease = key;
    }

    // key code mapping — translates platform keys to game actions
    public final int mapKey(int code) {
        // -11, -8 and -7 give action 13, and -6 or '5' give FIRE. '2', '4', '6' and '8' give
        // directions, the other listed digits and '*' give their own char codes, and '#' gives 0.
        // Any other code uses getGameAction, or 0 if it throws.
        int action = 0;
        switch (code) {
            case -11:
            case -8:
            case -7:
                action = 13;
                break;
            case -6:
            case '5':
                action = FIRE;
                break;
            case '#':
                action = 0;
                break;
            case '*':
                action = '*';
                break;
            case '0':
                action = '0';
                break;
            case '1':
                action = '1';
                break;
            case '2':
                action = UP;
                break;
            case '3':
                action = '3';
                break;
            case '4':
                action = LEFT;
                break;
            case '6':
                action = RIGHT;
                break;
            case '7':
                action = '7';
                break;
            case '8':
                action = DOWN;
                break;
            case '9':
                action = '9';
                break;
            default:
                try {
                    action = getGameAction(code);
                } catch (Exception ex) { }
                break;
        }
        return action;
    }

    // state processor — inner state machine dispatcher
    public static void processState() throws Exception {
        // Loops so that a handler which changes targetState again is handled in the same call.
        // Leaving -2 unloads the menu when Game.shadowTop is null. Entering -3 creates Game if
        // needed, loads it and sets up its rules. Every transition drops all buffered keys.
        while (currentState != targetState) {
            switch (currentState) {
                case -2:
                    if (Game.shadowTop == null) {
                        Menu.unload();
                    }
                    break;
            }
            ResourceLoader.collectGarbage();

            switch (currentState = targetState) {
                case -1:
                    Menu.advanceScreen();
                    break;
                case -3:
                    Game.restarted = false;
                    if (App.game == null) {
                        App.game = new Game();
                    }
                    Game.load();
                    Game.initRules();
                    break;
            }
            releasePending = false;
            hasQueuedRelease = false;
            keyPending = false;
            hasQueuedKey = false;
        }
    }

    // worker dispatch — tasks run on a background thread
    private static void executeTask(int n) throws Exception {
        // Task 0 runs the menu's background work. Task 1 prefetches and starts the player at
        // App.currentIndex, and task 2 makes a platform request with App.payloadText. Exceptions
        // in tasks 1 and 2 are swallowed.
        switch (n) {
            case 0:
                Menu.backgroundTask();
                return;
            case 1:
                try {
                    App.currentPlayer = App.players[App.currentIndex];
                    App.currentPlayer.prefetch();
                    App.currentPlayer.start();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                try {
                    App.instance.platformRequest(App.payloadText);
                    return;
                } catch (Exception e) {
                }
                break;
        }
    }

    // state draw — inner state machine renderer
    private static void drawState(Graphics graphics) throws Throwable {
        // Only state -2 updates the scene, but the menu draws whenever the app is active.
        switch (currentState) {
            case -2:
                SceneManager.updateScreen(graphics);
                break;
        }
        if (App.active) {
            Menu.drawScreen(graphics);
        }
    }

    // state tick — inner state machine logic per key press
    private static void tickState(int keyCode, int action) throws Exception {
        // Presses have an effect only in state -2.
        switch (currentState) {
            case -2:
                SceneManager.handleKey(keyCode, action);
                break;
        }
    }

    private static void resetFlags() {
        switch (currentState) {
            case -2:
                MultiTapField.blinkPending = false;
                Menu.menuDirty = false;
                break;
        }
    }

    // show notify — canvas becomes visible, clear pending redraw flags
    public final void showNotify() {
        // The same two flags are cleared when the canvas is shown as when the app goes idle or a
        // key is released in state -2.
        MultiTapField.blinkPending = false;
        Menu.menuDirty = false;
    }
}
