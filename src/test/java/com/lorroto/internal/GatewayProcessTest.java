/*
 * GatewayProcess with small shell scripts in place of the gateway: the ready and connected lines,
 * a missing exe, an exit before the ready line, a startup timeout and stop.
 */
package com.lorroto.internal;

import com.lorroto.LorroToException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GatewayProcessTest {

    @TempDir
    Path dir;

    private GatewayProcess gateway(String script) throws Exception {
        Path exe = dir.resolve("gateway.sh");
        Files.writeString(exe, "#!/bin/sh\n" + script + "\n", StandardCharsets.UTF_8);
        exe.toFile().setExecutable(true);
        return new GatewayProcess(exe.toFile(), "a", 7800, 7801, false, null, null);
    }

    private static LorroToException.Code startFails(GatewayProcess gateway, long timeoutMs) {
        return assertThrows(LorroToException.class, () -> gateway.start(timeoutMs)).getCode();
    }

    @Test
    void readyAndConnectedLinesThenStop() throws Exception {
        GatewayProcess gateway = gateway("echo '网关服务已启动'; sleep 1; echo 'Gateway running'; exec sleep 30");
        gateway.start(5_000);
        try {
            assertTrue(gateway.isAlive());
            gateway.awaitConnected(5_000);
            assertTrue(gateway.isConnected());
        } finally {
            gateway.stop();
        }
        assertFalse(gateway.isAlive());
    }

    @Test
    void noConnectedLineIsConnectTimeout() throws Exception {
        GatewayProcess gateway = gateway("echo '网关服务已启动'; exec sleep 30");
        gateway.start(5_000);
        try {
            assertEquals(LorroToException.Code.CONNECT_TIMEOUT,
                assertThrows(LorroToException.class, () -> gateway.awaitConnected(300)).getCode());
        } finally {
            gateway.stop();
        }
    }

    @Test
    void startFailures() throws Exception {
        GatewayProcess missing = new GatewayProcess(new File(dir.toFile(), "missing.exe"),
            "a", 7800, 7801, false, null, null);
        assertEquals(LorroToException.Code.PROCESS_NOT_FOUND, startFails(missing, 1_000));

        assertEquals(LorroToException.Code.PROCESS_DIED, startFails(gateway("exit 3"), 5_000));

        GatewayProcess silent = gateway("exec sleep 30");
        assertEquals(LorroToException.Code.STARTUP_TIMEOUT, startFails(silent, 300));
        assertFalse(silent.isAlive());
    }
}
