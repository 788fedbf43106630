/*
 * Transport over a stream connection. connect opens it from a URL, opens the streams, sets state
 * to 1, and then starts the worker, connection callback and session in that order. disconnect
 * closes input, output and connection and sets state to 0.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class StreamTransport extends BaseConnection implements NetworkLink {

  public final int getType() {
    return 1;
  }

  public final void connect(String url) throws IOException {
    streamConnection = (StreamConnection) Connector.open(url);
    openStreams();
    state = 1;
    worker.start();
    onConnected();
    startSession();
  }

  public final void disconnect() {
    try {
      if (inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
      if (outputStream != null) {
        outputStream.close();
        outputStream = null;
      }
      if (streamConnection != null) {
        streamConnection.close();
        streamConnection = null;
      }
    } catch (Exception exception) {
    }
    state = 0;
  }

  public StreamTransport(GameLogic game) {
    super(game);
  }
}
