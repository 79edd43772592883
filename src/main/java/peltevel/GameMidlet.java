package peltevel;

import javax.microedition.midlet.MIDlet;

/** The start: creates the controller once and puts the payment screen on the display. */
public final class GameMidlet extends MIDlet {

    private GameController controller;

    protected void startApp() {
        // startApp runs again on each resume from pause, so the controller is created only on the
        // first call and kept after.
        if (controller == null) {
            controller = new GameController();
        }
        controller.showExitScreen(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
