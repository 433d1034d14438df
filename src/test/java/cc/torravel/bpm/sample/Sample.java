package cc.torravel.bpm.sample;

import cn.nukkit.plugin.PluginBase;

/**
 * The plug-in that BPMIT packs, with a plugin.yml of each version, into the jars of its market.
 */
public class Sample extends PluginBase {
    /**
     * A fresh class starts false. Reusing the old class would keep it true.
     */
    private static boolean enabled;

    @Override
    public void onEnable() {
        getLogger().info(enabled ? "enabled again from an old class" : "enabled from a new class");
        enabled = true;
    }
}
