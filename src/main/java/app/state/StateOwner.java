/*
 * A lifecycle owner that also hands out its state registry.
 */
package app.state;

import androidx.lifecycle.LifecycleOwner;

public interface StateOwner extends LifecycleOwner {

	StateRegistry getRegistry();
}
