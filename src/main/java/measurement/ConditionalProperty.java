/*
 * Wraps the UserAttribute whose name and value MeasurementProcessor stores in
 * conditional_properties.
 */
package measurement;

/**
 * A user property that is set under a condition. A null attribute value clears it.
 */
public final class ConditionalProperty {
    public final UserAttribute attribute;

    public ConditionalProperty(UserAttribute attribute) {
        this.attribute = attribute;
    }
}
