package viewmodel;

import s7.l_2;

/**
 * Pairs a view model class with the initializer the factory calls for it.
 */
public final class InitializerEntry {
	private final Class clazz;
	private final l_2 initializer;

	public InitializerEntry(Class clazz, l_2 initializer) {
		this.clazz = clazz;
		this.initializer = initializer;
	}

	public final Class getClazz() {
		return clazz;
	}

	public final l_2 getInitializer() {
		return initializer;
	}
}
