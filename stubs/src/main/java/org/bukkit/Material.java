// Stand-in for Paper (not served here): only what LCodePhantom calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), BEDROCK, STONE, DIRT, GRASS_BLOCK, WATER(false), LAVA(false), FIRE(false), CACTUS, MAGMA_BLOCK,
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, DIAMOND_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE,
    OAK_LOG, BIRCH_LOG, SPRUCE_LOG, OAK_PLANKS, COBBLESTONE, CRAFTING_TABLE, FURNACE, BLAST_FURNACE, ANVIL, CHEST,
    WHEAT(false), CARROTS(false), POTATOES(false), BEETROOTS(false), SUGAR_CANE(false), TORCH(false),
    IRON_PICKAXE(false), DIAMOND_PICKAXE(false), IRON_SWORD(false), DIAMOND_SWORD(false), IRON_HOE(false),
    FISHING_ROD(false), BREAD(false), COD(false), SHIELD(false),
    LEATHER_HELMET(false), IRON_HELMET(false), DIAMOND_HELMET(false),
    LEATHER_CHESTPLATE(false), IRON_CHESTPLATE(false), DIAMOND_CHESTPLATE(false),
    LEATHER_LEGGINGS(false), IRON_LEGGINGS(false), LEATHER_BOOTS(false), IRON_BOOTS(false);

    private final boolean solid;

    Material() { this(true); }
    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }

    public static Material matchMaterial(String name) {
        // Unlike Bukkit, "minecraft:" is removed anywhere rather than only as a prefix, other
        // non-word characters stay, and a null name throws NullPointerException instead of
        // IllegalArgumentException.
        String n = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
