package eu.ixridor.termux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import eu.ixridor.stubs.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job as the page calls it: through MainActivity's Capacitor bridge to the plugin and Termux. */
@RunWith(RobolectricTestRunner.class)
public class AuroraTermuxPluginTest {

    private static final String HOME = "/data/data/com.termux/files/home";
    private final Phone phone = new Phone();

    @Before
    public void start() {
        phone.start();
    }

    @After
    public void switchOff() {
        phone.switchOff();
    }

    private static String call(String id, String method, String options) {
        return "{\"callbackId\":\"" + id + "\",\"pluginId\":\"AuroraTermux\",\"methodName\":\"" + method
            + "\",\"options\":" + options + "}";
    }

    private List<JSObject> exchange(String... calls) throws Exception {
        List<JSObject> messages = new ArrayList<>();
        for (String m : phone.exchange(List.of(calls), 20, m -> {})) messages.add(new JSObject(m));
        return messages;
    }

    private static JSObject answer(List<JSObject> messages, String callbackId) {
        return messages.stream().filter(m -> m.getString("callbackId").equals(callbackId)).findFirst().get();
    }

    private static String error(List<JSObject> messages, String callbackId) throws Exception {
        return answer(messages, callbackId).getJSObject("error").getString("message");
    }

    @Test
    public void appStartsAndAnswersIsInstalled() throws Exception {
        JSObject before = exchange(call("1", "isInstalled", "{}")).get(0).getJSObject("data");
        phone.installTermux();
        JSObject after = exchange(call("2", "isInstalled", "{}")).get(0).getJSObject("data");
        assertEquals(false, before.getBool("installed"));
        assertEquals(true, after.getBool("installed"));
    }

    @Test
    public void runCommandAnswersOutputAndExitCodeAndAudits() throws Exception {
        Path audit = Paths.get(HOME, ".aurora", "audit.log");
        long logged = audit.toFile().length();
        JSObject data = exchange(call("1", "runCommand", "{\"command\":\"echo hi; echo err >&2; exit 3\"}"))
            .get(0).getJSObject("data");
        assertEquals("hi\n", data.getString("stdout"));
        assertEquals("err\n", data.getString("stderr"));
        assertEquals(3, (int) data.getInteger("exitCode"));
        byte[] log = Files.readAllBytes(audit);
        String added = new String(log, (int) logged, log.length - (int) logged, StandardCharsets.UTF_8);
        assertTrue(added, added.matches("[-0-9]+ [:0-9]+  RUN id=cmd-[-0-9a-f]+ bg=false cwd=" + HOME
            + " cmd=echo hi; echo err >&2; exit 3\n"));
    }

    @Test
    public void runCommandAnswersAfterGarbageCollection() throws Exception {
        phone.exchange(List.of(call("1", "runCommand", "{\"command\":\"sleep 1; echo late\"}")), 0, m -> {});
        phone.listen(300);
        System.gc();
        List<String> messages = phone.listen(2000);
        assertEquals("late\n", new JSObject(messages.get(0)).getJSObject("data").getString("stdout"));
    }

    @Test
    public void runCommandTimesOut() throws Exception {
        JSObject data = exchange(call("1", "runCommand", "{\"command\":\"sleep 5\",\"timeoutMs\":200}"))
            .get(0).getJSObject("data");
        assertEquals("TIMEOUT after 200ms", data.getString("stderr"));
        assertEquals(-1, (int) data.getInteger("exitCode"));
    }

    @Test
    public void runCommandInBackgroundAnswersAtOnceAndRuns() throws Exception {
        File written = new File(HOME, "background.txt");
        written.delete();
        JSObject data = exchange(call("1", "runCommand",
            "{\"command\":\"sleep 0.5; echo done > background.txt\",\"background\":true}")).get(0).getJSObject("data");
        assertFalse(written.exists());
        assertEquals("", data.getString("stdout"));
        assertEquals(0, (int) data.getInteger("exitCode"));
        for (int i = 0; i < 100 && written.length() == 0; i++) phone.listen(50);
        assertEquals("done\n", Files.readString(written.toPath()));
    }

    @Test
    public void streamSendsEachLineThenItsExitCode() throws Exception {
        List<JSObject> messages = exchange(
            call("1", "addListener", "{\"eventName\":\"streamData\"}"),
            call("2", "addListener", "{\"eventName\":\"streamEnd\"}"),
            call("3", "startStream", "{\"command\":\"echo one; sleep 0.2; echo two; exit 4\"}"));
        String streamId = messages.get(0).getJSObject("data").getString("streamId");
        assertEquals(4, messages.size());
        for (JSObject event : messages.subList(1, 4)) assertEquals(streamId, event.getJSObject("data").getString("streamId"));
        assertEquals("one", messages.get(1).getJSObject("data").getString("line"));
        assertEquals("two", messages.get(2).getJSObject("data").getString("line"));
        assertEquals("2", messages.get(3).getString("callbackId"));
        assertEquals(4, (int) messages.get(3).getJSObject("data").getInteger("exitCode"));
    }

    @Test
    public void stopStreamEndsTheStream() throws Exception {
        List<JSObject> messages = exchange(
            call("1", "addListener", "{\"eventName\":\"streamData\"}"),
            call("2", "startStream", "{\"command\":\"sleep 0.5; echo late\"}"),
            call("3", "stopStream", "{\"streamId\":\"$streamId\"}"));
        assertEquals(true, answer(messages, "3").getBool("success"));
        assertEquals(List.of(), phone.listen(1500));
    }

    @Test
    public void destroyingTheActivityStopsStreams() throws Exception {
        String streamId = exchange(call("1", "startStream", "{\"command\":\"sleep 5\"}"))
            .get(0).getJSObject("data").getString("streamId");
        phone.controller.destroy();
        phone.listen(300);
        assertTrue(Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().equals("AuroraTermux-stream-" + streamId)));
    }

    @Test
    public void rulesRejectBadCallsAndTakeWhitelistedFolders() throws Exception {
        List<JSObject> messages = exchange(
            call("1", "runCommand", "{}"),
            call("2", "startStream", "{\"command\":\"  \"}"),
            call("3", "stopStream", "{}"),
            call("4", "runCommand", "{\"command\":\"DD IF=/dev/zero of=x\"}"),
            call("5", "startStream", "{\"command\":\"echo \\u0007\"}"),
            call("6", "runCommand", "{\"command\":\"pwd\",\"workingDir\":\"/tmp\"}"),
            call("7", "runCommand", "{\"command\":\"pwd\",\"workingDir\":\"" + HOME + "/AURORA/../../usr\"}"),
            call("8", "runCommand", "{\"command\":\"pwd\\necho\\tin\",\"workingDir\":\"" + HOME + "/.aurora\"}"));
        assertEquals("command is required", error(messages, "1"));
        assertEquals("command is required", error(messages, "2"));
        assertEquals("streamId is required", error(messages, "3"));
        assertEquals("Command rejected: forbidden pattern: dd if=", error(messages, "4"));
        assertEquals("Command rejected: control char in command", error(messages, "5"));
        assertEquals("workingDir not in whitelist: /tmp", error(messages, "6"));
        assertEquals("workingDir not in whitelist: " + HOME + "/AURORA/../../usr", error(messages, "7"));
        assertEquals(HOME + "/.aurora\nin\n", answer(messages, "8").getJSObject("data").getString("stdout"));
    }
}
