/*
 * Reads an ini file into ordered maps at construction, lets callers change values with set, and
 * writes every section back with save. Insertion order is kept for sections and for keys.
 * Comments, blank lines and unparsed lines are not kept, so save drops them.
 */
package com.britelix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ini 文件的读写: [section] 下的 key=value.
 */
public class IniUtils {

	private String mPath;
	private Map<String, Map<String, String>> mSections = new LinkedHashMap<>();

	public IniUtils(String path) {
		mPath = path;
		File file = new File(path);
		if (!file.isFile()) {
			return;
		}
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			// Keys before the first header go into section "", which save writes as "[]".
			String section = "";
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else if (line.contains("=") && !line.startsWith(";") && !line.startsWith("#")) {
					// Splits at the first '=', so a value may contain '='. For example "url=a=b"
					// gives key "url" and value "a=b".
					int pos = line.indexOf('=');
					set(section, line.substring(0, pos).trim(), line.substring(pos + 1).trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void set(String section, String key, String value) {
		Map<String, String> keys = mSections.get(section);
		if (keys == null) {
			keys = new LinkedHashMap<>();
			mSections.put(section, keys);
		}
		// null is stored as "", and a repeated key overwrites the earlier value.
		keys.put(key, value == null ? "" : value);
	}

	public void set(String section, String key, int value) {
		set(section, key, String.valueOf(value));
	}

	public boolean save() {
		File file = new File(mPath);
		file.getParentFile().mkdirs();
		// Replaces the whole file with the current in-memory content.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, Map<String, String>> section : mSections.entrySet()) {
				writer.write("[" + section.getKey() + "]\n");
				for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
					writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
