/*
 * Concurrent configuration store whose entries hold String values, with getValue narrowed to
 * String and a way to copy the string entries into a caller's map.
 */
package com.alibaba.motu.crashreporter;

import java.util.Map;

public class StringConfigStore extends ConfigStore<StringConfigStore.StringConfigEntry> {

	public static class StringConfigEntry extends ConfigEntry {
		public StringConfigEntry(String name, String value) {
			super(name, value);
		}
		
		StringConfigEntry(String name, String value, boolean locked) {
			super(name, value, locked);
		}
	}
	
	public StringConfigStore() {
		super(true);
	}
	
	public void copyStringsTo(Map<String, String> out){
		for (String key : entries.keySet()) {
			StringConfigEntry entry = entries.get(key);
			
			// Entries whose value is not a String are skipped rather than copied.
			if(entry.value instanceof String) {
				out.put(key, (String) entry.value);
			}
		}
	}
	
	@Override
	public String getValue(String key) {
		return (String) super.getValue(key);
	}
	
}
