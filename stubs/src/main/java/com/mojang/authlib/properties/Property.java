// Stand-in for Mojang authlib's record com.mojang.authlib.properties.Property (what XSeries' SkullUtils reaches).
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
