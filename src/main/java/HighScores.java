import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The table of the five best scores, highest first, kept in the record store as bytes

public final class HighScores {

    private static final int SIZE = 5;

    private String[] names = new String[SIZE];
    private int[]    scores = new int[SIZE];
    private int[]    accuracies = new int[SIZE];

    public HighScores() {
        // An empty place has no name and a score of 0, so any score above 0 enters the table.
        for (int i = 0; i < SIZE; i++) {
            this.names[i] = "";
        }
    }

    /**
     * The entry goes in above the first lower score, after any equal ones, and the last entry
     * drops out.
     */
    public final void add(String name, int score, int accuracy) {
        int place = 0;
        // The test is ">=", so equal scores stay above the new one. A score of 0 never enters,
        // because empty places already hold 0.
        while (place < SIZE && this.scores[place] >= score) {
            place++;
        }
        // A score no higher than every entry is dropped.
        if (place == SIZE) {
            return;
        }
        // Entries are shifted from the bottom up so that each is copied before it is overwritten.
        // The old last entry is lost.
        for (int i = SIZE - 1; i > place; i--) {
            this.names[i] = this.names[i - 1];
            this.scores[i] = this.scores[i - 1];
            this.accuracies[i] = this.accuracies[i - 1];
        }
        this.names[place] = name;
        this.scores[place] = score;
        this.accuracies[place] = accuracy;
    }

    public final int getLowestScore() {
        // This stays 0 while any place is empty.
        return this.scores[SIZE - 1];
    }

    public final String getName(int i) {
        return this.names[i];
    }

    public final int getScore(int i) {
        return this.scores[i];
    }

    public final int getAccuracy(int i) {
        return this.accuracies[i];
    }

    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        for (int i = 0; i < SIZE; i++) {
            // Each entry is a length-prefixed UTF name followed by two 4-byte ints. Every name
            // must be non-null for writeUTF.
            dos.writeUTF(this.names[i]);
            dos.writeInt(this.scores[i]);
            dos.writeInt(this.accuracies[i]);
        }
        dos.flush();
        return bos.toByteArray();
    }

    /**
     * The whole table is read before any of it is kept, so an unreadable record leaves the table
     * as it was.
     */
    public final void load(byte[] data) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        String[] loadedNames = new String[SIZE];
        int[] loadedScores = new int[SIZE];
        int[] loadedAccuracies = new int[SIZE];
        // Data that ends early throws an IOException here, before any field is replaced.
        for (int i = 0; i < SIZE; i++) {
            loadedNames[i] = dis.readUTF();
            loadedScores[i] = dis.readInt();
            loadedAccuracies[i] = dis.readInt();
        }
        this.names = loadedNames;
        this.scores = loadedScores;
        this.accuracies = loadedAccuracies;
    }

}
