/*
 * Stand-in for Termux's RunCommandService (Termux is another app and can't run here). It really runs
 * the command that a com.termux.RUN_COMMAND intent names, with this machine's programs in place of
 * Termux's prefix, in the intent's working directory, and doesn't wait for it, as Termux does.
 */
package com.termux.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RunCommandService extends Service {

    private static final String TERMUX_PREFIX = "/data/data/com.termux/files/usr";
    private static final String TERMUX_HOME = "/data/data/com.termux/files/home";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new File(TERMUX_HOME).mkdirs();
        List<String> command = new ArrayList<>();
        command.add(intent.getStringExtra("com.termux.RUN_COMMAND_PATH").replace(TERMUX_PREFIX, "/usr"));
        command.addAll(Arrays.asList(intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")));
        ProcessBuilder builder = new ProcessBuilder(command)
            .directory(new File(intent.getStringExtra("com.termux.RUN_COMMAND_WORKDIR")))
            .redirectInput(new File("/dev/null"))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("HOME", TERMUX_HOME);
        try {
            builder.start();
        } catch (IOException e) {
            Log.e("RunCommandService", "cannot run " + command, e);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
