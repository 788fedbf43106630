/**
 * NetworkConnection.reconnect's thread: logs in again with the kept login.
 */
final class ReconnectThread extends Thread {

    /**
     * The NetworkConnection that run logs in on; its game gives the screen to show when the login
     * fails.
     */
    private final NetworkConnection connection;

    ReconnectThread(NetworkConnection connection) {
        this.connection = connection;
    }

    public final void run() {
        try {
            // Logs in with kind 6 on a socket URL built from the kept host and port; any failure
            // is logged, stops the loading bar and shows screen 19.
            connection.sendLogin(6, "socket://" + NetworkConnection.host + ":" + NetworkConnection.port,
                    BaseConnection.loginName, BaseConnection.loginPassword);
        } catch (Exception e) {
            MessageBox.appendLog("reconnect: " + e.toString());
            LoadingBar.cancel();
            connection.game.screens.setScreen(19);
        }
    }
}
