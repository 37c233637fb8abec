package viewmodel;

import viewmodel.a_2;

import t7.e_2;

public final class MutableExtras
	extends a_2 {
	public MutableExtras() {
		// Mask 1 selects the empty extras in place of the null argument.
		this(null, 1, null);
	}

	public final void putExtra(a_2.b_2 key, Object object) {
		this.a().put(key, object);
	}

	public MutableExtras(a_2 initialExtras) {
		super();
		// initialExtras must not be null; its entries become the starting contents.
		this.a().putAll(initialExtras.a());
	}

	// bit 0 of mask set means initialExtras was left out and the empty extras are used
	public MutableExtras(a_2 initialExtras, int mask, e_2 marker) {
		this((mask & 1) != 0 ? a_2.a_3.b : initialExtras);
	}
}
