import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/** Runs WeatherMIDlet in MicroEmulator's headless device and acts on it as a user does. */
class Emulator {
    static final File HOME = new File("target/emulator-home").getAbsoluteFile();

    static {
        // The emulator keeps its record stores under the user's home
        System.setProperty("user.home", HOME.getPath());
    }

    /** Starts the MIDlet on empty record stores. */
    static void startEmpty() throws Exception {
        // Record stores left by an earlier test are removed before the emulator starts and reads
        // them.
        delete(HOME);
        restart();
    }

    /** Starts the MIDlet again, keeping its record stores. */
    static void restart() throws Exception {
        // With "--rms file" the record stores are kept as files under user.home, so they survive a
        // restart.
        Headless.main(new String[] { "--quiet", "--rms", "file", "WeatherMIDlet" });
        waitFor("splash", splashClass());
    }

    static void skipSplash() throws Exception {
        key(Canvas.FIRE);
        waitFor("main form", Form.class);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static Class splashClass() throws ClassNotFoundException {
        // The class comes from the MIDlet's own class loader, because isInstance only matches
        // screens of that same Class object; false leaves the class uninitialised.
        return Class.forName("SplashCanvas", false, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Displayable waitFor(String what, Class type) throws Exception {
        // Polls for up to 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100; i++) {
            if (type.isInstance(current())) return current();
            Thread.sleep(50);
        }
        throw new AssertionError("no " + what + " shown, but " + current());
    }

    static Form form() throws Exception {
        return (Form) waitFor("form", Form.class);
    }

    static TextField cityField() throws Exception {
        // This and savedCities depend on the form's item order: 0 language, 1 colour, 2 city
        // field, 3 saved cities.
        return (TextField) form().get(2);
    }

    static ChoiceGroup savedCities() throws Exception {
        return (ChoiceGroup) form().get(3);
    }

    static Alert alert() throws Exception {
        return (Alert) waitFor("alert", Alert.class);
    }

    /** Presses and releases the key of a game action, such as Canvas.DOWN. */
    static void key(int gameAction) throws Exception {
        // The display takes device key codes, so the game action is mapped through the device's
        // input method first.
        int keyCode = DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Gives the MIDlet time to handle the key before the next step.
        Thread.sleep(60);
    }

    /** Chooses the command of the current screen whose label is given. */
    static void command(String label) throws Exception {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            // Labels are compared exactly, so after a language change the translated label must be
            // given.
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                Thread.sleep(60);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    static void saveCity(String city) throws Exception {
        cityField().setString(city);
        command("Save City");
        alert();
        dismiss();
    }

    /**
     * Leaves the alert shown: a timed one by itself, the others with OK. (Left early, a timed alert's
     * timer would still close whatever alert is shown when it ends.)
     */
    static void dismiss() throws Exception {
        Displayable shown = current();
        if (shown instanceof Alert && ((Alert) shown).getTimeout() == Alert.FOREVER) {
            // The alert's OK is taken to be its first command.
            Command ok = ((CommandUI) display().getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
            display().commandAction(ok, shown);
        }
        // A timed alert must close within the 5 seconds of waitFor, or this fails.
        waitFor("main form", Form.class);
    }

    /** Paints the current screen into an image and returns its pixels, row by row. */
    static int[] paint(Displayable d) {
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(image.getGraphics());
        int[] rgb = new int[d.getWidth() * d.getHeight()];
        image.getRGB(rgb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
        // Drops the alpha byte so pixels compare as 0xRRGGBB: 0xFF111111 becomes 0x111111.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file, which ends the recursion; failed
        // deletes are ignored.
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }
}
