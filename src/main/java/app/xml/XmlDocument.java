package app.xml;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * One node of a parsed XML file: its element name, attributes, text and child elements. The
 * document node that parse returns has no name; its child is the root element. Resources that a
 * data source attaches are kept by name on the node they are attached to.
 */
public class XmlDocument
{
    private String name;
    private Hashtable attributes = new Hashtable();
    private StringBuffer text = new StringBuffer();
    private Vector children = new Vector();
    private Hashtable resources = new Hashtable();

    public XmlDocument(String name)
    {
        this.name = name;
    }

    /**
     * Builds the tree from kXML2 events. Returns the document node, or null when the input is not
     * well-formed.
     */
    public static XmlDocument parse(InputStream in)
    {
        XmlDocument document = new XmlDocument(null);
        Vector open = new Vector();
        open.addElement(document);
        try
        {
            KXmlParser parser = new KXmlParser();
            parser.setInput(in, null);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                XmlDocument top = (XmlDocument) open.lastElement();
                if (event == XmlPullParser.START_TAG)
                {
                    XmlDocument node = new XmlDocument(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    top.children.addElement(node);
                    open.addElement(node);
                }
                else if (event == XmlPullParser.END_TAG)
                    open.removeElementAt(open.size() - 1);
                else if (event == XmlPullParser.TEXT)
                    top.text.append(parser.getText());
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return document;
    }

    /**
     * Follows a path of element names separated by "/". Segment k takes the idx[k]-th child element
     * of that name, counted from 1; a segment past the end of idx takes the first. Returns null when
     * a step finds no such child.
     */
    public XmlDocument find(String path, int[] idx)
    {
        XmlDocument node = this;
        int segment = 0;
        int start = 0;
        while (node != null && start <= path.length())
        {
            int end = path.indexOf('/', start);
            if (end == -1)
                end = path.length();
            String segmentName = path.substring(start, end);
            int wanted = (idx != null && segment < idx.length) ? idx[segment] : 1;
            XmlDocument found = null;
            for (int i = 0; i < node.children.size() && found == null; i++)
            {
                XmlDocument child = (XmlDocument) node.children.elementAt(i);
                if (segmentName.equals(child.name) && --wanted == 0)
                    found = child;
            }
            node = found;
            segment++;
            start = end + 1;
        }
        return node;
    }

    public String getName()
    {
        return name;
    }

    public String attribute(String key)
    {
        return (String) attributes.get(key);
    }

    public void setAttribute(String key, String value)
    {
        attributes.put(key, value);
    }

    public String text()
    {
        return text.toString().trim();
    }

    public void setText(String value)
    {
        text = new StringBuffer(value);
    }

    /**
     * The child element at a 0-based position, of any name, or null.
     */
    public XmlDocument child(int position)
    {
        return position < children.size() ? (XmlDocument) children.elementAt(position) : null;
    }

    public Object resource(String key)
    {
        return key == null ? null : resources.get(key);
    }

    public void attach(String key, Object value)
    {
        resources.put(key, value);
    }
}
