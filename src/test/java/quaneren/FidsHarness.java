/*
 * Test helpers for this package. startOnce brings up the JavaFX toolkit and one FidsStandIn server
 * per JVM. newDevice and load rebuild a PrivemexState from files in the PriveMex folder of the
 * working directory, and newAccount creates an account through the same tasks and Save calls the
 * screens use. run executes a Task on the calling thread; onFx, sceneText and texts read what the
 * UI shows. website, startLogin and loginStatus act as the website through the rp/ paths. The
 * folder and the server are static and shared, so tests using them interfere if run in parallel.
 */
package quaneren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fidsOps.FidsServiceRequests;
import fidsOps.containers.AuthReqContainer;
import fidsstandin.FidsStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.json.Json;
import javax.json.JsonObject;

import persistance.Load;
import persistance.Save;
import privemex.PrivemexState;
import quaneren.tasks.CreateAccountTask;
import quaneren.tasks.PersonalDetailsTask;

/**
 * Starts the JavaFX toolkit (headless) and the FIDS stand-in on a free port once, and
 * makes devices the way the program does: a data folder pointed at the stand-in, read by Load.
 */
final class FidsHarness {

    static final String PASSWORD = "Correct-Horse1";
    static final Date DOB = Date.valueOf("1980-02-29");
    /**
     * Null until startOnce; after that, every test in the JVM uses the same server.
     */
    static FidsStandIn server;
    /**
     * Feeds uniqueName, so each call in one JVM run gives a new name: citizen1, citizen2, and so
     * on.
     */
    private static final AtomicInteger names = new AtomicInteger();

    /**
     * Synchronized so that concurrent first calls start things only once. Platform.startup throws
     * IllegalStateException if called a second time, which the null check prevents.
     */
    static synchronized void startOnce() throws Exception {
        if (server == null) {
            Platform.startup(() -> { });
            // Port 0 is passed, and the port actually bound is read back by baseUrl through
            // getPort.
            server = FidsStandIn.start(0, "1.0.0", false, 120);
        }
    }

    /**
     * Ends with '/' because FidsServiceRequests appends its paths directly.
     */
    static String baseUrl(FidsStandIn fids) {
        return "http://localhost:" + fids.getPort() + "/fids/api/v1/";
    }

    static String uniqueName() {
        return "citizen" + names.incrementAndGet();
    }

    /** a new device: its saved files gone, the environment setting pointing at the stand-in */
    static PrivemexState newDevice(String serverAddress, String sslSettings) throws Exception {
        // Relative to the working directory; mkdirs makes sure listFiles below does not return
        // null.
        File dir = new File("PriveMex");
        dir.mkdirs();
        // Deletes only the files directly in the folder and ignores each delete result.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // The JSON is built by concatenation, so the address must contain no quote or backslash.
        Files.writeString(Path.of("PriveMex/environment.txt"), "{\"serverAddress\":\"" + serverAddress + "\"}");
        // With null, no sslSettings.txt exists, since the loop above removed any earlier one.
        if (sslSettings != null) {
            Files.writeString(Path.of("PriveMex/sslSettings.txt"), sslSettings);
        }
        return load();
    }

    static PrivemexState load() throws Exception {
        PrivemexState state = new Load().loadAppData(null);
        state.setRegistrationRequestTime(50);
        return state;
    }

    /** creates an account as the screens do: CreateAccountTask, PersonalDetailsTask, then Save */
    static PrivemexState newAccount(String uan) throws Exception {
        // Each account lives on the shared server, while newDevice clears only the local files.
        PrivemexState state = newDevice(baseUrl(server), null);
        // CreateAccountTask must succeed before PersonalDetailsTask. Saving both files afterwards
        // lets a later load() read the account back.
        assertTrue(run(new CreateAccountTask(state, uan)));
        assertTrue(run(new PersonalDetailsTask(state, uan, "jane@example.com", "Jane", "Citizen", DOB, PASSWORD.toCharArray())));
        Save saver = new Save();
        saver.saveRegistrationData(state);
        saver.saveDeviceAndUANData(state);
        return state;
    }

    /** runs a task on this thread; true when it succeeded */
    static boolean run(Task<?> task) throws InterruptedException {
        // run() executes call() on this thread. get() then returns its value, or throws
        // ExecutionException wrapping whatever call threw; a CancellationException is not caught.
        task.run();
        try {
            task.get();
            return true;
        } catch (ExecutionException e) {
            return false;
        }
    }

    /** the texts that the user sees in the alert that is set */
    static String alertText(PrivemexState state) {
        return texts(state.getAlertElement().getInfoElement());
    }

    /**
     * Walks the tree depth-first: each Text or Labeled adds its text and a space. A text input
     * control returns empty text together with its children, so typed values never appear. For
     * example, a VBox holding a Label A and a Text B gives "A B ".
     */
    static String texts(Node node) {
        StringBuilder sb = new StringBuilder();
        if (node instanceof Text) {
            sb.append(((Text) node).getText()).append(' ');
        } else if (node instanceof Labeled) {
            sb.append(((Labeled) node).getText()).append(' ');
        } else if (node instanceof TextInputControl) {
            return "";
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                sb.append(texts(child));
            }
        }
        return sb.toString();
    }

    static String sceneText(Stage stage) throws Exception {
        // Nodes are read on the FX thread; with no scene the result is empty.
        return onFx(() -> stage.getScene() == null ? "" : texts(stage.getScene().getRoot()));
    }

    /**
     * Queues the work on the FX thread and blocks for its result, with failures wrapped in
     * ExecutionException. Calling this from the FX thread itself would never return.
     */
    static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get();
    }

    /**
     * Polls every 100 ms for up to 20 seconds; an exception from the condition propagates at once.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** the first login request waiting for this device, as the poll reads it */
    static AuthReqContainer pendingRequest(PrivemexState state) throws Exception {
        // Uses a plain client without the SSL change and takes the first entry that the poll call
        // returns.
        return new FidsServiceRequests(false).retrieveAuthReq(state.getServerAddress(), Integer.toString(state.getAccountDeviceId()),
                state.getDeviceId(), state.getDeviceToken()).getRequests().getFirst();
    }

    /** a server that answers every call as a proxy that wants credentials (HTTP 407) */
    static HttpServer proxyRefusing() throws IOException {
        // Listens on loopback on a free port and answers every path with 407 and no body. Used as
        // a server address, it makes send throw ProxyAuthenticationRequiredException.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(407, -1);
            exchange.close();
        });
        proxy.start();
        return proxy;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** the files of the data folder that this process holds open */
    static List<String> openDataFiles() throws IOException {
        List<String> open = new ArrayList<>();
        // Linux only: each entry of /proc/self/fd links to a file this process has open, and an
        // entry can close between listing and reading.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    String file = Files.readSymbolicLink(fd).toString();
                    if (file.contains("/PriveMex/")) {
                        open.add(file);
                    }
                } catch (IOException e) {
                    // closed while listed
                }
            }
        }
        return open;
    }

    /** the website side: rp/ calls of the stand-in */
    static JsonObject website(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl(server) + "rp/" + path));
        // A null body always means GET, so method only counts when a body is given; loginStatus
        // relies on this.
        request = body == null ? request.GET() : request.method(method, HttpRequest.BodyPublishers.ofString(body));
        String answer = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        // The answer must be a JSON object, or readObject throws.
        return Json.createReader(new java.io.StringReader(answer)).readObject();
    }

    static JsonObject startLogin(String uan, boolean showRefCode) throws Exception {
        // The JSON is built by concatenation, so uan must need no escaping.
        return website("POST", "authRequests", "{\"userName\":\"" + uan + "\",\"targetSite\":\"example.gov.au\",\"showRefCode\":" + showRefCode + "}");
    }

    static String loginStatus(JsonObject started) throws Exception {
        // Uses the authReqId from startLogin's answer and returns the status the website side
        // sees.
        return website("GET", "authRequests/" + started.getInt("authReqId"), null).getString("status");
    }
}
