package app.feed;

import javax.microedition.lcdui.Image;

import app.xml.XmlDocument;

/**
 * A view onto the resources of one data source's document.
 */
public final class ImageCache
{
    private DataSource source;

    public void load(DataSource source)
    {
        this.source = source;
    }

    public XmlDocument document()
    {
        return source == null ? null : source.document();
    }

    public Object get(String key)
    {
        XmlDocument document = document();
        return document == null ? null : document.resource(key);
    }

    /**
     * 1 for a text resource, 2 for an image, 0 for none.
     */
    public int typeOf(String key)
    {
        Object value = get(key);
        if (value instanceof String)
            return 1;
        if (value instanceof Image)
            return 2;
        return 0;
    }

    public int status(String key)
    {
        return get(key) != null ? 1 : 0;
    }
}
