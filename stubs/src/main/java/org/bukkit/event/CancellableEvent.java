// Stand-in for the Paper server API: the cancelled flag that cancellable events share.
package org.bukkit.event;

public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled()          { return cancelled; }
    @Override public void setCancelled(boolean c)   { cancelled = c; }
}
