package viewmodel;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.e0_2;
import androidx.lifecycle.f0_2;

import viewmodel.a_2;
import t7.g_2;

/**
 * Creates view models by matching the requested class against the registered entries.
 */
public final class InitializerViewModelFactory implements e0_2.b_2 {
	private final InitializerEntry[] initializers;
	public InitializerViewModelFactory(InitializerEntry ... initializers) {
		this.initializers = initializers;
	}

	@Override
	public d0_2 a(Class cls) {
		return f0_2.a(this, cls);
	}

	@Override
	public d0_2 b(Class cls, a_2 extras) {
		d0_2 viewModel;
		viewModel = null;
		// the last initializer registered for the class wins
		for (InitializerEntry initializerEntry : this.initializers) {
			if (g_2.a(initializerEntry.getClazz(), cls)) {
				Object object = initializerEntry.getInitializer().g(extras);
				// A later match that returns no d0_2 resets the result to null.
				viewModel = object instanceof d0_2 ? (d0_2) object : null;
			}
		}
		if (viewModel != null) {
			return viewModel;
		}
		// Thrown when nothing matches or the last match returned no d0_2.
		throw new IllegalArgumentException("No initializer set for given class " + cls.getName());
	}
}
