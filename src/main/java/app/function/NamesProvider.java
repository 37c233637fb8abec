package app.function;

import loader.ArrayLoader;

/** The tag editor's name for the picker's ArrayLoader: supplies the library's names. */
public interface NamesProvider extends ArrayLoader {
}
