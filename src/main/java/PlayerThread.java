/*
 * Plays media players one at a time on its own thread. queue stores the next player and wakes the
 * loop, which stops the current player, starts the new one and sleeps on the lock until the next
 * queue call. shutdown sets the stop flag and queues null to wake the loop, which then stops the
 * last player and exits.
 */
import javax.microedition.media.Player;

public final class PlayerThread implements Runnable {/** stop thread */
  private boolean stopped = false;

  /** plaing player */
  private Player current = null;

  /** player to activate next */
  private Player pending = null;

  /** mutex */
  private Object lock = new Object();

  /** constructor */
  public PlayerThread(Player newPlayer) {
    // The first player is set before the thread starts, so the loop's first pass starts it without
    // a queue call.
    pending = newPlayer;
    try {
      new Thread(this).start();
    } catch (Exception ex) {
    }
  }


  /** queue up next player and notify */
  public final void queue(Player newPlayer) {
    synchronized (lock) {
      pending = newPlayer;
      lock.notify();
    }
  }


  /** stop current player */
  private synchronized void stopCurrent() {
    if (isPlaying()) {
      try {
        current.stop();
        // Waits on this object's own monitor, not on lock, to give the player a moment to halt
        // after stop.
        wait(50);
      } catch (Exception ex) {
      }
    }
  }


  /** stop playing and exit thread */
  public final void shutdown() {
    this.stopped = true;
    this.queue(null);
  }

  public final boolean isPlaying() {
    boolean res = false;
    if (current != null) {
      res = (current.getState() == Player.STARTED);
    }
    return res;
  }

  /** main method */
  public final void run() {
    while (!stopped) {
      synchronized (lock) {
        // Checked before waiting, so a player queued before the thread reached wait is still
        // started.
        if (pending != null) {
          stopCurrent();
          current = pending;
          pending = null;
          try {
            current.start();
          } catch (Exception ex) {
          }
        }
        try {
          lock.wait();
        } catch (InterruptedException ie) {
        }
      }
    }
    // stop last player
    stopCurrent();
    current = null;
    pending = null;
  }
}
