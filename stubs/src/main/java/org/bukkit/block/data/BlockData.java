// Stand-in for the Paper server API: the data of a block: its material.
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material material) {}
