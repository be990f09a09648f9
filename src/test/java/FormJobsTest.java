/*
 * JUnit tests that act on the Weather MIDlet's main form as a user does, through Emulator's key
 * presses, taps, field edits and commands chosen by label. Each test starts on empty record
 * stores. A later restart() keeps those stores, so checks made after it see only what the MIDlet
 * stored. The tests rely on the form's item order: two ChoiceGroups at indexes 0 and 1, the city
 * field at 2 and the saved cities at 3.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class FormJobsTest extends Emulator {

    @Test
    public void splashGivesWayToTheMainFormOnTimerKeyOrTap() throws Exception {
        startEmpty();
        // At 2.5 s the splash must still be up. form() then polls for up to 5 s (100 × 50 ms), so
        // the timer alone must bring in the form within that span.
        Thread.sleep(2500);
        assertTrue(splashClass().isInstance(current()));
        assertEquals("Weather Forecast", form().getTitle());
        assertEquals("Enter City:", cityField().getLabel());

        // A key or a tap shows the form long before the timer's 3.5 seconds
        restart();
        key(Canvas.FIRE);
        // 300 ms is well below the timer's delay, so a Form here can only come from the key.
        Thread.sleep(300);
        assertTrue(current() instanceof Form);

        restart();
        display().pointerPressed(10, 10);
        Thread.sleep(300);
        assertTrue(current() instanceof Form);
    }

    @Test
    public void applyStoresLanguageAndColourForTheNextStart() throws Exception {
        startEmpty();
        skipSplash();
        // The checks after restart expect these key counts to select entry 1 of the first group
        // and entry 2 of the second.
        key(Canvas.DOWN);
        key(Canvas.FIRE); // Español
        for (int i = 0; i < 7; i++) key(Canvas.DOWN);
        key(Canvas.FIRE); // Blue
        command("OK / Apply");
        Alert saved = alert();
        // The confirmation is already in Spanish, so the language takes effect before the alert is
        // built.
        assertEquals("Configuraci\u00f3n Guardada", saved.getTitle());
        assertEquals("\u00a1Idioma y Tema aplicados!", saved.getString());
        dismiss();
        assertEquals("Ingrese Ciudad:", cityField().getLabel());

        // After the restart, the title and both selections can only come from the record stores.
        restart();
        skipSplash();
        assertEquals("Pron\u00f3stico del Clima", form().getTitle());
        assertEquals(1, ((ChoiceGroup) form().get(0)).getSelectedIndex());
        assertEquals(2, ((ChoiceGroup) form().get(1)).getSelectedIndex());
    }

    @Test
    public void saveCityStoresTheFieldButNotABlankOne() throws Exception {
        startEmpty();
        skipSplash();
        cityField().setString("London");
        command("Save City");
        assertEquals("City saved correctly!", alert().getString());
        dismiss();
        saveCity("New York");
        // A field of only spaces gives no alert, so the form stays current. The size of 2 after
        // restart shows that nothing was stored for it.
        cityField().setString("   ");
        command("Save City");
        assertTrue(current() instanceof Form);

        restart();
        skipSplash();
        assertEquals(2, savedCities().size());
        String saved = savedCities().getString(0) + "," + savedCities().getString(1); // in no set order
        assertTrue(saved, saved.equals("London,New York") || saved.equals("New York,London"));
    }

    @Test
    public void pickingASavedCityFillsTheCityField() throws Exception {
        startEmpty();
        skipSplash();
        saveCity("London");
        saveCity("New York");
        cityField().setString("");
        choose(1);
        // MicroEmulator 2.0.4 tells the form of a popup's change only when the popup is opened, so
        // the chosen city reaches the field when it is opened again.
        choose(1);
        assertEquals("New York", cityField().getString());
    }

    @Test
    public void deleteCitiesEmptiesTheStoreThenWarns() throws Exception {
        startEmpty();
        skipSplash();
        saveCity("London");
        saveCity("New York");
        command("Delete Cities");
        assertEquals("Saved cities cleared!", alert().getString());
        assertEquals(0, savedCities().size());
        dismiss();
        command("Delete Cities");
        Alert empty = alert();
        // With the store already empty, the same command gives a WARNING alert instead of a
        // confirmation.
        assertEquals(AlertType.WARNING, empty.getType());
        assertEquals("No saved cities to delete.", empty.getString());

        restart();
        skipSplash();
        assertEquals(0, savedCities().size());
    }

    @Test
    public void aboutShowsOverTheFormAndLeavesBackToIt() throws Exception {
        startEmpty();
        skipSplash();
        Form main = form();
        command("About");
        assertTrue(alert().getString().startsWith("Application made by"));
        dismiss();
        // assertSame requires the very Form shown before, not a newly built one.
        assertSame(main, form());
    }

    @Test
    public void exitEndsTheMidletOnTheLauncher() throws Exception {
        startEmpty();
        skipSplash();
        command("Exit");
        // After Exit, the emulator falls back to its launcher MIDlet, whose screen is a List.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertTrue(current() instanceof javax.microedition.lcdui.List);
    }

    /** Opens the Saved Cities popup with the keys and chooses its entry at index. */
    private static void choose(int index) throws Exception {
        // Twelve DOWN presses move focus down past the earlier items to the popup, and FIRE opens
        // it, which the emulator shows as a List. After the index DOWNs and FIRE choose an entry,
        // form() waits until the form is back.
        for (int i = 0; i < 12; i++) key(Canvas.DOWN);
        key(Canvas.FIRE);
        waitFor("popup", javax.microedition.lcdui.List.class);
        for (int i = 0; i < index; i++) key(Canvas.DOWN);
        key(Canvas.FIRE);
        form();
    }
}
