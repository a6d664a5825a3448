/*
 * Collects, in SavedStateProvider.classes, the class names that StateRegistry.register records; as
 * a HashSet it holds each name once, however often it is added.
 */
package app.state;

import java.util.HashSet;
import java.util.Set;

/**
 * The recreator of a StateRegistry: the names of the classes to recreate when its owner is restored.
 */
public final class Recreator {

	/**
	 * Created by the registry on its first register() call; holds the names that register() records.
	 */
	public static final class SavedStateProvider {

		public final Set<String> classes = new HashSet<>();

		public SavedStateProvider(StateRegistry registry) {
		}
	}
}
