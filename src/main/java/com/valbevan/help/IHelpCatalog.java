package com.valbevan.help;

import java.net.URL;

/**
 * Interface for catalogs which enable mapping of textual topic keys to URLs / topic paths on which various topic
 * visualizations can be found.
 */
public interface IHelpCatalog {

	/**
	 * Returns the name of this catalog.
	 *
	 * @return the name of this catalog.
	 */
	String getName();

	/**
	 * Returns the location of this catalog.
	 *
	 * @return the location of this catalog, a URL.
	 */
	URL getLocation();
}
