/*
 * Holds one lecture entry; the stored name gains ".zip" and serves as file name.
 */
package app.dravetra.offline;

public class MainListObject {

    String name;
    String description;
    String url;

    public MainListObject(String name, String description, String url) {
        this.name = name+".zip";
        this.description = description;
        this.url = url;
    }
}
