/*
 * Runs shell commands inside Termux for the web layer by sending a RUN_COMMAND intent to Termux's
 * service, after checking the command against forbidden substrings and the working directory
 * against a path whitelist. A foreground runCommand wraps the command in a bash script that writes
 * a JSON result file; a FileObserver on the shared .aurora directory resolves the call when that
 * file is written, racing a main-looper timeout through an AtomicBoolean. startStream sends merged
 * output to a file that a StreamSession thread polls, emitting streamData per line and streamEnd
 * once an exit-status file is written. Both entry points append an audit line before dispatching.
 */
package eu.ixridor.termux;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * AuroraTermuxPlugin — Capacitor bridge plugin for Aurora → Termux execution.
 *
 * Architecture:
 *  - Sends commands to Termux via Intent (com.termux.RUN_COMMAND)
 *  - Captures stdout/stderr to a JSON result file in $HOME/.aurora/result-<id>.json
 *  - Watches that file via FileObserver and resolves the call when written.
 *  - For streaming, tails an output file written by Termux itself, emitting
 *    line events to JS via notifyListeners("streamData").
 *  - All actions are audit-logged to $HOME/.aurora/audit.log.
 *  - Workspace whitelist + forbidden patterns enforced BEFORE dispatch.
 */
@CapacitorPlugin(name = "AuroraTermux")
public class AuroraTermuxPlugin extends Plugin {

    private static final String TAG = "AuroraTermux";
    private static final String TERMUX_PACKAGE = "com.termux";
    private static final String TERMUX_API_PACKAGE = "com.termux.api";
    private static final String TERMUX_SERVICE_CLASS = "com.termux.app.RunCommandService";
    private static final String TERMUX_RUN_COMMAND_ACTION = "com.termux.RUN_COMMAND";
    /**
     * Result, stream, exit and audit files all live under AURORA_DIR, written by this app through
     * File APIs and by the Termux-side shell.
     */
    private static final String TERMUX_HOME = "/data/data/com.termux/files/home";
    private static final String AURORA_DIR = TERMUX_HOME + "/.aurora";
    private static final String AUDIT_LOG = AURORA_DIR + "/audit.log";

    /**
     * Entries are compared as directory prefixes after a trailing slash is added, so ".aurora"
     * matches "/.aurora/x" but not "/.auroraX".
     */
    private static final String[] WORKSPACE_WHITELIST = new String[]{
        TERMUX_HOME + "/aurora-coder/",
        TERMUX_HOME + "/AURORA/",
        TERMUX_HOME + "/.aurora"
    };

    /**
     * Matched case-insensitively as plain substrings anywhere in the command, so one of them
     * inside a quoted argument or a longer word still causes rejection.
     */
    private static final String[] FORBIDDEN_PATTERNS = new String[]{
        "rm -rf /",
        "rm -rf $HOME",
        "rm -rf /data",
        ":(){:|:&};:",
        "mkfs",
        "dd if=",
        "> /dev/sd"
    };

    /**
     * Active stream sessions by streamId; entries leave through stopStream, a failed dispatch, the
     * session's own end, or plugin destroy.
     */
    private final Map<String, StreamSession> streams = new ConcurrentHashMap<>();
    /**
     * Observers of pending foreground runs by command id, kept so the timeout or a failed dispatch
     * can stop the right one.
     */
    private final Map<String, FileObserver> observers = new ConcurrentHashMap<>();
    /**
     * Main-looper handler used only to schedule and cancel the per-call timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void isInstalled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("installed", isPackageInstalled(TERMUX_PACKAGE));
        ret.put("apiInstalled", isPackageInstalled(TERMUX_API_PACKAGE));
        call.resolve(ret);
    }

    /**
     * A package counts as installed when the package manager returns its info;
     * NameNotFoundException means it was not found.
     */
    private boolean isPackageInstalled(String pkg) {
        try {
            getContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ─── runCommand ─────────────────────────────────────────────────────
    @PluginMethod
    public void runCommand(PluginCall call) {
        String command = call.getString("command");
        if (command == null || command.trim().isEmpty()) {
            call.reject("command is required");
            return;
        }

        String validationError = validateCommand(command);
        if (validationError != null) {
            call.reject("Command rejected: " + validationError);
            return;
        }

        // Defaults to the Termux home, which isWorkingDirAllowed accepts through its final
        // equality check even though it is not a whitelist entry.
        String workingDir = call.getString("workingDir", TERMUX_HOME);
        if (!isWorkingDirAllowed(workingDir)) {
            call.reject("workingDir not in whitelist: " + workingDir);
            return;
        }
        // Boolean.TRUE.equals turns a null option into false.
        boolean background = Boolean.TRUE.equals(call.getBoolean("background", false));
        // Only the foreground path uses the timeout; background runs never wait.
        int timeoutMs = call.getInt("timeoutMs", 60000);

        // The random id makes the result file name unique per call, so the observer's name check
        // cannot match another concurrent call.
        String id = "cmd-" + UUID.randomUUID();
        String resultPath = AURORA_DIR + "/result-" + id + ".json";

        // The audit line is written before dispatch, so runs whose intent later fails are still
        // logged.
        appendAudit("RUN id=" + id + " bg=" + background + " cwd=" + workingDir + " cmd=" + command);

        // Resolves at once with empty output and exitCode 0 without waiting; the wrapper still
        // writes the result file, but nothing here reads it.
        if (background) {
            try {
                String wrapped = buildWrapperCommand(command, workingDir, resultPath, true);
                sendRunCommandIntent(wrapped, workingDir, true);
                JSObject ret = new JSObject();
                ret.put("stdout", "");
                ret.put("stderr", "");
                ret.put("exitCode", 0);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Background dispatch failed: " + e.getMessage());
            }
            return;
        }

        // The directory must exist before the FileObserver starts, since a watch on a missing
        // directory delivers no events.
        ensureAuroraDir();
        File resultFile = new File(resultPath);
        if (resultFile.exists()) resultFile.delete();

        // Whichever of timeout, matching file event or dispatch failure wins compareAndSet settles
        // the call; the others return, so the call is settled once.
        final AtomicBoolean resolved = new AtomicBoolean(false);
        // Resolves rather than rejects, with exitCode -1 and, at the default, stderr "TIMEOUT
        // after 60000ms"; nothing is sent to stop the command in Termux.
        Runnable timeoutRunnable = () -> {
            if (!resolved.compareAndSet(false, true)) return;
            FileObserver watching = observers.remove(id);
            if (watching != null) watching.stopWatching();
            JSObject ret = new JSObject();
            ret.put("stdout", "");
            ret.put("stderr", "TIMEOUT after " + timeoutMs + "ms");
            ret.put("exitCode", -1);
            call.resolve(ret);
        };
        handler.postDelayed(timeoutRunnable, timeoutMs);

        // Watches the whole directory, so events for other calls' files, stream files and the
        // audit log also arrive and are filtered by name below.
        FileObserver observer = new FileObserver(AURORA_DIR, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                if (resolved.get()) return;
                if (path == null) return;
                // path is the bare file name relative to the watched directory.
                if (!path.equals("result-" + id + ".json")) return;
                if (!resolved.compareAndSet(false, true)) return;
                handler.removeCallbacks(timeoutRunnable);
                observers.remove(id);
                stopWatching();
                try {
                    // An IOException while reading is turned into a resolved result with exitCode
                    // -2, never a rejection.
                    call.resolve(readResultJson(resultPath));
                } catch (Exception e) {
                    JSObject ret = new JSObject();
                    ret.put("stdout", "");
                    ret.put("stderr", "Failed to read result: " + e.getMessage());
                    ret.put("exitCode", -2);
                    call.resolve(ret);
                }
            }
        };
        // Registered and started before the intent is sent, so a command that finishes quickly
        // cannot write its result before watching begins.
        observers.put(id, observer);
        observer.startWatching();

        try {
            String wrapped = buildWrapperCommand(command, workingDir, resultPath, false);
            sendRunCommandIntent(wrapped, workingDir, false);
        } catch (Exception e) {
            // Only cleans up and rejects if neither the timeout nor the observer has already
            // settled the call.
            if (resolved.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutRunnable);
                observers.remove(id);
                observer.stopWatching();
                call.reject("Intent dispatch failed: " + e.getMessage());
            }
        }
    }

    /**
     * Missing keys default to "" and 0; content that is not JSON comes back whole as stdout with
     * exitCode -2 and the parse message in stderr.
     */
    private JSObject readResultJson(String path) throws IOException {
        String content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSObject ret = new JSObject();
        try {
            JSONObject obj = new JSONObject(content);
            ret.put("stdout", obj.optString("stdout", ""));
            ret.put("stderr", obj.optString("stderr", ""));
            ret.put("exitCode", obj.optInt("exitCode", 0));
        } catch (Exception parse) {
            ret.put("stdout", content);
            ret.put("stderr", "Failed to parse result: " + parse.getMessage());
            ret.put("exitCode", -2);
        }
        return ret;
    }

    // ─── startStream ────────────────────────────────────────────────────
    @PluginMethod
    public void startStream(PluginCall call) {
        String command = call.getString("command");
        if (command == null || command.trim().isEmpty()) {
            call.reject("command is required");
            return;
        }

        String validationError = validateCommand(command);
        if (validationError != null) {
            call.reject("Command rejected: " + validationError);
            return;
        }

        String workingDir = call.getString("workingDir", TERMUX_HOME);
        if (!isWorkingDirAllowed(workingDir)) {
            call.reject("workingDir not in whitelist: " + workingDir);
            return;
        }

        String streamId = "stream-" + UUID.randomUUID();
        String streamFile = AURORA_DIR + "/" + streamId + ".ndjson";
        String exitFile = AURORA_DIR + "/" + streamId + ".exit";

        ensureAuroraDir();
        // Created empty up front so the polling loop finds the file at offset 0 even before Termux
        // writes to it.
        try { new File(streamFile).createNewFile(); } catch (IOException e) {
            call.reject("Cannot create stream file: " + e.getMessage());
            return;
        }

        appendAudit("STREAM id=" + streamId + " cwd=" + workingDir + " cmd=" + command);

        // Polling starts before the intent is sent, so no early output is missed.
        StreamSession session = new StreamSession(streamId, streamFile, exitFile);
        streams.put(streamId, session);
        session.start();

        try {
            // stdout and stderr are merged into the stream file, and the status reaches the exit
            // file only after the command ends, which is the loop's end signal; if cd fails, the
            // && skips the command and echo records cd's nonzero status.
            String wrapper =
                "cd " + shellQuote(workingDir) + " && " +
                "( " + command + " ) > " + shellQuote(streamFile) + " 2>&1; " +
                "echo $? > " + shellQuote(exitFile);
            sendRunCommandIntent(wrapper, workingDir, true);
        } catch (Exception e) {
            session.stop();
            streams.remove(streamId);
            call.reject("Intent dispatch failed: " + e.getMessage());
            return;
        }

        // Resolves with the id immediately; output arrives only through streamData and streamEnd
        // events.
        JSObject ret = new JSObject();
        ret.put("streamId", streamId);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopStream(PluginCall call) {
        // An unknown or already finished id still resolves; this only stops polling, sends no
        // streamEnd and leaves the Termux process alone.
        String streamId = call.getString("streamId");
        if (streamId == null) { call.reject("streamId is required"); return; }
        StreamSession s = streams.remove(streamId);
        if (s != null) s.stop();
        call.resolve();
    }

    /**
     * Polls one stream file every 50 ms, keeping a byte offset and a buffer of the unfinished last
     * line between passes.
     */
    private class StreamSession {
        final String id;
        final String streamFile;
        final String exitFile;
        Thread thread;
        /**
         * volatile because stop() and the polling thread set and read it from different threads.
         */
        volatile boolean running = false;
        /**
         * Bytes already consumed from the stream file; only the polling thread touches it.
         */
        long offset = 0;

        StreamSession(String id, String streamFile, String exitFile) {
            this.id = id; this.streamFile = streamFile; this.exitFile = exitFile;
        }

        void start() {
            running = true;
            thread = new Thread(this::loop, "AuroraTermux-stream-" + id);
            // Daemon, so a still-polling session does not keep the process from exiting.
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            running = false;
            // The interrupt cuts short the 50 ms sleep, which ends the loop through the
            // InterruptedException branch.
            if (thread != null) thread.interrupt();
        }

        private void loop() {
            StringBuilder buffer = new StringBuilder();
            byte[] chunk = new byte[8192];
            while (running) {
                try {
                    File f = new File(streamFile);
                    if (f.exists() && f.length() > offset) {
                        // The file is reopened on each pass and positioned at offset, then read to
                        // its current end.
                        try (FileInputStream fis = new FileInputStream(f)) {
                            fis.skip(offset);
                            int read;
                            while ((read = fis.read(chunk)) > 0) {
                                // one char a byte: lines are decoded whole (see decode), so no character is split
                                buffer.append(new String(chunk, 0, read, StandardCharsets.ISO_8859_1));
                                offset += read;
                            }
                        }
                        int nl;
                        // Emits each complete line without its newline and keeps the tail; for
                        // buffer "a\nb" it emits "a" and keeps "b" for the next pass.
                        while ((nl = buffer.indexOf("\n")) >= 0) {
                            String line = decode(buffer.substring(0, nl));
                            buffer.delete(0, nl + 1);
                            JSObject ev = new JSObject();
                            ev.put("streamId", id);
                            ev.put("line", line);
                            notifyListeners("streamData", ev);
                        }
                    }
                    File ef = new File(exitFile);
                    // the status is written after all output: end once it is written and that output read
                    if (ef.length() > 0 && f.length() <= offset) {
                        // Flush any leftover buffer as final line (no newline-terminator)
                        if (buffer.length() > 0) {
                            JSObject ev = new JSObject();
                            ev.put("streamId", id);
                            ev.put("line", decode(buffer.toString()));
                            notifyListeners("streamData", ev);
                            buffer.setLength(0);
                        }
                        // No first line gives 0; an unreadable file or non-numeric text gives -2
                        // through the catch.
                        int code = 0;
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(ef), StandardCharsets.UTF_8))) {
                            String l = br.readLine();
                            if (l != null) code = Integer.parseInt(l.trim());
                        } catch (Exception unreadable) { code = -2; }
                        JSObject ev = new JSObject();
                        ev.put("streamId", id);
                        ev.put("exitCode", code);
                        notifyListeners("streamEnd", ev);
                        // The session removes itself, so a later stopStream for this id finds
                        // nothing and just resolves.
                        running = false;
                        streams.remove(id);
                        return;
                    }
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "Stream loop error", e);
                }
            }
        }

        /**
         * Maps each Latin-1 char back to its original byte and decodes those bytes as UTF-8;
         * invalid sequences become replacement characters.
         */
        private String decode(String bytes) {
            return new String(bytes.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a bash script that runs the command in workingDir, sends stdout, stderr and status to
     * .out, .err and .rc files beside resultPath, assembles them into the JSON result file, then
     * deletes the three temp files, leaving the result file in place.
     */
    private String buildWrapperCommand(String userCmd, String workingDir, String resultPath, boolean background) {
        String tmpOut = resultPath + ".out";
        String tmpErr = resultPath + ".err";
        String tmpRc = resultPath + ".rc";
        StringBuilder sb = new StringBuilder();
        sb.append("mkdir -p ").append(shellQuote(AURORA_DIR)).append(" && ");
        sb.append("cd ").append(shellQuote(workingDir)).append(" && ");
        // The command is inserted unquoted so bash parses it as written; the parentheses keep its
        // own cd or exit inside a subshell.
        sb.append("( ").append(userCmd).append(" ) ");
        sb.append("> ").append(shellQuote(tmpOut)).append(" ");
        sb.append("2> ").append(shellQuote(tmpErr)).append("; ");
        sb.append("echo $? > ").append(shellQuote(tmpRc)).append("; ");
        // jq reads both outputs as raw strings and the .rc contents as a JSON number through
        // --argjson.
        sb.append("if command -v jq >/dev/null 2>&1; then ");
        sb.append("jq -n --rawfile o ").append(shellQuote(tmpOut))
          .append(" --rawfile e ").append(shellQuote(tmpErr))
          .append(" --argjson c \"$(cat ").append(shellQuote(tmpRc)).append(")\" ");
        sb.append("'{stdout:$o, stderr:$e, exitCode:$c}' > ").append(shellQuote(resultPath)).append("; ");
        sb.append("else ");
        // Without jq, python3's json.dumps quotes each output as a JSON string, and printf fills
        // the template with them and the raw status.
        sb.append("printf '{\"stdout\":%s,\"stderr\":%s,\"exitCode\":%s}\\n' ");
        sb.append("\"$(cat ").append(shellQuote(tmpOut)).append(" | python3 -c 'import sys,json; print(json.dumps(sys.stdin.read()))')\" ");
        sb.append("\"$(cat ").append(shellQuote(tmpErr)).append(" | python3 -c 'import sys,json; print(json.dumps(sys.stdin.read()))')\" ");
        sb.append("\"$(cat ").append(shellQuote(tmpRc)).append(")\" > ").append(shellQuote(resultPath)).append("; ");
        sb.append("fi; ");
        sb.append("rm -f ").append(shellQuote(tmpOut)).append(" ")
          .append(shellQuote(tmpErr)).append(" ").append(shellQuote(tmpRc));
        return sb.toString();
    }

    /**
     * Asks Termux to run bash -c with the script; when startService throws, API 26 and later retry
     * with startForegroundService, and earlier versions rethrow into the outer catch, so every
     * failure surfaces as a RuntimeException.
     */
    private void sendRunCommandIntent(String wrappedCommand, String workingDir, boolean background) {
        Intent intent = new Intent();
        intent.setClassName(TERMUX_PACKAGE, TERMUX_SERVICE_CLASS);
        intent.setAction(TERMUX_RUN_COMMAND_ACTION);
        intent.putExtra("com.termux.RUN_COMMAND_PATH", "/data/data/com.termux/files/usr/bin/bash");
        intent.putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[]{"-c", wrappedCommand});
        intent.putExtra("com.termux.RUN_COMMAND_WORKDIR", workingDir);
        intent.putExtra("com.termux.RUN_COMMAND_BACKGROUND", background);
        intent.putExtra("com.termux.RUN_COMMAND_SESSION_ACTION", "0");

        Context ctx = getContext();
        try {
            ctx.startService(intent);
        } catch (Exception e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent);
                } else {
                    throw e;
                }
            } catch (Exception e2) {
                throw new RuntimeException("Failed to start Termux RunCommandService: " + e2.getMessage(), e2);
            }
        }
    }

    /**
     * Returns null when the command passes, otherwise the reason; control chars below 0x20 other
     * than tab and newline fail, so "\r" is rejected while DEL (0x7f) passes.
     */
    private String validateCommand(String cmd) {
        String lower = cmd.toLowerCase(Locale.ROOT);
        for (String p : FORBIDDEN_PATTERNS) {
            if (lower.contains(p.toLowerCase(Locale.ROOT))) {
                return "forbidden pattern: " + p;
            }
        }
        for (int i = 0; i < cmd.length(); i++) {
            char c = cmd.charAt(i);
            if (c < 0x20 && c != '\t' && c != '\n') {
                return "control char in command";
            }
        }
        return null;
    }

    /**
     * Normalizes away "." and ".." without resolving symlinks, appends a slash and prefix-matches;
     * "home/AURORA/../.." becomes ".../files/" and fails, and relative paths never match.
     */
    private boolean isWorkingDirAllowed(String dir) {
        if (dir == null) return false;
        String resolved;
        try {
            resolved = Paths.get(dir).normalize().toString();
        } catch (InvalidPathException e) {
            return false;
        }
        String norm = resolved.endsWith("/") ? resolved : resolved + "/";
        for (String allowed : WORKSPACE_WHITELIST) {
            String a = allowed.endsWith("/") ? allowed : allowed + "/";
            if (norm.equals(a) || norm.startsWith(a)) return true;
        }
        return norm.equals(TERMUX_HOME + "/");
    }

    /**
     * Wraps in single quotes and turns each embedded quote into '\'' so bash reads it literally;
     * it's becomes 'it'\''s'.
     */
    private String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Failures are ignored here; they surface later when a file under the directory cannot be
     * written.
     */
    private void ensureAuroraDir() {
        try {
            File d = new File(AURORA_DIR);
            if (!d.exists()) d.mkdirs();
        } catch (Exception ignored) {}
    }

    /**
     * Timestamps use the device's default time zone; a command containing newlines, which
     * validation allows, spans several log lines, and a failed write is only logged.
     */
    private void appendAudit(String line) {
        ensureAuroraDir();
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        try (FileWriter fw = new FileWriter(AUDIT_LOG, true)) {
            fw.write(ts + "  " + line + "\n");
        } catch (IOException e) {
            Log.w(TAG, "audit log write failed: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        for (StreamSession s : streams.values()) s.stop();
        streams.clear();
    }
}
