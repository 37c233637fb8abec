/*
 * Scope backed by the NodeList given at construction; it returns that list as its settings and
 * reports false from isActive.
 */
package concurrency;

import kotlinx.coroutines.NodeList;

public final class ScopeImpl implements Scope {

    private final NodeList settings;

    public ScopeImpl(NodeList settings) {
        this.settings = settings;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public NodeList getSettings() {
        return settings;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
