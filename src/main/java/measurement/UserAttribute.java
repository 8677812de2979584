/*
 * Pairs a property name with a value of any type. The processor stores the value as text.
 */
package measurement;

/**
 * A user property. A null value clears it.
 */
public final class UserAttribute {
    public final String name;
    private final Object value;

    public UserAttribute(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public Object value() {
        return this.value;
    }
}
