package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import html.html_2;

/**
 * Hands one command back to the MIDlet's handleCommand on a thread of its own.
 */
public final class CommandTask implements Runnable {

    public html_2 midlet;
    public Command command;
    public Displayable displayable;

    public CommandTask(html_2 midlet, Command command, Displayable displayable) {
        this.midlet = midlet;
        this.command = command;
        this.displayable = displayable;
    }

    public void run() {
        this.midlet.handleCommand(this.command, this.displayable);
    }
}
