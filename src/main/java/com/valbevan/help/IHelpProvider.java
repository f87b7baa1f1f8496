package com.valbevan.help;

import com.valbevan.help.ex.HelpConfigurationException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implementations must provide a publicly-visible default (no-arg) constructor.
 */
public interface IHelpProvider {

	/**
	 * Configure this provider (load catalogs and so on).
	 *
	 * @param providerConfiguration
	 * 		the configuration.
	 * @throws HelpConfigurationException
	 * 		if there are any problems configuring this provider.
	 */
	void configure(Map<String, Object> providerConfiguration) throws HelpConfigurationException;

	/**
	 * Returns a list of the catalogs currently in use by this provider.
	 *
	 * @return an unmodifiable list of catalogs being used by this provider. May be zero-length, never {@code null}.
	 */
	List<IHelpCatalog> getCatalogs();

	/**
	 * Returns the name of this provider.
	 *
	 * @return the name of this provider. Never null.
	 */
	String getName();

	/**
	 * Returns a list of supported locales. The first value in the list (if any) will be the default locale for this provider if none is
	 * specifically set.
	 *
	 * @return a list of supported locales. Possibly zero-length, never {@code null}.
	 */
	List<Locale> getSupportedLocales();

	/**
	 * Returns the display text for the specified key.
	 * <p>
	 * This functions like the <code>getString(String)</code> method on <code>java.util.ResourceBundle</code>.
	 *
	 * @param key
	 * 		the key used to specify the help topic for which display text is required.
	 * @return the display text corresponding to the specified key or null if no such mapping can be produced.
	 * @throws IllegalArgumentException
	 * 		if the key is invalid.
	 */
	String getDisplayText(String key) throws IllegalArgumentException;

	/**
	 * Returns the display text for the specified key.
	 * <p>
	 * This functions like the <code>getString(String)</code> method on <code>java.util.ResourceBundle</code>.
	 *
	 * @param key
	 * 		the key used to specify the help topic for which display text is required.
	 * @param locale
	 * 		the locale for which the text is required.
	 * @return the display text corresponding to the specified key or null if no such mapping can be produced.
	 * @throws IllegalArgumentException
	 * 		if the key is invalid.
	 */
	String getDisplayText(String key, Locale locale) throws IllegalArgumentException;

	/**
	 * Allows a user to set the default locale for this provider.
	 *
	 * @param locale
	 * 		the locale to use by default.
	 */
	void setDefaultLocale(Locale locale);
}
