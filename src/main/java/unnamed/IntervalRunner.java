/*
 * Starts the canvas screensaver once, after screensaverDelay seconds, unless stopped is set first.
 * The first pass only sets started and sleeps; the next pass calls startScreensaver and ends.
 * Setting stopped during the sleep cancels the start, because the flag is checked before the
 * second pass.
 */
package unnamed;

public final class IntervalRunner implements Runnable {

    public EditorCanvas browser;
    public boolean stopped = false;
    public boolean started = false;

    public IntervalRunner(EditorCanvas browser) {
        this.browser = browser;
    }

    public void run() {
        while (!this.stopped) {
            if (this.started) {
                this.browser.startScreensaver();
                this.stopped = true;
            }
            this.started = true;
            try {
                // The delay is read from the canvas at each sleep, so a new value takes effect at
                // the next pass.
                Thread.sleep(this.browser.screensaverDelay * 1000);
            } catch (InterruptedException e) {
            }
        }
    }
}
