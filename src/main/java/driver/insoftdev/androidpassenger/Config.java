/*
 * Holds mutable static flags for production, local-testing and generic modes, plus a company
 * identifier string.
 */
package driver.insoftdev.androidpassenger;

public class Config {

    static public Boolean CSProduction = true;
    static public Boolean CSLocalTesting = false;   //Localhost

    static public Boolean CSGeneric = false;
    static public String CSHCompanyID = "2017suberkent";
}
