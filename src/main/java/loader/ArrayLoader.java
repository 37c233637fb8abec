package loader;

/**
 * Supplies the values that a picker lists; run() is called off the main thread and returns a
 * String[]. The picker's data source (SearchBinder) and the tag editor's NamesProvider are this type.
 */
public interface ArrayLoader {
	/**
	 * The result is typed Object; callers cast it to String[].
	 */
	Object run();
}
