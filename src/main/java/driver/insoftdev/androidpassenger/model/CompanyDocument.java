/*
 * Plain holder for a stored document's name, extension, path and creation time.
 */
package driver.insoftdev.androidpassenger.model;

public class CompanyDocument {
    public String name;
    public String extension;
    public String path;
    public String createdAt;

}
