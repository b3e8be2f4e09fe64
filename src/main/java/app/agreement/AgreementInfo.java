/*
 * Raw agreement content: a title, body text, and links to mark inside that text.
 */
package app.agreement;

import java.util.List;

public class AgreementInfo {
    public String text = "";
    public String title = "";

    public List<LinkInfo> links;
}
