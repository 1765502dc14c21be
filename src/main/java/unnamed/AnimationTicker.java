/*
 * Repaints the canvas on its own thread about four times a second, for as long as the canvas keeps
 * setting animationRequested. Each frame clears the flag, so the loop ends at the first check that
 * finds no new request. ticks grows by 10 per frame and goes back to 0 once it passes 30000.
 */
package unnamed;

public final class AnimationTicker implements Runnable {

    public EditorCanvas browser;
    public boolean stopped = false;
    public int ticks;

    public AnimationTicker(EditorCanvas browser) {
        this.browser = browser;
    }

    public void run() {
        while (!this.stopped) {
            // keeps running only while the canvas keeps requesting frames
            if (!this.browser.animationRequested) {
                this.stopped = true;
            } else {
                this.browser.animationRequested = false;
                // From 29990 the counter becomes 30000 and is kept; the next frame makes it 30010,
                // which resets it to 0.
                this.ticks += 10;
                if (this.ticks > 30000) {
                    this.ticks = 0;
                }
                this.browser.repaint();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
