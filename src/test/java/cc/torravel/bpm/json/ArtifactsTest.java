/*
 * Checks that Artifacts.save overwrites an existing, longer file with JSON that Gson reads back
 * into equal fields and an equal version list, in the same order.
 */
package cc.torravel.bpm.json;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

public class ArtifactsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void saveReplacesTheFileWithJsonThatReadsBack() throws IOException {
		Artifacts artifacts = new Artifacts();
		artifacts.plugin = "SamplePlug";
		artifacts.author = "作者";
		artifacts.info = "一个插件";
		artifacts.website = "http://sample.test";
		artifacts.newest = "10.0";
		// Versions go in out of numeric order (2.0, 10.0, 1.0); the last assert compares entry
		// lists, so the order read back must match this one.
		artifacts.list.put("2.0", "http://sample.test/2.0");
		artifacts.list.put("10.0", "http://sample.test/10.0");
		artifacts.list.put("1.0", "http://sample.test/1.0");
		File file = folder.newFile();
		// 4096 zero bytes make the file longer than the JSON, so leftover bytes would break
		// parsing unless save replaces the whole content.
		Files.write(file.toPath(), new byte[4096]);
		artifacts.save(file);

		Artifacts read = new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Artifacts.class);
		assertEquals("SamplePlug", read.plugin);
		assertEquals("作者", read.author);
		assertEquals("一个插件", read.info);
		assertEquals("http://sample.test", read.website);
		assertEquals("10.0", read.newest);
		assertEquals(new ArrayList<>(artifacts.list.entrySet()), new ArrayList<>(read.list.entrySet()));
	}
}
