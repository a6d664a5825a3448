/*
 * Holds named state savers and collects the names of restorer classes to rebuild later. register
 * refuses once saveAllowed is false, creates the recreator on first use, and adds a class only if
 * it declares a no-argument constructor.
 */
package app.state;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;

import app.util.text.TextUtil;

@SuppressLint("RestrictedApi")
public final class StateRegistry {

	public SafeIterableMap<String, StateRegistry.StateSaver> providers = new SafeIterableMap<>();
	public boolean saveAllowed = true;
	public Bundle restoredState;
	public boolean restored;
	public Recreator.SavedStateProvider recreator;

	public interface StateSaver {
		Bundle saveState();
	}

	public void register(Class<? extends StateRegistry.StateRestorer> klass) {
		if (!this.saveAllowed) {
			throw new IllegalStateException("Can not perform this action after onSaveInstanceState");
		} else {
			if (this.recreator == null) {
				this.recreator = new Recreator.SavedStateProvider(this);
			}

			try {
				// The call is made only as a check. A missing no-argument constructor raises
				// NoSuchMethodException, which is rethrown below as IllegalArgumentException.
				klass.getDeclaredConstructor();
				this.recreator.classes.add(klass.getName());
			} catch (NoSuchMethodException e) {
				throw new IllegalArgumentException(TextUtil.newBuilder("Class").append(klass.getSimpleName()).append(" must have default constructor in order to be automatically recreated").toString(), e);
			}
		}
	}

	public interface StateRestorer {
		void restore(StateOwner owner);
	}
}
