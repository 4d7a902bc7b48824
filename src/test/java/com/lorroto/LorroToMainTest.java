/*
 * LorroToMain: send and recv against a stand-in peer, a gateway opened with another version's
 * settings, the argument rules of main, and extractExe of a missing resource.
 */
package com.lorroto;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LorroToMainTest {

    @Test
    void sendAndReceiveTextGetsTheResponderEcho() throws Exception {
        LorroToMain main = LorroToMain.fromJar();
        assertEquals("ECHO: hello world", StandInPeer.answerWithEcho(
            () -> CompletableFuture.supplyAsync(
                () -> main.sendAndReceiveText("a", "hello world", 20_000)),
            "hello world"));
    }

    @Test
    void recvEchoesEveryMessage() throws Exception {
        StandInPeer.assertEchoes(() -> LorroToMain.main(new String[]{"recv"}), "one", "two");
    }

    @Test
    void gatewayOpenedWithAnotherVersionsSettingsRunsUntilClosed() throws Exception {
        LorroToMain main = new LorroToMain(StandInPeer.STAND_IN);
        LorroToGateway gateway = main.openGateway("a", 1024, 1, true, 2048, 256);
        try (gateway) {
            assertTrue(gateway.isAlive());
        }
        assertFalse(gateway.isAlive());
    }

    @Test
    void argumentRules() {
        assertEquals(2, LorroToMain.explicitExeArgumentIndex("send",
            new String[]{"send", "--exe", "g.exe", "hi"}));
        assertEquals(1, LorroToMain.explicitExeArgumentIndex("recv", new String[]{"recv", "g.exe"}));
        assertEquals(-1, LorroToMain.explicitExeArgumentIndex("send", new String[]{"send", "hi"}));
        assertThrows(IllegalArgumentException.class,
            () -> LorroToMain.explicitExeArgumentIndex("send", new String[]{"send", "--exe"}));

        assertEquals("Hello from Java!", LorroToMain.messageArgument(new String[]{"send"}, 1));
        assertEquals("hi there", LorroToMain.messageArgument(
            new String[]{"send", "--exe", "g.exe", "hi", "there"}, 3));
    }

    @Test
    void extractingAMissingResourceIsProcessNotFound() {
        LorroToException e = assertThrows(LorroToException.class,
            () -> LorroToMain.fromResource(LorroToMain.class, "no-such-gateway.exe"));
        assertEquals(LorroToException.Code.PROCESS_NOT_FOUND, e.getCode());
    }
}
