package app.feed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import app.core.AppResources;
import app.xml.XmlDocument;

/**
 * The default data source: a feed is an XML file at the feed's url. The file is saved as
 * "sys_cache_" + name; each "res" child of its root element becomes a resource of the document,
 * an image downloaded from its src (and saved under the resource name) or else its own text.
 */
public final class FeedSource implements DataSource
{
    private XmlDocument document;

    public void open(String name, FeedProgress progress)
    {
        build(parse(AppResources.loadCache("sys_cache_" + name, 1)), false, progress);
    }

    public void load(String name, XmlDocument config, FeedProgress progress)
    {
        String url = AppResources.getAttribute(config, "url");
        if (url == null)
        {
            open(name, progress);
            return;
        }
        byte[] bytes = FeedLoader.downloadBytes(url, null);
        XmlDocument parsed = parse(bytes);
        if (parsed != null)
            AppResources.saveCache("sys_cache_" + name, bytes);
        build(parsed, true, progress);
    }

    public XmlDocument document()
    {
        return document;
    }

    private static XmlDocument parse(byte[] bytes)
    {
        return bytes == null ? null : XmlDocument.parse(new ByteArrayInputStream(bytes));
    }

    private void build(XmlDocument parsed, boolean download, FeedProgress progress)
    {
        XmlDocument root = parsed == null ? null : parsed.child(0);
        if (root == null)
        {
            progress.onError(1);
            return;
        }
        XmlDocument res;
        for (int n = 1; (res = root.find("res", new int[]{n})) != null; n++)
        {
            String resName = res.attribute("name");
            String src = AppResources.getAttribute(res, "src");
            Object value = res.text();
            if (src != null)
            {
                value = download ? fetchImage(resName, src) : AppResources.readCachedImage(resName);
                if (value == null)
                {
                    progress.onError(1);
                    return;
                }
            }
            if (resName != null)
                parsed.attach(resName, value);
        }
        document = parsed;
        progress.onProgress(100);
    }

    private static Image fetchImage(String resName, String src)
    {
        byte[] bytes = FeedLoader.downloadBytes(src, null);
        if (bytes == null)
            return null;
        try
        {
            Image image = Image.createImage(bytes, 0, bytes.length);
            AppResources.saveCache(resName, bytes);
            return image;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
