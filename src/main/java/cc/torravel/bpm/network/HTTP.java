/*
 * Fetches a URL's body as UTF-8 text, or saves it to a file by way of a .part file that then
 * replaces the target.
 */
package cc.torravel.bpm.network;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class HTTP {
    public static String get(String url) throws IOException {
        return IOUtils.toString(new URL(url), StandardCharsets.UTF_8);
    }

    /**
     * 下载到 dir/filename; 先写入临时文件再替换, 已加载的旧版本仍可读取原文件
     */
    public static void download(String url, String filename, String dir) throws IOException {
        // If the copy throws, the move is never reached, so any file already at dir/filename is
        // left as it was.
        File part = new File(dir, filename + ".part");
        FileUtils.copyURLToFile(new URL(url), part);
        Files.move(part.toPath(), new File(dir, filename).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
