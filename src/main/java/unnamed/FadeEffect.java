package unnamed;

/**
 * Fades from white to the "tabulka" colour, one step every 50 ms; fading stays true while it runs.
 */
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
        // fading is cleared while the target colour is read and set again afterwards.
        this.browser.fading = false;
        int i = this.browser.getColor("tabulka")[0];
        int i2 = this.browser.getColor("tabulka")[1];
        int i3 = this.browser.getColor("tabulka")[2];
        this.browser.fading = true;
        // step each channel from white towards the target colour in about three steps
        int i4 = (255 - i) / 3;
        int i5 = (255 - i2) / 3;
        int i6 = (255 - i3) / 3;
        // A step of at least 1 lets a channel whose target is 255 reach it and finish.
        if (i4 <= 0) {
            i4 = 1;
        }
        if (i5 <= 0) {
            i5 = 1;
        }
        if (i6 <= 0) {
            i6 = 1;
        }
        while (!this.stopped) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            this.red -= i4;
            this.green -= i5;
            this.blue -= i6;
            boolean z2 = true;
            if (this.red <= i) {
                this.red = i;
            } else {
                z2 = false;
            }
            if (this.green <= i2) {
                this.green = i2;
            } else {
                z2 = false;
            }
            if (this.blue <= i3) {
                this.blue = i3;
            } else {
                z2 = false;
            }
            // Stops only when all three channels have reached their targets, then clears fading
            // and repaints once more.
            if (z2) {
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
