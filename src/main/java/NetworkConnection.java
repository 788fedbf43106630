/*
 * Talks to a game server over a stream connection by adding typed chunks to the shared outbound
 * queue of BaseConnection and flushing them. connect opens the streams, sets state 1 and starts
 * the receiver thread (the game's connection object). It also starts a sender thread that writes
 * queued chunks every 200 ms, pings after 20 s without a write, and exits when state leaves 1 or a
 * stop is requested. sendCommand, sendData, requestStatus and sendSave build their chunk sequence
 * on a fresh thread while holding the queue lock, so one message's chunks stay together.
 * disconnect closes the streams, waits for the sender and clears the queue.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetworkConnection extends BaseConnection implements
        NetworkLink {

    /**
     * Set to true by sendData when it queues a payload; nothing here resets it.
     */
    protected static boolean dataMode = false;
    /**
     * Sent as the body of requestStatus, read when its thread runs rather than when the call is
     * made.
     */
    protected static byte[] payload;
    protected static String host = "server.example";
    protected static String port = "6077";
	
    /**
     * Hands the game to BaseConnection, which keeps it as game for the status screens and the
     * receiver thread.
     */
    public NetworkConnection(GameLogic game) {
        super(game);
    }
	
    //queue a command with its code and two text values and send it
    public final int sendCommand(final int code, final String user, final String password) {
        // The chunks are queued on a new thread, so the caller returns before anything is in the
        // queue.
        new Thread() {
            public void run() {
                
                // Holding the queue lock keeps the seven chunks contiguous even if another sender
                // builds a message at the same time.
                synchronized (BaseConnection.outQueue) {
                    // Tag 4 carries the command code; every command message here starts with it,
                    // followed by the tag 800 and tag 801 chunks.
                    com.mobileap.libchunk.Chunk commandChunk = new com.mobileap.libchunk.Chunk(4, 817);
                    BaseConnection.outQueue.add(commandChunk);
                    
                    com.mobileap.libchunk.Chunk gameChunk = new com.mobileap.libchunk.Chunk(800, 5);
                    BaseConnection.outQueue.add(gameChunk);

                    com.mobileap.libchunk.Chunk versionChunk = new com.mobileap.libchunk.Chunk(801,
                            GameLogic.appVersion);
                    BaseConnection.outQueue.add(versionChunk);

                    com.mobileap.libchunk.Chunk modeChunk = new com.mobileap.libchunk.Chunk(807, 809);
                    BaseConnection.outQueue.add(modeChunk);

                    com.mobileap.libchunk.Chunk codeChunk = new com.mobileap.libchunk.Chunk(817, code);
                    BaseConnection.outQueue.add(codeChunk);

                    com.mobileap.libchunk.Chunk userChunk = new com.mobileap.libchunk.Chunk(9, user);
                    BaseConnection.outQueue.add(userChunk);

                    com.mobileap.libchunk.Chunk passwordChunk = new com.mobileap.libchunk.Chunk(803, password);
                    BaseConnection.outQueue.add(passwordChunk);

                    // sendQueued runs inside the lock, so flushing happens before another locked
                    // sender can add chunks.
                    BaseConnection.sendQueued();
                }

            }
        }.start();
        
        // Always 0, returned immediately; it says nothing about whether the command was sent.
        return 0;
    }
    
    public final void connect(String addr) throws IOException{
        // Opens read-write; an IOException or other failure propagates to the caller before state
        // changes or any thread starts.
        streamConnection = (StreamConnection) Connector.open(addr, Connector.READ_WRITE);
        openStreams();
        // mark as connected
        state = 1;
        // start receiver thread
        new Thread(((BaseConnection)this.game.connection)).start();
        // The sender thread is static in BaseConnection, so one connection's sender is what
        // disconnect later joins.
        BaseConnection.senderThread = new Thread() {
            public void run() {
                
                // Updated only after this thread writes, so incoming traffic alone does not
                // postpone the ping.
                long lastActivity = System.currentTimeMillis();
                while (true){
                    try {
                        // Checked at the top of each pass, so setting state to anything other than
                        // 1 ends the thread within about 200 ms.
                        if (state != 1) {
                            return;
                        }
                        
                        // Acts as a 200 ms poll interval between queue checks.
                        synchronized (this) {
                            this.wait(200);
                        }
                        
						// Checked every pass once 20 s have gone by since the last write here. For
						// example, with nothing queued after a write at time 0, the first ping
						// happens on the first pass after 20000 ms.
						if ( System.currentTimeMillis() - lastActivity > 20000 ) {
                            BaseConnection.sendPing();
                        }
                        
                        // send queued packets
                        if (BaseConnection.outQueue.size() > 0) {
                            // While the output stream is absent, queued chunks stay in the queue
                            // for a later pass.
                            if (outputStream != null) {
                                // Writes the whole queue in one go and then flushes, so chunks
                                // queued by several senders go out together.
                                BaseConnection.outQueue.writeTo(outputStream);
                                outputStream.flush();
                                lastActivity = System.currentTimeMillis();
                            }
                        }
                        
                        // Checked after the write, so chunks already queued go out before a
                        // requested stop takes effect.
                        if (stopRequested) {
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception ends the thread. A lost connection is reported only while
                        // state is still 1, and getType always returns 2 here.
                        if (getType() == 2 && state == 1) {
                            onConnectionLost();
                        }
                        return;
                    }
                    
                    
                }
            }
        };
        // Starts only after the streams are open and state is 1; otherwise the sender's first
        // state check would end it at once.
        BaseConnection.senderThread.start();
    }

    /**
     * Tears the link down in order: streams first, then state, then the sender thread, then the
     * queue.
     */
    public final void disconnect() {
        System.out.println("disconnect()...");
        
        try {
            // Closing the streams can make a blocked read or write fail, which ends the threads
            // using them. Close errors are ignored so the state reset and join still run.
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (streamConnection != null) {
                streamConnection.close();
                streamConnection = null;
            }
            
        } catch (Exception ex) {
            // do nothing...
        }
        
        // State 3 is kept as it is; either way it is no longer 1, which is what makes the sender
        // loop return.
        if (state != 3) {
            state = 0;
        }
        
        // If connect never ran, the sender thread is null and the resulting exception is swallowed
        // by this catch.
        try {
            BaseConnection.senderThread.join();
        } catch (Exception ex1) {
            // do nothing...
        }
        
        // Cleared after the join so the sender cannot write chunks from the queue that is being
        // emptied.
        BaseConnection.senderThread = null;
        // Drops anything still unsent, including chunks queued for a login or name check that
        // never went out.
        BaseConnection.outQueue.clear();
    }

    /**
     * Queues the login chunks first, then sends them on an open link or connects, whose sender
     * thread flushes them within about 200 ms.
     */
    public final void sendLogin(int code, String address, String user, String password) throws IOException{
        // The name is stored in upper case while the user chunk carries it as typed.
        BaseConnection.loginName = user.toUpperCase();
        BaseConnection.loginPassword = password;

        // Login uses its own tags: user under 8, password under 9 and version under 35. The
        // command messages use 801 for the version.
        com.mobileap.libchunk.Chunk protocolChunk = new com.mobileap.libchunk.Chunk(2, "0.3");
        BaseConnection.outQueue.add(protocolChunk);
        
        com.mobileap.libchunk.Chunk codeChunk = new com.mobileap.libchunk.Chunk(4, code);
        BaseConnection.outQueue.add(codeChunk);
        
        com.mobileap.libchunk.Chunk userChunk = new com.mobileap.libchunk.Chunk(8, user);
        BaseConnection.outQueue.add(userChunk);
        
        com.mobileap.libchunk.Chunk passwordChunk = new com.mobileap.libchunk.Chunk(9, password);
        BaseConnection.outQueue.add(passwordChunk);
        
        com.mobileap.libchunk.Chunk gameChunk = new com.mobileap.libchunk.Chunk(800, 5);
        BaseConnection.outQueue.add(gameChunk);
        
        com.mobileap.libchunk.Chunk versionChunk = new com.mobileap.libchunk.Chunk(35,
                GameLogic.appVersion);
        BaseConnection.outQueue.add(versionChunk);
        // getClientId comes from BaseConnection and is sent under tag 44.
        String clientId = getClientId();
        com.mobileap.libchunk.Chunk clientChunk = new com.mobileap.libchunk.Chunk(44, clientId);
        
        BaseConnection.outQueue.add(clientChunk);

        // These chunks are added without the queue lock, on the caller's thread.
        if ((state == 1)) {
            // already connected: send the login right away (the wait screen first: the answer may come at once)
            game.screens.showStatus(Localization.lookup("connect"), true);
            BaseConnection.sendQueued();
        }else{
            // else open the connection to the server first
            game.screens.showStatus(Localization.lookup("connect"), true);
            // If connect throws, the exception reaches the caller, connectPending is left
            // unchanged and the chunks stay queued.
            this.connect(address);
            BaseConnection.connectPending = false;
        }
    }

    /**
     * Runs on the caller's thread but takes the queue lock, so its single command chunk cannot
     * split another message.
     */
    public static void sendQuit() {
        synchronized (BaseConnection.outQueue) {
            com.mobileap.libchunk.Chunk commandChunk = new com.mobileap.libchunk.Chunk(4, 815);
            BaseConnection.outQueue.add(commandChunk);

            BaseConnection.sendQueued();
        }
    }

    /**
     * Queues command 816 with the given bytes as the tag 802 body and returns 0 at once.
     */
    public final int sendData(final byte[] data){
        
        new Thread() {
            public void run() {
                
                synchronized (BaseConnection.outQueue) {
                    
                    com.mobileap.libchunk.Chunk commandChunk = new com.mobileap.libchunk.Chunk(4, 816);
                    BaseConnection.outQueue.add(commandChunk);
                    
                    com.mobileap.libchunk.Chunk gameChunk = new com.mobileap.libchunk.Chunk(800, 5);
                    BaseConnection.outQueue.add(gameChunk);
                    
                    com.mobileap.libchunk.Chunk versionChunk = new com.mobileap.libchunk.Chunk(801,
                            GameLogic.appVersion);
                    BaseConnection.outQueue.add(versionChunk);
                    
                    // Set inside the lock just before the payload chunk is queued.
                    dataMode = true;
                    
                    // The array passed in is given to the chunk, so the caller should not change
                    // it before the send.
                    com.mobileap.libchunk.Chunk payloadChunk = new com.mobileap.libchunk.Chunk(802, data);
                    BaseConnection.outQueue.add(payloadChunk);

                    BaseConnection.sendQueued();
                    
                }              
            }
        }.start();
        return 0;
    }

    /**
     * Queues command 20 with the static payload as its body and returns 0 at once.
     */
    public final int requestStatus(){
        new Thread() {
            public void run() {
                
                synchronized (BaseConnection.outQueue) {
                    
                    com.mobileap.libchunk.Chunk commandChunk = new com.mobileap.libchunk.Chunk(4, 20);
                    BaseConnection.outQueue.add(commandChunk);
                    
                    com.mobileap.libchunk.Chunk gameChunk = new com.mobileap.libchunk.Chunk(800, 5);
                    BaseConnection.outQueue.add(gameChunk);
                    
                    com.mobileap.libchunk.Chunk versionChunk = new com.mobileap.libchunk.Chunk(801,
                            GameLogic.appVersion);
                    BaseConnection.outQueue.add(versionChunk);
                    com.mobileap.libchunk.Chunk payloadChunk = new com.mobileap.libchunk.Chunk(802, payload);
                    BaseConnection.outQueue.add(payloadChunk);

                    BaseConnection.sendQueued();
                }
                
            }
        } .start();
        return 0;
    }

    /**
     * Same layout as sendData with command 819, but it leaves dataMode untouched.
     */
    public final int sendSave(final byte[] data) {
        //send the local game for storage on the server
        new Thread() {
            public void run() {
                
                synchronized (BaseConnection.outQueue) {
                    com.mobileap.libchunk.Chunk commandChunk = new com.mobileap.libchunk.Chunk(4, 819);
                    BaseConnection.outQueue.add(commandChunk);
                    
                    com.mobileap.libchunk.Chunk gameChunk = new com.mobileap.libchunk.Chunk(800, 5);
                    BaseConnection.outQueue.add(gameChunk);
                    
                    com.mobileap.libchunk.Chunk versionChunk = new com.mobileap.libchunk.Chunk(801,
                            GameLogic.appVersion);
                    BaseConnection.outQueue.add(versionChunk);
                    

                    com.mobileap.libchunk.Chunk cMessage = new com.mobileap.libchunk.Chunk(802, data);
                    BaseConnection.outQueue.add(cMessage);

                    BaseConnection.sendQueued();
                }
                
            }
        } .start();
        return 0;
    }

    /**
     * Queues a name check (command 45 and the user under tag 8). It sends at once when connected
     * and otherwise connects on a background thread.
     */
    public final void checkName(String user, final String address ) {
        // Added without the queue lock, before the connection state is checked.
        com.mobileap.libchunk.Chunk commandChunk = new com.mobileap.libchunk.Chunk(4, 45);
        BaseConnection.outQueue.add(commandChunk);
		
        com.mobileap.libchunk.Chunk userChunk = new com.mobileap.libchunk.Chunk(8, user);
        BaseConnection.outQueue.add(userChunk);
        
        // Already connected: the queued check goes out through sendQueued right away.
        if ((state == 1)) {
            game.screens.showStatus(Localization.lookup("connect"), true);
            
            BaseConnection.sendQueued();
            
        }else{
            // connect in the background and report errors
            new Thread() {
                // The queued check is flushed by the sender thread once connect starts it.
                public void run() {
                    // Stays null when connect succeeds, and only the four exception types below
                    // set it. Any other exception ends this thread without the error path.
                    String error = null;
                    try {
                        game.screens.showStatus(Localization.lookup("connect"), true);
                        connect(address);
                    } catch (ConnectionNotFoundException ex) {
                        error = Localization.lookup("check_con_err_connfex") +
                                "\n" + ex.toString();
                    } catch (IOException ex) {
                        error = Localization.lookup("check_con_err_ioex") +
                                "\n" + ex.toString();
                    } catch (IllegalArgumentException ex) {
                        error = Localization.lookup("check_con_err_iaex") +
                                "\n" + ex.toString();
                    } catch (SecurityException ex) {
                        error = Localization.lookup("check_con_err_secex") +
                                "\n" + ex.toString();
                    }
                    // On failure the steps go in this order: disconnect (which also drops the
                    // queued check), log, stop the loading bar without its callback, show the
                    // message box, then show the login dialog.
                    if (error != null) {
                        disconnect();
                        MessageBox.appendLog(error);
                        System.err.println("Connection error!!!");
                        LoadingBar.cancel();
                        new MessageBox(GameLogic.getDisplay(),
                                Localization.lookup("error"),
                                Localization.lookup("con_err") + error);
                        game.showLoginDialog(53);
                    }
                    
				}
            }.start();
        }
    }

    /**
     * The status screen is shown before the reconnect thread starts, so it is visible while the
     * new thread works.
     */
    public final void reconnect() {
        game.screens.showStatus(Localization.lookup("connect"), true);
        new ReconnectThread(this).start();
    }

    /**
     * The value the sender thread's error path checks before reporting a lost connection.
     */
    public final int getType() {
        return 2;
    }
}
