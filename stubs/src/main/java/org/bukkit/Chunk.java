// Stand-in for the Paper server API: every chunk of the stand-in world is loaded.
package org.bukkit;

public record Chunk(int x, int z) {
    public boolean isLoaded() { return true; }
}
