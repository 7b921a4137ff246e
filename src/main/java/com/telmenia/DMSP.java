/*
 * Brings the plug-in up and down in a fixed order. onEnable writes the default config, builds the
 * managers one after another so each can reach those made before it through the getters, binds the
 * dmsp command and starts the scheduler last. onDisable runs close to the reverse: the scheduler
 * and any running disaster stop first, then the managers shut down, and stats are saved at the
 * very end. The manager fields are the shared state that the rest of the code reaches through this
 * instance.
 */
package com.telmenia;

import com.telmenia.commands.DisasterCommand;
import com.telmenia.managers.BlockQueueManager;
import com.telmenia.managers.DisasterEventManager;
import com.telmenia.managers.DisasterManager;
import com.telmenia.managers.DisasterScheduler;
import com.telmenia.managers.DisasterShopManager;
import com.telmenia.managers.DisasterStatsManager;
import com.telmenia.managers.ProtectionManager;
import com.telmenia.managers.ShelterManager;
import com.telmenia.managers.UIManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point. Creates every manager on enable (each registers its own listeners and
 * recipes), sets the /dmsp command, starts the auto-disaster scheduler, and tears everything down on disable.
 */
public class DMSP extends JavaPlugin {

    private BlockQueueManager    blockQueueManager;
    private UIManager            uiManager;
    private DisasterStatsManager statsManager;
    private ProtectionManager    protectionManager;
    private DisasterEventManager eventManager;
    private DisasterManager      disasterManager;
    private ShelterManager       shelterManager;
    private DisasterShopManager  shopManager;
    private DisasterScheduler    scheduler;

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only if none is there yet, so the
        // managers built below read either the user's edits or the defaults.
        saveDefaultConfig();

        // The block queue and UI come first: the disasters and managers below call them.
        blockQueueManager = new BlockQueueManager(this);
        uiManager         = new UIManager(this);
        statsManager      = new DisasterStatsManager(this);
        protectionManager = new ProtectionManager(this);
        eventManager      = new DisasterEventManager(this);
        disasterManager   = new DisasterManager(this);
        shelterManager    = new ShelterManager(this);
        shopManager       = new DisasterShopManager(this);
        scheduler         = new DisasterScheduler(this);

        // getCommand looks the name up among the commands declared in plugin.yml.
        getCommand("dmsp").setExecutor(new DisasterCommand(this));
        scheduler.start();
        getLogger().info("DMSP enabled.");
    }

    @Override
    public void onDisable() {
        // Every field is null-checked because, if onEnable threw partway, the managers after that
        // point were never assigned. The scheduler and any running disaster stop before the
        // managers shut down.
        if (scheduler != null) scheduler.stop();
        if (disasterManager != null && disasterManager.isDisasterActive()) disasterManager.stopCurrentDisaster();

        if (shopManager != null)       shopManager.shutdown();
        if (shelterManager != null)    shelterManager.shutdown();
        if (disasterManager != null)   disasterManager.shutdown();
        if (eventManager != null)      eventManager.shutdown();
        if (protectionManager != null) protectionManager.shutdown();
        if (blockQueueManager != null) blockQueueManager.shutdown();
        // Stats are saved last, after the disaster above has been stopped and every manager shut
        // down, so whatever was recorded during teardown reaches the file.
        if (statsManager != null)      statsManager.save();
        getLogger().info("DMSP disabled.");
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    public BlockQueueManager    getBlockQueueManager() { return blockQueueManager; }
    /**
     * All fields are assigned only in onEnable, so these getters return null before it has run.
     */
    public UIManager            getUIManager()         { return uiManager; }
    public DisasterStatsManager getStatsManager()      { return statsManager; }
    public ProtectionManager    getProtectionManager() { return protectionManager; }
    public DisasterEventManager getEventManager()      { return eventManager; }
    public DisasterManager      getDisasterManager()   { return disasterManager; }
    public DisasterScheduler    getScheduler()         { return scheduler; }
    public DisasterShopManager  getShopManager()       { return shopManager; }
}
