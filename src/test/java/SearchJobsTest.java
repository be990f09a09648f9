/*
 * Tests the MIDlet's forecast search against a local HTTP server, run as a separate java process
 * for the whole class. The JVM's proxy settings point the MIDlet's requests at it. The process
 * prints its port first and then one line per request, read back through serverOut. Tests set
 * language and colour with apply(), search, and then inspect the forecast canvas through its
 * private lines field and its painted pixels. Freezing the process with a STOP signal holds a
 * request open, so the loading screen can be seen.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchJobsTest extends Emulator {
    static Process server;
    static BufferedReader serverOut;
    static String serverPort;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/weather/WeatherServer.java", "0")
            .redirectErrorStream(true).start();
        serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String line = serverOut.readLine();
        // readLine blocks until the first line arrives. The text after its last space is the port,
        // e.g. "… port 53124" gives "53124".
        serverPort = line.substring(line.lastIndexOf(' ') + 1);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", serverPort);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Types the city, chooses the command labelled search and waits for what follows the loading screen. */
    static Displayable search(String city, String search) throws Exception {
        cityField().setString(city);
        command(search);
        // The loading screen is also a Form, so this waits up to 5 s (100 × 50 ms) for a canvas or
        // alert to replace it. After that it returns whatever is shown, even a Form.
        for (int i = 0; i < 100 && current() instanceof Form; i++) Thread.sleep(50);
        return current();
    }

    /** The canvas's text lines, as wrapped for the screen. */
    static String[] lines(Displayable canvas) throws Exception {
        // Reflection reads the private lines field of the canvas's own class, so renaming that
        // field breaks these tests.
        java.lang.reflect.Field f = canvas.getClass().getDeclaredField("lines");
        f.setAccessible(true);
        return (String[]) f.get(canvas);
    }

    /**
     * Selects the entries directly rather than with keys. The confirmation alert must be dismissed
     * before form() can find the main form again.
     */
    static void apply(int language, int colour) throws Exception {
        ((ChoiceGroup) form().get(0)).setSelectedIndex(language, true);
        ((ChoiceGroup) form().get(1)).setSelectedIndex(colour, true);
        command("OK / Apply");
        alert();
        dismiss();
    }

    /** Stops or continues the stand-in, so that a request waits for it. */
    static void signalServer(String signal) throws Exception {
        // The signal is sent with the system's kill command to the process id, so this needs a
        // Unix-like host. STOP freezes the server and CONT resumes it.
        new ProcessBuilder("kill", "-" + signal, String.valueOf(server.pid())).start().waitFor();
    }

    @Test
    public void searchShowsTheForecastOfTheTypedCityInTheChosenLanguage() throws Exception {
        startEmpty();
        skipSplash();
        // Language entry 1 makes the command labels and heading Spanish, and colour 0 is sent as
        // theme=light.
        apply(1, 0);
        Form main = form();
        signalServer("STOP");
        try {
            cityField().setString("New York");
            command("Buscar");
            // The server is frozen, so the request cannot finish. This waits up to 2 s for the
            // loading form to replace the main one.
            for (int i = 0; i < 100 && current() == main; i++) Thread.sleep(20);
            assertEquals("Cargando...", ((StringItem) ((Form) current()).get(0)).getText());
        } finally {
            // Resumed in finally, so a failed check does not leave the server frozen for the
            // remaining tests.
            signalServer("CONT");
        }
        Displayable canvas = waitFor("forecast", Canvas.class);
        String request = null;
        while (serverOut.ready()) request = serverOut.readLine();
        assertTrue(request, request.endsWith("?lang=es&theme=light&city=New%20York"));
        String text = String.join("\n", lines(canvas));
        assertTrue(text, text.startsWith("Pron\u00f3stico del tiempo para New"));
        assertTrue(text, text.contains("Monday: -2\u00b0C \u2013 4\u00b0C, Snow showers"));
        // The server's page carries tags, entities, a style, a script variable and language and
        // theme menus; none of it may reach the wrapped text.
        for (String markup : new String[] { "<", "&", "sans-serif", "lang", "English", "Light" }) {
            assertFalse(markup, text.contains(markup));
        }

        command("Volver");
        String london = String.join("\n", lines(search("London", "Buscar")));
        assertTrue(london, london.startsWith("Pron\u00f3stico del tiempo para London"));

        command("Volver");
        String zurich = String.join("\n", lines(search("Z\u00fcrich", "Buscar")));
        assertTrue(zurich, zurich.startsWith("Pron\u00f3stico del tiempo para Z\u00fcrich"));
    }

    @Test
    public void searchErrorsShowAnAlertAndReturnToTheForm() throws Exception {
        startEmpty();
        skipSplash();
        Form main = form();
        // The server knows no such city and answers 404, and the alert's text ends with that
        // status.
        Alert notFound = (Alert) search("Atlantis", "Search");
        assertEquals("Error", notFound.getTitle());
        assertTrue(notFound.getString().endsWith("HTTP 404"));
        dismiss();
        assertSame(main, current());

        // Binding port 0 gets a free port, and closing it leaves no listener there. The MIDlet's
        // connection therefore fails, and it reports a network error.
        ServerSocket free = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        free.close();
        try {
            assertTrue(((Alert) search("London", "Search")).getString().endsWith("URL/Net Error"));
        } finally {
            System.setProperty("http.proxyPort", serverPort);
        }
        dismiss();
        assertSame(main, current());
    }

    @Test
    public void forecastWrapsScrollsAndGoesBack() throws Exception {
        startEmpty();
        skipSplash();
        Form main = form();
        Displayable canvas = search("London", "Search");
        String[] lines = lines(canvas);
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Every wrapped line must fit the canvas width less 8 px in the small monospaced font.
        for (String line : lines) assertTrue(line, font.stringWidth(line) <= canvas.getWidth() - 8);
        // Joining with spaces rebuilds the long Monday line however it was wrapped.
        assertTrue(String.join(" ", lines).contains("Monday: 7\u00b0C \u2013 12\u00b0C, Light rain with a cold wind from the north in the afternoon"));

        int[] top = paint(canvas);
        // On empty stores the background is 0x111111. paint() masks off alpha, so pixels compare
        // as plain RGB.
        assertEquals(0x111111, top[0]);
        // UP at the top and DOWN at the end leave the picture unchanged. The 20 DOWN presses are
        // expected to reach the end.
        key(Canvas.UP);
        assertArrayEquals(top, paint(canvas));
        key(Canvas.DOWN);
        assertFalse(Arrays.equals(top, paint(canvas)));
        for (int i = 0; i < 20; i++) key(Canvas.DOWN);
        int[] end = paint(canvas);
        key(Canvas.DOWN);
        assertArrayEquals(end, paint(canvas));

        // Dragging down by the whole height scrolls back to the top, and dragging up by 10 px
        // scrolls away from it.
        drag(0, canvas.getHeight());
        assertArrayEquals(top, paint(canvas));
        drag(100, 90);
        assertFalse(Arrays.equals(top, paint(canvas)));

        command("Back");
        assertSame(main, form());
    }

    @Test
    public void forecastPaintsTheChosenColourAndAlignsPersianLinesRight() throws Exception {
        startEmpty();
        skipSplash();
        apply(0, 1);
        assertEquals(0xFFFFFF, paint(search("London", "Search"))[0]);
        command("Back");

        // Language 5 changes the search command's label to the escaped string passed below. With
        // colour 2, the background is 0x000066 and 0x00FFFF is left out of the text rows.
        apply(5, 2);
        Displayable canvas = search("Tehran", "\u062c\u0633\u062a\u062c\u0648");
        int[] pixels = paint(canvas);
        int width = canvas.getWidth();
        assertEquals(0x000066, pixels[0]);
        int[][] rows = textRows(pixels, width, 0x000066, 0x00FFFF);
        // The heading band starts past x = 20 and reaches within 8 px of the right edge, so it is
        // right-aligned. The Monday band starts at the left edge.
        assertTrue(rows[0][0] > 20 && rows[0][1] >= width - 8); // the Persian heading
        assertTrue(rows[1][0] <= 6 && rows[1][1] < width - 20); // Monday
    }

    static void drag(int fromY, int toY) throws Exception {
        display().pointerPressed(50, fromY);
        display().pointerDragged(50, toY);
        display().pointerReleased(50, toY);
        Thread.sleep(60);
    }

    /** The leftmost and rightmost text pixel of each text line painted, leaving out the scrollbar. */
    static int[][] textRows(int[] pixels, int width, int background, int separator) {
        java.util.List<int[]> rows = new java.util.ArrayList<>();
        int[] row = null;
        // Each pixel row is scanned except its last 3 columns, which hold the scrollbar. Any pixel
        // that is neither background nor separator counts as text.
        for (int y = 0; y < pixels.length / width; y++) {
            int left = width, right = -1;
            for (int x = 0; x < width - 3; x++) {
                int p = pixels[y * width + x];
                if (p != background && p != separator) { left = Math.min(left, x); right = x; }
            }
            // A row without text ends the current band, and consecutive rows with text widen one
            // entry. For example, rows 10–20 with text from x = 4 to 90 make one {4, 90}.
            if (right < 0) row = null;
            else if (row == null) rows.add(row = new int[] { left, right });
            else { row[0] = Math.min(row[0], left); row[1] = Math.max(row[1], right); }
        }
        return rows.toArray(new int[0][]);
    }
}
