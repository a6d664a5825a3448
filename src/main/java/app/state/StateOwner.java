package app.state;

import a.j.g;

/**
 * Implemented by objects that expose a StateRegistry.
 */
public interface StateOwner extends g {

	StateRegistry getRegistry();
}
