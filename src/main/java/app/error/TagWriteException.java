package app.error;

/** The native writer or the copy back through the document handle failed. */
public class TagWriteException extends Exception {
}
