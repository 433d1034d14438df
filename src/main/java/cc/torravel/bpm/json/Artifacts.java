/*
 * Holds plugin metadata strings plus an insertion-ordered string map, and saves the object's
 * toString() text to a file as UTF-8.
 */
package cc.torravel.bpm.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.commons.io.IOUtils;

public class Artifacts extends Json {
	public String plugin;
	public String author;
	public String info;
	public String website;
	public String newest;
	public LinkedHashMap<String, String> list = new LinkedHashMap<>();
	
	public void save(File f) throws IOException {
		// Opening without append truncates any existing file; try-with-resources closes the stream
		// even when the write throws.
		try (FileOutputStream out = new FileOutputStream(f)) {
			IOUtils.write(toString(), out, "utf8");
		}
	}
}
