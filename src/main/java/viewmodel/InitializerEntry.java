/*
 * Pairs a class with a function that builds an instance from creation extras; the factory picks
 * entries by comparing the class.
 */
package viewmodel;

import kotlin.jvm.functions.Function1;

public final class InitializerEntry {
	private final Class clazz;
	private final Function1 initializer;

	public InitializerEntry(Class clazz, Function1 initializer) {
		this.clazz = clazz;
		this.initializer = initializer;
	}

	public final Class getClazz() {
		return clazz;
	}

	public final Function1 getInitializer() {
		return initializer;
	}
}
