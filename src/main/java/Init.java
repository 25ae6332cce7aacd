/*
 * MIDlet lifecycle: startApp builds the display and canvas once, then on later calls reuses the
 * static canvas, clearing the GameCanvas.inputBusy flag that pauseApp sets and flagging a repaint;
 * destroyApp saves settings, then drops both references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Init extends MIDlet {
    private Display display;
    public static GameCanvas canvas;

    public void startApp() throws MIDletStateChangeException {
        // If either reference is null, including after destroyApp, a new canvas is built.
        if (display == null || canvas == null) {
            // First launch: boot the canvas
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
        } else {
            // Resumed from pause/app-switcher
            GameCanvas.inputBusy = false;
            GameCanvas.needsRepaint = true;
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp() {
        if (canvas != null) GameCanvas.inputBusy = true;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Runs while canvas is still set.
        GameCanvas.saveSettings();
        canvas = null;
        display = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

}
