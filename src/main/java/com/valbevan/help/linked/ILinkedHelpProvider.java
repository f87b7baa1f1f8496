package com.valbevan.help.linked;

import com.valbevan.help.IHelpProvider;

import java.net.URL;
import java.util.Locale;

/**
 * URL lookup added to help providers; the locale-free form goes through the provider's default
 * locale.
 */
public interface ILinkedHelpProvider extends IHelpProvider
{
    /**
     * Returns a URL instance, associated with the specified key, for the
     * default locale.
     * 
     * @param aKey
     *            the key into the key to URL tranlation table.
     * @see LinkedHelpCatalog#getURL(String)
     * 
     * @return a URL associated with the key in the particular configuration
     *         file, or <code>null</code> if no URL instance could be constructed, or
     *         no information is available.
     */
    public URL getURL ( final String aKey );
    
    /**
     * Returns a URL instance, associated with the specified key and
     * locale.
     * 
     * @param aKey
     *            the key specifying the entry to return.
     * @see com.valbevan.help.IHelpProvider#getDisplayText(String,Locale)
     * 
     * @return the URL instance associated with the key, <code>null</code> if there
     *         is none.
     */
    public URL getURL ( final String aKey, final Locale aLocale );
}
