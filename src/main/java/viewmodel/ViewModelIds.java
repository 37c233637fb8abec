/*
 * Holds one public, mutable static resource id.
 */
package viewmodel;

public abstract class ViewModelIds {
	public static int resourceId = 2131297009;
}
