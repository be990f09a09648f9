/*
 * Runs a phone weather app: a form lets the user pick one of six languages and three background
 * colours, type or pick a city, and fetch a forecast over HTTP. The language and theme indexes
 * live in one two-byte record of a settings record store, and each saved city is one record in a
 * second store that fills a popup list. A search shows a loading form and starts a background
 * thread. That thread percent-encodes the city, downloads the page, reduces it to plain text
 * through cleanHTML and then removeHeaderMenu, and hands that text with the language and theme to
 * a WeatherCanvas. Every per-language table is indexed by currentLang, so all of them must keep
 * the same six-entry order as langChoice and langCodes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as its own command listener, item listener and thread body, so commandAction,
 * itemStateChanged and run all share the form fields and the current language and theme.
 */
public class WeatherMIDlet extends MIDlet implements CommandListener, 
ItemStateListener, Runnable {

    private Display display;
    /**
     * Stays null until startApp first runs; startApp uses that null to tell a first launch from a
     * resume after a pause.
     */
    private Form mainForm;
    private TextField cityField;
    private ChoiceGroup langChoice;
    private ChoiceGroup colorChoice;
    /**
     * Mirrors the records of the city store; choosing an entry copies its text into cityField.
     */
    private ChoiceGroup savedCitiesChoice;
    
    /**
     * Recreated by every initMainForm call; commandAction compares by identity, so only the
     * commands of the current form match.
     */
    private Command searchCmd, saveCmd, applyCmd, clearCitiesCmd, exitCmd, aboutCmd;
    
    /**
     * Holds only a text item and no commands, so the user cannot start a second search while one
     * is running.
     */
    private Form loadingForm;
    
    /**
     * Index 0 to 5 into every per-language table and into langCodes, in the order the language
     * names are appended to langChoice.
     */
    public int currentLang = 0;
    /**
     * Index 0 to 2 into colorChoice and into a row of txtColors; it is passed unchanged to the
     * forecast canvas.
     */
    private int currentTheme = 0;

    /**
     * One string per language, in langChoice order; a table with fewer than six entries would
     * throw ArrayIndexOutOfBoundsException for the missing language.
     */
    private String[] txtTitle = { "Weather Forecast", "Pron\u00f3stico del Clima", "Prognoza Pogody", "Prakiraan Cuaca", "\u041f\u0440\u043e\u0433\u043d\u043e\u0437 \u043f\u043e\u0433\u043e\u0434\u044b", "\u067e\u06cc\u0634\u200c\u0628\u06cc\u0646\u06cc \u0622\u0628 \u0648 \u0647\u0648\u0627" };
    private String[] txtCity = { "Enter City:", "Ingrese Ciudad:", "Wpisz miasto:", "Masukkan Kota:", "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0433\u043e\u0440\u043e\u0434:", "\u0634\u0647\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f:" };
    private String[] txtSearch = { "Search", "Buscar", "Szukaj", "Cari", "\u041f\u043e\u0438\u0441\u043a", "\u062c\u0633\u062a\u062c\u0648" };
    private String[] txtExit = { "Exit", "Salir", "Wyj\u015bcie", "Keluar", "\u0412\u044b\u0445\u043e\u0434", "\u062e\u0631\u0648\u062c" };
    private String[] txtAbout = { "About", "Acerca de", "O aplikacji", "Tentang", "\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", "\u062f\u0631\u0628\u0627\u0631\u0647" };
    private String[] txtLoading = { "Loading...", "Cargando...", "\u0141adowanie...", "Memuat...", "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc..." };
    private String[] txtError = { "Connection Error!", "\u00a1Error de conexi\u00f3n!", "B\u0142\u0105d po\u0142\u0105czenia!", "Kesalahan koneksi!", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f!", "\u062e\u0637\u0627\u06cc \u0627\u062a\u0635\u0627\u0644!" };
    public  String[] txtBack = { "Back", "Volver", "Wr\u00f3\u0107", "Kembali", "\u041d\u0430\u0437\u0430\u0434", "\u0628\u0627\u0632\u06af\u0634\u062a" };

    private String[] txtLangLabel = { "Language:", "Idioma:", "J\u0119zyk:", "Bahasa:", "\u042f\u0437\u044b\u043a:", "\u0632\u0628\u0627\u0646:" };
    private String[] txtColorLabel = { "Canvas Color:", "Color del Canvas:", "Kolor t\u0142a:", "Warna Kanvas:", "\u0426\u0432\u0435\u0442 \u0444\u043e\u043d\u0430:", "\u0631\u0646\u06af \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647:" };
    private String[] txtCitiesLabel = { "Saved Cities:", "Ciudades Guardadas:", "Zapisane miasta:", "Kota Tersimpan:", "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043d\u044b\u0435 \u0433\u043e\u0440\u043e\u0434\u0430:", "\u0634\u0647\u0631\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647:" };
    /**
     * Rows by language and columns by theme index, so txtColors[currentLang][currentTheme] names
     * the selected colour.
     */
    private String[][] txtColors = {
        {"Black", "White", "Blue"},
        {"Negro", "Blanco", "Azul"},
        {"Czarny", "Bia\u0142y", "Niebieski"},
        {"Hitam", "Putih", "Biru"},
        {"\u0427\u0435\u0440\u043d\u044b\u0439", "\u0411\u0435\u043b\u044b\u0439", "\u0421\u0438\u043d\u0438\u0439"},
        {"\u0633\u06cc\u0627\u0647", "\u0633\u0641\u06cc\u062f", "\u0622\u0628\u06cc"}
    };

    private String[] txtApply = { "OK / Apply", "Aceptar / Aplicar", "OK / Zastosuj", "OK / Terapkan", "\u041e\u041a / \u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c", "\u062a\u0627\u06cc\u06cc\u062f / \u0627\u0639\u0645\u0627\u0644" };
    private String[] txtSaveCity = { "Save City", "Guardar Ciudad", "Zapisz miasto", "Simpan Kota", "\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0433\u043e\u0440\u043e\u0434", "\u0630\u062e\u06cc\u0631\u0647 \u0634\u0647\u0631" };
    private String[] txtDeleteCities = { "Delete Cities", "Borrar Ciudades", "Usu\u0144 miasta", "Hapus Kota", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0433\u043e\u0440\u043e\u0434\u0430", "\u062d\u0630\u0641 \u0634\u0647\u0631\u0647\u0627" };

    private String[] txtAlertSavedTitle = { "Settings Saved", "Configuraci\u00f3n Guardada", "Zapisano", "Pengaturan Disimpan", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b", "\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f" };
    private String[] txtAlertSavedMsg = { "Language and Theme applied!", "\u00a1Idioma y Tema aplicados!", "J\u0119zyk i motyw zastosowane!", "Bahasa dan Tema diterapkan!", "\u042f\u0437\u044b\u043a \u0438 \u0442\u0435\u043c\u0430 \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u044b!", "\u0632\u0628\u0627\u0646 \u0648 \u062a\u0645 \u0627\u0639\u0645\u0627\u0644 \u0634\u062f!" };
    private String[] txtAlertCitySaved = { "City saved correctly!", "\u00a1Ciudad guardada!", "Miasto zapisane!", "Kota berhasil disimpan!", "\u0413\u043e\u0440\u043e\u0434 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d!", "\u0634\u0647\u0631 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f!" };
    private String[] txtAlertCitiesDel = { "Saved cities cleared!", "\u00a1Ciudades borradas!", "Miasta usuni\u0119te!", "Kota tersimpan dihapus!", "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043d\u044b\u0435 \u0433\u043e\u0440\u043e\u0434\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u044b!", "\u0634\u0647\u0631\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u067e\u0627\u06a9 \u0634\u062f\u0646\u062f!" };
    private String[] txtAlertEmpty = { "No saved cities to delete.", "No hay ciudades para borrar.", "Brak miast do usuni\u0119cia.", "Tidak ada kota untuk dihapus.", "\u041d\u0435\u0442 \u0433\u043e\u0440\u043e\u0434\u043e\u0432 \u0434\u043b\u044f \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u044f.", "\u0634\u0647\u0631\u06cc \u0628\u0631\u0627\u06cc \u062d\u0630\u0641 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f." };

    public String[] txtSplash = { 
        "Welcome to Weather Skyline", 
        "Bienvenido a Weather Skyline", 
        "Witamy w Weather Skyline", 
        "Selamat Datang di Weather Skyline", 
        "\u0414\u043e\u0431\u0440\u043e \u043f\u043e\u0436\u0430\u043b\u043e\u0432\u0430\u0442\u044c \u0432 Weather Skyline", 
        "\u0628\u0647 Weather Skyline \u062e\u0648\u0634 \u0622\u0645\u062f\u06cc\u062f" 
    };
    
    /**
     * Sent as the lang query parameter; each position must match the language index used by the
     * text tables.
     */
    private String[] langCodes = { "en", "es", "pl", "id", "ru", "fa" };

    public WeatherMIDlet() {
        display = Display.getDisplay(this);
    }

    /**
     * On first launch it loads the settings before building the form, because initMainForm reads
     * currentLang and currentTheme, and then shows the splash screen. On later calls, such as
     * after a pause, it only brings the existing form back.
     */
    public void startApp() {
        if (mainForm == null) {
            loadSettings();
            initMainForm();
            SplashCanvas splash = new SplashCanvas(this);
            display.setCurrent(splash);
        } else {
            display.setCurrent(mainForm);
        }
    }

    /**
     * Builds a new form with new items and commands in the current language. Apply calls it again,
     * so the old form is replaced rather than relabelled, the city field comes back empty and the
     * popup is refilled from the store.
     */
    private void initMainForm() {
        mainForm = new Form(txtTitle[currentLang]);

        langChoice = new ChoiceGroup(txtLangLabel[currentLang], Choice.EXCLUSIVE);
        langChoice.append("English", null);
        langChoice.append("Espa\u00f1ol", null);
        langChoice.append("Polski", null);
        langChoice.append("Bahasa Indonesia", null);
        langChoice.append("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", null);
        langChoice.append("\u0641\u0627\u0631\u0633\u06cc", null);
        // Preselects the stored language, so pressing Apply without changing anything keeps it.
        langChoice.setSelectedIndex(currentLang, true);

        colorChoice = new ChoiceGroup(txtColorLabel[currentLang], Choice.EXCLUSIVE);
        colorChoice.append(txtColors[currentLang][0], null);
        colorChoice.append(txtColors[currentLang][1], null);
        colorChoice.append(txtColors[currentLang][2], null);
        colorChoice.setSelectedIndex(currentTheme, true);

        // Accepts up to 32 characters of any kind; callers trim the text before saving or
        // searching.
        cityField = new TextField(txtCity[currentLang], "", 32, TextField.ANY);
        
        savedCitiesChoice = new ChoiceGroup(txtCitiesLabel[currentLang], Choice.POPUP);

        // Has to run after savedCitiesChoice is created, because it appends to that list.
        loadSavedCities();

        mainForm.append(langChoice);
        mainForm.append(colorChoice);
        mainForm.append(cityField);
        mainForm.append(savedCitiesChoice);

        // Lower priority numbers ask the device to place a command earlier in its menu, so Search
        // comes first and Exit last.
        searchCmd = new Command(txtSearch[currentLang], Command.ITEM, 1);
        applyCmd = new Command(txtApply[currentLang], Command.OK, 2);
        saveCmd = new Command(txtSaveCity[currentLang], Command.SCREEN, 3);
        clearCitiesCmd = new Command(txtDeleteCities[currentLang], Command.SCREEN, 4);
        aboutCmd = new Command(txtAbout[currentLang], Command.HELP, 5);
        exitCmd = new Command(txtExit[currentLang], Command.EXIT, 6);

        mainForm.addCommand(searchCmd);
        mainForm.addCommand(applyCmd);
        mainForm.addCommand(saveCmd);
        mainForm.addCommand(clearCitiesCmd);
        mainForm.addCommand(aboutCmd);
        mainForm.addCommand(exitCmd);
        
        mainForm.setCommandListener(this);
        // Without this listener, picking a saved city would not fill the city field.
        mainForm.setItemStateListener(this);
    }

    public void pauseApp() {}
    /**
     * Calls notifyDestroyed itself, so the Exit command ends the MIDlet through this method.
     */
    public void destroyApp(boolean unconditional) { notifyDestroyed(); }

    /**
     * Reacts only to the saved-city popup; an index of -1 means nothing is selected, for example
     * in an empty list, and the field is then left alone.
     */
    public void itemStateChanged(Item item) {
        if (item == savedCitiesChoice) {
            if (savedCitiesChoice.getSelectedIndex() != -1) {
                cityField.setString(savedCitiesChoice.getString(savedCitiesChoice.getSelectedIndex()));
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCmd) {
            destroyApp(true);
        } else if (c == aboutCmd) {
            Alert alert = new Alert(txtAbout[currentLang]);
            alert.setString("Application made by Ana P\u00e9rez from Argentina.\n\nServer-side API obtained by Open Weather Forecast.\n\nFor more information visit http://weather.example\n\nApplication made with Gemini AI.");
            // Stays on screen until the user dismisses it, after which mainForm is shown again.
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, mainForm);
        } else if (c == applyCmd) {
            // Reads both selections before initMainForm replaces langChoice and colorChoice;
            // reversing these steps would read the new groups, which are preselected with the old
            // values.
            currentLang = langChoice.getSelectedIndex();
            currentTheme = colorChoice.getSelectedIndex();
            
            saveSettings(currentLang, currentTheme);
            initMainForm(); 
            
            // Uses the new language, because currentLang was updated before this alert is built.
            Alert alert = new Alert(txtAlertSavedTitle[currentLang], txtAlertSavedMsg[currentLang], null, AlertType.INFO);
            alert.setTimeout(1500);
            display.setCurrent(alert, mainForm);

        } else if (c == saveCmd) {
            String city = cityField.getString().trim();
            // Empty or all-space input is ignored without an alert. The same name saved twice
            // becomes a second record and a second popup entry.
            if (city.length() > 0) {
                saveCityToRMS(city);
            }
        } else if (c == clearCitiesCmd) {
            deleteSavedCities();
        } else if (c == searchCmd) {
            // Stays visible until run replaces it with the forecast canvas or an error alert.
            loadingForm = new Form(txtTitle[currentLang]);
            loadingForm.append(new StringItem(null, txtLoading[currentLang]));
            display.setCurrent(loadingForm);
            
            // The network work runs on its own thread, because commandAction runs on the UI event
            // thread and blocking there would freeze the screen.
            Thread t = new Thread(this);
            t.start();
        }
    }
    
    /**
     * Public entry point that returns the display to the current main form.
     */
    public void showMainForm() {
        display.setCurrent(mainForm);
    }

    /**
     * Reads record 1 as two bytes, language then theme; for example, the record {4, 2} selects
     * index 4 and the third colour. On a first run it adds a {0, 0} record, which gets ID 1 in the
     * new store, so later setRecord(1, ...) calls find it. Any RMS error is swallowed and leaves
     * the defaults 0 and 0.
     */
    private void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("WeatherSettings", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                currentLang = data[0];
                currentTheme = data[1];
            } else {
                byte[] data = new byte[]{0, 0};
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Overwrites record 1 when the store has records and otherwise adds one. The indexes are cast
     * to byte, and 0 to 5 fit without change. Failures are swallowed, so the choice still applies
     * in memory for this session.
     */
    private void saveSettings(int lang, int theme) {
        try {
            RecordStore rs = RecordStore.openRecordStore("WeatherSettings", true);
            byte[] data = new byte[]{(byte)lang, (byte)theme};
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Appends every stored city to the popup. With no filter or comparator, RMS enumerates records
     * in no defined order, so the list order may differ from the order in which cities were saved.
     */
    private void loadSavedCities() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("WeatherCities", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] dataBytes = re.nextRecord();
                // Decodes with the platform default encoding, the same one that city.getBytes()
                // uses in saveCityToRMS.
                String cityName = new String(dataBytes);
                savedCitiesChoice.append(cityName, null);
            }
            re.destroy();
        } catch (Exception e) {
        } finally {
            // Closes the store in every case, including after an exception during the enumeration.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    private void saveCityToRMS(String city) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("WeatherCities", true);
            // Stores the name in the platform default encoding, without a terminator; each record
            // is exactly one name.
            byte[] data = city.getBytes();
            rs.addRecord(data, 0, data.length);
            
            // The popup is appended only after the record is stored. If writing fails, the
            // exception skips both, and an error alert is shown instead.
            savedCitiesChoice.append(city, null);
            
            Alert alert = new Alert("OK", txtAlertCitySaved[currentLang], null, AlertType.INFO);
            alert.setTimeout(1500);
            display.setCurrent(alert, mainForm);
        } catch (Exception e) {
            // Shows the exception text itself and not a localised message, then returns to the
            // form.
            display.setCurrent(new Alert("Error", e.toString(), null, AlertType.ERROR), mainForm);
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }
    
    /**
     * Deletes the whole city store instead of each record; the next open with create set to true
     * recreates it empty. The warning appears only when deleteRecordStore throws, for example when
     * the store does not exist, and an existing empty store is deleted and reported as cleared.
     */
    private void deleteSavedCities() {
        try {
            RecordStore.deleteRecordStore("WeatherCities");
            // Clears the popup only after the store is gone, so a failed delete leaves the list
            // matching the records.
            savedCitiesChoice.deleteAll();
            Alert alert = new Alert("OK", txtAlertCitiesDel[currentLang], null, AlertType.INFO);
            alert.setTimeout(1500);
            display.setCurrent(alert, mainForm);
        } catch (Exception e) {
            Alert alert = new Alert("Info", txtAlertEmpty[currentLang], null, AlertType.WARNING);
            alert.setTimeout(1500);
            display.setCurrent(alert, mainForm);
        }
    }

    /**
     * Runs on the search thread: builds the request URL, reads the whole body on a 200 response,
     * and replaces the loading form with a forecast canvas or an error alert.
     */
    public void run() {
        HttpConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            String city = urlEncode(cityField.getString().trim());
            // Picks the code by the same index as the text tables, for example index 4 sends "ru".
            String langCode = langCodes[currentLang];

            // The city name is percent-encoded as UTF-8; letters, digits and -_.~ are inserted as is.
            String url = "http://weather.example/web/Weather/index.php?lang=" + langCode + "&theme=light&city=" + city;
            
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.GET);
            
            // Any other status is shown with its code, for example "HTTP 404".
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                is = conn.openInputStream();
                
                int val;
                // Reads single bytes until end of stream (-1), so the whole body is buffered
                // before decoding.
                while ((val = is.read()) != -1) {
                    baos.write(val);
                }
                
                // Decodes the complete buffer at once, so multibyte UTF-8 sequences are never
                // split.
                String htmlResult = new String(baos.toByteArray(), "UTF-8");
                
                String cleanedHTML = cleanHTML(htmlResult);
                // Runs after cleanHTML because it works line by line on the plain text.
                cleanedHTML = removeHeaderMenu(cleanedHTML);

                // Both steps can yield an empty string, for example when every line looks like
                // header menu text.
                if (cleanedHTML.length() == 0) cleanedHTML = "No data received.";

                // The loading form is replaced directly from this thread; errors go through
                // showError instead.
                WeatherCanvas canvas = new WeatherCanvas(this, cleanedHTML, currentLang, currentTheme);
                display.setCurrent(canvas);
                
            } else {
                showError("HTTP " + conn.getResponseCode(), currentLang);
            }
        } catch (Exception e) {
            // Any exception, from encoding, connecting or reading, ends here with the same generic
            // detail.
            showError("URL/Net Error", currentLang); 
        } finally {
            // The stream is closed before its connection; an IOException from the first close
            // skips the remaining ones.
            try {
                if (is != null) is.close();
                if (conn != null) conn.close();
                baos.close();
            } catch(IOException e) {}
        }
    }

    /**
     * Builds an alert from the localised heading and the detail on a second line.
     */
    private void showError(String msg, int lang) {
        final Alert alert = new Alert("Error", txtError[lang] + "\n" + msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // Queued behind the loading screen, so that a quick failure is not covered by it
        display.callSerially(new Runnable() { public void run() { display.setCurrent(alert, mainForm); } });
    }

    /**
     * Encodes byte by byte after UTF-8 conversion, so one non-ASCII character becomes several %XX
     * groups.
     */
    private String urlEncode(String s) throws IOException {
        StringBuffer buf = new StringBuffer();
        byte[] b = s.getBytes("UTF-8");
        for (int i = 0; i < b.length; i++) {
            // Example: "New York" becomes "New%20York", "Z\u00fcrich" becomes "Z%C3%BCrich".
            char c = (char) (b[i] & 0xFF);
            // toHexString gives a single digit below 0x10, so those bytes get a padding zero; for
            // example, a tab 0x09 becomes "%09".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) buf.append(c);
            else buf.append(c < 0x10 ? "%0" : "%").append(Integer.toHexString(c).toUpperCase());
        }
        return buf.toString();
    }

    // Strips tags, skips style/script/head content and turns block tags into line breaks
    private String cleanHTML(String html) {
        // Makes one pass over the characters: text between '<' and '>' is collected into
        // currentTag, and all other text goes to sb unless an omitted block is open.
        StringBuffer sb = new StringBuffer();
        boolean inTag = false;
        boolean omitContent = false; 
        StringBuffer currentTag = new StringBuffer();
        
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<') {
                inTag = true;
                // Resets the buffer at each '<' so that only the current tag's text is examined.
                currentTag.setLength(0); 
            } else if (c == '>') {
                inTag = false;
                
                // Attributes stay in the string, which is why most tests below use startsWith
                // rather than equals.
                String tag = currentTag.toString().toLowerCase().trim();
                
                if (tag.startsWith("style") || tag.startsWith("script") || tag.startsWith("head")) {
                    // A single flag and not a counter, so the first matching closing tag ends the
                    // omission.
                    omitContent = true;
                } 
                else if (tag.startsWith("/style") || tag.startsWith("/script") || tag.startsWith("/head")) {
                    omitContent = false;
                }
                else if (tag.equals("br") || tag.startsWith("br/") || tag.startsWith("br ") || 
                         tag.equals("p") || tag.startsWith("p ") || tag.equals("/p") || tag.startsWith("div") || 
                         tag.equals("/div") || tag.equals("li") || tag.startsWith("li ")) {
                    // Block tags become newlines only outside omitted blocks; for example,
                    // "<p>Hi</p>" gives "\nHi\n".
                    if (!omitContent) sb.append('\n'); 
                }
            } else {
                if (inTag) {
                    currentTag.append(c);
                } else if (!omitContent) {
                    sb.append(c);
                }
            }
        }
        String result = sb.toString();
        // Entities are decoded after the tags are removed, so a decoded character can no longer be
        // taken for a tag.
        result = decodeHtmlEntities(result);
        result = replaceString(result, "\r", "");
        result = replaceString(result, "\t", "");
        // One pass is not enough, because replacement does not overlap: four newlines become three
        // after the first pass and two after the second.
        while (result.indexOf("\n\n\n") != -1) {
            result = replaceString(result, "\n\n\n", "\n\n");
        }
        
        return result.trim();
    }

    /**
     * Decodes decimal numeric references first, then a fixed list of named entities; any other
     * entity stays as written.
     */
    private String decodeHtmlEntities(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Needs at least "&#" followed by one more character before a reference is tried.
            if (c == '&' && i + 2 < text.length() && text.charAt(i+1) == '#') {
                int semi = text.indexOf(';', i);
                // The semicolon must be no more than 8 characters after '&'; for example, "&#176;"
                // has it 5 away and becomes a degree sign. Hex forms such as "&#xB0;" fail the
                // parse and are kept literally.
                if (semi != -1 && semi - i <= 8) {
                    String numStr = text.substring(i + 2, semi);
                    try {
                        char realChar = (char) Integer.parseInt(numStr);
                        sb.append(realChar);
                        // Moves i to the semicolon; the loop's increment then steps past it.
                        i = semi;
                        continue;
                    } catch (NumberFormatException e) {}
                }
            }
            sb.append(c);
        }
        
        String s = sb.toString();
        s = replaceString(s, "&aacute;", "\u00e1");
        s = replaceString(s, "&eacute;", "\u00e9");
        s = replaceString(s, "&iacute;", "\u00ed");
        s = replaceString(s, "&oacute;", "\u00f3");
        s = replaceString(s, "&uacute;", "\u00fa");
        s = replaceString(s, "&ntilde;", "\u00f1");
        s = replaceString(s, "&Aacute;", "\u00c1");
        s = replaceString(s, "&Eacute;", "\u00c9");
        s = replaceString(s, "&Iacute;", "\u00cd");
        s = replaceString(s, "&Oacute;", "\u00d3");
        s = replaceString(s, "&Uacute;", "\u00da");
        s = replaceString(s, "&Ntilde;", "\u00d1");
        // Turns the non-breaking space into an ordinary space, so later trimming and line handling
        // treat it like one.
        s = replaceString(s, "&nbsp;", " ");
        s = replaceString(s, "&deg;", "\u00b0");
        s = replaceString(s, "&quot;", "\"");
        // "&amp;" is decoded last, so text such as "&amp;deg;" ends up as "&deg;" instead of being
        // decoded twice into a degree sign.
        s = replaceString(s, "&amp;", "&");
        return s;
    }

    // Drops the leading language/theme menu lines until the first real content line
    private String removeHeaderMenu(String text) {
        StringBuffer sb = new StringBuffer();
        int len = text.length();
        int start = 0;
        boolean removingHeader = true;
        
        while (start < len) {
            int end = text.indexOf('\n', start);
            // Handles a last line that has no trailing newline.
            if (end == -1) end = len;
            
            String line = text.substring(start, end);
            String cleanLine = line.trim();
            String lower = cleanLine.toLowerCase();
            
            if (removingHeader) {
                // Tests for substrings anywhere in the line, after lowercasing; lines that are
                // blank, a lone "|" or a lone "-" also count as header.
                if (lower.indexOf("english") != -1 || lower.indexOf("espa\u00f1ol") != -1 || 
                    lower.indexOf("indonesia") != -1 || lower.indexOf("polski") != -1 ||
                    lower.indexOf("\u0440\u0443\u0441\u0441\u043a\u0438\u0439") != -1 || lower.indexOf("\u0641\u0627\u0631\u0633\u06cc") != -1 ||
                    lower.indexOf("claro") != -1 || lower.indexOf("oscuro") != -1 ||
                    lower.indexOf("blue") != -1 || lower.indexOf("light") != -1 || 
                    lower.indexOf("dark") != -1 || lower.indexOf("theme") != -1 ||
                    lower.indexOf("idioma") != -1 || 
                    cleanLine.equals("|") || cleanLine.equals("-") || cleanLine.length() == 0) {
                    
                    start = end + 1;
                    continue;
                } else {
                    removingHeader = false;
                }
            }
            
            // Keeps the original untrimmed line and adds a newline, so any non-empty result ends
            // with '\n'.
            sb.append(line).append('\n');
            start = end + 1;
        }
        
        return sb.toString();
    }

    /**
     * Replaces every non-overlapping match from left to right; find must not be empty, since
     * indexOf would then keep returning start and the loop would never end.
     */
    private String replaceString(String text, String find, String replace) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int end;
        while ((end = text.indexOf(find, start)) != -1) {
            sb.append(text.substring(start, end));
            sb.append(replace);
            // Continues after the match, so the inserted text is never scanned again; for example,
            // "&amp;amp;" becomes "&amp;" in one call.
            start = end + find.length();
        }
        sb.append(text.substring(start));
        return sb.toString();
    }
}
