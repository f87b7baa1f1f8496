package com.valbevan.help.impl.linked;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This help provider provides URL links to resources. Linked help catalogs are currently processed by the provider when its <code>configure</code>
 * method is called, specifying a list of catalogs to load.
 * 
 * @see com.valbevan.help.linked.ILinkedHelpProvider
 * @see com.valbevan.help.impl.linked.LinkedHelpCatalog
 * 
 */
public class LinkedHelpProvider implements
        ILinkedHelpProvider
{
    private String frVersion;
    private static final String name = "URL Linked Help Provider (Intergral GmbH)";

    /**
     * Default constructor.
     */
    public LinkedHelpProvider ()
    {
        super();
    }

    /**
     * Configures the help provider by loading the catalogs named in the configuration.
     * 
     *  <p>
	 * The standard linked help provider uses the following configuration parameters:
	 * <ul>
	 *   <li><code>check</code> - "true" - the loaded linked help catalogs are
	 *   checked and printed. All other values are equivalent to "false".
	 *   This is an optional parameter. If not specified, no check is performed.</li> 
	 *   <li><code>version</code>(optional) - a version value passed on to every loaded catalog.</li>
	 *   <li><code>checklinks</code>(optional) - ignored unless <code>check</code> is "true". if "true" then links are tested on startup. Not rreccomended for production use.</li>
	 *   <li><code>file</code> - a String, a list of Strings or a URL referencing help catalogs. Each String is tried
	 *   as a URL, then as a plain readable file, and only if neither matches, the classpath is searched.</li>
	 * </ul>
	 * </p>
     * 
     * @param aConfiguration a Map of name/value pairs that specify properties of help operations.
     * @throws HelpConfigurationException if the <code>file</code> entry is missing, of an unsupported type, or cannot be located.
     * 
     */
    public void configure ( final Map<String,Object> aConfiguration )
            throws HelpConfigurationException
    {
        // A missing "check" entry and any value other than "true" (in any case) both leave
        // checking off.
        boolean check = false;
        String checkString = (( String ) aConfiguration
                .get( "check" ));
        if ( checkString != null )
        {
            check = checkString.equalsIgnoreCase( "true" );
        }
        
        // Any object is accepted and turned into its string form; when absent, a value set by an
        // earlier configure call stays in place.
        Object version = aConfiguration.get("version");
        if (version != null) {
        	frVersion = String.valueOf(version);
        }
        
        // The value must be a String when the key is present, otherwise the cast throws
        // ClassCastException rather than HelpConfigurationException.
        checkLinks = aConfiguration.containsKey("checklinks") && (( String ) aConfiguration
                .get( "checklinks" )).equalsIgnoreCase( "true" );

        Object fileValue = aConfiguration.get( "file" );
        List<URL> configurationList = new ArrayList<URL>();
        
        if ( fileValue == null )
        {
            throw new HelpConfigurationException(
                    "The passed configuration map did not contain key 'file'." );
        }
        else if ( fileValue instanceof List )
        {
            // The unchecked cast cannot fail here; a non-String element only throws when the loop
            // reads it, which is why the catch surrounds the loop.
            try {
                @SuppressWarnings("unchecked")
				final List<String> files = ( List<String> ) fileValue;
                
                // Entries are resolved in list order and the first one that cannot be located
                // aborts the whole call, so no catalog is loaded from a partly bad list.
                for (String file : files) {
                	configurationList.add(processFilespec(file));
                }
            } catch ( ClassCastException cce ) {
                throw new HelpConfigurationException(
                "The passed configuration contained key 'file', but one of the members of the list was not a String." );
            }
        }
        else if ( fileValue instanceof String )
        {
            configurationList.add(processFilespec(( String ) fileValue));
        }
        else if (fileValue instanceof URL) {
        	// A URL is used as given, without the file or classpath lookup applied to strings.
        	configurationList.add( ( URL ) fileValue );
        }
        else
        {
            throw new HelpConfigurationException(
                    "The passed configuration contained key 'file', but it was not of type List<String> or File" );
        }

        /*
         * At this point we should have a complete URL list, either parsed as urls, or
         * found on the context classloader.
         */
        for (URL uri : configurationList) {
        	// Catalogs are built only after every entry has resolved, so a bad entry leaves
        	// loadedCatalogs unchanged.
        	final LinkedHelpCatalog catalog = new LinkedHelpCatalog ( uri, check, frVersion );
        	// The map is keyed by locale, so a later catalog for the same locale replaces an
        	// earlier one, both within one call and across repeated calls.
        	loadedCatalogs.put( catalog.getLocale(),  catalog );        	
        }
        supportedLocales = null; // Rebuilt from the loaded catalogs on the next getSupportedLocales call.
        
        if (check) {
        	System.out.println("---------------------------------------------------------------------------------");
        	System.out.println("Help Provider:  " + this.getName());
        	// Only runs when "check" is "true"; "checklinks" on its own never prints anything.
        	Iterator<LinkedHelpCatalog> cats = loadedCatalogs.values().iterator();
        	while (cats.hasNext()) {
        		this.dumpCatalog(cats.next(), checkLinks );
        	}
        }
    }

    /**
     * Returns a list of IHelpCatalog objects that have been loaded to support
     * the operation of the help provider.
     * 
     * @see com.valbevan.help.IHelpCatalog
     * @return the list of loaded catalogs.
     */
    public List<IHelpCatalog> getCatalogs ()
    {
        return new ArrayList<IHelpCatalog>( loadedCatalogs.values() );
    }

    /**
     * Returns the name of this help provider.
     * 
     * @return the name of the help provider.
     */
    public String getName ()
    {
        return name;
    }

    /**
     * Returns a list of supported locales as java.util.Locale instances.
     * 
     * @return a list of supported locales as instances of java.util.Locale.
     */
    public List<Locale> getSupportedLocales ()
    {
        // The list is filled on first call and then reused until configure loads catalogs again.
        if ( supportedLocales == null )
        {
            supportedLocales = new ArrayList<Locale>();
            supportedLocales.addAll( loadedCatalogs.keySet() );
        }
        return supportedLocales;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.valbevan.help.IHelpProvider#getDisplayText(java.lang.String)
     */
    /**
     * Returns the simple informational text associated with the specified key.
     * 
     * <p>
     * The current default locale is used.
     * </p>
     * 
     * @param aKey
     *            the key specifying the entry to return.
     * @see com.valbevan.help.IHelpProvider#getDisplayText(java.lang.String)
     * 
     * @return the text associated with the key in the catalog of the default locale.
     * @throws IllegalArgumentException if no catalog is loaded for the default locale.
     */
    public String getDisplayText ( final String aKey )
    {
        return getDisplayText(aKey, defaultLocale);
    }

    /**
     * Returns the simple informational text associated with the specified key
     * and locale. If no catalog is loaded for the locale, the default locale is used.
     * 
     * @param aKey
     *            the key specifying the entry to return.
     * @see com.valbevan.help.IHelpProvider#getDisplayText(java.lang.String, java.util.Locale)
     * 
     * @return the text associated with the key in the catalog of the locale.
     * @throws IllegalArgumentException if no catalog is loaded for the default locale.
     */
    public String getDisplayText ( String aKey, Locale aLocale ) throws IllegalArgumentException{
    	// A null locale finds no catalog and falls through to the default locale.
    	LinkedHelpCatalog lhc = loadedCatalogs.get( aLocale );
    	if ( lhc != null ) {
    		return lhc.getDisplayText(aKey);
    	} else {
    		// Identity comparison ends the fallback: asking for the default locale itself, when it
    		// has no catalog, throws instead of recursing forever.
    		if (aLocale == this.defaultLocale) {
    			throw new IllegalArgumentException("No catalog loaded for " + aLocale);
    		}
    		
    		// An equal but distinct Locale instance with no catalog recurses once more with the
    		// default instance, which then either resolves or throws.
    		return getDisplayText(aKey, defaultLocale); 			
    	}
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.valbevan.help.linked.ILinkedHelpProvider#getURL(java.lang.String)
     */
    /**
     * Returns a java.net.URL instance, associated with the specified key.
     * 
     * <p>
     * 	The current default locale is used.
     * </p>
     * 
     * @param aKey
     *            the key into the key to URL tranlation table.
     * @see LinkedHelpCatalog#getURL(String)
     * 
     * @return the URL the catalog of the default locale associates with the key.
     * @throws IllegalArgumentException if no catalog is loaded for the default locale.
     */
    public URL getURL ( final String aKey )
    {
        return getURL(aKey, defaultLocale);
    }

    /**
     * Returns a java.net.URL instance, associated with the specified key and locale.
     * If no catalog is loaded for the locale, the default locale is used.
     * 
     * @param aKey
     *            the key into the key to URL tranlation table.
     * @see com.valbevan.help.linked.ILinkedHelpProvider#getURL(java.lang.String, java.util.Locale)
     * 
     * @return the URL the catalog of the locale associates with the key.
     * @throws IllegalArgumentException if no catalog is loaded for the default locale.
     */
    public URL getURL ( String aKey, Locale aLocale )
    		throws IllegalArgumentException {

    	// Same lookup and fallback rules as getDisplayText(String, Locale).
    	LinkedHelpCatalog lhc = loadedCatalogs.get( aLocale );
    	if (lhc != null) {
    		return lhc.getURL(aKey);
    	} else {
    		// Compared by identity, so only the default instance itself stops the recursion.
    		if (aLocale == this.defaultLocale)
    			throw new IllegalArgumentException("No catalog loaded for " + aLocale);
    		return getURL(aKey, this.defaultLocale);
    	}    	
    }
    
    /**
     * Sets the locale the help provider will return information for by default.
     * This is the locale used for queries to getURL() and getDisplayText()
     * that specify no locale or a locale without a loaded catalog.
     * @param aLocale the default locale to use.
     */
    public void setDefaultLocale ( final Locale aLocale ) {
    	defaultLocale = aLocale;
    }
    
    // The default locale to use for locale-specific operations
    private Locale defaultLocale = Locale.US;
    
    // Loaded catalogs.
    private Map<Locale, LinkedHelpCatalog> loadedCatalogs = new HashMap<Locale, LinkedHelpCatalog>();
    
    // List of locales currently supported by the providder. Passed back to callers via getSupportedLocales().
    private List<Locale> supportedLocales;
    
    private boolean checkLinks = false;
  
    /**
     * Processes the supplied file specifier and tries to construct a URL for it.
     * 
     * @param aFilespec the filespec to parse.
     * @return a URL.
     * @throws HelpConfigurationException if a URL cannot be constructed.
     */
    private URL processFilespec (final String aFilespec) throws HelpConfigurationException {
    	// Order matters: a string that parses as a URL is never checked as a file, even if a file
    	// of that name exists.
    	URL url = tryAsUrl( aFilespec );
        if ( url == null ) {
        	File file = new File(aFilespec);
            // A file that exists but cannot be read goes on to the classpath search rather than
            // failing here.
            if ( file.exists() && file.canRead() ) {
            	try {
					return file.toURL();
				} catch (MalformedURLException e) {
					throw new HelpConfigurationException("File specifier '" + aFilespec + "' was located as a plain file, but could not be converted to a URL .", e);					
				}
            } else {
				// Go hunting for it on the CL as a fallback; a non-jar resource is preferred over one inside a jar.
            	URL resourceUrl = null, jarUrl = null;
            	 try {
            		 // The search goes through the thread's context class loader, so results
            		 // depend on which thread calls configure.
            		 Enumeration<URL> e = Thread.currentThread().getContextClassLoader().getResources( aFilespec );
    				 while (e.hasMoreElements()) {
    					 URL u = e.nextElement();
    					 // The first non-jar resource wins and ends the search; of the jar
    					 // resources, the last one seen is kept for use when no non-jar resource
    					 // turns up.
    					 if ( !u.getProtocol().equalsIgnoreCase("jar")) {
    						 resourceUrl = u;
    						 break;
    					 } else {
    						 jarUrl = u;
    					 }
    				 }
            	 } catch (IOException ioex) {
            		 // Do nothing.
            	 }
            	 
            	 // A resource inside a jar is used only when no non-jar resource was found.
            	 if (resourceUrl == null) {
            		 resourceUrl = jarUrl;
            	 }
            	 
            	 // An IOException during the search ends up here as well, reported as not
            	 // locatable.
            	 if (resourceUrl == null) {
            		 throw new HelpConfigurationException("File specifier '" + aFilespec + "' was not a parseable URL, nor was it a plain readable file, nor was it locatable in the thread context classpath.");            		 
            	 } else {
            		 return resourceUrl;
            	 }
             }
        } else {
        	return url;
        }
    }
    
    
    /**
     * Tries to parse the supplied filespec as a URL.
     * 
     * @param aFilespec the filespec to parse.
     * @return a URL instance if the filespec could be parsed, or <code>null</code> if it could not.
     */
    private URL tryAsUrl (final String aFilespec) {
       try {
               // Any string with a protocol the URL class knows, such as "file:" or "http:", is
               // accepted even if nothing exists at that location.
               return new URL ( aFilespec );
       } catch (MalformedURLException e) {
                   return null;
       }
    }

    // Prints the catalog's details and all its keys to standard output, optionally with the status of each link.
    private void dumpCatalog ( final LinkedHelpCatalog aCatalog, boolean aCheckLinks ) {
    	System.out.println("---------------------------------------------------------------------------------");    	
    	System.out.println("Catalog:        " + aCatalog.getName());
    	System.out.println("Location:       " + aCatalog.getLocation());
    	System.out.println("Locale:         " + aCatalog.getLocale());
    	System.out.println("URL Base:       " + aCatalog.getURLBase());
    	
    	// The first report line gets the label and later lines are indented to line up beneath it.
    	if ( aCatalog.getParseReport().size() > 0 ) {
	    	System.out.println("Parse report:   " + aCatalog.getParseReport().get(0));
	    	for (int i = 1; i < aCatalog.getParseReport().size(); i++) {
	    		System.out.println("                " + aCatalog.getParseReport().get(i));
	    	}
    	} else {
    		System.out.println("Parse report:   None");
    	}
    	
    	System.out.println("\nKey/URL Dump\n");
    	
    	List<String> allKeys = aCatalog.getAllKeys();
    	for (int i = 0; i < allKeys.size(); i++) {
    		System.out.println("  Key:           " + allKeys.get(i));
    		System.out.println("    Text:        " + aCatalog.getDisplayText(allKeys.get(i)));
    		System.out.println("    URL:         " + aCatalog.getURL(allKeys.get(i)));
    		if ( aCheckLinks ) {
    			// Each key's URL is fetched once more for the status check.
    			System.out.println("    Link Status: " + getLinkStatus( aCatalog.getURL(allKeys.get(i))));
    		}
    	}
    	
    	System.out.println("\n");    	
    }

    // Connects to the URL and describes the result; 200, 301 and 302 responses count as OK.
    private String getLinkStatus (final URL aURL ) {
		try {
			URLConnection con = aURL.openConnection();
			con.setAllowUserInteraction(false);
			con.setUseCaches(false);
			// The result is the exception class and message rather than a thrown error, so one bad
			// link never stops the dump.
			con.connect();
			
			if ( con instanceof HttpURLConnection ) {
				HttpURLConnection hcon = ( HttpURLConnection ) con;
				// Redirects are not followed to their target; a 301 or 302 counts as OK on its
				// own.
				if (( hcon.getResponseCode() == HttpURLConnection.HTTP_OK ) || (hcon.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) || (hcon.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)) {
					return "OK: " + hcon.getResponseCode() + " = " + hcon.getResponseMessage();
				} else {
					return "* ERROR: " + hcon.getResponseCode() + " = " + hcon.getResponseMessage();
				}
			} else {
				// Any connection type other than HTTP, for example file or jar URLs, is reported
				// as an error even if the resource exists.
				return "* ERROR: Only HTTP and HTTPS schemes are supported.";
			}			
		} catch (Throwable t) {
			return "* ERROR: Exception during check: " + t.getClass().getName() + " - " + t.getMessage();
		}
    }
}
