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
    private volatile boolean finished = false;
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
                // The thread stays alive until the sound ends or stopPlayer sets finished, which
                // keeps a reference to the player while it plays.
                while (!this.finished && this.player.getState() == Player.STARTED) {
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
                while (!this.finished && this.player.getState() == Player.STARTED) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                }
            }
            // The sound has ended or was stopped, so its player is released here.
            this.player.close();
            this.player = null;
        } catch (Exception ex) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
        }
    }

    private void createPlayerFromResource() {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(this.pendingPath);
            this.player = Manager.createPlayer(is, this.contentType);
            // The sound plays once with no looping.
            this.player.setLoopCount(1);
        } catch (Exception ex) {
            if (this.player != null) {
                this.player.close();
                this.player = null;
            }
            // The resource stream is closed too, so a failed create does not leave it open.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void stopPlayer() {
        try {
            // finished is set first, so the old thread leaves its wait loop. join waits until it
            // has, so finished is not cleared under it and no two threads share the player. The
            // old thread closes its own player on the way out.
            Thread oldThread = this.playerThread;
            this.finished = true;
            this.playerThread = null;
            if (oldThread != null) {
                oldThread.join();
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
