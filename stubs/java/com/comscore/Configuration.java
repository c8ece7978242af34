// Stand-in for the Comscore analytics library: no Comscore back end is reachable here.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

/**
 * The publishers the library reports to.
 */
public class Configuration {

	final List<PublisherConfiguration> clientes = new ArrayList<PublisherConfiguration>();

	Configuration() {
	}

	public void addClient(PublisherConfiguration cliente) {
		clientes.add(cliente);
	}
}
