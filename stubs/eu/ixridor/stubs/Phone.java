/*
 * Stand-in for the phone and the app's page, and the start command (see README): starts MainActivity
 * under Robolectric as Android does, with Termux installed, posts the page's calls from the file that
 * -Dcalls names to the WebView's androidBridge as native-bridge.js does, hands every intent that the
 * app starts for Termux to the Termux stand-in and prints every message that Capacitor hands back to
 * the page, until each call has answered and each stream has ended, or -Dseconds (30) pass.
 */
package eu.ixridor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.termux.app.RunCommandService;

import eu.ixridor.aurora.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public ActivityController<MainActivity> controller;
    private WebView webView;
    private final Set<String> unanswered = new HashSet<>();
    private final Set<String> runningStreams = new HashSet<>(); // those whose streamEnd the page listens for
    private boolean listensForEnd;
    private String lastStreamId = "";
    private String lastScript;
    private long lastTick = System.nanoTime();

    @Test
    public void run() throws Exception {
        start();
        installTermux();
        exchange(Files.readAllLines(Paths.get(System.getProperty("calls"))), Long.getLong("seconds", 30), System.out::println);
        switchOff();
    }

    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    public void installTermux() {
        PackageInfo termux = new PackageInfo();
        termux.packageName = "com.termux";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(termux);
    }

    /**
     * Posts the calls one after another, each once the one before has answered; "$streamId" in a call
     * stands for the stream that the last startStream answered. Returns the messages back, in order.
     */
    public List<String> exchange(List<String> calls, long seconds, Consumer<String> out) throws Exception {
        List<String> messages = new ArrayList<>();
        long deadline = System.currentTimeMillis() + seconds * 1000;
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        for (String line : calls) {
            if (line.isBlank()) continue;
            JSObject call = new JSObject(line.replace("$streamId", lastStreamId));
            String method = call.getString("methodName");
            if (method.equals("addListener")) {
                listensForEnd |= call.getJSObject("options").getString("eventName").equals("streamEnd");
            } else {
                unanswered.add(call.getString("callbackId"));
            }
            if (method.equals("stopStream")) runningStreams.remove(call.getJSObject("options").getString("streamId"));
            bridge.postMessage(call.toString());
            while (!unanswered.isEmpty() && System.currentTimeMillis() < deadline) step(messages, out);
        }
        while (!runningStreams.isEmpty() && System.currentTimeMillis() < deadline) step(messages, out);
        return messages;
    }

    /** Goes on for the given time, returning the messages that come meanwhile. */
    public List<String> listen(long millis) throws Exception {
        List<String> messages = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) step(messages, m -> {});
        return messages;
    }

    /** Ends what the phone still runs: commands, watches. */
    public void switchOff() {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    private void step(List<String> messages, Consumer<String> out) throws JSONException, InterruptedException {
        long now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - lastTick));
        lastTick = now;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // a new evaluation is a new string, even where its text is the same as the last one's
            if (script == lastScript || script == null || !script.startsWith(FROM_NATIVE)) continue;
            lastScript = script;
            String message = script.substring(FROM_NATIVE.length(), script.length() - 1);
            messages.add(message);
            out.accept(message);
            read(new JSObject(message));
        }
        // Each Termux intent goes straight to a new RunCommandService with startId 1 and no
        // onCreate, unlike Android, which creates the service once and numbers each start.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getPackageName().equals("com.termux")) {
                // not through Robolectric's ServiceController, which runs the main looper's tasks all at once
                new RunCommandService().onStartCommand(intent, 0, 1);
            }
        }
        Thread.sleep(5);
    }

    private void read(JSObject message) throws JSONException {
        unanswered.remove(message.getString("callbackId"));
        JSObject data = message.getJSObject("data", new JSObject());
        if (!data.has("streamId")) return;
        if (message.getString("methodName").equals("startStream")) {
            lastStreamId = data.getString("streamId");
            if (listensForEnd) runningStreams.add(lastStreamId);
        } else if (data.has("exitCode")) {
            runningStreams.remove(data.getString("streamId"));
        }
    }
}
