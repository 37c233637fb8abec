/*
 * CreationExtras with a writable backing map: it starts as a copy of another extras' entries,
 * putExtra adds or replaces a key, and get reads the same map.
 */
package viewmodel;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class MutableExtras
	extends CreationExtras {
	public MutableExtras() {
		this(null, 1, null);
	}

	public final void putExtra(CreationExtras.Key key, Object object) {
		this.getMap$lifecycle_viewmodel_release().put(key, object);
	}

	@Override
	public Object get(CreationExtras.Key key) {
		return this.getMap$lifecycle_viewmodel_release().get(key);
	}

	public MutableExtras(CreationExtras initialExtras) {
		super();
		this.getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
	}

	// bit 0 of mask set means initialExtras was left out and the empty extras are used
	public MutableExtras(CreationExtras initialExtras, int mask, DefaultConstructorMarker marker) {
		// The no-argument constructor passes mask 1, so it starts from the empty extras and holds
		// no entries.
		this((mask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
	}
}
