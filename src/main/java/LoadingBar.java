/*
 * Animates a looping progress bar while a load runs. A background thread advances the fill once a
 * second until the elapsed time reaches the requested length, then calls the game's back-key
 * handler unless the run was cancelled. The bar state is static, so draw, finish and cancel act on
 * whichever run is current, and startLoading resets that state before starting a new thread.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingBar implements Runnable {
  //this class covers an action to setup logic about loading process

  /** loading "progress bar"*/
  private static int steps,  stepSize,  total;

  private static volatile int progress, elapsed;

  private GameLogic parent = null;

  private static volatile boolean cancelled = false;

  public LoadingBar(GameLogic par) {
    parent = par;
    progress = 0;
    elapsed = 0;
    LoadingBar.steps = 20;
    // 139 / 20 is 6 in integer division, so each advance grows the fill by 6 pixels of the
    // 139-pixel frame.
    LoadingBar.stepSize = 139 / LoadingBar.steps;
    advance();
  }

  public static void advance() {
    progress += LoadingBar.stepSize;
    // Wraps the fill so the bar loops. After 23 advances it is 138; the 24th gives 144, which
    // exceeds 139 and resets it to 0.
    if (progress > 139)
      progress = 0;
    ScreenManager.repaint(true);
  }

  public final void startLoading(int length) {
    cancelled = false;
    elapsed = 0;
    total = length;
    progress = 0;
    LoadingBar.steps = 20;
    LoadingBar.stepSize = 139 / LoadingBar.steps;
    new Thread(this).start();
  }

  public final void run() {
    // Length is in milliseconds, so 5000 gives five one-second ticks. finish and cancel end the
    // loop early by setting elapsed to total.
    while (elapsed < total) {
      advance();
      try {
        synchronized (this) {
          this.wait(1000);
        }
      }
      catch (Exception ex) {
      }
      synchronized (LoadingBar.class) {
        elapsed += 1000;
      }
    }
    // Only a cancel skips the callback; a finish still triggers it.
    if (!cancelled) {
      parent.onBackKey();
    }
  }

  public static synchronized void finish() {
    elapsed = total;
  }

  public static synchronized void cancel() {
    cancelled = true;
    elapsed = total;
  }

  protected static void draw(Graphics g) {
    g.setColor(0xFEC500);
    g.drawRect(50, 164, 139, 6);
    g.fillRect(50, 164, LoadingBar.progress, 6);
  }
}
