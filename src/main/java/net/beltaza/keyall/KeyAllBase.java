/*
 * Loads settings.yml before calling the subclass's start(), so config() is ready inside it. If
 * start() throws, the failure is logged with the settings path and the plugin disables itself.
 * onEnable and onDisable are final, so subclasses hook in only through start() and stop().
 */
package net.beltaza.keyall;

import net.beltaza.keyall.lib.SKModule;
import net.beltaza.keyall.lib.config.ConfigFile;
import net.beltaza.keyall.lib.platform.Startup;

/**
 * Base for the KeyAll plugin: loads {@code settings.yml}, then calls {@link #start()}, and disables
 * the plugin if that fails.
 */
public abstract class KeyAllBase extends SKModule {

    private ConfigFile config;

    @Override
    public final void onEnable() {
        config = new ConfigFile(this, "settings.yml")
                .load(true, "rewards.keys", "rewards.display-names", "rewards.bonus.permissions",
                        "rewards.bonus.flat-permissions", "rewards.random.crates", "milestones.list");

        try {
            start();
            Startup.report(this);
        } catch (Exception e) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            e.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected abstract void start() throws Exception;

    protected void stop() { }

    protected ConfigFile config() {
        return config;
    }
}
