/*
 * Command-line entry point that takes a provider class name followed by name=value arguments,
 * builds a configuration map from them, and loads and configures that provider through
 * HelpProviderFactoryImpl to show whether it can be set up. The constructor runs every step in a
 * fixed order: banner, argument check, parsing, then loading. The resulting provider is not kept;
 * any failure leaves the program as a RuntimeException.
 */
package com.valbevan.help.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to allow the load of externally-specified
 * help provider classes.
 */
public class Util {

	private String args[];
	private String provider;

	public static void main(String args[]) {
		new Util(args);
	}

	/**
	 * Field initialisers run before the constructor body, so this map already exists when
	 * parseConfig fills it.
	 */
	private Map<String,Object> configuration = new HashMap<String,Object>();

	/**
	 * Creates new instance of this Util class. Verifies that relevant
	 * arguments are present, and then attempts to load the provider class.
	 *
	 * @param args Array of CLI arguments, presumably from an actual Java invocation.
	 */
	public Util(String[] args) {
		this.args = args;
		banner();
		// Must come before parseConfig, which reads args[0]; with no arguments usage() ends the
		// JVM before that read happens.
		checkArgs();
		parseConfig();
		System.out.println("Loading provider...");
		load();
		System.out.println("... done.");
	}

	/**
	 * Prints a nice banner to the console and advances a bit of vertical room.
	 */
	public void banner() {
		System.out.println("Intergral Help Manager - Util");
		System.out.println("");
	}

	/**
	 * Checks arguments passed at the command line.
	 *
	 * Might invoke usage() and then exit, if there are requirements
	 *  not met by the application arguments.
	 */
	public void checkArgs() {
		if(args.length == 0) // Must include provider class name.
		{
			usage();
		}
	}

	/**
	 * Prints a nice, helpful usage message to stderr.
	 */
	private void usage() {
		System.err.println("Usage:");
		System.err.println("    " + getClass().getName() + " providerName configuration");
		System.err.println("Where:");
		System.err.println("     providerName:  Java class name of the Help Provider to load.");
		System.err.println("     configuration: name=singleValue, nameWithList=value1,value2,value3");
		// Ends the whole JVM with a non-zero status, so nothing after a usage() call in the caller
		// ever runs.
		System.exit(-1);
	}

	/**
	 * Uses the configuration arguments passed in on the CLI to create
	 * our configuration, for passing into the help provider.
	 */
	public void parseConfig()
	{
		provider = args[0];
		for(int i = 1; i < args.length; i ++ )
		{
			// Only exactly one '=' passes: "a=b=c" splits into three parts and "a=" into one
			// (split drops trailing empty strings), so both reach usage().
			String[] splits = args[i].split("=");
			if (splits.length != 2)
			{
				System.err.println("Configuration args must be name=value pairs.");
				usage();
			}
			String key = splits[0], value = splits[1];
			// A value containing a comma is stored as a List<String>, otherwise as a String; for
			// example "locales=en,fr" maps locales to ["en", "fr"], and "x=a," gives the
			// one-element list ["a"].
			if(value.contains(","))
			{
				String[] configVals = value.split(",");
				List<String> valueList = new ArrayList<String>();
				for (int j = 0; j < configVals.length; j ++ )
				{
					valueList.add(configVals[j]);
				}
				configuration.put(key, valueList);
			} else {
				configuration.put(key, value);
			}
		}
	}

	/**
	 * Loads and configures the help provider specified at the command line.
	 */
	private void load() {
		try {
			new HelpProviderFactoryImpl().getHelpProvider(provider, configuration);
		} catch (Exception e) {
			// Wrapping the checked exceptions lets the constructor avoid declaring them; the
			// original cause stays attached.
			throw new RuntimeException(e);
		}
	}

}
