/*
 * Rebuilds three properties files in a fixed conf folder. First it rewrites the params file in
 * place, keeping only the whitelisted keys. Next it copies the bundled model resource to disk.
 * Last it merges the two into the final properties file, replacing each model value written as
 * [KEY] with the param value for KEY. If any step throws, main retries from an older install
 * folder: params are read from that folder's conf, the model is regenerated, and the merge runs
 * again. Every file is written in key order through SortedProperties.
 */
package org.veltelio.mcn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class McnCorrectif {

	private static String MODEL_NAME = "connector-client.model";
	private static String PARAM_NAME = "connector-client.params";
	private static String PROP_NAME = "connector-client.properties";

	/**
	 * Keys kept when the params file is rewritten; any other key is dropped.
	 */
	private static List<String> OK_PARAMS_KEYS = Arrays.asList("NIHIIP", "UINSS", "UNIHII", "KFILE", "PNIHII", "PHSSIN", "PHNIHII", "SMIK", "KPASS");
	

	public static void main(String[] args) {

		String currentMcnPath = "C:/velteLio/mycarenet/conf/";
		String modelPath = currentMcnPath + MODEL_NAME;
		String paramPath = currentMcnPath + PARAM_NAME;
		String propPath = currentMcnPath + PROP_NAME;
		
		String oldMcnPath = getOldFolderPathIfExist();
		
		
		// A step that throws leaves its flag false, so the fallback redoes only the steps that did
		// not finish.
		boolean paramSuccess = false;
		boolean modelSuccess = false;
		
		try {
		
			// tentative de récupération sur nouveau
			
			paramSuccess = generateParamProperties(paramPath, null);
			modelSuccess = generateModelProperties(modelPath);
			generateNewProperties(propPath, modelPath, paramPath);
					
		} catch (Throwable e) {
			e.printStackTrace();
			
			// tentative de récupération sur ancien
			if (oldMcnPath != null) {
			
				try {
					
					// Params are read from the old folder but written to the current paramPath,
					// which the merge below then reads.
					if (!paramSuccess) generateParamProperties(paramPath, oldMcnPath + PARAM_NAME);
					if (!modelSuccess) generateModelProperties(modelPath);
					generateNewProperties(propPath, modelPath, paramPath);
					
				} catch (Throwable e2) {
					e2.printStackTrace();
				}
				
			}
		}

	}


	private static boolean generateModelProperties(String modelPath) throws Exception {
		// A missing resource gives null, which makes load throw and sends main to its fallback.
		InputStream model = McnCorrectif.class.getResourceAsStream("/" + MODEL_NAME);
		return generateProperties(model, modelPath, null);
	}


	private static boolean generateParamProperties(String paramPath, String oldParamPath) throws Exception {
		InputStream params = oldParamPath != null? new FileInputStream(new File(oldParamPath)) : new FileInputStream(new File(paramPath));
		return generateProperties(params, paramPath, OK_PARAMS_KEYS);
	}


	/**
	 * okKeys null keeps every key. The method returns true or throws; it never returns false.
	 */
	private static boolean generateProperties(InputStream propertiesStream, String path, List<String> okKeys) throws Exception {

		Properties properties = new Properties();
		properties.load(propertiesStream);
		propertiesStream.close();


		SortedProperties newProperties = new SortedProperties();
		
		for (String key : properties.stringPropertyNames()) {

			if (okKeys != null && !okKeys.contains(key)) continue;
			
			String value = properties.getProperty(key);
			newProperties.setProperty(key, value);
		}


		newProperties.store(new FileOutputStream(path), null);
		
		return true;
	}



	/**
	 * Returns the conf path, with a trailing separator so a file name can be appended, of the
	 * first subdirectory whose name has the prefix. It returns null if there is no match or on any
	 * error. The order of listFiles is not specified, so with several matches any one may win.
	 */
	private static String getOldFolderPathIfExist() {
		
		try {
		
			File[] directories = new File ("C:/velteLio").listFiles(File::isDirectory); 
			if (directories != null && directories.length > 0) {
			
				for (File dir : directories) {
					
					if (dir.getName().startsWith("mycarenet.1.6.2-vaseuse")) {
						return dir.getPath() + File.separator + "conf" + File.separator;
					}
					
				}
			
			}
		
		} catch (Throwable e){
			e.printStackTrace();
		}
		
		return null;
	}

	
	
	public static class SortedProperties extends Properties {
		
		
		/**
		 * Overriding both keys and entrySet makes store write in key order whichever of the two it
		 * iterates. Sorting relies on all keys being mutually comparable Strings.
		 */
		public synchronized Enumeration keys() {
			Enumeration keysEnum = super.keys();
			Vector keyList = new Vector();
			while(keysEnum.hasMoreElements()){
				keyList.add(keysEnum.nextElement());
			}
			Collections.sort(keyList);
			return keyList.elements();
		}

		public synchronized Set<Map.Entry<Object, Object>> entrySet() {
			TreeMap<Object, Object> sortedMap = new TreeMap<Object, Object>();
			for (Map.Entry<Object, Object> entry : super.entrySet()) {
				sortedMap.put(entry.getKey(), entry.getValue());
			}
			return sortedMap.entrySet();
		}
	}



	private static void generateNewProperties(String propertiesPath, String modelPath, String paramsPath) throws IOException {
		
		Properties model = new Properties();
		InputStream modelInputStream = new FileInputStream(modelPath);
		model.load(modelInputStream);
		modelInputStream.close();

		Properties params = new Properties();
		InputStream paramsInputStream = new FileInputStream(paramsPath);
		params.load(paramsInputStream);
		paramsInputStream.close();

		
		SortedProperties newProperties = new SortedProperties();
		for (String key : model.stringPropertyNames()) {
			
			String value = model.getProperty(key);

			// test sur crochets
			if (value != null && value.startsWith("[") && value.endsWith("]")) {
				String newValue = getReplaceProperty(params, value);
				newProperties.setProperty(key, newValue);
				
			} else {
				newProperties.setProperty(key, value);
			}
		}

		
		newProperties.store(new FileOutputStream(propertiesPath), null);
		
	}

	
	/**
	 * Linear scan for a param key that, once bracketed, equals modelKey exactly. With no match the
	 * placeholder is returned unchanged, so "[KPASS]" with no KPASS param stays "[KPASS]" in the
	 * output.
	 */
	private static String getReplaceProperty(Properties params, String modelKey) {
		
		for (String key : params.stringPropertyNames()) {
			
			// test sur exact
			String skey = "[" + key + "]";
			if (skey.equals(modelKey)) {
				return params.getProperty(key);
			}
			
		}
		
		return modelKey;
	}


}
