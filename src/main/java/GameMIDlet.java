import javax.microedition.midlet.MIDlet;

/**
* This class is the entry point of the application for a MIDP
* J2ME mobile phone.
*/
public class GameMIDlet extends MIDlet {
  private GameLogic game = null;
  /**
     * Creates the game on the first start and resumes it afterwards
     * Called by the system
     */
  protected void startApp() {
    if (game == null) {
      game = new GameLogic( this);
    } else {
      GameLogic.screenPending = true;
      game.setDisplayActive(false);
    }
  }
  /**
     * Covers an action to suspend an application
     */
  protected void pauseApp() {
  }
  /**
     * Waits (at most ten times one second) while auto connect is active,
     * then releases the game
     * Called by the system
     */
  protected void destroyApp(boolean unconditional) {
    if ( game != null) {
      int i =0;
      while (GameLogic.autoConnect && i < 10) {
        try {
          synchronized (this) {
            wait(1000);
          }
          i++;
        } catch (InterruptedException ex) {
        }
      }
      game.release();
    }
  }
  /**
     * Destroys the application and notifies the system
     */
  public final void exitGame() {
    destroyApp(true);
    notifyDestroyed();
  }
}
