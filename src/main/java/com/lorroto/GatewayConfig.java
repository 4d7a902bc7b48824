/*
 * Carries the role of a gateway to LorroToGateway. This version's gateway has a fixed chunk payload
 * (64988 bytes), wire protocol v2 and no secure link, so highThroughput() has no setting to change
 * and returns the config as it is.
 */
package com.lorroto;

/**
 * gateway 配置。
 */
public final class GatewayConfig {

    private final Role role;

    private GatewayConfig(Role role) {
        this.role = role;
    }

    public static GatewayConfig of(Role role) {
        return new GatewayConfig(role);
    }

    public GatewayConfig highThroughput() {
        return this;
    }

    Role role() {
        return role;
    }
}
