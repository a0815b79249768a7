/*
 * An empty final class that declares no fields or methods; it has only the implicit constructor.
 */
package app.scan.options;

public final class OptionItem {
}
