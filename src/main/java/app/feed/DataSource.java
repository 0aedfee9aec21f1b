package app.feed;

import app.xml.XmlDocument;

/**
 * Brings one named feed into a document, from the server (load) or from the saved copy (open),
 * and reports to the progress it is given.
 */
public interface DataSource
{
    void open(String name, FeedProgress progress);

    void load(String name, XmlDocument config, FeedProgress progress);

    XmlDocument document();
}
