package com.alvotro;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One object or event as the server describes it: its attributes by name, in the order the
 * server sent them (readers depend on that order).
 */
public class Entity {
	public Map<String, String> attrs = new LinkedHashMap<String, String>();
}
