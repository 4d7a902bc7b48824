/*
 * Test support: the far side of a pair, a LorroToService whose self-managed gateway is the stand-in
 * from stubs/ on ports 17800/17801, so that the program's own side keeps 7800/7801; and a way to
 * run one side of a program in its own thread while reading what it prints.
 */
package com.lorroto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class StandInPeer {

    public static final File STAND_IN = new File("stubs/usb-link-gateway.exe");

    public interface Task {
        void run() throws Exception;
    }

    private StandInPeer() {
    }

    public static LorroToService start(Role role) throws IOException {
        LorroToService peer = new LorroToService.Builder()
            .gatewayPort(17800)
            .receivePort(17801)
            .exe(STAND_IN)
            .role(role.wire())
            .build();
        peer.start();
        return peer;
    }

    /** Runs the task in a new thread; the future holds what it printed to standard output. */
    public static CompletableFuture<String> printedBy(Task task) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        return CompletableFuture.supplyAsync(() -> {
            try {
                task.run();
            } catch (Exception e) {
                throw new CompletionException(e);
            } finally {
                System.setOut(original);
            }
            return buffer.toString(StandardCharsets.UTF_8);
        }, runnable -> new Thread(runnable).start());
    }
}
