// Stand-in for authlib (not served here): only what LCodePhantom calls.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) { }
