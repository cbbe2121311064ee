/*
 * Checks that isCommandSafeForNpc accepts a command only when its root is on the allowlist, after
 * trimming and dropping a leading slash and a namespace prefix, with case ignored. Null, blank,
 * double-slash commands and roots not on the list are refused.
 */
package com.valmedor.lcode.phantom.behavior;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SmpCommandExplorerTest {

    @Test
    void onlyAllowlistedRootsAreSafe() {
        assertTrue(SmpCommandExplorer.isCommandSafeForNpc("/Essentials:Home base"));
        assertTrue(SmpCommandExplorer.isCommandSafeForNpc("  warp pvp"));
        assertFalse(SmpCommandExplorer.isCommandSafeForNpc(null));
        assertFalse(SmpCommandExplorer.isCommandSafeForNpc(" "));
        assertFalse(SmpCommandExplorer.isCommandSafeForNpc("/op me"));
        // The namespace prefix is dropped here too, but kill is not on the list.
        assertFalse(SmpCommandExplorer.isCommandSafeForNpc("/minecraft:kill @a"));
        assertFalse(SmpCommandExplorer.isCommandSafeForNpc("//wand"));
        assertFalse(SmpCommandExplorer.isCommandSafeForNpc("/fly"));
        assertFalse(SmpCommandExplorer.isCommandSafeForNpc("/spawnmob zombie"));
    }
}
