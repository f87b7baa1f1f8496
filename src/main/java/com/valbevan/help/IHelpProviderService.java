/*
 * Declares the lookup that turns a provider's Java class name and configuration map into a
 * ready-to-use help provider.
 */
package com.valbevan.help;

import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.ex.HelpProviderNotFoundException;

import java.util.Map;

public interface IHelpProviderService
{
	public IHelpProvider getHelpProvider (String className, Map<String, Object> config) throws HelpConfigurationException, HelpProviderNotFoundException;
}
