/*
 * Stand-in for android.os.FileObserver under Robolectric, whose own shadow knows no CLOSE_WRITE or
 * MOVED_TO: takes the kernel's close-write and moved-to events from inotifywait (inotify-tools) on the
 * watched folders and hands those in the observer's mask to onEvent. As on Android, the watch holds the
 * observer weakly: one that nothing else holds may be collected, and then gets no more events.
 */
package eu.ixridor.stubs;

import android.os.FileObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(FileObserver.class)
public class ShadowFileObserver {

    @RealObject private FileObserver realObject;
    private List<File> files;
    private int mask;
    private Process inotifywait;

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.files = files;
        this.mask = mask;
    }

    @Implementation
    protected synchronized void startWatching() throws IOException {
        if (inotifywait != null) return;
        List<String> command = new ArrayList<>(List.of("inotifywait", "-m", "--format", "%e/%f",
            "-e", "close_write", "-e", "moved_to"));
        for (File f : files) command.add(f.getPath());
        inotifywait = new ProcessBuilder(command).start();
        BufferedReader err = reader(inotifywait.getErrorStream());
        String line;
        while ((line = err.readLine()) != null && !line.contains("Watches established")) { }
        BufferedReader out = reader(inotifywait.getInputStream());
        WeakReference<FileObserver> observer = new WeakReference<>(realObject);
        int events = mask;
        Thread thread = new Thread(() -> {
            try {
                for (String event; (event = out.readLine()) != null; ) dispatch(observer.get(), events, event);
            } catch (IOException stopped) { }
        }, "inotifywait");
        thread.setDaemon(true);
        thread.start();
    }

    private static void dispatch(FileObserver observer, int mask, String event) {
        int slash = event.indexOf('/');
        String name = event.substring(slash + 1);
        for (String kind : event.substring(0, slash).split(",")) {
            // Only CLOSE_WRITE and MOVED_TO ever reach onEvent here, unlike Android, which
            // delivers every event kind in the mask.
            int code = kind.equals("CLOSE_WRITE") ? FileObserver.CLOSE_WRITE
                : kind.equals("MOVED_TO") ? FileObserver.MOVED_TO : 0;
            if (observer != null && (mask & code) != 0) observer.onEvent(code, name);
        }
    }

    @Implementation
    protected synchronized void stopWatching() {
        if (inotifywait != null) inotifywait.destroy();
        inotifywait = null;
    }

    private static BufferedReader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
}
