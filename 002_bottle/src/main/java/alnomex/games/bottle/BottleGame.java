/*
 * Runs the application lifecycle: the constructor builds the one canvas and routes its commands
 * here, startApp shows it and starts its animation thread on the first call, and the canvas calls
 * addMenu once its intro ends, after which Turn! restarts a spin and Exit ends the application.
 */
package alnomex.games.bottle;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BottleGame extends MIDlet implements CommandListener {

    BottleScreen bottleScreen;

    /**
     * Set before the thread starts, so resuming after a pause never launches a second animation
     * thread.
     */
    boolean started = false;
	
	/**
	 * commandAction matches these instances by identity, so they must be the same ones added in
	 * addMenu.
	 */
	Command exitCommand = new Command("Exit", Command.SCREEN, 0);
	Command turnCommand = new Command("Turn!", Command.SCREEN, 0);
	
    public BottleGame () {
        bottleScreen = new BottleScreen (this);
        bottleScreen.setCommandListener(this);
    }

    protected void destroyApp (boolean unconditional) {
        Display.getDisplay (this).setCurrent (null);
    }

    protected void startApp () {
        Display.getDisplay (this).setCurrent (bottleScreen);
        // Later calls come on resume after pauseApp: the animation thread from the first call
        // runs on, so only the screen is shown again.
        if (started) {
            return;
        }
        started = true;
        try{
            new Thread (bottleScreen).start ();
        }catch (Error e) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    protected void pauseApp () {
    }
    
    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == turnCommand) {
            bottleScreen.turnAgain();
        }
    }
    
    /**
     * Called from the screen's animation thread once the intro spin finishes; until then the
     * screen has no commands, so neither can fire.
     */
    public void addMenu() {
        
        bottleScreen.addCommand(turnCommand);
        bottleScreen.addCommand(exitCommand);
        
    }
}
