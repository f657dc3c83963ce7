/*
 * Drives the Browser MIDlet headless under MicroEmulator against a local HTTP server on 127.0.0.1.
 * The server starts once per class and returns PAGE for every path. Each test relaunches the app
 * before it runs and destroys it afterwards. The helper choose sets the server list and calls its
 * listener as a user would. The helper browse picks entry 6, types an address, presses OK and
 * waits for the controller's form to hold the loaded body or the error text.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.TimerTask;
import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class BrowserTest {
    static Command OK, EXIT;
    static final String PAGE = "<html>a page from 127.0.0.1</html>";
    static final String DEFAULT_SERVER = "http://default-host.example:80";
    static HttpServer server;
    static String serverUrl;
    Browser b;

    @BeforeClass
    public static void startServer() throws IOException {
        System.setProperty("java.awt.headless", "true");
        // Port 0 lets the system pick a free port; serverUrl is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange e) throws IOException {
                // The length counts characters, which matches the byte count only because PAGE is
                // plain ASCII; a mismatch would cut off or stall the response.
                e.sendResponseHeaders(200, PAGE.length());
                e.getResponseBody().write(PAGE.getBytes());
                e.close();
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Each test is a new run of the app, with a new record store and no controller yet. */
    @Before
    public void launch() {
        // The controller is static, so without this reset a test would see the previous run's
        // controller.
        Browser.controller = null;
        // The in-memory record store keeps saved choices from leaking in from the disk, and the
        // system class loader lets the test share statics such as Browser.controller with the app.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Browser"});
        b = (Browser) MIDletBridge.getCurrentMIDlet();
        OK = new Command("确定", Command.OK, 1);
        EXIT = new Command("退出", Command.EXIT, 2);
    }

    @After
    public void quit() {
        b.destroyApp(true);
    }

    void choose(int index) {
        b.serverChoice.setSelectedIndex(index, true);
        // MIDP does not call an ItemStateListener for changes the application makes itself, so the
        // listener is called here by hand.
        b.itemStateChanged(b.serverChoice);
    }

    /** Types the address into Custom1, chooses OK and returns the text that the browser shows. */
    String browse(String address) throws InterruptedException {
        choose(6);
        b.customField.setString(address);
        b.commandAction(OK, b.form);
        shows(Browser.controller.form);
        // Waits up to 200 × 50 ms = 10 s for run to append its first item; Form.append(String)
        // adds a StringItem, hence the cast.
        for (int t = 0; t < 200 && Browser.controller.form.size() == 0; t++)
            Thread.sleep(50);
        return ((StringItem) Browser.controller.form.get(0)).getText();
    }

    void shows(Displayable d) throws InterruptedException {
        Display display = Display.getDisplay(b);
        // Polls up to 100 × 50 ms = 5 s, since setCurrent may take effect after it returns.
        for (int t = 0; t < 100 && display.getCurrent() != d; t++)
            Thread.sleep(50);
        assertSame(d, display.getCurrent());
    }

    @Test
    public void launchShowsTheChooserWithItsLogosAndALockedField() throws Exception {
        shows(b.form);
        assertEquals(11, b.serverChoice.size());
        for (Image logo : b.logos)
            assertNotNull(logo);
        assertEquals("", b.customField.getString());
        assertEquals(TextField.UNEDITABLE, b.customField.getConstraints());
    }

    @Test
    public void switchingEntriesFillsKeepsAndLocksTheCustomField() {
        choose(8);
        assertEquals(TextField.ANY, b.customField.getConstraints());
        assertEquals(DEFAULT_SERVER, b.customField.getString());
        b.customField.setString("http://typed.example/");
        choose(9);
        assertEquals(DEFAULT_SERVER, b.customField.getString());
        choose(8);
        assertEquals("http://typed.example/", b.customField.getString());
        choose(2);
        assertEquals("", b.customField.getString());
        assertEquals(TextField.UNEDITABLE, b.customField.getConstraints());
    }

    @Test
    public void okOnFixedEntriesSetsTheHandlersAndSavesTheChoice() throws Exception {
        b.commandAction(OK, b.form);
        // With the default first entry, both handlers come from the default host and the choice is
        // kept as 6 records.
        assertArrayEquals(new String[] {"socket://default-host.example:1080", DEFAULT_SERVER}, Browser.Handler);
        assertEquals(6, b.recordStore.getNumRecords());
        Browser.exitApp();
        launch();
        choose(1);
        b.commandAction(OK, b.form);
        assertArrayEquals(new String[] {"http://proxy-a.example:80", "http://proxy-a.example:80"}, Browser.Handler);
    }

    @Test
    public void okOnACustomServerShowsItsPage() throws Exception {
        assertEquals(PAGE, browse(serverUrl));
        assertEquals(200, I.aV_2);
    }

    @Test
    public void aFailedLoadShowsTheError() throws Exception {
        // Binding and then closing yields a port with no listener, so the connect fails and run
        // shows the exception text.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        assertTrue(browse("http://127.0.0.1:" + closed.getLocalPort() + "/").contains("Connection refused"));
    }

    @Test
    public void relaunchRestoresTheSavedChoiceAndServers() throws Exception {
        choose(7);
        b.customField.setString(serverUrl);
        b.commandAction(OK, b.form);
        Browser.exitApp();
        b = new Browser();
        b.startApp();
        assertEquals(7, b.serverChoice.getSelectedIndex());
        assertEquals(serverUrl, b.customField.getString());
        assertEquals(TextField.ANY, b.customField.getConstraints());

        // A one-byte record 1 is not a valid saved choice, and the test expects the relaunch to
        // fall back to entry 0 with an empty field.
        b.recordStore.setRecord(1, new byte[] {42}, 0, 1);
        b = new Browser();
        b.startApp();
        assertEquals(0, b.serverChoice.getSelectedIndex());
        assertEquals("", b.customField.getString());
    }

    @Test
    public void exitFromTheBrowserKeepsThePageAndStopsTheTimer() throws Exception {
        browse(serverUrl);
        C controller = Browser.controller;
        controller.commandAction(EXIT, controller.form);
        assertNotSame(b, MIDletBridge.getCurrentMIDlet());
        assertArrayEquals(PAGE.getBytes(), RecordStore.openRecordStore("h1", false).getRecord(1));
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
            // fail means exit left the timer running.
            controller.Code_18.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void exitOnTheChooserQuitsWithNoControllerToStop() {
        b.commandAction(EXIT, b.form);
        assertNotSame(b, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void pauseAndResumeKeepTheCurrentScreen() throws Exception {
        b.pauseApp();
        b.startApp();
        shows(b.form);
        browse(serverUrl);
        C controller = Browser.controller;
        String[] handler = Browser.Handler;
        b.pauseApp();
        b.startApp();
        shows(controller.form);
        assertSame(controller, Browser.controller);
        // assertSame, not assertEquals, checks that resuming keeps the same Handler array rather
        // than rebuilding it.
        assertSame(handler, Browser.Handler);
    }
}
