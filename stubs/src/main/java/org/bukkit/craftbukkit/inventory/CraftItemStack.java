// Stand-in for CraftBukkit (not served here): only what LCodePhantom calls.
package org.bukkit.craftbukkit.inventory;

import java.util.Locale;
import net.minecraft.world.item.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() { }

    public static ItemStack asNMSCopy(org.bukkit.inventory.ItemStack stack) {
        // A null stack throws here, where CraftBukkit returns the empty stack.
        return new ItemStack("minecraft:" + stack.getType().name().toLowerCase(Locale.ROOT), stack.getAmount());
    }
}
