/*
 * The two sides of a USB link. wire() gives the gateway id that LorroToService.Builder.role and
 * the gateway program take, so an initiator on one PC pairs with a responder on the other.
 */
package com.lorroto;

/**
 * USB Link 角色：发起方或响应方。
 */
public enum Role {
    INITIATOR("a"),
    RESPONDER("b");

    private final String wire;

    Role(String wire) {
        this.wire = wire;
    }

    /** gateway 角色参数：发起方 a，响应方 b */
    public String wire() {
        return wire;
    }
}
