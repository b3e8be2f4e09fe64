/*
 * Pairs a piece of agreement text with the url its clickable span opens.
 */
package app.agreement;

public class LinkInfo {
    public String text;
    public String url;
}
