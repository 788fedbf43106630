/**
 * process background loading game Resources
 * 
 */
public final class LoadingThread implements Runnable {

    /**
     * Drives the run loop, and the value 7 ends it. State 3 only yields and never advances, so the
     * loop stays there until the public static value is changed from outside this thread.
     */
    public static int state = 0;
    private GameLogic game = null;

    /**
     * Create loading Thread and run it
     * 
     * @param _game
     *            game initial instance
     */
    public LoadingThread(GameLogic _game) {
        this.game = _game;
        // The thread starts at once and runs from whatever state holds; if state is already 7, run
        // returns immediately.
        new Thread(this).start();
    }

    /**
     * Runs the loading state machine: initialises the contact store and loads
     * game resources.
     */
    public void run() {
        // Set when loading ends or when state 4 runs; states 2 and 5 compare against it for their
        // two-second waits.
        long time = 0;

        while (state != 7) {
            switch (state) {

            case 0:
                // Each step sets loadProgress and forces a repaint, so the loading screen shows 0,
                // 20, 32, 97 and 100; ResourceLoader.load sets 35, 77 and 88 in between.
                game.screens.setScreen(3);

                // init load progress
                ResourceLoader.loadProgress = 0;
                ScreenManager.repaint(true);

                // initialize contact store
                GameLogic.contactStore = new ContactStore(game);
                ResourceLoader.loadProgress = 20;
                ScreenManager.repaint(true);

                state++;
                break;

            case 1:
                // load graphic and sound resources
                ResourceLoader.loadProgress = 32;
                ScreenManager.repaint(true);
                // Blocks this thread until every resource section has been read.
                ResourceLoader.load();

                // save last time slash loading
                time = System.currentTimeMillis();

                ResourceLoader.loadProgress = 97;
                ScreenManager.repaint(true);

                ScreenManager.initScreens();

                ResourceLoader.loadProgress = 100;
                ScreenManager.repaint(true);

                state++;
                break;

            case 2:
                // display splashscreen 2 sec
                if (System.currentTimeMillis() - time > 2000) {
                    ScreenManager.setSplashImage(ResourceLoader.getSprite(1).getImage());
                    if (SoundManager.getSoundLevel(0) == 0) {
                        game.screens.setScreen(10);
                    }
                    else {
                        game.screens.setScreen(0);
                        state++;
                    }
                }
                // Yielding lets other threads run during the polling in states 2, 3 and 5.
                Thread.yield();
                break;

            case 3:
                Thread.yield();
                break;

            // States 4 to 6 show screen 3 for just over two seconds, then screen 4, and reach 7,
            // which ends the thread.
            case 4:
                game.screens.setScreen(3);
                time = System.currentTimeMillis();
                state++;
                break;

            case 5:
                // wait 2 sec
                if (System.currentTimeMillis() - time > 2000) {
                    state++;
                }
                Thread.yield();
                break;

            case 6:
                game.screens.setScreen(4);
                state++;
                break;

            // Any other value leaves state unchanged, so the loop keeps checking it.
            default:

                break;
            }
        }
    }
}
