/*
 * Exercises LinkedHelpProvider through HelpProviderFactoryImpl, using properties catalogs written
 * into a temp dir. A catalog holds '@' directive lines and text keys, each paired with a ".tp"
 * topic path key. The tests cover text and URL lookup per locale, the ways a catalog location may
 * be given, the "version" setting as a fallback for @version, and how URLs are formed from the
 * directives. They also check that directive and key problems throw unless "check" is set. With
 * "check" set, the problems land in the catalog's parse report and the path becomes
 * "CatalogNotValid" when the URL prefix cannot be built. load() turns the file value and
 * name/value pairs into the config map.
 */
package com.valbevan.help.impl.linked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.impl.HelpProviderFactoryImpl;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkedHelpProviderTest {

	private static final String DIRECTIVES = "@name=Test\n@scheme=http\n@host=help.test\n@product=p\n@area=a\n";
	private static final String KEYS = "intro=Introduction\nintro.tp=intro.html\n";
	private static final String CATALOG = DIRECTIVES + "@version=1\n" + KEYS;

	@TempDir
	Path dir;

	@Test
	void answersTextAndUrlsPerLocale() throws Exception {
		// Has no @locale, yet the supported locales are expected to include Locale.US, so such a
		// catalog is taken as en_US.
		Path us = write("us.properties", DIRECTIVES + KEYS);
		Path de = write("de.properties", DIRECTIVES + "@locale=de_DE\nintro=Einleitung\nintro.tp=einleitung.html\n");
		// Version 3 fills the missing @version of both catalogs, as the /3/ in their URLs shows.
		LinkedHelpProvider provider = load(List.of(us.toString(), de.toString()), "version", "3");

		assertEquals(Set.of(Locale.US, Locale.GERMANY), new HashSet<>(provider.getSupportedLocales()));
		assertEquals("Introduction", provider.getDisplayText("intro"));
		assertEquals("http://help.test/p/3/a/intro.html", provider.getURL("intro").toString());
		assertEquals("Einleitung", provider.getDisplayText("intro", Locale.GERMANY));
		assertEquals("http://help.test/p/3/a/einleitung.html", provider.getURL("intro", Locale.GERMANY).toString());
		// After this, lookups without a locale go to the German catalog.
		provider.setDefaultLocale(Locale.GERMANY);
		assertEquals("Einleitung", provider.getDisplayText("intro"));
	}

	@Test
	void loadsCatalogFromPathUrlStringUrlAndClassPath() throws Exception {
		Path file = write("help.properties", CATALOG);
		URL url = file.toUri().toURL();
		assertEquals("Introduction", load(file.toString()).getDisplayText("intro"));
		assertEquals("Introduction", load(url.toString()).getDisplayText("intro"));
		assertEquals("Introduction", load(url).getDisplayText("intro"));
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// A bare name is resolved as a resource of the thread's context class loader, here pointed
		// at the temp dir. The finally block restores it so other tests are unaffected.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }));
		try {
			assertEquals("Introduction", load("help.properties").getDisplayText("intro"));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	@Test
	void unknownLocaleFallsBackToTheDefaultWhichMustHaveACatalog() throws Exception {
		LinkedHelpProvider provider = load(write("us.properties", CATALOG).toString());
		// FRANCE has no catalog, so text and URL come from the default en_US one.
		assertEquals("Introduction", provider.getDisplayText("intro", Locale.FRANCE));
		assertEquals("http://help.test/p/1/a/intro.html", provider.getURL("intro", Locale.FRANCE).toString());
		provider.setDefaultLocale(Locale.FRANCE);
		// Once the default locale itself has no catalog, there is nothing to fall back to.
		assertThrows(IllegalArgumentException.class, () -> provider.getDisplayText("intro"));
		// ITALY falls back to the default FRANCE, which also has no catalog.
		assertThrows(IllegalArgumentException.class, () -> provider.getURL("intro", Locale.ITALY));
	}

	@Test
	void versionSettingIsTheDefaultOfTheCatalogsOwnVersion() throws Exception {
		String without = write("without.properties", DIRECTIVES + KEYS).toString();
		assertEquals("http://help.test/p/7/a/intro.html", load(without, "version", "7").getURL("intro").toString());
		String with = write("with.properties", CATALOG).toString();
		// The catalog's own @version=1 wins over the setting of 7.
		assertEquals("http://help.test/p/1/a/intro.html", load(with, "version", "7").getURL("intro").toString());
		assertThrows(HelpConfigurationException.class, () -> load(without));
		// With check set, loading succeeds despite the missing @version, and the error is recorded
		// in the parse report.
		LinkedHelpCatalog checked = catalog(load(without, "check", "true"));
		assertTrue(checked.getParseReport().toString().contains("* ERROR:  Directive Key: @version"));
		assertEquals("CatalogNotValid", checked.getPath());
	}

	@Test
	void keyProblemsFailFastUnlessChecked() throws Exception {
		// orphan has text but no .tp key, and lost.tp has a path but no text key.
		String noTopic = write("notopic.properties", CATALOG + "orphan=Orphan\n").toString();
		String noText = write("notext.properties", CATALOG + "lost.tp=lost.html\n").toString();
		assertThrows(HelpConfigurationException.class, () -> load(noTopic));
		assertThrows(HelpConfigurationException.class, () -> load(noText));

		LinkedHelpCatalog missingTopic = catalog(load(noTopic, "check", "true"));
		assertTrue(missingTopic.getParseReport().toString().contains("Text Key: orphan has no corresponding topic path"));
		assertEquals("CatalogNotValid", missingTopic.getPath());
		LinkedHelpCatalog missingText = catalog(load(noText, "check", "true"));
		assertTrue(missingText.getParseReport().toString().contains("Topic Path Key: lost.tp has no corresponding Text Key"));
		// A topic path without text still leaves a valid prefix, /product/version/area/, unlike
		// text without a topic path.
		assertEquals("/p/1/a/", missingText.getPath());
	}

	@Test
	void urlsLeaveOutOnlyTheSchemesDefaultPortAndAddTheLocaleWhenAsked() throws Exception {
		// The appended directives override CATALOG's values, as the https scheme shows. Port 443
		// is https's default so it is left out, and uselocale=true inserts the locale, here en_US.
		assertEquals("https://help.test/p/1/a/en_US/intro.html", url("@scheme=https\n@port=443\n@uselocale=true\n"));
		// Port 8080 is kept under http, "YES" also enables the locale segment, and @locale changes
		// it to fr_FR.
		assertEquals("http://help.test:8080/p/1/a/fr_FR/intro.html", url("@port=8080\n@uselocale=YES\n@locale=fr_FR\n"));
		// With no @port the URL has no port, and "no" leaves the locale out.
		assertEquals("https://help.test/p/1/a/intro.html", url("@scheme=https\n@uselocale=no\n"));
	}

	@Test
	void fileThatCannotBeFoundOrIsOfTheWrongTypeIsAConfigurationError() {
		assertThrows(HelpConfigurationException.class, () -> load("no/such/help.properties"));
		assertThrows(HelpConfigurationException.class, () -> load(dir.resolve("none.properties").toUri().toString()));
		// An Integer, or a list holding one, is not an accepted file value.
		assertThrows(HelpConfigurationException.class, () -> load(42));
		assertThrows(HelpConfigurationException.class, () -> load(List.of(42)));
	}

	private String url(String directives) throws Exception {
		// Reuses url.properties each time, overwriting the previous catalog before loading it.
		return catalog(load(write("url.properties", CATALOG + directives).toString())).getURL("intro").toString();
	}

	private Path write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	private static LinkedHelpCatalog catalog(LinkedHelpProvider provider) {
		// Cast to reach getParseReport, getPath and getURL on the first catalog.
		return (LinkedHelpCatalog) provider.getCatalogs().get(0);
	}

	private static LinkedHelpProvider load(Object file, String... settings) throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put("file", file);
		// Settings come as alternating name and value, so an odd count throws here.
		for (int i = 0; i < settings.length; i += 2) {
			config.put(settings[i], settings[i + 1]);
		}
		return (LinkedHelpProvider) new HelpProviderFactoryImpl().getHelpProvider(LinkedHelpProvider.class.getName(), config);
	}
}
