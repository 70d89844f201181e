/*
 * Stand-in for the three page-speed sites that the program drives: tools.pingdom.com,
 * developers.google.com/speed/pagespeed/insights/ and gtmetrix.com, for machines without the
 * internet. One HTTPS server on 127.0.0.1 answers for all three, told apart by the Host header;
 * the browser reaches it through stubs/chromium. JDK classes only:
 *     java stubs/SpeedTestSites.java <port> <PKCS12 keystore> <password>
 *
 * Each analysis really measures the submitted URL from this machine: it fetches the page, then
 * each resource the page references (img and script src, stylesheet href), and reports
 * requests (the page and its resources), bytes (all bodies) and load time (the whole fetch).
 * A page that cannot be fetched or answers 400 or more gets the site's own error view.
 *
 * The one rule for every score and grade:
 *     score = 100 - 2 per request - 1 per 10 kB - 1 per 100 ms of load time, kept within 0..100;
 *     grade = A from 90, B from 80, C from 70, D from 60, E from 50, else F.
 * PageSpeed's desktop results come from the measurement as it is; its mobile results from the
 * same measurement with every time four times longer (a slow mobile network). Its field data:
 * FCP = time to the page itself, LCP = the whole load time, FID = the time the resources took
 * after the page (LCP - FCP), CLS = the share of all bytes that came after the page.
 * The region chosen is only shown on the result. Sign-in to GTmetrix takes any login.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SpeedTestSites {

    static final Pattern TAG = Pattern.compile("<(img|script|link)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    static final String[] PINGDOM_REGIONS = {"Asia - Japan - Tokyo", "Europe - Germany - Frankfurt",
        "Europe - United Kingdom - London", "North America - USA - Washington D.C.",
        "North America - USA - San Francisco", "Pacific - Australia - Sydney", "South America - Brazil - Sao Paulo"};
    static final String[] GTMETRIX_REGIONS = {"Dallas, USA", "Hong Kong, China", "London, UK", "Mumbai, India",
        "Sydney, Australia", "Sao Paulo, Brazil", "Vancouver, Canada"};

    static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build();
    /** Finished Pingdom and GTmetrix results, by host and path. */
    static final Map<String, String> results = new ConcurrentHashMap<>();
    static final AtomicInteger lastId = new AtomicInteger();

    record Measurement(int requests, long bytes, long pageBytes, long pageMs, long loadMs) {
        int score(int slowdown) {
            // Pingdom, the Lighthouse engine behind PageSpeed Insights and GTmetrix each score
            // pages from their own weighted audits; this stub uses one formula for all three, so 4
            // requests, 25,200 bytes and 30 ms give 100 - 8 - 2 - 0 = 90, or 100 - 8 - 2 - 1 = 89
            // with the mobile slowdown of 4.
            long s = 100 - 2L * requests - bytes / 10000 - loadMs * slowdown / 100;
            return (int) Math.max(0, Math.min(100, s));
        }
    }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SpeedTestSites::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Speed test stand-in listening on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String url = query.get("url");
            String page = results.get(host + path);
            if (page == null) {
                switch (host) {
                    case "tools.pingdom.com" -> page = url == null ? pingdomForm("") : pingdom(url, query.get("region"));
                    case "developers.google.com" -> page = pageSpeed(url);
                    // The sign-in form's POST is redirected home without reading the email or
                    // password or setting a cookie, whereas GTmetrix checks the account and keeps
                    // a session.
                    case "gtmetrix.com" -> page = path.equals("/login") ? "/" : url == null ? gtmetrixForm("")
                            : gtmetrix(url, query.get("region"));
                    default -> page = null;
                }
            }
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (page.startsWith("/")) {
                exchange.getResponseHeaders().set("Location", page);
                exchange.sendResponseHeaders(303, -1);
            } else {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        }
    }

    /** Fetches the page and the resources it references, and times the whole. */
    static Measurement measure(String url) throws Exception {
        // The real services load the page in a browser that runs its scripts and fetches
        // everything it asks for; this stub only makes plain GET requests for the page and for the
        // src or href of its img, script and stylesheet link tags, runs no JavaScript and skips
        // resources named inside CSS.
        long start = System.nanoTime();
        HttpResponse<byte[]> page = fetch(URI.create(url.contains("://") ? url : "http://" + url));
        if (page.statusCode() >= 400) {
            throw new IOException("the page answered " + page.statusCode());
        }
        long pageMs = (System.nanoTime() - start) / 1000000;
        int requests = 1;
        long bytes = page.body().length;
        Matcher tag = TAG.matcher(new String(page.body(), StandardCharsets.UTF_8));
        while (tag.find()) {
            boolean link = tag.group(1).equalsIgnoreCase("link");
            if (link && !tag.group().matches("(?is).*\\brel\\s*=\\s*[\"']?stylesheet.*")) {
                continue;
            }
            Matcher ref = Pattern.compile("(?i)\\b" + (link ? "href" : "src") + "\\s*=\\s*[\"']([^\"']+)").matcher(tag.group());
            if (ref.find()) {
                requests++;
                try {
                    bytes += fetch(page.uri().resolve(ref.group(1).trim())).body().length;
                } catch (Exception e) {
                    // a resource that fails is still a request, with no bytes
                }
            }
        }
        return new Measurement(requests, bytes, page.body().length, pageMs, (System.nanoTime() - start) / 1000000);
    }

    static HttpResponse<byte[]> fetch(URI uri) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(60)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    static String grade(int score) {
        return String.valueOf("FEDCBA".charAt(Math.max(0, Math.min(5, score / 10 - 4))));
    }

    static String format(String pattern, Object... values) {
        return String.format(Locale.ROOT, pattern, values);
    }

    static String store(String host, String prefix, String page) {
        String path = prefix + lastId.incrementAndGet() + "/";
        results.put(host + path, page);
        return path;
    }

    // ---- tools.pingdom.com

    static String pingdomForm(String message) {
        StringBuilder options = new StringBuilder();
        for (String region : PINGDOM_REGIONS) {
            options.append("<div onclick='pick(event, this)'>").append(region).append("</div>");
        }
        return html("Pingdom Website Speed Test", """
            <script>function pick(e, option) { e.stopPropagation(); option.parentNode.style.display = 'none';
              document.getElementById('region').value = option.textContent;
              document.getElementById('chosen').textContent = 'Test from ' + option.textContent; }</script>
            <h1>Pingdom Website Speed Test</h1>
            <form action="/test">
              <input id="urlInput" name="url" placeholder="www.example.com">
              <input id="region" name="region" type="hidden" value="%s">
              <app-select class="ng-tns-c3-0" onclick="this.querySelector('div').style.display = 'block'">
                <span id="chosen">Test from %s</span><div style="display:none">%s</div></app-select>
              <input type="submit" value="START TEST">
            </form>%s""".formatted(PINGDOM_REGIONS[3], PINGDOM_REGIONS[3], options, message));
    }

    static String pingdom(String url, String region) {
        Measurement m;
        try {
            m = measure(url);
        } catch (Exception e) {
            return pingdomForm("<h3>Oops, something went wrong</h3><p>" + escape(url) + ": " + escape(e.toString()) + "</p>");
        }
        int score = m.score(1);
        String time = m.loadMs() < 1000 ? m.loadMs() + " ms" : format("%.2f s", m.loadMs() / 1000.0);
        return store("tools.pingdom.com", "/results/", html("Pingdom Results", """
            <h3>Your Results</h3><p>%s tested from %s</p>
            <app-metric name="Performance grade"><div>Performance grade</div>
              <app-grade-badge><span>%s</span></app-grade-badge><div>%d</div></app-metric>
            <app-metric name="Page size"><div>Page size</div><div>%s</div></app-metric>
            <app-metric name="Load time"><div>Load time</div><div>%s</div></app-metric>
            <app-metric name="Requests"><div>Requests</div><div>%d</div></app-metric>"""
                .formatted(escape(url), escape(region), grade(score), score, format("%.1f kB", m.bytes() / 1000.0), time, m.requests())));
    }

    // ---- developers.google.com/speed/pagespeed/insights/

    static String pageSpeed(String url) {
        String result = "";
        if (url != null) {
            try {
                Measurement m = measure(url);
                result = "<div><div><div id=':7'><div><div onclick='tab(0)'>Mobile</div></div></div>"
                        + "<div id=':8'><div><div onclick='tab(1)'>Desktop</div></div></div></div>"
                        + pageSpeedTab(m, 4, "") + pageSpeedTab(m, 1, "display:none") + "</div>";
            } catch (Exception e) {
                result = "<div class='error-bar'>Lighthouse returned error: FAILED_DOCUMENT_REQUEST. "
                        + escape(url) + ": " + escape(e.toString()) + "</div>";
            }
        }
        return html("PageSpeed Insights", """
            <script>function tab(n) { var tabs = document.querySelectorAll('.tab');
              tabs[0].style.display = n ? 'none' : ''; tabs[1].style.display = n ? '' : 'none'; }</script>
            <div id="page-speed-insights">
              <div><form action="/speed/pagespeed/insights/"><div><input name="url" placeholder="Enter a web page URL">
                <div><div onclick="this.closest('form').submit()">Analyze</div></div></div></form></div>
              %s
            </div>""".formatted(result));
    }

    static String pageSpeedTab(Measurement m, int slowdown, String style) {
        long fcp = m.pageMs() * slowdown;
        long lcp = m.loadMs() * slowdown;
        // In PageSpeed Insights, field data comes from real users' visits and CLS scores how far
        // visible content moves; this stub derives all four values from the one fetch, with CLS as
        // the share of bytes after the page, so 25,000 of 25,200 bytes gives 0.99.
        double cls = m.bytes() == 0 ? 0 : (m.bytes() - m.pageBytes()) / (double) m.bytes();
        return "<div class='tab' style='" + style + "'><div class='lh-gauge__percentage'>" + m.score(slowdown) + "</div>"
                + "<div class='page-field-data'><div>Field data</div><div>"
                + metric("First Contentful Paint (FCP)", format("%.1f s", fcp / 1000.0))
                + metric("Largest Contentful Paint (LCP)", format("%.1f s", lcp / 1000.0))
                + metric("First Input Delay (FID)", (lcp - fcp) + " ms")
                + metric("Cumulative Layout Shift (CLS)", format("%.2f", cls)) + "</div></div></div>";
    }

    static String metric(String name, String value) {
        return "<div><div><span>" + name + "</span><div>" + value + "</div></div></div>";
    }

    // ---- gtmetrix.com

    static String gtmetrixForm(String tooltip) {
        StringBuilder options = new StringBuilder();
        for (String region : GTMETRIX_REGIONS) {
            options.append("<option>").append(region).append("</option>");
        }
        return html("GTmetrix", """
            <div>
              <header><a href="#" onclick="document.getElementById('menu-site-nav').style.display = 'block'; return false">Log In</a>
                <div id="menu-site-nav" style="display:none"><div>Log in to your account</div><div><div>
                  <form method="post" action="/login">
                    <div><input id="li-email" name="email" placeholder="Email"></div>
                    <div><input id="li-password" name="password" type="password" placeholder="Password"></div>
                    <div><label><input type="checkbox" name="remember"> Remember me</label></div>
                    <div><button type="submit">Log In</button></div>
                  </form></div></div></div></header>
              <main><article><form action="/analyze">
                <div><input name="url" placeholder="Enter URL to Analyze...">%s</div>
                <div><label><input type="checkbox" id="af-info-stop_onload" name="stop_onload"> Stop test onload</label></div>
                <div><a href="#" onclick="document.getElementById('af-options').style.display = 'block'; return false">Analysis Options</a>
                  <div id="af-options" style="display:none"><select id="af-region" name="region">%s</select></div></div>
                <div class="analyze-form-button"><button type="submit">Test your site</button></div>
              </form></article></main>
            </div>""".formatted(tooltip, options));
    }

    static String gtmetrix(String url, String region) {
        Measurement m;
        try {
            // The form's stop_onload option is ignored: GTmetrix ends its test at the page's
            // onload event when that box is checked, while this stub always measures the same full
            // fetch.
            m = measure(url);
        } catch (Exception e) {
            return gtmetrixForm("<div class='tooltipster-content'>We could not analyze " + escape(url) + ": "
                    + escape(e.toString()) + "</div>");
        }
        int score = m.score(1);
        return store("gtmetrix.com", "/reports/", html("GTmetrix Report", """
            <div><main><article>
              <div><div><h1>Latest Performance Report for:</h1><p>%s</p></div>
                <div><div><div>
                  <div><span>Report generated:</span><div>%s</div></div>
                  <div><span>Test Server Region:</span><div>%s</div></div>
                  <div><span>Using:</span><div>Chrome (Desktop), stand-in measurement</div></div>
                </div></div></div></div>
              <div><div><div><div><span><i class="sprite-grade-%s"></i><span>%d%%</span></span></div></div></div>
                <div class="report-page-details"><div>
                  <div><h4>Fully Loaded Time</h4><span>%s</span></div>
                  <div><h4>Total Page Size</h4><span>%s</span></div>
                  <div><h4>Requests</h4><span>%d</span></div>
                </div></div></div>
            </article></main></div>""".formatted(escape(url), new java.util.Date(), escape(region), grade(score), score,
                format("%.1fs", m.loadMs() / 1000.0), format("%.1fKB", m.bytes() / 1000.0), m.requests())));
    }

    // ---- shared

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
