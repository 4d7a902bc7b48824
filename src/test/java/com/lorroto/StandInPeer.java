/*
 * Test support: the far side of a pair, a LorroToService whose self-managed gateway is the stand-in
 * from stubs/ on ports 17800/17801, so that the program's own side keeps 7800/7801; and a way to
 * run one side of a program in its own thread while reading what it prints or checking its echo.
 */
package com.lorroto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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

    /**
     * Runs a recv loop in its own thread against an initiator peer, checks that each message comes
     * back as "ECHO: " + message, then interrupts the loop and waits for it to close its gateway.
     */
    public static void assertEchoes(Task recvLoop, String... messages) throws Exception {
        LorroToService peer = start(Role.INITIATOR);
        Thread recv = new Thread(() -> {
            try {
                recvLoop.run();
            } catch (Exception e) {
                // interrupted at the end
            }
        });
        try {
            recv.start();
            for (String message : messages) {
                peer.sendText(message);
                assertEquals("ECHO: " + message, peer.receiveText(30_000));
            }
        } finally {
            recv.interrupt();
            recv.join(10_000);
            peer.stop();
        }
        assertFalse(recv.isAlive());
    }

    /**
     * Starts a responder peer, then the send side, checks that the side sends the message, answers
     * "ECHO: " + message and returns what the side's future then holds.
     */
    public static String answerWithEcho(Supplier<CompletableFuture<String>> sendSide,
            String message) throws Exception {
        LorroToService peer = start(Role.RESPONDER);
        try {
            CompletableFuture<String> result = sendSide.get();
            assertEquals(message, peer.receiveText(30_000));
            peer.sendText("ECHO: " + message);
            return result.get(30, TimeUnit.SECONDS);
        } finally {
            peer.stop();
        }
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
