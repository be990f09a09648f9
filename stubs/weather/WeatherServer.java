/*
 * Stand-in for the weather server that the Weather MIDlet asks for forecasts
 * (GET /web/Weather/index.php?lang=..&theme=..&city=..), which cannot be reached here.
 * It serves the cities of forecasts.txt beside this file, on loopback only, and prints each
 * request it gets. Run it with: java stubs/weather/WeatherServer.java PORT (0 takes a free port).
 * The MIDlet reaches it through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class WeatherServer {
    static final String[] LANGS = { "en", "es", "pl", "id", "ru", "fa" };
    static final String[] HEADINGS = { "Weather forecast for", "Pron&oacute;stico del tiempo para", "Prognoza pogody dla",
        "Prakiraan cuaca untuk", "\u041f\u0440\u043e\u0433\u043d\u043e\u0437 \u043f\u043e\u0433\u043e\u0434\u044b:",
        "\u067e\u06cc\u0634\u200c\u0628\u06cc\u0646\u06cc \u0647\u0648\u0627:" };
    static final String[] LANG_NAMES = { "English", "Espa&ntilde;ol", "Polski", "Bahasa Indonesia",
        "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "\u0641\u0627\u0631\u0633\u06cc" };

    static List<String> forecasts;

    public static void main(String[] args) throws Exception {
        Path here = Paths.get(WeatherServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        forecasts = Files.readAllLines(here.resolveSibling("forecasts.txt"), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/web/Weather/index.php", WeatherServer::answer);
        server.start();
        System.out.println("Weather stand-in listening on port " + server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String lang = "en", city = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (pair.startsWith("lang=")) lang = value;
            if (pair.startsWith("city=")) city = value.trim();
        }
        int l = Math.max(0, List.of(LANGS).indexOf(lang));

        StringBuilder days = new StringBuilder();
        String name = null;
        for (String line : forecasts) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 5 || !f[0].equalsIgnoreCase(city)) continue;
            name = f[0];
            days.append("<li>").append(f[1]).append(": ").append(f[2]).append("&deg;C&nbsp;&#8211;&nbsp;")
                .append(f[3]).append("&deg;C, ").append(f[4]).append("</li>\n");
        }

        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Weather</title>\n"
            + "<style>body { font-family: sans-serif; }</style>\n<script>var lang = \"" + LANGS[l] + "\";</script>\n</head><body>\n<div class=\"menu\">");
        for (int i = 0; i < LANGS.length; i++) {
            page.append(i > 0 ? " | " : "").append("<a href=\"?lang=").append(LANGS[i]).append("&amp;theme=light\">")
                .append(LANG_NAMES[i]).append("</a>");
        }
        page.append("</div>\n<div class=\"menu\"><a href=\"?theme=light\">Light</a> | <a href=\"?theme=dark\">Dark</a></div>\n");
        if (name == null) {
            page.append("<p>City not found</p>\n</body></html>\n");
        } else {
            page.append("<div class=\"forecast\"><p>").append(HEADINGS[l]).append(' ').append(name).append("</p>\n")
                .append(days).append("</div>\n</body></html>\n");
        }

        byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(name == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
