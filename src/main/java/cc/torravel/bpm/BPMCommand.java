/*
 * Parses the console-only bpm command and dispatches on its first argument to search, info, check,
 * install or delete, each backed by a BPM method reached through BPM.getInstance. Each branch
 * prints market data or a usage line to the sender. A missing plugin argument surfaces as an index
 * exception, which is turned into that usage text. Install downloads the jar, unloads any running
 * copy, then loads and enables the new file.
 */
package cc.torravel.bpm;

import cc.torravel.bpm.json.Artifacts;

import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class BPMCommand extends Command {
    /**
     * Registered under the name bpm from BPM.onEnable.
     */
    public BPMCommand() {
        super("bpm", "BPM包管理器");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Players are refused, so only non-player senders such as the console can manage plugins.
        if(sender.isPlayer()) {
            sender.sendMessage("只能在控制台执行此命令。");
            return false;
        }
        if(args.length == 0) {
            tips(sender);
            return false;
        }
        BPM bpm = BPM.getInstance();
        // A missing search word becomes the empty string, and the server's reply to it is listed
        // as is.
        if(args[0].equals("-s") || args[0].equals("search")) {
            String word;
            try {
                word = args[1];
            } catch (Exception e) {
                word = "";
            }
            HashMap<String, String> map = bpm.search(word);
            if(map == null) {
                sender.sendMessage("§c检索BPM市场失败.");
                return false;
            }
            sender.sendMessage(map.size()+" 个搜索结果:");
            for(Map.Entry<String,String> entry : map.entrySet()) {
                // Highlights the first case-insensitive match: key WorldEdit with word edit gives
                // index 5 and sub Edit, so it prints World§cEdit§f; Pattern.quote keeps regex
                // characters in the word literal.
                String p = entry.getKey().toLowerCase();
                String w = word.toLowerCase();
                int i = p.indexOf(w);
                String sub = entry.getKey().substring(i, i + w.length());
                sender.sendMessage("[ "+entry.getKey().replaceFirst("(?i)"+Pattern.quote(w),"§c"+sub+"§f")+" ] §a"+entry.getValue());
            }
        }
        // Each branch tests args[0] on its own, but the keywords are distinct, so only one branch
        // matches.
        if(args[0].equals("info")) {
            try {
                // A missing argument throws here and is caught below as the usage message; a reply
                // code of 404 means the market does not know the plugin.
                Artifacts info = bpm.info(args[1]);
                if(info == null){
                    sender.sendMessage("§c检索BPM市场失败.");
                    return false;
                }
                if(info.code == 404){
                    sender.sendMessage("未找到此插件: "+args[1]);
                    return true;
                }
                sender.sendMessage("名称: "+info.plugin);
                sender.sendMessage("简介: "+info.info);
                sender.sendMessage("作者: "+info.author);
                sender.sendMessage("最新: "+info.newest);
                sender.sendMessage("链接: "+info.website);
                sender.sendMessage("可用版本: ");
                for(Map.Entry<String,String> entry : info.list.entrySet()) {
                    sender.sendMessage("§a"+entry.getKey());
                }
            } catch (Exception e) {
                sender.sendMessage("bpm info <plugin> 查看插件信息");
            }
        }
        if(args[0].equals("-c") || args[0].equals("check")) {
            try {
                sender.sendMessage("正在检索BPM市场...");
                // check returns null both when the market is unreachable and when the plugin is
                // unknown, so both print the not-found message.
                String newest = bpm.check(args[1]);
                if(newest == null){
                    sender.sendMessage("§cBPM中未找到此插件.");
                    return false;
                }
                sender.sendMessage(args[1]+" : §e"+newest);
                Plugin plugin = bpm.getPlugin(args[1]);
                if(plugin == null){
                    sender.sendMessage("此插件未安装，可以使用以下命令进行安装:");
                    sender.sendMessage("bpm -i "+args[1]);
                }else {
                    // Exact string comparison, as in the startup check.
                    if(plugin.getDescription().getVersion().equals(newest)){
                        sender.sendMessage("§a你已安装此插件的最新版本.");
                    }else {
                        sender.sendMessage("§c发现新版本,可以使用以下命令更新:");
                        sender.sendMessage("bpm -i "+args[1]);
                    }
                }
            } catch (Exception e) {
                sender.sendMessage("bpm -c[check] <plugin> 检查插件是否有更新");
            }
        }
        if(args[0].equals("-i") || args[0].equals("install")) {
            String ver;
            // The version is optional; without it the newest version is installed.
            try {
                ver = args[2];
            }catch (Exception e){
                ver = null;
            }
            sender.sendMessage("正在检索BPM市场...");
            try {
                File file;
                if (ver == null) {
                    file = bpm.install(args[1]);
                } else {
                    file = bpm.install(args[1], ver);
                }
                // Any running copy is unloaded before the new jar loads; disablePlugin returns
                // false on null, so a first install goes straight to loading.
                if(file.exists()){
                    sender.sendMessage("§a安装完成！ "+file.getName());
                    bpm.disablePlugin(bpm.getPlugin(args[1]));
                    Plugin plugin = Server.getInstance().getPluginManager().loadPlugin(file);
                    Server.getInstance().getPluginManager().enablePlugin(plugin);
                }else {
                    sender.sendMessage("§c安装失败!");
                }
            } catch (DownloadException e) {
                sender.sendMessage("§c"+e.getMessage());
            } catch (IndexOutOfBoundsException e){
                sender.sendMessage("bpm -i[install] <plugin> <version> 安装插件");
                sender.sendMessage("<version> 为空时默认安装最新版本.");
            }
        }
        if(args[0].equals("-d") || args[0].equals("delete")) {
            try {
                Plugin plugin = bpm.getPlugin(args[1]);
                if(plugin == null)
                    sender.sendMessage("§c插件不存在!");
                else {
                    // delete resolves the jar, unloads the plugin and removes the file; an
                    // IOException from the file step prints a manual-removal hint.
                    if(bpm.delete(plugin)){
                        sender.sendMessage(plugin.getName()+"插件已卸载.");
                    }else {
                        sender.sendMessage("§c"+plugin.getName()+"插件删除失败!");
                    }
                }
            }catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                sender.sendMessage("bpm -d[delete] <plugin> 卸载并删除插件");
            } catch (IOException e) {
                sender.sendMessage("§c插件删除失败！请尝试手动删除文件.");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(!args[0].equals("-u") && args[0].equals("update")) {
        }
        // Every branch that did not return early ends here with false, as do unknown subcommands,
        // which print nothing.
        return false;
    }

    /**
     * Shown when the command is given no arguments.
     */
    private void tips(CommandSender sender) {
        sender.sendMessage("bpm 命令帮助");
        sender.sendMessage("bpm -i[install] <plugin> <version> 安装/更新插件");
        sender.sendMessage("bpm -c[check] <plugin> 检查插件是否有更新");
        sender.sendMessage("bpm -s[search] <word> 搜索插件");
        sender.sendMessage("bpm -d[delete] <plugin> 卸载并删除插件");
        sender.sendMessage("bpm info <plugin> 查看插件信息");
        sender.sendMessage("插件名称可不区分大小写.");
    }
}
