/*
 * Repeats a held key on its own thread until stopped is set. It polls every 50 ms and sends
 * keyCode to the canvas's keyPressed after 9 polls the first time (about 400 ms, counting 8
 * sleeps), then after every 3 polls (about 150 ms). For keys whose action is "dole" or "hore",
 * each repeat also clears the canvas's marks, updates the view and repaints.
 */
package unnamed;

public final class KeyRepeater implements Runnable {

    public EditorCanvas browser;
    public boolean stopped = false;
    public int counter = 0;
    public boolean repeating;
    public int keyCode;

    public KeyRepeater(EditorCanvas browser, int keyCode) {
        this.browser = browser;
        this.keyCode = keyCode;
    }

    public void run() {
        while (!this.stopped) {
            this.counter++;
            // the first repeat waits longer than the following ones
            if (this.counter > (this.repeating ? 2 : 8)) {
                this.browser.keyPressed(this.keyCode);
                this.repeating = true;
                this.counter = 0;
                if (this.browser.keyAction(this.keyCode) == "dole" || this.browser.keyAction(this.keyCode) == "hore") {
                    this.browser.marks = new int[0];
                    this.browser.updateView();
                    this.browser.repaint();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
