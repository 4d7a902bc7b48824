/*
 * Provides a command-line entry point and convenience wrappers around LorroToGateway, all built on
 * one gateway executable path held by the instance. The static factories obtain that path from a
 * classpath resource through LorroToGateway.extractExe, and the openGateway overloads pass it to
 * the matching LorroToGateway constructors. The one-shot helpers open a gateway per call and close
 * it with try-with-resources. main parses the command and the optional exe path, then runs either
 * a single send with a five-second reply wait or an endless echo loop.
 */
package com.lorroto;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class LorroToMain {
    /**
     * Shared by every gateway this instance opens; it is never reassigned after construction.
     */
    public final File exePath;

    /**
     * A missing file only prints a warning, so construction succeeds and any failure surfaces
     * later when a gateway is opened.
     */
    public LorroToMain(File exePath) {
        this.exePath = exePath;
        if (!exePath.exists()) {
            System.err.println("[LorroToMain] 警告: " + exePath + " 不存在");
        }
    }

    public LorroToGateway openGateway(String gatewayId) throws IOException {
        return new LorroToGateway(exePath, gatewayId);
    }

    /**
     * Opens a non-secure gateway: secure is false, and both rsaBits and aesBits are null.
     */
    public LorroToGateway openGateway(String gatewayId, int mtuPayload, int wire) throws IOException {
        return new LorroToGateway(exePath, gatewayId, mtuPayload, wire, false, null, null);
    }

    public LorroToGateway openGateway(String gatewayId,
                                      int mtuPayload,
                                      int wire,
                                      boolean secure,
                                      Integer rsaBits,
                                      Integer aesBits) throws IOException {
        return new LorroToGateway(exePath, gatewayId, mtuPayload, wire, secure, rsaBits, aesBits);
    }

    public LorroToGateway openGateway(Role role) throws IOException {
        return new LorroToGateway(exePath, role);
    }

    public LorroToGateway openGateway(GatewayConfig config) throws IOException {
        return new LorroToGateway(exePath, config);
    }

    /**
     * A null result can mean a failure, because every exception is printed and swallowed. The
     * gateway is closed before the method returns.
     */
    public byte[] sendAndReceive(String gatewayId, byte[] data, long timeoutMs) {
        try (LorroToGateway gw = new LorroToGateway(exePath, gatewayId)) {
            gw.send(data);
            return gw.receive(timeoutMs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String sendAndReceiveText(String gatewayId, String text, long timeoutMs) {
        try (LorroToGateway gw = new LorroToGateway(exePath, gatewayId)) {
            gw.sendText(text);
            return gw.receiveText(timeoutMs);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * role.wire() supplies the gateway id, so this behaves exactly like the String overload.
     */
    public byte[] sendAndReceive(Role role, byte[] data, long timeoutMs) {
        return sendAndReceive(role.wire(), data, timeoutMs);
    }

    public String sendAndReceiveText(Role role, String text, long timeoutMs) {
        return sendAndReceiveText(role.wire(), text, timeoutMs);
    }

    /**
     * Sends without waiting for a reply. Failures are only printed, so the caller cannot tell that
     * a send failed.
     */
    public void sendText(String gatewayId, String text) {
        try (LorroToGateway gw = new LorroToGateway(exePath, gatewayId)) {
            gw.sendText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses this class as the resource owner with the default resource name.
     */
    public static LorroToMain fromJar() throws IOException {
        return fromResource(LorroToMain.class, "usb-link-gateway.exe");
    }

    public static LorroToMain fromResource(Class<?> resourceOwner) throws IOException {
        return fromResource(resourceOwner, "usb-link-gateway.exe");
    }

    public static LorroToMain fromResource(Class<?> resourceOwner, String resourceName) throws IOException {
        File extracted = LorroToGateway.extractExe(resourceOwner, resourceName);
        return new LorroToMain(extracted);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("用法:");
            System.out.println("  java -jar usb-link-sdk.jar send [消息]");
            System.out.println("  java -jar usb-link-sdk.jar recv");
            System.out.println("  java ... LorroToMain send --exe <exe路径> [消息]");
            System.out.println("  java ... LorroToMain recv --exe <exe路径>");
            return;
        }

        String cmd = args[0];
        int exeArgIndex = explicitExeArgumentIndex(cmd, args);
        // With no explicit path, the executable comes from the bundled resource. fromJar may throw
        // IOException out of main.
        LorroToMain main = exeArgIndex >= 0
                ? new LorroToMain(new File(args[exeArgIndex]))
                : fromJar();
        // Example: for "send --exe g.exe hi there", the path index is 2 and the message starts at
        // 3, giving "hi there". For "send hi", the message starts at 1.
        int messageStart = exeArgIndex >= 0 ? exeArgIndex + 1 : 1;

        switch (cmd) {
            case "send": {
                String msg = messageArgument(args, messageStart);

                System.out.println("[send] 启动 gateway（发起方）...");
                // The send mode uses gateway id "a" and the recv mode uses "b", so two processes
                // can pair up.
                try (LorroToGateway gateway = main.openGateway("a")) {
                    System.out.println("[send] 已连接，发送: " + msg);
                    gateway.sendText(msg);

                    System.out.println("[send] 等待回复（5s）...");
                    String reply = gateway.receiveText(5000);
                    if (reply != null) {
                        System.out.println("[send] 收到: " + reply);
                    } else {
                        System.out.println("[send] 超时，无回复");
                    }
                }
                break;
            }
            case "recv": {
                System.out.println("[recv] 启动 gateway（响应方）...");
                try (LorroToGateway gateway = main.openGateway("b")) {
                    System.out.println("[recv] 已连接，等待消息（Ctrl+C 退出）...");
                    // A null result after a 10 s timeout just repeats the wait. The loop ends only
                    // when the gateway stops being alive.
                    while (gateway.isAlive()) {
                        String msg = gateway.receiveText(10000);
                        if (msg != null) {
                            System.out.println("[recv] 收到: " + msg);
                            gateway.sendText("ECHO: " + msg);
                        }
                    }
                }
                break;
            }
            default:
                System.out.println("未知模式: " + cmd + "（请用 send 或 recv）");
                break;
        }
    }

    /**
     * Returns the index of the exe path, or -1 if none was given. "--exe" in position 1 means the
     * path is at 2, and it throws if no path follows. For recv only, a bare second argument is
     * taken as the path, so "recv p" gives 1. For send, a bare second argument is part of the
     * message instead.
     */
    static int explicitExeArgumentIndex(String command, String[] args) {
        if (args.length >= 2 && "--exe".equals(args[1])) {
            if (args.length < 3) {
                throw new IllegalArgumentException("--exe 后必须提供网关程序路径");
            }
            return 2;
        }
        if ("recv".equals(command) && args.length >= 2) {
            return 1;
        }
        return -1;
    }

    /**
     * Returns a fixed default when no words remain. Otherwise it joins the remaining arguments
     * with single spaces.
     */
    static String messageArgument(String[] args, int startIndex) {
        if (args.length <= startIndex) {
            return "Hello from Java!";
        }
        return String.join(" ", Arrays.copyOfRange(args, startIndex, args.length));
    }
}
