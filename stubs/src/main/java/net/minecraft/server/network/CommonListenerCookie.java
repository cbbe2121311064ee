// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/**
 * Carries no client information, unlike the real cookie.
 */
public record CommonListenerCookie(GameProfile gameProfile, int latency, boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, 0, transferred);
    }
}
