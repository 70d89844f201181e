package quararex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.sun.net.httpserver.HttpServer;

/**
 * TestSuite.main as the program runs, in the project root; the browser tests need the run folder
 * and the site stand-in that stubs/run lays out (the README's test command).
 */
public class TestSuiteTest {

    /**
     * Four bodies, so every tool should report 4 requests: the page plus the three resources its
     * img, script and stylesheet tags name; the 25000-byte image makes up most of the size.
     */
    static final Map<String, byte[]> SITE = Map.of(
            "/page.html", "<html><head><link rel='stylesheet' href='style.css'><script src='app.js'></script></head><body><img src='logo.png'></body></html>".getBytes(StandardCharsets.UTF_8),
            "/style.css", "body { color: navy }".getBytes(StandardCharsets.UTF_8),
            "/app.js", "document.title = 'page';".getBytes(StandardCharsets.UTF_8),
            "/logo.png", new byte[25000]);
    /**
     * The total of all bodies, which is what the tools report as page size.
     */
    static final long PAGE_BYTES = SITE.values().stream().mapToLong(body -> body.length).sum();
    /**
     * Port 1 on the loopback address is chosen so that fetching this URL fails and each tool takes
     * its failure path.
     */
    static final String UNREACHABLE = "http://127.0.0.1:1/";
    /**
     * Shared by the whole class: only the first "?busy" request of the run fails, and every later
     * one is served.
     */
    static final AtomicBoolean busy = new AtomicBoolean(true);
    static HttpServer site;
    static String page;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void serveSite() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the page URL is built.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = SITE.get(exchange.getRequestURI().getPath());
            // A URL asking for "?busy" fails the first time, as a busy site does
            if ("busy".equals(exchange.getRequestURI().getQuery()) && busy.getAndSet(false)) {
                body = null;
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        site.start();
        page = "http://127.0.0.1:" + site.getAddress().getPort() + "/page.html";
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    static String kB(String pattern) {
        return String.format(Locale.ROOT, pattern, PAGE_BYTES / 1000.0);
    }

    @Test
    public void startWithNoURLsLogsTheHintAndStartsNoBrowser() throws Exception {
        // The project's own Input.xlsx is used unchanged, and the assertions expect it to list no
        // URLs.
        Utilities.filepath = new File("Input.xlsx").getAbsolutePath();
        // Reset so that assertNull proves this run started no browser.
        TestSuite.driver = null;
        StringWriter log = Inputs.log();
        TestSuite.main(new String[0]);
        assertTrue(log.toString().contains("Utility Release Date"));
        assertTrue(log.toString().contains("No Record Found\nPlease add Top Pages in Input.xlsx"));
        assertNull(TestSuite.driver);
        // TestSuite.main has set Resultpath; any one .log file there must hold the hint too.
        File[] logs = new File(TestSuite.Resultpath).listFiles((dir, name) -> name.endsWith(".log"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("No Record Found"));
    }

    /**
     * Runs the program on the given URL, an unreachable URL and an empty line, and checks the
     * tool's columns from..to-1: blank for the unreachable URL, untouched for the empty line.
     */
    String[][] run(String url, int from, int to, String... settings) throws Exception {
        // The three lines become ExecutionData rows 0, 1 and 2; the unreachable row must get "" in
        // each of the tool's columns, and the empty line's row must stay null.
        Inputs.input(folder.getRoot().toPath(), settings, url, UNREACHABLE, null);
        TestSuite.main(new String[0]);
        String[][] data = TestSuite.ExecutionData;
        for (int j = from; j < to; j++) {
            assertEquals("", data[1][j]);
            assertNull(data[2][j]);
        }
        return data;
    }

    @Test
    public void pingdomMeasuresEachURLRetryingFromTheSameRegionAndBlanksAFailedOne() throws Exception {
        // Property row 2 is Pingdom's here: column 2 sets its region to UK, while "no" in column 1
        // of rows 3 and 4 turns PageSpeed and GTmetrix off.
        String[][] data = run(page + "?busy", 0, 5, "2,2,UK", "3,1,no", "4,1,no");
        assertTrue(data[0][0], data[0][0].matches("[A-F] \\d+"));
        assertTrue(data[0][1], data[0][1].matches("\\d+ ms|\\d+\\.\\d\\d s"));
        assertEquals(kB("%.1f kB"), data[0][2]);
        assertEquals("4", data[0][3]);
        assertTrue(data[0][4], data[0][4].startsWith("https://tools.pingdom.com/results/"));
        assertTrue(resultPage(data[0][4]).contains("tested from Europe - United Kingdom - London"));
        assertTrue(new File(TestSuite.Resultpath).list((dir, name) -> name.startsWith("Pingdom_")).length > 0);
    }

    /** The stand-in's page behind a result URL: stubs/hosts sends its host here, to the port stubs/run gave it. */
    static String resultPage(String url) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url.replace(".com/", ".com:" + System.getenv("STUB_PORT") + "/")).openConnection();
        connection.setSSLSocketFactory(ssl.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pageSpeedInsightsScoresMobileAndDesktopAndBlanksAFailedURL() throws Exception {
        // Rows 2 and 4 are turned off here, so only PageSpeed runs.
        String[][] data = run(page, 5, 13, "2,1,no", "4,1,no");
        // CLS is the share of the bytes that came after the page itself
        String cls = String.format(Locale.ROOT, "%.2f", (PAGE_BYTES - SITE.get("/page.html").length) / (double) PAGE_BYTES);
        // Mobile values start at column 5 and desktop values at 9: a score, a value in ms, one in
        // seconds with one decimal, then CLS, which is the same on both tabs because the mobile
        // slowdown scales only times.
        for (int j : new int[] {5, 9}) {
            assertTrue(data[0][j], data[0][j].matches("\\d+"));
            assertTrue(data[0][j + 1], data[0][j + 1].matches("\\d+ ms"));
            assertTrue(data[0][j + 2], data[0][j + 2].matches("\\d+\\.\\d s"));
            assertEquals(cls, data[0][j + 3]);
        }
    }

    @Test
    public void gtmetrixInAWindowSignsInAndReportsEachURLAndSkipsARejectedOne() throws Exception {
        String[][] data = run(page, 13, 18, "2,1,no", "3,1,no", "4,2,UK", "4,3,yes", "5,2,no");
        assertTrue(data[0][13], data[0][13].matches("[A-F] \\d+%"));
        assertTrue(data[0][14], data[0][14].matches("\\d+\\.\\ds"));
        assertEquals(kB("%.1fKB"), data[0][15]);
        assertEquals("4", data[0][16]);
        assertTrue(data[0][17], data[0][17].startsWith("https://gtmetrix.com/reports/"));
    }

    @Test
    public void allToolsWriteTheReportAndMailIt() throws Exception {
        // Started before main so the program's report mail reaches it.
        GreenMail mail = Inputs.smtp();
        try {
            // Row 6 turns mail on and gives the recipient; the handler looks pages up by path
            // only, so "?again" serves the same page under a second URL.
            Inputs.input(folder.getRoot().toPath(), new String[] {"6,1,yes", "6,2,qa@reports.example"}, page, page + "?again");
            TestSuite.main(new String[0]);
            XSSFWorkbook report = Inputs.read(new File(TestSuite.Resultpath, "SpeedTestResult.xlsx"));
            // Report rows 2 and 3 hold the two URLs, and each sheet column is the ExecutionData
            // column plus 2: cell 5 is Pingdom's requests, 7 and 11 the mobile and desktop scores,
            // and 18 GTmetrix's requests.
            for (int i = 2; i < 4; i++) {
                XSSFRow row = report.getSheet("Report").getRow(i);
                assertEquals("4", row.getCell(5).getStringCellValue());
                assertTrue(row.getCell(7).getStringCellValue().matches("\\d+"));
                assertTrue(row.getCell(11).getStringCellValue().matches("\\d+"));
                assertEquals("4", row.getCell(18).getStringCellValue());
            }
            Inputs.assertReportMailedTo(mail, "qa@reports.example");
        } finally {
            mail.stop();
        }
    }
}
