package app.state;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The recreator of a StateRegistry: the names of the classes to recreate when its owner is restored.
 */
public final class Recreator {

	/**
	 * Created with the registry, among whose providers it saves the recorded class names.
	 */
	public static final class a_2 implements StateRegistry.StateSaver {

		public final Set<String> a = new HashSet<>();

		public a_2(StateRegistry registry) {
			registry.providers.putIfAbsent(Recreator.class.getName(), this);
		}

		@Override
		public Bundle saveState() {
			Bundle state = new Bundle();
			state.putStringArrayList("classes_to_restore", new ArrayList<>(a));
			return state;
		}
	}
}
