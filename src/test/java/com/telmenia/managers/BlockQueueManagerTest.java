/*
 * Checks that the block queue runs at most its per-tick budget of queued operations. It also
 * checks that a budget of zero still lets one operation run each tick, and that an operation which
 * throws does not stop the others.
 */
package com.telmenia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telmenia.PluginTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BlockQueueManagerTest extends PluginTestBase {

    @Test
    void drainsAtMostOpsPerTickAndAFailingOperationDoesNotStopTheBatch() {
        BlockQueueManager queue = plugin.getBlockQueueManager();
        List<Integer> done = new ArrayList<>();
        // Four operations are queued and the budget clamps to one, so the first tick runs only the
        // throwing operation and leaves 3 queued.
        queue.setOpsPerTick(0);
        queue.enqueue(v -> { throw new IllegalStateException("bad block"); });
        for (int i = 0; i < 3; i++) {
            int n = i;
            queue.enqueue(v -> done.add(n));
        }
        server.tick();
        assertEquals(3, queue.getQueueSize(), "a budget of 0 is clamped to 1, and the failure counts");
        // A large budget drains the three adders on the next tick, in the order they were
        // enqueued.
        queue.setOpsPerTick(1000);
        server.tick();
        assertEquals(List.of(0, 1, 2), done);
        assertEquals(0, queue.getQueueSize());
    }
}
