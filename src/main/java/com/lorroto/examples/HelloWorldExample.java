/*
 * Sends one text message and prints its echo. The responder, started first, loops replying "ECHO:
 * " plus each message it gets. The initiator sends once and waits up to 10 s for that reply.
 */
package com.lorroto.examples;

import com.lorroto.Role;
import com.lorroto.LorroToGateway;
import com.lorroto.LorroToMain;

/**
 * USB Link 最简 API 示例
 *
 * <h3>使用方式</h3>
 * <pre>
 * # 在响应方机器（先启动）
 * java ... HelloWorldExample recv
 *
 * # 在发起方机器（后启动）
 * java ... HelloWorldExample send "Hello from sender"
 * </pre>
 */
public class HelloWorldExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("用法:");
            System.out.println("  响应方先启动: java ... HelloWorldExample recv");
            System.out.println("  发起方后启动: java ... HelloWorldExample send [消息]");
            return;
        }

        LorroToMain main = LorroToMain.fromJar();

        switch (args[0]) {
            // With no second argument, the sender falls back to a fixed greeting.
            case "send": send(main, args.length > 1 ? args[1] : "Hello, USB Link!"); break;
            case "recv": recv(main); break;
            default:     System.out.println("未知模式: " + args[0]);
        }
    }

    // ---- 发起方 ----
    static void send(LorroToMain main, String message) throws Exception {
        System.out.println("[send] 启动 gateway（发起方）...");

        try (LorroToGateway gw = main.openGateway(Role.INITIATOR)) {
            System.out.println("[send] USB Link 已连接！发送: " + message);
            gw.sendText(message);

            System.out.println("[send] 等待回显 (10s)...");
            // A null here means the 10 s wait ran out.
            String reply = gw.receiveText(10_000);
            if (reply != null) System.out.println("[send] 收到: " + reply);
            else               System.out.println("[send] 超时，未收到回复");
        }
    }

    // ---- 响应方 ----
    static void recv(LorroToMain main) throws Exception {
        System.out.println("[recv] 启动 gateway（响应方），等待消息...");

        try (LorroToGateway gw = main.openGateway(Role.RESPONDER)) {
            System.out.println("[recv] USB Link 已连接！等待消息 (Ctrl+C 退出)...");

            // A null from receiveText is a 30 s timeout, not the end of input; the loop just
            // checks isAlive again, so it runs until the link drops or the process is killed.
            while (gw.isAlive()) {
                String text = gw.receiveText(30_000);
                if (text != null) {
                    System.out.println("[recv] 收到: " + text);
                    // 回显前缀"ECHO: "
                    gw.sendText("ECHO: " + text);
                }
            }
        }
    }
}
