/*
 * Manages plugins on a Nukkit server against a remote market reached over HTTP. It registers the
 * bpm console command and decodes search results and artifact metadata from JSON with Gson. It
 * downloads chosen jar versions into the plugins directory and unloads running plugins. On enable
 * it stores itself in a static field so the command can reach it, then checks every loaded plugin
 * for a newer version on a background thread. Unloading reads private fields of the plugin
 * manager, command map and Java plugin loader by reflection, then strips the plugin's listeners,
 * commands, cached classes and class loader.
 */
package cc.torravel.bpm;

import cc.torravel.bpm.json.Artifacts;
import cc.torravel.bpm.network.HTTP;

import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.PluginCommand;
import cn.nukkit.command.SimpleCommandMap;
import cn.nukkit.event.Event;
import cn.nukkit.plugin.JavaPluginLoader;
import cn.nukkit.plugin.Plugin;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginManager;
import cn.nukkit.plugin.RegisteredListener;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;

public class BPM extends PluginBase {
    /**
     * Set in onEnable; getInstance returns null until this plugin has been enabled.
     */
    private static BPM bpm;

    public static final String DIR = "plugins";
    /**
     * Base URL of the market, overridable with the bpm.server system property; request paths are
     * appended directly, so the value must end with a slash.
     */
    public static final String SERVER = System.getProperty("bpm.server", "http://plugin-market.example:86/");

    @Override
    public void onEnable() {
        bpm = this;
        super.onEnable();
        this.getServer().getCommandMap().register("bpm",new BPMCommand());
        // Copies the plugin map so the background thread walks a snapshot rather than the live
        // manager map, which install and delete change.
        Map<String, Plugin> plugins = new LinkedHashMap<>(this.getServer().getPluginManager().getPlugins());
        // Each check blocks on a network call, one per plugin, so they run off the server thread;
        // a failed lookup gives null and that plugin is skipped.
        new Thread(()->{
            for(Map.Entry<String, Plugin> entry : plugins.entrySet()){
                String check = check(entry.getKey());
                // Versions are compared as exact strings, so any difference is reported, not only
                // a higher number.
                if(check != null && !check.equals(entry.getValue().getDescription().getVersion())){
                    this.getLogger().warning("§a" + entry.getKey() + "§f 插件发现新版本: §e" + check);
                }
            }
        }).start();
    }

    public static BPM getInstance(){
        return bpm;
    }

    /**
     * Matches by lowercasing both names; the loop does not stop at a match, so if two keys differ
     * only in case the last one iterated wins, and null is returned when none match.
     */
    public Plugin getPlugin(String name){
        Map<String, Plugin> plugins = Server.getInstance().getPluginManager().getPlugins();
        Plugin plugin = null;
        for(Map.Entry<String, Plugin> entry : plugins.entrySet()){
            if(entry.getKey().toLowerCase().equals(name.toLowerCase())){
                plugin = entry.getValue();
            }
        }
        return plugin;
    }

    /**
     * Returns the decoded reply as a map, or null after printing the stack trace when the request
     * or JSON parsing fails; the word is URL-encoded as UTF-8.
     */
    public HashMap<String,String> search(String word){
        try {
            return new Gson().fromJson(HTTP.get(SERVER + "search?word=" + URLEncoder.encode(word, "UTF-8")),HashMap.class);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null means the request or parsing failed; a reply for an unknown plugin still decodes into
     * an Artifacts object.
     */
    public Artifacts info(String plugin){
        try {
            return new Gson().fromJson(HTTP.get(SERVER + "instance?plugin=" + URLEncoder.encode(plugin, "UTF-8")), Artifacts.class);
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public String check(String plugin){
        Artifacts info = info(plugin);
        return info == null ? null : info.newest;
    }

    /**
     * A null info is passed through; the Artifacts overload turns it into a DownloadException.
     */
    public File install(String plugin,String version,String filename) throws DownloadException {
        Artifacts info = info(plugin);
        return install(info, version, filename);
    }
    public File install(String plugin,String version) throws DownloadException {
        Artifacts info = info(plugin);
        if(info == null) throw new DownloadException("检索BPM市场失败.");
        // The default file name uses the market's spelling of the plugin name, not the argument's
        // case.
        return install(info, version, info.plugin+".jar");
    }
    public File install(String plugin) throws DownloadException {
        Artifacts info = info(plugin);
        if(info == null) throw new DownloadException("检索BPM市场失败.");
        return install(info,info.newest,info.plugin+".jar");
    }
    /**
     * The version must be an exact key of the artifacts list; asking for 1.0 when only 1.0.0 is
     * listed fails with a message naming the newest version.
     */
    public File install(Artifacts artifacts,String version,String filename) throws DownloadException {
        if(artifacts == null) throw new DownloadException("检索BPM市场失败.");
        if(artifacts.plugin == null) throw new DownloadException("BPM中未找到此插件.");
        String addr = artifacts.list.get(version);
        if(addr == null) throw new DownloadException("未找到此版本.该插件的最新版为:"+artifacts.newest);
        // IO failures are rewrapped so callers handle only DownloadException; the returned File is
        // built from DIR and the name without checking that it exists.
        try {
            HTTP.download(addr, filename, DIR);
        } catch (IOException e){
            throw new DownloadException(e.getMessage());
        }
        return new File(DIR+"/"+filename);
    }

    /**
     * 卸载并删除插件
     * @param plugin 指定插件
     * @return 是否删除成功
     * @throws ClassNotFoundException 若找不到插件主类
     */
    public boolean delete(Plugin plugin) throws ClassNotFoundException, IOException {
        // The jar is resolved before disabling, since disablePlugin drops the plugin's cached
        // classes and closes its class loader.
        File jar = getJar(plugin);
        disablePlugin(plugin);
        FileUtils.forceDelete(jar);
        // Success is read back from the file system after the delete.
        return !jar.exists();
    }

    /**
     * 关闭指定插件
     * @param plugin 指定插件
     * @return 是否关闭成功
     */
    public boolean disablePlugin(Plugin plugin) {
        if(plugin != null){
            PluginManager pm = this.getServer().getPluginManager();
            SimpleCommandMap commandMap = null;
            Map<String, Command> commands = null;
            Map<Event, SortedSet<RegisteredListener>> listeners = null;
            Map<String, Class<?>> classes = null;
            // A missing listeners field only skips listener cleanup, while a missing command map,
            // known-commands or loader classes field returns false before anything is disabled.
            boolean listener = true;
            try {
                try {
                    Field listenersField = pm.getClass().getDeclaredField("listeners");
                    listenersField.setAccessible(true);
                    listeners = (Map<Event, SortedSet<RegisteredListener>>) listenersField.get(pm);
                }catch (Exception e){
                    listener = false;
                }
                Field commandMapField = pm.getClass().getDeclaredField("commandMap");
                commandMapField.setAccessible(true);
                commandMap = (SimpleCommandMap) commandMapField.get(pm);

                Field knownCommandsField = SimpleCommandMap.class.getDeclaredField("knownCommands");
                knownCommandsField.setAccessible(true);
                commands = (Map<String, Command>) knownCommandsField.get(commandMap);

                Field classesField = JavaPluginLoader.class.getDeclaredField("classes");
                classesField.setAccessible(true);
                classes = (Map<String, Class<?>>) classesField.get(plugin.getPluginLoader());

            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
                return false;
            }
            // Reached only after every required reflective lookup succeeded, so a failed lookup
            // leaves the plugin running.
            pm.disablePlugin(plugin);
            if (listeners != null && listener) {
                // Removal goes through the iterator to avoid ConcurrentModificationException;
                // listeners are matched by identity of their owning plugin.
                for (SortedSet<RegisteredListener> set : listeners.values()) {
                    Iterator<RegisteredListener> it = set.iterator();
                    while (it.hasNext()) {
                        RegisteredListener value = it.next();
                        if (value.getPlugin() == plugin) {
                            it.remove();
                        }
                    }
                }
            }
            if (commandMap != null) {
                Iterator<Map.Entry<String, Command>> it = commands.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Command> entry = it.next();
                    // Only PluginCommand entries carry an owner; every key, alias included, that
                    // maps to one of this plugin's commands is visited and removed.
                    if (entry.getValue() instanceof PluginCommand) {
                        PluginCommand c = (PluginCommand) entry.getValue();
                        if (c.getPlugin() == plugin) {
                            c.unregister(commandMap);
                            it.remove();
                        }
                    }
                }
            }
            // Dropping the name from the manager's live map makes getPlugin treat the plugin as
            // not installed.
            if (pm.getPlugins() != null)
                this.getServer().getPluginManager().getPlugins().remove(plugin.getName());
            // 移除宿主缓存的插件类, 重新安装时加载新的类
            classes.values().removeIf(c -> c.getClassLoader() == plugin.getClass().getClassLoader());
            // The loader is closed only after its classes leave the cache; System.gc then requests
            // a collection so the closed loader can be reclaimed.
            close(plugin);
            System.gc();
            return true;
        }
        return false;
    }

    // 关闭插件的类加载器
    public void close(Plugin plugin) {
        // Requires the plugin to have been loaded by a URLClassLoader; any other loader type
        // throws a ClassCastException that is not caught here.
        ClassLoader cl = plugin.getClass().getClassLoader();
        try {
            ((URLClassLoader) cl).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取指定插件的磁盘文件
     * @param plugin 指定插件
     * @return 文件
     * @throws ClassNotFoundException 若找不到插件主类
     */
    public File getJar(Plugin plugin) throws ClassNotFoundException {
        // The code source of the main class gives the URL of the jar it came from, which FileUtils
        // converts to a File.
        String main = plugin.getDescription().getMain();
        URL file = Class.forName(main).getProtectionDomain().getCodeSource().getLocation();
        return FileUtils.toFile(file);
    }
}
