import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Plays wav, mmf, midi and mp3 resources on a separate thread

/**
 * Manages a fixed pool of Player instances. The number of players is set in
 * the constructor; players are created as needed to play sounds, and the
 * least recently used one is released when the pool is full.
 */
public final class SoundManager implements Runnable {

    private String[]  soundNames;
    private String[]  mimeTypes;
    private Player[]  players;
    private long[]    lastUsed;
    private int       currentPlayer = 0;
    public String     log = "";
    private String    requestedName = "";
    private String    requestedType = "audio/x-wav";
    private boolean   preloadPending = false;
    private boolean   gcOnKill = true;
    private Thread    playThread = null;

    public SoundManager() {
        // With one player, every new sound evicts the last one.
        this.initPlayers(1);
    }

    public SoundManager(int numPlayers) {
        this.initPlayers(numPlayers);
    }

    private void initPlayers(int numPlayers) {

        // Initialise the playback resources
        this.soundNames = new String[numPlayers];
        this.mimeTypes = new String[numPlayers];
        this.players = new Player[numPlayers];
        this.lastUsed = new long[numPlayers];
        for (int i = 0; i < numPlayers; i++) {
            this.soundNames[i] = "";
            this.mimeTypes[i] = "";
            this.players[i] = null;
            // Long.MAX_VALUE marks a free slot, so it is never picked as least recently used over
            // a slot in use.
            this.lastUsed[i] = Long.MAX_VALUE;
        }
    }

    public final synchronized boolean playSound(String path, String soundMimeType) {
        String mimeType = null;
        // An unsupported type returns false, and nothing is loaded or evicted.
        if ((mimeType = resolveContentType(soundMimeType)) != null) {
            // The last request's thread reads currentPlayer and requested*, so it is let finish
            // before they are changed for this one.
            try {
                if (this.playThread != null) {
                    this.playThread.join();
                }
            } catch (InterruptedException ex) {
            }
            this.requestedName = path;
            this.requestedType = mimeType;

            // Search playback resources for a sound that's already loaded
            this.currentPlayer = 0;
            boolean foundMatch = false;
            for (int i = 0; i < this.soundNames.length; i++) {
                // Cached players are matched by path only. The same path with a different type
                // reuses the first player.
                if (this.soundNames[i].equals(this.requestedName)) {
                    // Already loaded, play again
                    foundMatch = true;
                    this.currentPlayer = i;
                    this.lastUsed[i] = System.currentTimeMillis();
                    break;
                }
            }

            // If the sound is not loaded, get the best place to put it
            if (!foundMatch) {
                boolean useExisting = true;
                long lastUsedSoFar = Long.MAX_VALUE;
                int leastPlayer = 0;
                for (int i = 0; i < this.soundNames.length; i++) {
                    // An empty slot is always preferred, and the scan stops at the first one.
                    if (this.players[i] == null) {
                        // No sound here, use this spot
                        this.currentPlayer = i;
                        useExisting = false;
                        break;
                    }

                    // Record the player with the largest elapsed time
                    if (i == 0 || this.lastUsed[i] < lastUsedSoFar) {
                        lastUsedSoFar = this.lastUsed[i];
                        leastPlayer = i;
                    }
                }

                if (useExisting) {
                    // Use the currently loaded player that hasn't been used for the longest time
                    killPlayer(leastPlayer);
                    this.currentPlayer = leastPlayer;
                }
            }

            // Start playback
            this.playThread = new Thread(this);
            // Each request runs on its own thread, and currentPlayer and requested* are shared
            // fields. The next call waits for this thread above, so it plays the sound asked for.
            this.playThread.start();
            return true;
        } else {
            log("Unsupported mime-type: " + soundMimeType);
            return false;
        }
    }

    public final void run() {
        try {
            // preloadPending is never set to true in this class, so this branch is not reached
            // from playSound.
            if (this.preloadPending) {
                if (this.players[this.currentPlayer] == null) {
                    log("Pre-cached sound " + this.requestedName + " into player " + this.currentPlayer);
                    // Load a player into the currentPlayer slot
                    loadPlayer(this.currentPlayer);
                    this.players[this.currentPlayer].realize();
                    this.players[this.currentPlayer].prefetch();
                }
                this.preloadPending = false;
            } else {
                if (this.players[this.currentPlayer] != null) {
                    // Re-play this one
                    log("Playing cached sound " + this.soundNames[this.currentPlayer] + " in player " + this.currentPlayer);

                    // Reset the MIDI position
                    if (this.mimeTypes[this.currentPlayer].equals("audio/midi") ||
                        this.mimeTypes[this.currentPlayer].equals("audio/mid")) {
                        try {
                            // MIDI players are moved back before replaying. A failure there is
                            // ignored, and start() still runs.
                            this.players[this.currentPlayer].setMediaTime(-1);
                        } catch (Exception ex) {
                        }
                    }

                    this.players[this.currentPlayer].start();
                } else {
                    // Load the requested sound
                    loadPlayer(this.currentPlayer);
                    // If loadPlayer failed, the slot is null here. The resulting exception is
                    // caught below and the slot is killed again, which does nothing.
                    this.players[this.currentPlayer].realize();

                    this.players[this.currentPlayer].start();
                }
            }
        } catch (Exception ex) {
            log("SoundManager.run(): " + ex.toString());
            killPlayer(this.currentPlayer);
        }
    }

    private void loadPlayer(int targetPlayer) {
        InputStream is = null;
        try {
            log("Loading " + this.requestedName + " into player " + targetPlayer);

            // Load the sound
            this.soundNames[targetPlayer] = this.requestedName;
            this.mimeTypes[targetPlayer] = this.requestedType;
            // Loading counts as a use, so a newly loaded sound is not the next one to be evicted.
            this.lastUsed[targetPlayer] = System.currentTimeMillis();

            is = getClass().getResourceAsStream(this.soundNames[targetPlayer]);
            this.players[targetPlayer] = Manager.createPlayer(is, this.mimeTypes[targetPlayer]);
            this.players[targetPlayer].setLoopCount(1);
        } catch (Exception ex) {
            log("SoundManager.createPlayer(): " + ex.toString());
            // Release from memory
            killPlayer(targetPlayer);
            // The resource stream is closed too, so a failed create does not leave it open.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void killPlayer(int targetPlayer) {
        try {
            if (this.players[targetPlayer] != null) {
                // Release from memory
                System.out.println("Killing player " + targetPlayer);
                try {
                    // stop() may throw when the player is not started. That is ignored, so
                    // deallocate and close still run.
                    this.players[targetPlayer].stop();
                } catch (MediaException mex) {
                }
                this.players[targetPlayer].deallocate();
                this.players[targetPlayer].close();
                this.players[targetPlayer] = null;
                // The slot is reset to its initial empty state so playSound treats it as free.
                this.soundNames[targetPlayer] = "";
                this.mimeTypes[targetPlayer] = "";
                this.lastUsed[targetPlayer] = Long.MAX_VALUE;

                if (this.gcOnKill) {
                    System.gc();
                }
            }
        } catch (Exception ex) {
            log("SoundManager.killPlayer(): " + ex.toString());
        }
    }

    private static String resolveContentType(String type) {
        // type must not be null, because toLowerCase is called on it directly.
        String normalized = type.toLowerCase().trim();
        String[] supportedContentTypes = Manager.getSupportedContentTypes(null);

        // First try to find an exact match
        for (int i = 0; i < supportedContentTypes.length; i++) {
            // The exact match wins over aliases. Supported types are compared as the platform
            // reports them, without lowercasing.
            if (normalized.equals(supportedContentTypes[i])) {
                return supportedContentTypes[i];
            }
        }

        // Then try known aliases of the requested type
        for (int i = 0; i < supportedContentTypes.length; i++) {
            // Aliases are only tried for these four canonical types. Any other unsupported type
            // gives null.
            if (normalized.equals("audio/mpeg")) {
                if (supportedContentTypes[i].equals("audio/mp3") ||
                    supportedContentTypes[i].equals("audio/mpeg3") ||
                    supportedContentTypes[i].equals("audio/x-mpeg")) {
                    return supportedContentTypes[i];
                }
            } else if (normalized.equals("audio/x-wav")) {
                if (supportedContentTypes[i].equals("audio/wav")) {
                    return supportedContentTypes[i];
                }
            } else if (normalized.equals("audio/midi")) {
                if (supportedContentTypes[i].equals("audio/mid") ||
                    supportedContentTypes[i].equals("audio/x-midi")) {
                    return supportedContentTypes[i];
                }
            } else if (normalized.equals("audio/x-smaf")) {
                if (supportedContentTypes[i].equals("audio/mmf") ||
                    supportedContentTypes[i].equals("audio/x-mmf")) {
                    return supportedContentTypes[i];
                }
            }
        }
        return null;
    }

    private void log(String str) {
        System.out.println(str);
        // The log grows with every message and is never trimmed.
        this.log = this.log + str + "\n";
    }

}
