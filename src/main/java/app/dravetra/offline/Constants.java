/*
 * Holds the base URL for lecture downloads as a mutable static string.
 */
package app.dravetra.offline;

public class Constants {
    public static String baseurl = "http://offline.lecturehub.example/lectures/";
}
