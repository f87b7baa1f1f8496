/*
 * Checks that HelpProviderFactoryImpl builds a new, configured provider from a class name and a
 * config map on each call, and how it reports failures. Each reflection failure is expected as a
 * HelpProviderNotFoundException whose cause names the failing step: unknown class, class of the
 * wrong type, no no-arg constructor, abstract class, or throwing constructor. A
 * HelpConfigurationException raised while the provider reads its configuration is expected to
 * reach the caller unwrapped. The three nested LinkedHelpProvider subclasses exist only to trigger
 * those reflection cases.
 */
package com.valbevan.help.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valbevan.help.IHelpProvider;
import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.ex.HelpProviderNotFoundException;
import com.valbevan.help.impl.linked.LinkedHelpProvider;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HelpProviderFactoryImplTest {

	/**
	 * Declares only a one-argument constructor, so the factory's no-arg constructor lookup is
	 * expected to fail with NoSuchMethodException.
	 */
	public static class WithoutNoArgConstructor extends LinkedHelpProvider {
		public WithoutNoArgConstructor(String name) {
		}
	}

	/**
	 * Cannot be instantiated, which reflection reports as InstantiationException.
	 */
	public abstract static class Abstract extends LinkedHelpProvider {
	}

	public static class Throwing extends LinkedHelpProvider {
		public Throwing() {
			// Reflection wraps this in InvocationTargetException, and the test checks it as that
			// exception's own cause.
			throw new IllegalStateException("broken provider");
		}
	}

	/**
	 * Shared by all tests; the first test shows it hands out a new instance per call rather than
	 * caching one per class name.
	 */
	private final HelpProviderFactoryImpl factory = new HelpProviderFactoryImpl();

	@Test
	void givesANewConfiguredProviderOnEachCall(@TempDir Path dir) throws Exception {
		Path catalog = Files.writeString(dir.resolve("help.properties"),
				"@name=Test\n@scheme=http\n@host=help.test\n@product=p\n@version=1\n@area=a\nintro=Introduction\nintro.tp=intro.html\n");
		Map<String, Object> config = Map.of("file", catalog.toString());
		IHelpProvider first = factory.getHelpProvider(LinkedHelpProvider.class.getName(), config);
		IHelpProvider second = factory.getHelpProvider(LinkedHelpProvider.class.getName(), config);
		assertEquals("Introduction", first.getDisplayText("intro"));
		assertEquals("Introduction", second.getDisplayText("intro"));
		// Same class name and same config still give two distinct providers, each loaded from the
		// catalog.
		assertNotSame(first, second);
	}

	@Test
	void classesThatCannotBeProvidersAreNotFound() {
		assertCause(ClassNotFoundException.class, "com.valbevan.help.NoSuchProvider");
		// String loads fine but is not an IHelpProvider, so the failure comes from the cast.
		assertCause(ClassCastException.class, String.class.getName());
		assertCause(NoSuchMethodException.class, WithoutNoArgConstructor.class.getName());
		assertCause(InstantiationException.class, Abstract.class.getName());
		Throwable thrown = assertCause(InvocationTargetException.class, Throwing.class.getName());
		assertInstanceOf(IllegalStateException.class, thrown.getCause());
	}

	@Test
	void configurationErrorPassesThrough() {
		// An empty map has no "file" entry, so the provider itself rejects the configuration.
		assertThrows(HelpConfigurationException.class, () -> factory.getHelpProvider(LinkedHelpProvider.class.getName(), Map.of()));
	}

	/**
	 * Returns the cause so callers can inspect it further. Every class used here fails at or
	 * before construction, so the "unused" file value is never read.
	 */
	private Throwable assertCause(Class<? extends Throwable> cause, String className) {
		HelpProviderNotFoundException e = assertThrows(HelpProviderNotFoundException.class,
				() -> factory.getHelpProvider(className, Map.of("file", "unused")));
		return assertInstanceOf(cause, e.getCause());
	}
}
