/*
 * Creates server-side ServerPlayer entities for PhantomNpc records and keeps real players' clients
 * in sync with them by sending player packets directly. spawn builds a handle with a
 * PhantomConnection and PhantomPacketListener, stores it in handles, optionally registers it
 * through OnlinePlayerRegistrar, then calls showToViewer for each real player. showToViewer
 * records nearby viewers in viewersByNpc, and the animation broadcasts read that set to decide who
 * gets later packets. despawn removes both map entries first, so later updates for that NPC find
 * no handle and return. Viewer joins and quits must be passed in through syncViewerJoin and
 * handleViewerQuit to keep viewersByNpc current.
 */
package com.valmedor.lcode.phantom.nms;

import com.valmedor.lcode.phantom.config.PhantomConfig;
import com.valmedor.lcode.phantom.model.PhantomNpc;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Spawns and removes {@link ServerPlayer} NPC entities at runtime. Each NPC is backed by a
 * {@link PhantomConnection}; clients see NPCs through normal player packets (tab list + spawn + equipment).
 *
 * <p>Optional registration in the server's player list is done reflectively by
 * {@link OnlinePlayerRegistrar}; everything else is raw packet broadcasts.
 */
public final class NmsPhantomBridge {

    /**
     * Its flags are read at each use rather than copied here, so every packet reflects the config
     * as it is at that moment.
     */
    private final PhantomConfig config;
    /**
     * The registrar looks up its reflective fields lazily on first use, so constructing the bridge
     * does no reflection.
     */
    private final OnlinePlayerRegistrar registrar = new OnlinePlayerRegistrar();

    /** npcId -> live handle */
    private final Map<UUID, ServerPlayer> handles = new ConcurrentHashMap<>();
    /** npcId -> set of viewer uuids we've already sent setup packets to */
    private final Map<UUID, Set<UUID>> viewersByNpc = new ConcurrentHashMap<>();

    public NmsPhantomBridge(PhantomConfig config) {
        this.config = config;
    }

    /**
     * Triggers the registrar's one-time field lookup. If this returns false, spawn still works,
     * but register never adds NPCs to the server's player list.
     */
    public boolean isOnlineRegistrarAvailable() {
        return registrar.isAvailable();
    }

    // =====================================================================
    // LIFECYCLE
    // =====================================================================

    public boolean isManagedNpc(UUID uuid) {
        // A UUID counts as managed only while its handle is stored. This is how real players are
        // told apart from NPCs that Bukkit may list as online once the registrar has added them.
        return handles.containsKey(uuid);
    }

    public Player getBukkitPlayer(UUID uuid) {
        // Returns null for unknown or despawned ids.
        ServerPlayer sp = handles.get(uuid);
        return sp == null ? null : sp.getBukkitEntity();
    }

    /**
     * Returns early when the NPC's location or world cannot be resolved. In that case any previous
     * handle for this uuid is left in place, because the early return happens before the despawn
     * call.
     */
    public void spawn(PhantomNpc npc) {
        Location loc = npc.toLocation();
        if (loc == null || loc.getWorld() == null) return;
        // Passing false suppresses the quit announcement, so a respawn does not print a leave
        // message.
        despawn(npc, false); // clear any previous handle silently

        MinecraftServer mcServer = ((CraftServer) Bukkit.getServer()).getServer();
        ServerLevel level = ((CraftWorld) loc.getWorld()).getHandle();

        GameProfile profile = buildProfile(npc);
        // The handle gets fixed client settings: locale en_US, view distance 8, full chat
        // visibility and a right main arm.
        ServerPlayer handle = new ServerPlayer(
                mcServer,
                level,
                profile,
                new ClientInformation("en_US", 8, ChatVisiblity.FULL, true, 127, HumanoidArm.RIGHT, false, true, ParticleStatus.ALL)
        );

        // Real net.minecraft.network.Connection subclass with no-op sends.
        PhantomConnection conn = new PhantomConnection();
        // The cookie is built from the same profile, so the listener works with the NPC's uuid and
        // name.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        // The connection is assigned before the handle is stored, registered or shown. Server code
        // that sends to this player therefore reaches PhantomConnection, whose send methods do
        // nothing.
        handle.connection = new PhantomPacketListener(mcServer, conn, handle, cookie);

        // The handle's position, rotation and ground state come from the NPC's location before any
        // packet is built from the handle.
        handle.setPos(loc.getX(), loc.getY(), loc.getZ());
        handle.setYRot(loc.getYaw());
        handle.setXRot(loc.getPitch());
        handle.setYHeadRot(loc.getYaw());
        handle.setOnGround(npc.onGround());

        // Enable all skin model parts (hat, jacket, sleeves, etc.) in the displayed skin.
        handle.getEntityData().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0x7F);

        // Both maps are filled before registration and the viewer loop. realHumanPlayers uses
        // handles to leave this NPC out even after the registrar has put it in the online list,
        // and showToViewer adds to the viewer set created here.
        handles.put(npc.uuid(), handle);
        viewersByNpc.put(npc.uuid(), ConcurrentHashMap.newKeySet());

        // Join the live player registry so Bukkit.getOnlinePlayers() and other plugins see this NPC.
        if (config.registerAsOnlinePlayers()) {
            // A refused registration is ignored: the NPC is still shown through packets, just not
            // listed in the player list.
            registrar.register(handle);
        }

        // Show the NPC to all real players.
        for (Player viewer : realHumanPlayers()) {
            showToViewer(npc, handle, viewer);
        }

        if (config.announceJoinLeave()) {
            // With disclosure enabled the name gets " [NPC]", e.g. name Bob gives "Bob [NPC]
            // joined the game".
            String suffix = config.disclosureEnabled() ? " [NPC]" : "";
            Component joinComp = Component.text(npc.name() + suffix + " joined the game", NamedTextColor.YELLOW);
            // With the discord bridge flag, a PlayerJoinEvent is fired so listeners can change or
            // clear the message. A null message after the event means nothing is broadcast. If
            // firing the event throws, the unmodified message is broadcast instead.
            if (config.discordBridgeEnabled()) {
                try {
                    PlayerJoinEvent jev = new PlayerJoinEvent(handle.getBukkitEntity(), joinComp);
                    Bukkit.getPluginManager().callEvent(jev);
                    if (jev.joinMessage() != null) Bukkit.broadcast(jev.joinMessage());
                } catch (Throwable ignored) {
                    Bukkit.broadcast(joinComp);
                }
            } else {
                Bukkit.broadcast(joinComp);
            }
        }
    }

    /**
     * Announces the quit only when the config enables join and leave announcements.
     */
    public void despawn(PhantomNpc npc) {
        despawn(npc, config.announceJoinLeave());
    }

    public void despawn(PhantomNpc npc, boolean announceQuit) {
        // Both entries are removed before the null check, so a stale viewer set is cleared even
        // when no handle exists. Once the handle is gone, every update method returns early for
        // this NPC.
        ServerPlayer handle = handles.remove(npc.uuid());
        Set<UUID> viewers = viewersByNpc.remove(npc.uuid());
        if (handle == null) return;

        // Leave the live player registry.
        registrar.unregister(handle);

        // Both removal packets are built once and reused for every player they go to.
        ClientboundRemoveEntitiesPacket removeEntity = new ClientboundRemoveEntitiesPacket(handle.getId());
        ClientboundPlayerInfoRemovePacket removeTab = new ClientboundPlayerInfoRemovePacket(List.of(handle.getUUID()));
        if (viewers != null) {
            for (UUID viewerId : viewers) {
                Player v = Bukkit.getPlayer(viewerId);
                // Only players recorded by showToViewer get the entity removal. Offline players and
                // NPCs are skipped.
                if (v == null || !v.isOnline() || isManagedNpc(viewerId)) continue;
                send(v, removeEntity);
            }
        }
        // Every real player got the tab entry, so every real player gets its removal, after the
        // entity removal for viewers.
        for (Player v : realHumanPlayers()) {
            send(v, removeTab);
        }

        // Follows spawn's announcement path, using a PlayerQuitEvent with reason DISCONNECTED. A
        // null quit message after the event suppresses the broadcast.
        if (announceQuit) {
            String suffix = config.disclosureEnabled() ? " [NPC]" : "";
            Component quitComp = Component.text(npc.name() + suffix + " left the game", NamedTextColor.YELLOW);
            if (config.discordBridgeEnabled()) {
                try {
                    PlayerQuitEvent qev = new PlayerQuitEvent(handle.getBukkitEntity(), quitComp, PlayerQuitEvent.QuitReason.DISCONNECTED);
                    Bukkit.getPluginManager().callEvent(qev);
                    if (qev.quitMessage() != null) Bukkit.broadcast(qev.quitMessage());
                } catch (Throwable ignored) {
                    Bukkit.broadcast(quitComp);
                }
            } else {
                Bukkit.broadcast(quitComp);
            }
        }
    }

    /**
     * Removes each NPC without a quit announcement, whatever the config says.
     */
    public void despawnAll(Collection<PhantomNpc> npcs) {
        for (PhantomNpc npc : npcs) {
            despawn(npc, false);
        }
    }

    // =====================================================================
    // VIEWER MANAGEMENT (join/show path)
    // =====================================================================

    public void syncViewerJoin(Player viewer, Collection<PhantomNpc> spawnedNpcs) {
        if (isManagedNpc(viewer.getUniqueId())) return; // never broadcast fake players to themselves
        for (PhantomNpc npc : spawnedNpcs) {
            // Only NPCs that still have a handle are shown; despawned entries in the collection
            // are skipped.
            ServerPlayer handle = handles.get(npc.uuid());
            if (handle != null) showToViewer(npc, handle, viewer);
        }
    }

    /**
     * Call this on each real player's quit. A player who rejoins is added again only through
     * syncViewerJoin.
     */
    public void handleViewerQuit(UUID viewerId) {
        // Drop the viewer from any tracking set so dead viewers never accumulate.
        viewersByNpc.values().forEach(set -> set.remove(viewerId));
    }

    // =====================================================================
    // ANIMATION BROADCASTS
    // =====================================================================

    public void updatePosition(PhantomNpc npc, double dx, double dy, double dz) {
        ServerPlayer handle = handles.get(npc.uuid());
        if (handle == null) return;
        // The handle's server-side state is updated before the packets are sent, so later metadata
        // packets and server reads match what viewers saw.
        handle.setPos(npc.x(), npc.y(), npc.z());
        handle.setYRot(npc.yaw());
        handle.setXRot(npc.pitch());
        handle.setYHeadRot(npc.yaw());
        handle.setOnGround(npc.onGround());

        // Head yaw is sent as a byte of 1/256 turns, computed from the NPC's yaw.
        byte yawByte = toAngleByte(npc.yaw());

        // Teleport viewers' copy to the authoritative server coordinate.
        PositionMoveRotation pmr = new PositionMoveRotation(
                new Vec3(npc.x(), npc.y(), npc.z()),
                Vec3.ZERO,
                npc.yaw(),
                npc.pitch()
        );
        // An empty relative set makes every field absolute, with zero velocity, so each call snaps
        // the client's copy to the NPC record's exact coordinates.
        Packet<?> movePkt = ClientboundTeleportEntityPacket.teleport(handle.getId(), pmr, Set.of(), npc.onGround());
        ClientboundRotateHeadPacket headPkt = new ClientboundRotateHeadPacket(handle, yawByte);

        // Both packets go only to viewers recorded by showToViewer who are currently in the NPC's
        // world.
        broadcastToViewers(npc, movePkt, headPkt);
    }

    public void updatePoseAndFlags(PhantomNpc npc, boolean crouching, boolean sprinting) {
        ServerPlayer handle = handles.get(npc.uuid());
        if (handle == null) return;

        // These setters mark the changed entity data dirty. packDirty then returns just those
        // values and clears the dirty marks.
        handle.setShiftKeyDown(crouching);
        handle.setSprinting(sprinting);
        // Any pose other than crouching is reset to STANDING, so a pose set elsewhere is
        // overwritten on each call.
        handle.setPose(crouching ? Pose.CROUCHING : Pose.STANDING);

        // Use packDirty() so only changed entity data is broadcast.
        List<SynchedEntityData.DataValue<?>> dirty =
                handle.getEntityData().packDirty();
        // packDirty gives null when nothing changed, e.g. a repeated call with the same crouch and
        // sprint values, and then no packet is sent.
        if (dirty != null && !dirty.isEmpty()) {
            broadcastToViewers(npc, new ClientboundSetEntityDataPacket(handle.getId(), dirty));
        }
    }

    public void swingArm(PhantomNpc npc) {
        ServerPlayer handle = handles.get(npc.uuid());
        if (handle == null) return;
        // Action 0 is the main-hand swing.
        broadcastToViewers(npc, new ClientboundAnimatePacket(handle, 0));
    }

    public void playHurt(PhantomNpc npc, float attackerYaw) {
        ServerPlayer handle = handles.get(npc.uuid());
        if (handle == null) return;
        // attackerYaw is passed unchanged as the direction of the hurt animation.
        broadcastToViewers(npc, new ClientboundHurtAnimationPacket(handle.getId(), attackerYaw));
    }

    public void broadcastBlockCrack(PhantomNpc npc, int bx, int by, int bz, int stage) {
        ServerPlayer handle = handles.get(npc.uuid());
        if (handle == null) return;
        // The handle's entity id serves as the breaker id, so each NPC has its own crack animation
        // on the client. stage follows the client's crack-stage range, and values outside it clear
        // the crack.
        broadcastToViewers(npc, new ClientboundBlockDestructionPacket(handle.getId(), new BlockPos(bx, by, bz), stage));
    }

    public void broadcastLatency(PhantomNpc npc) {
        ServerPlayer handle = handles.get(npc.uuid());
        if (handle == null) return;
        // The method returns when tab display is off, since showToViewer sends tab entries only in
        // that case. When it is on, the packet goes to every real player rather than to recorded
        // viewers, because each of them got the tab entry.
        if (!config.showInTab()) return;
        ClientboundPlayerInfoUpdatePacket pkt = buildInfoPacket(npc, handle,
                EnumSet.of(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY));
        for (Player viewer : realHumanPlayers()) {
            send(viewer, pkt);
        }
    }

    public void broadcastEquipment(PhantomNpc npc) {
        ServerPlayer handle = handles.get(npc.uuid());
        if (handle == null) return;
        // No packet is sent when no slot maps to an item.
        List<Pair<EquipmentSlot, ItemStack>> pairs = buildEquipmentPairs(npc);
        if (!pairs.isEmpty()) {
            broadcastToViewers(npc, new ClientboundSetEquipmentPacket(handle.getId(), pairs));
        }
    }

    /** Returns the raw network entity id of the NPC's fake player handle, or -1. */
    public int getEntityId(UUID npcId) {
        ServerPlayer sp = handles.get(npcId);
        return sp == null ? -1 : sp.getId();
    }

    // =====================================================================
    // INTERNALS
    // =====================================================================

    private List<Player> realHumanPlayers() {
        // Bukkit's online list can contain registered NPCs, so every managed uuid is filtered out
        // here.
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!isManagedNpc(p.getUniqueId())) out.add(p);
        }
        return out;
    }

    /**
     * Sends the fake player's tab entry and, when the viewer is in the same world and within
     * 128 blocks, its spawn/metadata/head-rotation/equipment state to a single viewer.
     */
    private void showToViewer(PhantomNpc npc, ServerPlayer handle, Player viewer) {
        // Creates a set when none exists, so the method still records viewers if spawn's entry is
        // absent.
        Set<UUID> viewers = viewersByNpc.computeIfAbsent(npc.uuid(), k -> ConcurrentHashMap.newKeySet());

        World viewerWorld = viewer.getWorld();
        // The tab entry goes out before the world and distance checks, so far-away or other-world
        // viewers see the NPC in the tab list but never receive the entity.
        if (config.showInTab()) {
            EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions = EnumSet.of(
                    ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LISTED,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_LATENCY,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME,
                    ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE
            );
            send(viewer, buildInfoPacket(npc, handle, actions));
        }
        if (!viewerWorld.getName().equals(npc.worldName())) return; // tab-only across worlds
        // 128 blocks squared
        if (viewer.getLocation().distanceSquared(npc.toLocation()) > 16384.0) return;

        // Only viewers that pass both checks are recorded. For example, a viewer 130 blocks away
        // (16900 > 16384) is left out. Movement updates never add a left-out viewer; only another
        // showToViewer call does.
        viewers.add(viewer.getUniqueId());

        // The add packet takes pitch, then yaw, from the NPC record, with data 0, zero velocity,
        // and head yaw equal to body yaw.
        ClientboundAddEntityPacket addEntity = new ClientboundAddEntityPacket(
                handle.getId(),
                handle.getUUID(),
                npc.x(), npc.y(), npc.z(),
                npc.pitch(), npc.yaw(),
                handle.getType(),
                0,
                Vec3.ZERO,
                npc.yaw()
        );
        // The spawn is sent before metadata, head rotation and equipment, because those packets
        // refer to this entity id.
        send(viewer, addEntity);

        // Use getNonDefaultValues() to get packable DataValue objects (not raw SynchedEntityData.DataItem).
        List<SynchedEntityData.DataValue<?>> meta = handle.getEntityData().getNonDefaultValues();
        if (meta != null && !meta.isEmpty()) {
            send(viewer, new ClientboundSetEntityDataPacket(handle.getId(), meta));
        }
        send(viewer, new ClientboundRotateHeadPacket(handle, toAngleByte(npc.yaw())));

        List<Pair<EquipmentSlot, ItemStack>> equip = buildEquipmentPairs(npc);
        if (!equip.isEmpty()) {
            send(viewer, new ClientboundSetEquipmentPacket(handle.getId(), equip));
        }
    }

    private ClientboundPlayerInfoUpdatePacket buildInfoPacket(PhantomNpc npc, ServerPlayer handle,
                                                              EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions) {
        // With disclosure enabled, the configured prefix goes before the name, e.g. prefix "[Bot]
        // " and name Bob give "[Bot] Bob".
        String label = config.disclosureEnabled() ? config.tabPrefix() + npc.name() : npc.name();
        // The entry is listed only when tab display is on. It takes its latency from the NPC
        // record and is always in survival, with the hat layer shown, list order 0 and no chat
        // session. Clients apply only the fields named in the action set.
        ClientboundPlayerInfoUpdatePacket.Entry entry = new ClientboundPlayerInfoUpdatePacket.Entry(
                handle.getUUID(),
                handle.getGameProfile(),
                config.showInTab(),
                npc.latencyMs(),
                GameType.SURVIVAL,
                net.minecraft.network.chat.Component.literal(label),
                true,
                0,
                null
        );
        return new ClientboundPlayerInfoUpdatePacket(actions, List.of(entry));
    }

    private void broadcastToViewers(PhantomNpc npc, Packet<?>... packets) {
        // Online state and world are checked at send time. A recorded viewer in another world is
        // skipped but stays in the set, so it gets updates again after returning to the NPC's
        // world.
        Set<UUID> viewers = viewersByNpc.get(npc.uuid());
        if (viewers == null || viewers.isEmpty()) return;
        for (UUID vid : viewers) {
            Player v = Bukkit.getPlayer(vid);
            if (v == null || !v.isOnline() || isManagedNpc(vid)) continue;
            if (!v.getWorld().getName().equals(npc.worldName())) continue;
            for (Packet<?> p : packets) send(v, p);
        }
    }

    /**
     * Packets are written directly to the viewer's server connection, so the viewer must be a
     * CraftPlayer.
     */
    private void send(Player viewer, Packet<?> packet) {
        ((CraftPlayer) viewer).getHandle().connection.send(packet);
    }


    private GameProfile buildProfile(PhantomNpc npc) {
        // Without a skin value, the profile carries only uuid and name, so clients show a default
        // skin. Otherwise it gets a single textures property holding the value and signature.
        if (npc.skinValue() == null || npc.skinValue().isBlank()) {
            return new GameProfile(npc.uuid(), npc.name());
        }
        Multimap<String, Property> props = HashMultimap.create();
        props.put("textures", new Property(
                "textures", npc.skinValue(), npc.skinSignature()));
        return new GameProfile(npc.uuid(), npc.name(), new PropertyMap(props));
    }

    private List<Pair<EquipmentSlot, ItemStack>> buildEquipmentPairs(PhantomNpc npc) {
        List<Pair<EquipmentSlot, ItemStack>> list = new ArrayList<>();
        // Any Bukkit slot other than the six listed maps to null and is skipped, as is a null
        // material. Each item is a new stack of one, converted to a server ItemStack.
        for (Map.Entry<org.bukkit.inventory.EquipmentSlot, Material> e : npc.equipment().entrySet()) {
            EquipmentSlot slot = switch (e.getKey()) {
                case HAND -> EquipmentSlot.MAINHAND;
                case OFF_HAND -> EquipmentSlot.OFFHAND;
                case HEAD -> EquipmentSlot.HEAD;
                case CHEST -> EquipmentSlot.CHEST;
                case LEGS -> EquipmentSlot.LEGS;
                case FEET -> EquipmentSlot.FEET;
                default -> null;
            };
            if (slot == null || e.getValue() == null) continue;
            list.add(Pair.of(slot, CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(e.getValue()))));
        }
        return list;
    }

    private static byte toAngleByte(float degrees) {
        // Turns degrees into 1/256 turns. Yaw 90 gives floor(64.0) = 64. Yaw 180 gives 128, which
        // the byte cast wraps to -128, the same angle on the client.
        return (byte) Math.floor(degrees * 256f / 360f);
    }
}
