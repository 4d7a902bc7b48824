/*
 * HelloWorldExample: each side against a stand-in peer.
 */
package com.lorroto.examples;

import com.lorroto.LorroToMain;
import com.lorroto.StandInPeer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class HelloWorldExampleTest {

    @Test
    void sendPrintsTheEcho() throws Exception {
        LorroToMain main = LorroToMain.fromJar();
        String printed = StandInPeer.answerWithEcho(() -> StandInPeer.printedBy(
            () -> HelloWorldExample.send(main, "Hello from sender")), "Hello from sender");
        assertTrue(printed.contains("[send] 收到: ECHO: Hello from sender"));
    }

    @Test
    void recvEchoesEachMessage() throws Exception {
        LorroToMain main = LorroToMain.fromJar();
        StandInPeer.assertEchoes(() -> HelloWorldExample.recv(main), "hi");
    }
}
