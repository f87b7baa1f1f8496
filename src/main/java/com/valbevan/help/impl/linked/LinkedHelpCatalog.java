/*
 * Represents one help catalog read as a properties file from a URL. Keys beginning with "@" are
 * directives giving the URL parts, name and locale; other keys hold display text, and each text
 * key "k" pairs with a topic-path key "k.tp". Construction loads the file, parses directives and
 * then keys into a report, and, if no check marked the catalog invalid, builds the base path that
 * getURL and getURLBase join to scheme, host and port. Generated URLs are cached per key in an
 * unsynchronised map.
 */
package com.valbevan.help.impl.linked;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.ex.HelpConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

class LinkedHelpCatalog implements IHelpCatalog {

	public LinkedHelpCatalog(URL location, boolean check, String defaultVersion) throws HelpConfigurationException {
		this.location = location;
		this.defaultVersion = defaultVersion;
		loadCatalog();
		// The flag is inverted: check=true means problems are only recorded in the parse report
		// and the catalog may stay invalid, while check=false throws on the first missing
		// mandatory directive or unmatched key.
		parseCatalog(!check);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public URL getLocation() {
		return location;
	}

	/**
	 * Returns the raw property with no filtering, so directive and ".tp" keys are also returned;
	 * an absent key gives null.
	 */
	String getDisplayText(String key) {
		return backingProperties.getProperty(key);
	}

	/**
	 * Gets the complete URL for the specified key. Generated URLs
	 * are cached per key; access is not synchronized.
	 *
	 * @param key the key referencing the URL we wish to see.
	 * @return the corresponding URL or {@code null} if no such key exists
	 * in this catalog.
	 */
	URL getURL(String key) {
		// containsKey is used instead of a null test so that null results, for keys with no topic
		// path, are cached too and not rebuilt on every call.
		if(!urlCache.containsKey(key)) {
			urlCache.put(key, genUrl(key));
		}

		return urlCache.get(key);
	}


	/**
	 * Gets the locale of this catalog.
	 *
	 * @return the locale of this catalog (may be {@code null})
	 */
	Locale getLocale() {
		return locale;
	}

	/**
	 * Gets the parse report generated since this catalog was constructed.
	 *
	 * @return the generated report as a vector of strings.
	 */
	Vector<String> getParseReport() {
		return parseReport;
	}


	private Properties backingProperties = new Properties();
	private boolean useLocale;
	/**
	 * Cleared by a missing mandatory directive or by a text key lacking its ".tp" entry; a ".tp"
	 * key lacking its text key is reported but leaves this true.
	 */
	private boolean valid = true;
	private Vector<String> parseReport = new Vector<String>();
	private static final String TP_SUFFIX = ".tp";
	private URL location;
	private InputStream in;
	private String scheme;
	private String host;
	private String product;
	private String version;
	private String defaultVersion;
	private String area;
	private String name;
	private int port;
	private Locale locale;
	private String localeString;
	private Map<String, URL> urlCache = new HashMap<String, URL>();
	/**
	 * Replaced only when parsing leaves the catalog valid; otherwise URLs are built on this
	 * placeholder path.
	 */
	private String path = "CatalogNotValid";


	private URL genUrl(String key) { // Unsynchronized. Cannot be called from multiple threads for same catalog.


		// For key "intro" the lookup is "intro.tp"; with no such entry, or no "@scheme" in a checked
		// catalog, the result is null.
		String tp = backingProperties.getProperty(key + TP_SUFFIX);
		if(tp == null || scheme == null) {
			return null;
		}

		try {
			// Drop the port when it is the default for http or https.
			int effectivePort = port;
			if(scheme.equalsIgnoreCase("http") && port == 80)
			{
				effectivePort = -1;
			} else if (scheme.equalsIgnoreCase("https") && port == 443)
			{
				effectivePort = -1;
			}

			// path always ends in "/", so the topic path is appended directly: product "p",
			// version "2", area "docs" and topic path "intro.html" give "/p/2/docs/intro.html".
			return new URL(scheme, host, effectivePort, path + tp); // We can incur an overhead here the first time we access a key, but subsequent gets are cheaper.
		} catch (MalformedURLException e1) {
			// A malformed URL is only printed; null is returned, and getURL caches that null for
			// the key.
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the catalog from the backing location and closes the stream.
	 *
	 * @throws HelpConfigurationException if any communication problems
	 * occur attempting to load the catalog.
	 */
	private void loadCatalog() throws HelpConfigurationException {
		try
		{


			// The finally block closes the stream even when load throws; an IOException from
			// opening, reading or closing becomes a HelpConfigurationException.
			InputStream is = null;
			try {

				is = location.openStream();
				backingProperties.load(is);

			} finally {
				if(is != null) {
					is.close();
				}
			}


		}catch(IOException ioe) {
			throw new HelpConfigurationException("Couldn't open an input stream from URL " + location, ioe);
		}
	}

	/**
	 * Parses the previously-loaded catalog. It either returns, or throws an exception if it could encounter an unrecoverable error.
	 *
	 * @throws HelpConfigurationException if it encounters an unrecoverable error.
	 */
	private void parseCatalog(boolean failFast) throws HelpConfigurationException {

		// Directives are read first so the fields used to build the path are set, and the path is
		// built only after key checks have had the chance to clear valid.
		parseDirectives(failFast);
		parseKeys(failFast);
		if(valid)
		{
			// With "@uselocale" set to "yes" and "@locale" set to en_US, the example above becomes
			// "/p/2/docs/en_US/".
			path = "/" + product + "/" + version + "/" + area
					+ (useLocale ? "/" + localeString : "") +  "/";
		}
 	}

	/**
	 * Checks that every text key has a topic path and every topic path
	 * has a text key, adding the findings to the parse report.
	 *
	 * @param failFast whether to throw on the first problem found
	 * @throws HelpConfigurationException if failFast is set and a problem is found
	 */
	private void parseKeys(boolean failFast) throws HelpConfigurationException {
		List<String> parse = new ArrayList<String>();
		Enumeration<Object> keys = backingProperties.keys();
		while(keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			if(key.startsWith("@")) // Skip directives
			{
				continue;
			}

			if(key.endsWith(TP_SUFFIX)) // Ensure there's a corresponding source
			{
				// The text key is taken up to the first ".tp" occurrence, so "x.tp" checks for "x"
				// and "x.tp.tp" also checks for "x".
				String textKeyString = key.substring(0, key.indexOf(TP_SUFFIX));
				if(!backingProperties.containsKey(textKeyString))
				{
					String err = "Topic Path Key: " + key + " has no corresponding Text Key (" + textKeyString + ").";
					parse.add(err);
					if(failFast)
					{
						throw new HelpConfigurationException(err);
					}
				}
			} else {
				// Check all topic paths for 1:1 (one-to-one) relationship
				String value = backingProperties.getProperty(key + TP_SUFFIX);
				if(value == null)
				{
					valid = false;
					String err = "Text Key: " + key + " has no corresponding topic path (" + key + TP_SUFFIX + ").";
					parse.add(err);
					if(failFast)
					{
						throw new HelpConfigurationException(err);
					}
				}
			}
		}

		// Adds a success line when nothing was found, so the report always holds at least one
		// key-parse entry.
		if(parse.size() == 0)
		{
			parse.add("Key parse: no problems detected.");
		}

		parseReport.addAll(parse);
	}


	/**
	 * Ensures that directive keys follow the rules.
	 *
	 * @param failFast whether to throw on a missing mandatory directive
	 * @throws HelpConfigurationException if failFast is set and a mandatory directive is missing
	 */
	private void parseDirectives(boolean failFast) throws HelpConfigurationException {
		List<String> parse = new ArrayList<String>();

		// Mandatory directives pass a null default ("@version" the provider's version, if set), so a
		// missing one marks the catalog invalid and, when failing fast, throws.
		scheme = getValue("@scheme", true, parse, failFast, null);
		host = getValue("@host", true, parse, failFast, null);
		product = getValue("@product", true, parse, failFast, null);
		version = getValue("@version", true, parse, failFast, defaultVersion);
		area = getValue("@area", true, parse, failFast, null);
		name = getValue("@name", true, parse, failFast, null);

		// Only "true" or "yes", in any case, turn on the locale path segment; any other value,
		// including the default "no", leaves it off.
		String useLocaleString = getValue("@uselocale", false, parse, failFast, "no");
		useLocale = useLocaleString.equalsIgnoreCase("true") || useLocaleString.equalsIgnoreCase("yes");

		localeString = getValue("@locale", false, parse, failFast, "en_US");
		String[] splits = localeString.split("_");
		// The locale is language[_country]: "en_US" gives new Locale("en", "US"), "de" gives
		// new Locale("de", ""), and parts after a second underscore are ignored.
		locale = new Locale(splits[0], splits.length > 1 ? splits[1] : "");

		// The port defaults to the scheme's own: 443 for https, 80 otherwise.
		String portString = getValue("@port", false, parse, failFast, "https".equalsIgnoreCase(scheme) ? "443" : "80");

	    // A non-numeric "@port" throws NumberFormatException, which is not wrapped in
	    // HelpConfigurationException.
	    port = Integer.parseInt(portString);

		// Directive findings enter the report before the key findings that parseKeys appends
		// afterwards.
		parseReport.addAll(parse);
	}

	/**
	 * Joins each string followed by a newline, so an empty list gives an empty string.
	 */
	private String convertToString(List<String> list) {
		StringBuffer conversion = new StringBuffer();
		for (String string : list) {
			conversion.append(string).append("\n");
		}
		return conversion.toString();
	}

	/**
	 * Looks up a directive and records one report line for it; defaults are returned as given,
	 * catalog values are trimmed, and a missing mandatory value returns null (clearing valid)
	 * unless failFast throws first.
	 */
	private String getValue(String key, boolean mandatory, List<String> parseReport, boolean failFast, String def) throws HelpConfigurationException {
		String value = backingProperties.getProperty(key);
		if(value == null)
		{
			if(def != null)
			{
				// Use the default value, since we have one.
				parseReport.add("Directive Key: " + key + ", Mandatory: " + mandatory + ", " + (def == null ? "" : "Default: " + def) + ", Value (from default): " + def);
				return def;
			}
			valid = false;
			parseReport.add("* ERROR:  Directive Key: " + key + ", Mandatory: " + mandatory + ", " + (def == null ? "" : "Default: " + def) + ", Value: ERROR (mandatory and no default)");
			if(failFast)
			{
				throw new HelpConfigurationException("Directive Key " + key + " is mandatory with no default, but was not specified in the catalog.");
			}
			return null;
		} else {
			parseReport.add("Directive Key: " + key + ", Mandatory: " + mandatory + ", " + (def == null ? "" : "Default: " + def) + ", Value (from catalog): " + value);
			return value.trim();
		}
	}

	/**
	 * Gets all of the keys for this catalog. A
	 * "key" is any key value pair that passes the tests:
	 *
	 * 1) Does not start with an '@'. This means it isn't a directive.
	 * 2) Does not end in '.tp'. This means it isn't a topic path.
	 *
	 * @return a list of the keys for this catalog, which may be zero-length
	 * but should never be {@code null}.
	 */
	public List<String> getAllKeys() {
		// Keeps only text keys, in the Properties table's own iteration order, which is not the
		// order of the file.
		List<String> allKeys = new ArrayList<String>();
		Iterator<Object> i = backingProperties.keySet().iterator();
		while(i.hasNext())
		{
			String key = (String)i.next();
			if(key.startsWith("@") || key.endsWith(TP_SUFFIX))
			{
				continue;
			} else {
				allKeys.add(key);
			}
		}
		return allKeys;
	}

	public String getPath() {
		return path;
	}

	public URL getURLBase() {

		// A checked catalog may lack "@scheme"; no URL can be built without one.
		if(scheme == null) {
			return null;
		}
		try {
			// Drop the port when it is the default for http or https.
			int effectivePort = port;
			if(scheme.equalsIgnoreCase("http") && port == 80)
			{
				effectivePort = -1;
			} else if (scheme.equalsIgnoreCase("https") && port == 443)
			{
				effectivePort = -1;
			}

			return new URL(scheme, host, effectivePort, path);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		return null;


	}


}
