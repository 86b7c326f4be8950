/*
 * Stand-in for the ABR key manager SDK, written for PriveMex.
 * Records the calling software's details.
 */
package au.gov.abr.akm.credential.store;

public class ABRProperties {

    static String organisation;
    static String product;
    static String version;
    static String date;

    public static void setSoftwareInfo(String organisation, String product, String version, String date) {
        ABRProperties.organisation = organisation;
        ABRProperties.product = product;
        ABRProperties.version = version;
        ABRProperties.date = date;
    }
}
