/*
 * Performs one action after a key has been held for a set time. In long mode it starts the canvas
 * screensaver after startPressSeconds seconds; otherwise it returns the canvas to its
 * previousState after stopPressSeconds seconds. The first pass only arms the timer and sleeps, and
 * setting stopped before the sleep ends cancels the action. The delay in seconds is read from the
 * canvas each time the timer sleeps.
 */
package unnamed;

public final class ScreensaverTimer implements Runnable {

    public EditorCanvas browser;
    public boolean stopped = false;
    public boolean armed;
    public boolean longMode;

    public ScreensaverTimer(EditorCanvas browser, boolean longMode) {
        this.browser = browser;
        this.longMode = longMode;
        this.armed = false;
    }

    public void run() {
        while (!this.stopped) {
            if (this.armed) {
                if (this.longMode) {
                    this.browser.startScreensaver();
                } else {
                    this.browser.setState(this.browser.previousState);
                }
                this.stopped = true;
            }
            this.armed = true;
            if (this.longMode) {
                try {
                    Thread.sleep(this.browser.startPressSeconds * 1000);
                } catch (InterruptedException e) {
                }
            } else {
                try {
                    Thread.sleep(this.browser.stopPressSeconds * 1000);
                } catch (InterruptedException e2) {
                }
            }
        }
    }
}
