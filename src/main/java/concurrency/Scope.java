/*
 * Exposes whether a scope is active and the NodeList of its settings.
 */
package concurrency;

import kotlinx.coroutines.NodeList;

public interface Scope {
    boolean isActive();

    NodeList getSettings();
}
