/*
 * Fades three colour channels from white (255) down to the canvas's "tabulka" colour on its own
 * thread. The constructor sets the canvas's fading flag. run clears that flag while it reads the
 * target colour, sets it again, then lowers each channel every 50 ms, repainting after each step.
 * When all three channels reach their targets, the loop ends, fading is cleared and the canvas
 * repaints once more.
 */
package unnamed;

public final class FadeEffect implements Runnable {

    public EditorCanvas browser;
    public boolean stopped = false;
    public int red = 255;
    public int green = 255;
    public int blue = 255;

    public FadeEffect(EditorCanvas browser) {
        this.browser = browser;
        this.browser.fading = true;
    }

    public void run() {
        this.browser.fading = false;
        int targetRed = this.browser.getColor("tabulka")[0];
        int targetGreen = this.browser.getColor("tabulka")[1];
        int targetBlue = this.browser.getColor("tabulka")[2];
        this.browser.fading = true;
        // step each channel from white towards the target colour in about three steps
        int stepRed = (255 - targetRed) / 3;
        int stepGreen = (255 - targetGreen) / 3;
        int stepBlue = (255 - targetBlue) / 3;
        // A target of 254 or 255 gives a step of 0, which is raised to 1 so the loop still ends.
        // For a target of 255, the first step yields 254, which is clamped up to 255.
        if (stepRed <= 0) {
            stepRed = 1;
        }
        if (stepGreen <= 0) {
            stepGreen = 1;
        }
        if (stepBlue <= 0) {
            stepBlue = 1;
        }
        while (!this.stopped) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            this.red -= stepRed;
            this.green -= stepGreen;
            this.blue -= stepBlue;
            boolean done = true;
            // Each channel is clamped to its target, so a step that overshoots (for example 125 -
            // 65 = 60 against a target of 70) lands exactly on the target.
            if (this.red <= targetRed) {
                this.red = targetRed;
            } else {
                done = false;
            }
            if (this.green <= targetGreen) {
                this.green = targetGreen;
            } else {
                done = false;
            }
            if (this.blue <= targetBlue) {
                this.blue = targetBlue;
            } else {
                done = false;
            }
            // The step that completes the fade does not repaint inside the loop; the repaint after
            // the loop shows the final colour.
            if (done) {
                this.stopped = true;
            } else {
                this.browser.repaint();
                this.browser.serviceRepaints();
            }
        }
        this.browser.fading = false;
        this.browser.repaint();
    }
}
