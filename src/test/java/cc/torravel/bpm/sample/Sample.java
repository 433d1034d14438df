package cc.torravel.bpm.sample;

import cn.nukkit.plugin.PluginBase;

/**
 * The plug-in that BPMIT packs, with a plugin.yml of each version, into the jars of its market.
 */
public class Sample extends PluginBase {
}
