// Stand-in for the Comscore analytics library: no Comscore back end is reachable here.
package com.comscore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The labels of one event.
 */
public class EventInfo {

	final Map<String, String> etiquetas = new LinkedHashMap<String, String>();

	public void setLabel(String nombre, String valor) {
		etiquetas.put(nombre, valor);
	}
}
