// Stand-in for the Paper server API: the materials the plug-in names; isSolid as in the game.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(false), WATER(false), FIRE(false),
    BARRIER(true), BASALT(true), BEDROCK(true), BELL(true), BLACKSTONE(true), CHEST(true), COAL_ORE(true),
    COARSE_DIRT(true), COBBLESTONE(true), CRYING_OBSIDIAN(true), DEEPSLATE(true), DIAMOND_ORE(true), DIRT(true),
    EMERALD_ORE(true), GOLD_ORE(true), GRASS_BLOCK(true), IRON_ORE(true), LIGHTNING_ROD(true), MAGMA_BLOCK(true),
    OBSIDIAN(true), STONE(true),
    AMETHYST_SHARD(false), BLAZE_ROD(false), CHAINMAIL_CHESTPLATE(false), COMPASS(false), COOKED_BEEF(false),
    DIAMOND(false), DIAMOND_CHESTPLATE(false), DIAMOND_SWORD(false), ECHO_SHARD(false), ELYTRA(false),
    EMERALD(false), ENCHANTED_GOLDEN_APPLE(false), END_CRYSTAL(false), EXPERIENCE_BOTTLE(false),
    FIRE_CHARGE(false), GOLDEN_APPLE(false), GOLDEN_BOOTS(false), GOLDEN_CHESTPLATE(false), GOLDEN_HELMET(false),
    GOLDEN_LEGGINGS(false), GOLD_INGOT(false), IRON_INGOT(false), MAGMA_CREAM(false), NETHERITE_SCRAP(false),
    NETHER_STAR(false), PHANTOM_MEMBRANE(false), PRISMARINE_CRYSTALS(false), SHIELD(false),
    TOTEM_OF_UNDYING(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid()            { return solid; }
    /**
     * This stub returns block data for any constant, items such as DIAMOND included, whereas Paper
     * throws IllegalArgumentException for a material that is not a block.
     */
    public BlockData createBlockData()  { return new BlockData(this); }
}
