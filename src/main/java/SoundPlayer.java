import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays a single sound resource on its own thread

public final class SoundPlayer implements Runnable {

    private String         pendingPath = "";
    public String          contentType = "audio/x-wav";
    private Player         player = null;
    private Thread         playerThread = null;
    private InputStream[]  streams;
    private boolean        finished = false;
    private boolean        useStream = false;
    private int            streamIndex = 0;

    public final void run() {
        try {
            if (this.useStream) {
                // This is the reset path for preloaded streams. play() always clears useStream, so
                // only the resource branch runs from here.
                this.streams[this.streamIndex].reset();
                this.player = Manager.createPlayer(this.streams[this.streamIndex], this.contentType);
                this.player.realize();
                this.player.start();
                // The thread stays alive until stopPlayer sets finished, which keeps a reference
                // to the player while it plays.
                while (!this.finished) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                }
            } else {
                // If the resource is missing, player stays null and realize() throws. The outer
                // catch absorbs that.
                createPlayerFromResource();
                this.player.realize();
                this.player.start();
                while (!this.finished) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
        }
    }

    private void createPlayerFromResource() {
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(this.pendingPath), this.contentType);
            // The sound plays once with no looping.
            this.player.setLoopCount(1);
        } catch (Exception ex) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
        }
    }

    private void stopPlayer() {
        try {
            // finished is set first, so the old thread leaves its wait loop. The 50 ms sleep gives
            // it one polling interval before its player is closed.
            this.finished = true;
            this.playerThread = null;
            Thread.sleep(50);

            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    public final void play(String path) {
        // Only one sound plays at a time. Any current sound is stopped and closed before the next
        // starts.
        stopPlayer();

        this.pendingPath = path;

        this.finished = false;
        this.useStream = false;

        // Start playback again
        this.playerThread = new Thread(this);
        this.playerThread.start();
    }

}
