/*
 * Runs McnCorrectif.main against a throwaway tree under ROOT and checks the files it leaves in the
 * current conf folder. Each test starts from an empty tree, places a connector-client.params file
 * in the current or old conf folder, calls main with no arguments, then reads back the params,
 * model and properties files. The expectations cover dropping unknown keys, falling back to the
 * old install, mapping params into properties, and sorted key order.
 */
package org.veltelio.mcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class McnCorrectifTest {

	private static File ROOT = new File("C:/velteLio");
	private static File CONF = new File(ROOT, "mycarenet/conf");
	private static File OLD_CONF = new File(ROOT, "mycarenet.1.6.2-vaseuse-old/conf");


	/**
	 * Deleting ROOT also clears OLD_CONF, so a test sees an old install only if it creates one;
	 * CONF is then recreated empty.
	 */
	@Before
	public void cleanTree() {
		delete(ROOT);
		CONF.mkdirs();
	}


	@Test
	public void cleansParamsInstallsModelAndGeneratesSortedProperties() throws IOException {
		// Nine keys, with FOO the only one expected to be dropped, leaving eight; PHNIHII is never
		// supplied, so its property is expected to keep the bracketed placeholder.
		writeParams(CONF, "UNIHII=3\nFOO=bar\nSMIK=s\nNIHIIP=1\nKPASS=k\nUINSS=2\nKFILE=f\nPNIHII=4\nPHSSIN=5\n");

		McnCorrectif.main(new String[0]);

		Properties params = load(new File(CONF, "connector-client.params"));
		assertEquals(8, params.size());
		assertFalse(params.containsKey("FOO"));
		assertEquals("3", params.getProperty("UNIHII"));

		Properties properties = load(new File(CONF, "connector-client.properties"));
		assertEquals("1", properties.getProperty("mcn.nihiip"));
		assertEquals("k", properties.getProperty("mcn.kpass"));
		assertEquals("[PHNIHII]", properties.getProperty("mcn.phnihii"));
		assertEquals("production", properties.getProperty("mcn.environment"));

		assertSortedKeys(new File(CONF, "connector-client.params"));
		assertSortedKeys(new File(CONF, "connector-client.model"));
		assertSortedKeys(new File(CONF, "connector-client.properties"));
	}


	@Test
	public void takesParamsFromOldInstallWhenCurrentAreMissing() throws IOException {
		// Only OLD_CONF gets params; CONF exists but is empty, so params, model and properties
		// must all be produced there.
		writeParams(OLD_CONF, "NIHIIP=1\nFOO=bar\n");

		McnCorrectif.main(new String[0]);

		Properties params = load(new File(CONF, "connector-client.params"));
		assertEquals(1, params.size());
		assertEquals("1", params.getProperty("NIHIIP"));
		assertTrue(new File(CONF, "connector-client.model").isFile());
		assertEquals("1", load(new File(CONF, "connector-client.properties")).getProperty("mcn.nihiip"));
	}


	@Test
	public void writesNoPropertiesWithNoParamsAnywhere() {
		// An old conf folder with no params file, so neither location supplies any params.
		OLD_CONF.mkdirs();

		McnCorrectif.main(new String[0]);

		assertFalse(new File(CONF, "connector-client.properties").exists());
	}


	private static void writeParams(File conf, String content) throws IOException {
		conf.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(conf, "connector-client.params"));
		// ISO-8859-1 matches the encoding Properties.load uses for byte streams, so the read-back
		// sees the same text.
		out.write(content.getBytes("ISO-8859-1"));
		out.close();
	}


	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		properties.load(in);
		in.close();
		return properties;
	}


	private static void assertSortedKeys(File file) throws IOException {
		List<String> keys = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath())) {
			// Every line not starting with # must contain '=', since indexOf would return -1 and
			// substring would throw.
			if (!line.startsWith("#")) keys.add(line.substring(0, line.indexOf('=')));
		}
		List<String> sorted = new ArrayList<String>(keys);
		Collections.sort(sorted);
		assertEquals(sorted, keys);
	}


	private static void delete(File file) {
		// listFiles returns null for a plain file or missing path, which ends the recursion before
		// the file itself is deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}


}
