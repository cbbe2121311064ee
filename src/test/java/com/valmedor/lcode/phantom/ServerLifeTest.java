package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class ServerLifeTest {

    @TempDir
    Path dir;

    @Test
    void addedNpcIsOnlineSeenByJoiningPlayerAndRestoredAfterRestart() {
        Host host = Servers.start(dir);
        host.tick(41);
        assertTrue(host.run("phantom add Bob").get(0).startsWith("[Phantom] Created & spawned Bob"));
        assertTrue(host.run("phantom list").contains(" - Bob [ACTIVE] WANDER ping=48ms world=world"));
        assertNotNull(host.player("Bob"), "Bob is an online player");
        host.join("Steve");
        host.tick(12);
        List<Object> packets = host.packets("Steve");
        assertTrue(packets.stream().anyMatch(p -> p instanceof ClientboundPlayerInfoUpdatePacket i
                && i.entries().get(0).profile().name().equals("Bob")));
        assertTrue(packets.stream().anyMatch(p -> p instanceof ClientboundAddEntityPacket));
        host.stop();

        Host again = Servers.start(dir);
        again.tick(40);
        assertTrue(again.output().stream().anyMatch(l -> l.contains("Restored 1 NPCs (1 active).")));
        assertNotNull(again.player("Bob"));
        again.stop();
    }
}
