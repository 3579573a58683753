/*
 * Shows one PNG centered on a full-screen canvas with a background fill behind it, either as a
 * whole image or as a sprite sheet of equal cells in rows. Its own thread moves currentFrame on
 * and forces a repaint about every frameDelay milliseconds, and paint clips the sheet so only that
 * cell shows. Key releases and pointer presses go to the attached midlet's startLoading, and
 * releaseImage ends both the animation loop and the image.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Displays and animates a canvas

public final class AnimatedCanvas extends Canvas
                                    implements Runnable {

    private Image    image = null;
    public DuckHunt midlet = null;
    private int      backgroundColor = 0xFFFFFF;
    /**
     * Milliseconds waited after each painted frame, so 50 gives at most about 20 frames per
     * second.
     */
    private int      frameDelay = 50;    // Update rate
    private int      currentFrame = 0;
    private int      frameWidth = 0;
    private int      frameHeight = 0;
    private int      framesPerRow = 0;
    private int      frameCount = 0;
    /**
     * run keeps looping only while this field still holds its own thread, so replacing or clearing
     * the field ends the loop.
     */
    private Thread   animator;     // Thread to control animation

    public AnimatedCanvas() {

    }

    /**
     * frameCount is 0 here, so paint draws the whole image centered instead of one cell.
     */
    public AnimatedCanvas(String filename) {
        this.loadImage(filename, 0, 0);
    }

    public AnimatedCanvas(String filename, int frameWidth, int frameCount, int backgroundColor, int rowCount) {
        this.loadFrames(filename, frameWidth, frameCount, rowCount);
        this.backgroundColor = backgroundColor;
    }

    private void loadImage(String filename, int frameWidth, int frameCount) {
        this.loadFrames(filename, frameWidth, frameCount, 1);
    }

    /**
     * rowCount must not be zero, because it divides both frameCount and the image height. Example:
     * 12 frames in 3 rows gives 4 per row, and each cell is one third of the image high. If the
     * PNG cannot be read, image stays null, frameHeight stays 0 and paint fills only the
     * background.
     */
    private void loadFrames(String filename, int frameWidth, int frameCount, int rowCount) {
        this.frameWidth = frameWidth;
        this.frameCount = frameCount;
        this.framesPerRow = frameCount / rowCount;

        try {
            this.image = Image.createImage(filename);
        } catch (IOException e) {
            System.out.println("Cannot load PNG: " + filename);
        }
        if (this.image != null) {
            this.frameHeight = this.image.getHeight() / rowCount;
        }
    }

    public final void startAnimation() {
        this.animator = new Thread(this);
        this.animator.start();
    }

    public final void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == this.animator) {

            // Lock on the this object (Could use any object)
            synchronized(this) {
                // Wait between frames
                try {
                    // Go back to the first frame once the animation ends
                    if (this.currentFrame >= this.frameCount - 1)
                        currentFrame = 0;
                    else
                        this.currentFrame++;

                    repaint();
                    serviceRepaints();
                    // wait needs the monitor taken by the synchronized block and releases it while
                    // pausing. serviceRepaints before it makes the new frame appear before the
                    // pause. With frameCount 12, frames run from 0 to 11 and then wrap to 0.
                    wait(this.frameDelay);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // Draw the image
        if (this.image != null) {
            if (this.frameCount > 1) {
                int clipX = (this.getWidth() >> 1) - (this.frameWidth >> 1);
                int clipY = (this.getHeight() >> 1) - (this.frameHeight >> 1);
                // Example with 4 cells per row and a width of 38: frame 5 is column 1, row 1, so
                // the sheet is shifted 38 pixels left and one cell height up, which puts that cell
                // inside the clip.
                int xPos = clipX - (this.currentFrame % this.framesPerRow) * this.frameWidth;
                int yPos = clipY - (this.currentFrame / this.framesPerRow) * this.frameHeight;
                // Paint the requested frame
                g.setClip(clipX, clipY, this.frameWidth, this.frameHeight);

                g.drawImage(this.image, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            } else {
                int xPos = (this.getWidth() >> 1) - (this.image.getWidth() >> 1);
                int yPos = (this.getHeight() >> 1) - (this.image.getHeight() >> 1);

                g.drawImage(this.image, xPos, yPos, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void hideNotify() {
    }

    public final void keyReleased(int keyCode) {
        if (this.midlet != null) {
            this.midlet.startLoading();
        }
    }

    public final void pointerPressed(int x, int y) {
        if (this.midlet != null) {
            this.midlet.startLoading();
        }
    }

    public final void releaseImage() {
        // A released canvas is not shown again, so its animation thread ends here too.
        this.animator = null;
        if (this.image != null) {
            this.image = null;
            System.gc();
        }
    }

}
