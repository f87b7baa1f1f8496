/*
 * Builds a help provider from a fully-qualified class name by reflection: the class is loaded, its
 * public no-arg constructor is invoked, and the new instance's configure method receives the
 * caller's map before the provider is returned. Every failure while loading or constructing the
 * class is rethrown as HelpProviderNotFoundException with the cause attached, while
 * HelpConfigurationException from configure passes through unchanged. Each call creates and
 * configures a fresh instance; nothing is cached between calls.
 */
package com.valbevan.help.impl;

import com.valbevan.help.IHelpProvider;
import com.valbevan.help.IHelpProviderService;
import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.ex.HelpProviderNotFoundException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * A factory for IHelpProvider services, which performs
 * a lookup on the concrete IHelpProvider instance headed
 * up by the Java class name provided.
 */
public final class HelpProviderFactoryImpl implements IHelpProviderService {

	private static HelpProviderFactoryImpl singleton;

	public IHelpProvider getHelpProvider(String requiredProvider, Map<String, Object> providerConfiguration)
			throws HelpConfigurationException, HelpProviderNotFoundException {
			// Delegates without caching, so two calls with the same class name yield two separate,
			// separately configured instances.
			return getHelpProviderInternal(requiredProvider, providerConfiguration);
	}

	/**
	 * Does the work of returning a help provider, given the
	 * provider identifier.
	 *
	 * @param requiredProviderClass
	 *            The provider Java class name for which to obtain a
	 *            help provider.
	 *
	 * @return a usable, configured help provider. Never {@code null}.
	 *
	 * @throws HelpConfigurationException
	 *             if something is wrong with the provider configuration.
	 * @throws HelpProviderNotFoundException
	 *             if we couldn't find the requested provider.
	 */
	private IHelpProvider getHelpProviderInternal(String requiredProviderClass, Map<String, Object> providerConfiguration) throws HelpConfigurationException,
			HelpProviderNotFoundException {
		// Construction must finish before configure runs; if configure throws, the new instance is
		// dropped and the exception reaches the caller.
		IHelpProvider provider = generateProviderObject(requiredProviderClass);
		provider.configure(providerConfiguration);

		return provider;
	}

	/**
	 * Generates the provider object in the calling thread.
	 *
	 * @param requiredProviderClass
	 *            the provider Java class name for which to generate a provider
	 *            object.
	 *
	 * @return a non-null IHelpProvider implementation for use.
	 *
	 * @throws HelpProviderNotFoundException
	 *             if the provider could not be found (or is invalid).
	 */
	private IHelpProvider generateProviderObject(
			String requiredProviderClass) throws HelpProviderNotFoundException {
		Class<? extends IHelpProvider> clazz = null;
		// First, do we have the provider class in the classpath?
		try {
			// Class.forName loads through the caller's class loader and initialises the class, so
			// the provider's static initialisers run here, before any constructor.
			clazz = Class.forName(requiredProviderClass).asSubclass(IHelpProvider.class);
		}
		catch(ClassNotFoundException cnfe)
		{
			throw new HelpProviderNotFoundException("Couldn't find required provider class: " + requiredProviderClass, cnfe);
		}
		catch (ClassCastException cce)
		{
			throw new HelpProviderNotFoundException("Provider class '" + requiredProviderClass
					+ "' was found, but could not be cast to Class " + IHelpProvider.class.getName(), cce);
		}
		// If we made it here, we have a valid provider class. Now we need to produce an instance of it.
		Constructor<? extends IHelpProvider> constructor = null;
		try {
			// A null parameter-type array is treated as an empty one, so only a public constructor
			// with no parameters matches; a non-public no-arg constructor raises
			// NoSuchMethodException.
			constructor = clazz.getConstructor((Class[]) null);
		}
		catch(SecurityException se)
		{
			// A SecurityException is reported as "not found" too, so callers handle every
			// reflection failure through one exception type.
			throw new HelpProviderNotFoundException("The security manager forbade us from obtaining reflection information on '" + requiredProviderClass + "'.", se);
		} catch (NoSuchMethodException nsme) {
			throw new HelpProviderNotFoundException("Provider '"
					+ requiredProviderClass
					+ "' was found, but did not have a publicly accessible default (no-arg) constructor.", nsme);
		}
		try {
			// A null argument array counts as an empty argument list, which matches the no-arg
			// constructor found above.
			// If this returns, we've successfully executed the no-arg constructor on the class loaded at top of this method, and we now have a valid
			// provider.
			return constructor.newInstance((Object[])null); // Never {@code null} if we get this far.
		} catch (IllegalArgumentException e) {
			throw new HelpProviderNotFoundException("Provider '"
					+ requiredProviderClass
					+ "' provided a no-arg constructor, but this could not be executed.", e);
		} catch (InstantiationException e) {
			// newInstance raises InstantiationException when the loaded class is abstract or an
			// interface.
			throw new HelpProviderNotFoundException("Provider '"
					+ requiredProviderClass
					+ "' is abstract and may not be instantiated.", e);
		} catch (IllegalAccessException e) {
			throw new HelpProviderNotFoundException("Provider '"
					+ requiredProviderClass
					+ "' provided a no-arg constructor, but this could not be accessed.", e);
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps whatever the provider's constructor itself threw;
			// the underlying error is that exception's cause.
			throw new HelpProviderNotFoundException("Provider '"
					+ requiredProviderClass
					+ "' threw an exception while being constructed.", e);
		}
	}

}
