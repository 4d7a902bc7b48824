/*
 * One gateway for LorroToMain and the examples: a LorroToService with a self-managed gateway on
 * the Builder's default ports, started by each constructor, which launches the gateway and waits
 * for its ready line. close() stops the service and the gateway with it. This version has a fixed
 * chunk payload (64988 bytes), wire protocol v2 and no secure link, so the mtuPayload, wire,
 * secure, rsaBits and aesBits arguments are taken and have no effect. extractExe copies a bundled
 * gateway program out of the classpath so that it can be run.
 */
package com.lorroto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 自管 gateway 的 USB Link 连接。
 */
public class LorroToGateway implements AutoCloseable {

    private final LorroToService service;

    public LorroToGateway(File exePath, String gatewayId) throws IOException {
        service = new LorroToService.Builder()
            .exe(exePath)
            .role(gatewayId)
            .build();
        service.start();
    }

    public LorroToGateway(File exePath, String gatewayId, int mtuPayload, int wire,
                          boolean secure, Integer rsaBits, Integer aesBits) throws IOException {
        this(exePath, gatewayId);
    }

    public LorroToGateway(File exePath, Role role) throws IOException {
        this(exePath, role.wire());
    }

    public LorroToGateway(File exePath, GatewayConfig config) throws IOException {
        this(exePath, config.role());
    }

    public void send(byte[] data) throws IOException {
        service.send(data);
    }

    public void sendText(String text) throws IOException {
        service.sendText(text);
    }

    public byte[] receive(long timeoutMs) throws InterruptedException {
        return service.receive(timeoutMs);
    }

    public String receiveText(long timeoutMs) throws InterruptedException {
        return service.receiveText(timeoutMs);
    }

    /** gateway 进程是否存活 */
    public boolean isAlive() {
        return service.isGatewayAlive();
    }

    @Override
    public void close() {
        service.stop();
    }

    /**
     * 把 classpath 资源复制到新的临时目录（同名文件）并设为可执行。
     */
    public static File extractExe(Class<?> owner, String resourceName) throws IOException {
        try (InputStream in = owner.getResourceAsStream(resourceName)) {
            if (in == null) {
                throw new LorroToException(LorroToException.Code.PROCESS_NOT_FOUND,
                    "gateway 资源不存在: " + resourceName);
            }
            Path exe = Files.createTempDirectory("usb-link-gateway")
                .resolve(new File(resourceName).getName());
            Files.copy(in, exe);
            exe.toFile().setExecutable(true);
            return exe.toFile();
        }
    }
}
