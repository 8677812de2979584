/*
 * Consent types whose lower-case names are the keys of the stored grants in MeasurementPrefs.
 */
package measurement;

public enum ConsentType {
    ANALYTICS_STORAGE
}
