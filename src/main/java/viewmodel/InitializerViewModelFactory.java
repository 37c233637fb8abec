package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import androidx.lifecycle.viewmodel.CreationExtras;
import kotlin.jvm.internal.Intrinsics;

/**
 * Creates view models by matching the requested class against the registered entries.
 */
public final class InitializerViewModelFactory implements ViewModelProvider.Factory {
	private final InitializerEntry[] initializers;
	public InitializerViewModelFactory(InitializerEntry ... initializers) {
		this.initializers = initializers;
	}

	@Override
	public ViewModel create(Class cls) {
		return ViewModelProvider.Factory.super.create(cls);
	}

	@Override
	public ViewModel create(Class cls, CreationExtras extras) {
		ViewModel viewModel;
		viewModel = null;
		// the last initializer registered for the class wins
		for (InitializerEntry initializerEntry : this.initializers) {
			if (Intrinsics.areEqual(initializerEntry.getClazz(), cls)) {
				Object object = initializerEntry.getInitializer().invoke(extras);
				// A later match that returns no ViewModel resets the result to null.
				viewModel = object instanceof ViewModel ? (ViewModel) object : null;
			}
		}
		if (viewModel != null) {
			return viewModel;
		}
		// Thrown when nothing matches or the last match returned no ViewModel.
		throw new IllegalArgumentException("No initializer set for given class " + cls.getName());
	}
}
