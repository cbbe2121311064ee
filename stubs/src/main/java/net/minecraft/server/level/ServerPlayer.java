// Stand-in for the Minecraft server internals (not served here): only what LCodePhantom calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerPlayer extends Avatar {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private CraftPlayer bukkitEntity;

    /**
     * info is ignored here, while the real constructor applies it, so skin layers keep their
     * default.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(EntityType.PLAYER, level);
        this.server = server;
        this.gameProfile = profile;
        this.uuid = profile.id();
    }

    public MinecraftServer getServer() { return server; }
    public GameProfile getGameProfile() { return gameProfile; }

    public synchronized CraftPlayer getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = new CraftPlayer(this);
        return bukkitEntity;
    }
}
