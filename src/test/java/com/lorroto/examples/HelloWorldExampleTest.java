/*
 * HelloWorldExample: each side against a stand-in peer.
 */
package com.lorroto.examples;

import com.lorroto.LorroToMain;
import com.lorroto.LorroToService;
import com.lorroto.Role;
import com.lorroto.StandInPeer;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HelloWorldExampleTest {

    @Test
    void sendPrintsTheEcho() throws Exception {
        LorroToService peer = StandInPeer.start(Role.RESPONDER);
        try {
            LorroToMain main = LorroToMain.fromJar();
            CompletableFuture<String> printed =
                StandInPeer.printedBy(() -> HelloWorldExample.send(main, "Hello from sender"));
            assertEquals("Hello from sender", peer.receiveText(30_000));
            peer.sendText("ECHO: Hello from sender");
            assertTrue(printed.get(30, TimeUnit.SECONDS)
                .contains("[send] 收到: ECHO: Hello from sender"));
        } finally {
            peer.stop();
        }
    }

    @Test
    void recvEchoesEachMessage() throws Exception {
        LorroToMain main = LorroToMain.fromJar();
        StandInPeer.assertEchoes(() -> HelloWorldExample.recv(main), "hi");
    }
}
