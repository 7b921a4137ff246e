/*
 * Defers world changes into a FIFO queue and applies them from a repeating scheduler task that the
 * constructor starts, running every tick and applying at most opsPerTick operations per run. The
 * deque is concurrent, so callers can enqueue while the task polls. shutdown cancels the task and
 * drops anything still pending.
 */
package com.telmenia.managers;

import com.telmenia.DMSP;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.scheduler.BukkitTask;

public class BlockQueueManager {

    private final DMSP plugin;
    private final Deque<Consumer<Void>> queue  = new ConcurrentLinkedDeque<>();
    private BukkitTask drainTask;
    private int opsPerTick = 50;

    public BlockQueueManager(DMSP plugin) {
        this.plugin = plugin;
        startDraining();
    }

    public void enqueue(Consumer<Void> operation) {
        queue.addLast(operation);
    }

    /** Enqueue an operation on a single block. */
    public void enqueueBlock(Block block, Consumer<Block> operation) {
        queue.addLast(v -> operation.accept(block));
    }

    public void setOpsPerTick(int ops) {
        // Clamps to 1–500, so 0 becomes 1 and 1000 becomes 500. At 50 per tick, 1,000 queued
        // operations take 20 ticks.
        this.opsPerTick = Math.max(1, Math.min(500, ops));
    }

    public void clearQueue() {
        queue.clear();
    }

    public void shutdown() {
        if (drainTask != null && !drainTask.isCancelled()) drainTask.cancel();
        queue.clear();
    }

    private void startDraining() {
        drainTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            int processed = 0;
            while (processed < opsPerTick && !queue.isEmpty()) {
                Consumer<Void> op = queue.pollFirst();
                if (op != null) {
                    try {
                        // A throwing operation is logged and still counted, so the loop moves on
                        // to the next entry instead of stopping.
                        op.accept(null);
                    } catch (Exception e) {
                        plugin.getLogger().warning("[BlockQueue] Error processing block change: " + e.getMessage());
                    }
                    processed++;
                }
            }
        }, 1L, 1L);
    }
    public int getQueueSize() { return queue.size(); }
}
