/*
 * Checks how the plug-in responds when other server plugins are present or absent: whether it
 * reports them as hooked, which knowledge topics it derives from them, and how NPC behavior
 * follows from them. Each test writes its config into its own temporary folder and starts a server
 * with a chosen set of plugins. It then drives that server through console commands and ticks, and
 * stops it at the end.
 */
package com.valmedor.lcode.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;
import standin.StandInPlugins;

class IntegrationsTest {
    @TempDir
    Path dir;

    @Test
    void hookedPluginsAreTaughtAndNpcsUseTheEssentialsCommands() throws Exception {
        // A tick interval of 1 runs the behavior loop on every tick, so the behavior step counts
        // below map directly onto ticks.
        Servers.config(dir, "behavior.tick-interval", "1");
        // Starts the server with every name in StandInPlugins.NAMES installed.
        Host host = Servers.start(dir, StandInPlugins.NAMES.toArray(String[]::new));
        List<String> status = host.run("phantom integrations");
        // The whole status list is joined into the failure message so that a mismatch shows every
        // line.
        assertTrue(status.containsAll(List.of(" - Vault: HOOKED (economy=StandInEconomy (coins))",
                " - LuckPerms: HOOKED (5 groups)", " - Essentials: HOOKED (3 warps)",
                " - MythicMobs: HOOKED (4 custom mobs)")), String.join("\n", status));
        String knowledge = String.join("\n", host.run("phantom knowledge"));
        for (String fact : List.of("economy (0.92, uses=1): Server economy uses StandInEconomy (coins)",
                "ranks (0.85, uses=1): Server rank groups: admin, default, member, moderator, vip",
                "warps (0.88, uses=1): Available warps: market, mine, nether",
                "custom_mobs (0.85, uses=1): Custom MythicMobs: SkeletalKnight, FrostWraith, EmberGolem, CaveBroodmother",
                "custom_items (0.85, uses=1): Custom item engines active: ItemsAdder, Oraxen, Nexo")) {
            assertTrue(knowledge.contains(fact), knowledge);
        }
        // The offset 30 is the length of the marker up to and including its first slash, and only
        // the rest of that line is kept. Splitting on ", /" then gives bare command names,
        // compared as a set so their order does not matter.
        String commands = knowledge.substring(knowledge.indexOf("Player commands on this SMP: /") + 30).split("\n")[0];
        assertEquals(Set.of("spawn", "warp", "warps", "sethome", "home"), Set.of(commands.split(", /")));

        // A socializing NPC tries a discovered command (by chance) on its 22nd behavior step.
        host.tick(41);
        host.run("phantom add Carl");
        // Runs up to 60 rounds of 23 ticks each and stops as soon as the NPC's command line
        // appears in the output.
        for (int i = 0; i < 60 && host.output().stream().noneMatch(l -> l.contains("[Essentials] Carl /")); i++) {
            host.run("phantom activity Carl SOCIALIZE");
            host.tick(23);
        }
        assertTrue(host.output().stream().anyMatch(l -> l.contains("[Essentials] Carl /")));
        // After a discovered command has run, the intelligence reply shows quest at 1.0.
        assertTrue(host.run("phantom intelligence Carl").get(0).contains("quest=1.0"));
        host.stop();
    }

    @Test
    void workInsideAWorldGuardRegionTurnsToWanderAndWorkOutsideIsLoggedToCoreProtect() throws Exception {
        Servers.config(dir, "behavior.tick-interval", "1");
        // Only these two plugins are installed in this test.
        Host host = Servers.start(dir, "WorldGuard", "CoreProtect");
        host.tick(41);
        // Both are outside spawn protection (16 around 0 64 0); Alice stands on ore.
        for (String line : List.of("region farm world 30 0 30 50 100 50", "phantom add Bob", "phantom add Alice",
                "phantom teleport Bob 40 64 40", "phantom teleport Alice -40 64 -40", "setblock world -40 63 -40 COAL_ORE",
                "phantom activity Bob MINE", "phantom activity Alice MINE")) {
            host.run(line);
        }
        // The NPC inside the region has its mine score driven to 0.0 and its activity turned to
        // WANDER.
        assertTrue(host.tickUntil(() -> host.run("phantom intelligence Bob").get(0).contains("mine=0.0"), Duration.ofSeconds(5)));
        assertTrue(host.run("phantom info Bob").get(1).endsWith("act=WANDER"));
        // The NPC outside the region mines the ore block one below its feet, and that block is
        // logged.
        assertTrue(host.tickUntil(() -> host.output().contains("[coreprotect] #phantom:Alice at world -40 63 -40"),
                Duration.ofSeconds(5)));
        // The NPC inside the region never produces a log line.
        assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[coreprotect] #phantom:Bob")));
        host.stop();
    }

    @Test
    void withoutThemNothingIsHookedOrTaught() {
        Host host = Servers.start(dir);
        List<String> status = host.run("phantom integrations");
        // On a plain server every hookable name must be reported as not installed.
        for (String name : List.of("Vault", "LuckPerms", "Essentials", "MythicMobs", "WorldGuard", "CoreProtect", "ItemsAdder", "Oraxen")) {
            assertTrue(status.contains(" - " + name + ": not installed"), String.join("\n", status));
        }
        String knowledge = String.join("\n", host.run("phantom knowledge"));
        // Knowledge lines read "] topic (", so this pattern matches a topic only as a whole entry
        // name.
        for (String topic : List.of("economy", "ranks", "warps", "custom_mobs", "custom_items", "smp_commands")) assertFalse(knowledge.contains("] " + topic + " ("), knowledge);
        host.stop();
    }
}
