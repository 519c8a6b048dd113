/*
 * Stand-in BI server for tests and the example: the content store, read from one XML file (see
 * stubs/content.xml), as a tree of objects with search paths, and the evaluation of search paths.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ContentStore {
    private static final Pattern STEP = Pattern.compile("(\\*|[A-Za-z]+)(?:\\[@name='([^']*)'\\])?");

    /** One object of the store: class (folder, report, package...), name and search path. */
    static class Item {
        final String cls;
        final String name;
        final String searchPath;
        final Element element;
        final List<Item> children = new ArrayList<Item>();
        Model model;
        String spec;

        Item(String cls, String name, String searchPath, Element element) {
            this.cls = cls;
            this.name = name;
            this.searchPath = searchPath;
            this.element = element;
        }

        Item add(String childCls, String childName, Element childElement) {
            Item child = new Item(childCls, childName,
                    searchPath + "/" + childCls + "[@name='" + childName + "']", childElement);
            children.add(child);
            return child;
        }

        String attr(String attrName) {
            return element == null ? "" : element.getAttribute(attrName);
        }
    }

    /** A package's model (elements by full name) and its data rows (columns keyed by full name). */
    static class Model {
        final Element root;
        final Map<String, Element> byFullName = new HashMap<String, Element>();
        final List<String> columns;
        final List<String[]> rows = new ArrayList<String[]>();

        Model(Element root, Element data) {
            this.root = root;
            index(root);
            columns = data == null ? new ArrayList<String>()
                    : Arrays.asList(data.getAttribute("columns").split("\\|"));
            for (Element row : children(data, "row")) {
                String[] values = row.getTextContent().split("\\|", -1);
                if (values.length != columns.size())
                    throw new IllegalArgumentException("row of " + values.length + " values: " + row.getTextContent());
                rows.add(values);
            }
        }

        private void index(Element e) {
            if (e == null)
                return;
            if (e.hasAttribute("fullName"))
                byFullName.put(e.getAttribute("fullName"), e);
            for (Element child : children(e, null))
                index(child);
        }

        /** The field type of a model element: its field_type, else string. */
        String type(String fullName) {
            Element e = byFullName.get(fullName);
            return e == null || !e.hasAttribute("field_type") ? "string" : e.getAttribute("field_type");
        }

        boolean is(String fullName, String tag) {
            Element e = byFullName.get(fullName);
            return e != null && e.getTagName().equals(tag);
        }
    }

    final boolean anonymous;
    final String reportNamespace;
    final Map<String, String> settings = new LinkedHashMap<String, String>();
    final Item root = new Item("root", "", "", null);
    final Item namespaceRoot = new Item("namespace", "", "CAMID(\":\")", null);
    final Item anonymousAccount = new Item("account", "Anonymous", "CAMID(\"::Anonymous\")", null);
    private final Map<String, Item> accounts = new HashMap<String, Item>();

    ContentStore(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setIgnoringComments(true);
        factory.setCoalescing(true);
        try {
            // a fully built tree can be read by many request threads at once
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        } catch (Exception e) {
            // not this parser: its trees are built fully anyway
        }
        Document doc = factory.newDocumentBuilder().parse(new File(file));
        Element top = doc.getDocumentElement();
        stripWhitespace(top);
        anonymous = "true".equals(top.getAttribute("anonymous"));
        reportNamespace = top.getAttribute("reportNamespace");
        accounts.put("::Anonymous", anonymousAccount);
        for (Element e : children(top, null)) {
            String tag = e.getTagName();
            if (tag.equals("account")) {
                String id = e.getAttribute("namespace") + ":u:" + e.getAttribute("user");
                Item account = new Item("account", e.getAttribute("name"), "CAMID(\"" + id + "\")", e);
                accounts.put(id, account);
                addContents(account.add("folder", "My Folders", e), e);
            } else if (tag.equals("dataSource")) {
                namespaceRoot.add("dataSource", e.getAttribute("name"), e);
            } else if (tag.equals("configuration")) {
                root.children.add(new Item("configuration", "Configuration", "/configuration", e));
                for (Element setting : children(e, "setting"))
                    settings.put(setting.getAttribute("name"), setting.getTextContent());
            } else if (tag.equals("content")) {
                Item content = new Item("content", "Public Folders", "/content", e);
                root.children.add(0, content);
                addContents(content, e);
            }
        }
    }

    private static void addContents(Item parent, Element e) {
        for (Element child : children(e, null)) {
            String tag = child.getTagName();
            if (!tag.equals("folder") && !tag.equals("report") && !tag.equals("package"))
                continue;
            Item item = parent.add(tag, child.getAttribute("name"), child);
            if (tag.equals("folder"))
                addContents(item, child);
            else if (tag.equals("package"))
                item.model = new Model(first(child, "model"), first(child, "data"));
            else
                item.spec = child.getTextContent().trim();
        }
    }

    /** Drops comments and whitespace text wherever an element has element children. */
    private static void stripWhitespace(Element e) {
        if (children(e, null).isEmpty())
            return;
        Node n = e.getFirstChild();
        while (n != null) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.ELEMENT_NODE)
                stripWhitespace((Element) n);
            else if (n.getNodeType() != Node.TEXT_NODE && n.getNodeType() != Node.CDATA_SECTION_NODE
                    || n.getNodeValue().trim().isEmpty())
                e.removeChild(n);
            n = next;
        }
    }

    static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<Element>();
        if (e == null)
            return list;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(localName(n))))
                list.add((Element) n);
        return list;
    }

    static Element first(Element e, String tag) {
        List<Element> list = children(e, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /** The account of these credentials, or null. */
    Item logon(String namespace, String user, String password) {
        Item account = accounts.get(namespace + ":u:" + user);
        if (account == null || account == anonymousAccount || !account.attr("password").equals(password))
            return null;
        return account;
    }

    /**
     * The objects a search path names; home is the account that ~ stands for (null: none). The
     * root and the namespace root are never answered themselves.
     */
    List<Item> find(String path, Item home) throws Fault {
        String p = path == null ? "" : path.trim();
        List<Item> current = new ArrayList<Item>();
        int i;
        if (p.startsWith("~")) {
            if (home != null)
                current.add(home);
            i = 1;
        } else if (p.startsWith("CAMID(\"")) {
            int end = p.indexOf("\")", 7);
            if (end < 0)
                throw badPath(path);
            String id = p.substring(7, end);
            Item item = id.equals(":") ? namespaceRoot : accounts.get(id);
            if (item != null && (item != anonymousAccount || anonymous))
                current.add(item);
            i = end + 2;
        } else if (p.equals("/")) {
            return current;
        } else if (p.startsWith("/")) {
            current.add(root);
            i = 0;
        } else {
            throw badPath(path);
        }
        while (i < p.length()) {
            if (p.charAt(i) != '/')
                throw badPath(path);
            int j = i + 1;
            boolean quoted = false;
            while (j < p.length() && (quoted || p.charAt(j) != '/')) {
                if (p.charAt(j) == '\'')
                    quoted = !quoted;
                j++;
            }
            // A step must be a class name or * with at most one [@name='...'] test; unlike Cognos
            // search paths, a // descendant step such as /content//report, or any other predicate
            // or function, is rejected here as a bad path.
            Matcher m = STEP.matcher(p.substring(i + 1, j));
            if (quoted || !m.matches())
                throw badPath(path);
            List<Item> next = new ArrayList<Item>();
            for (Item item : current)
                for (Item child : item.children)
                    if ((m.group(1).equals("*") || m.group(1).equals(child.cls))
                            && (m.group(2) == null || m.group(2).equals(child.name)))
                        next.add(child);
            current = next;
            i = j;
        }
        current.remove(root);
        current.remove(namespaceRoot);
        return current;
    }

    /** The one object of a path and class, or a fault. */
    Item findOne(String path, Item home, String cls, String code, String what) throws Fault {
        List<Item> found = find(path, home);
        if (found.size() != 1 || !found.get(0).cls.equals(cls))
            throw new Fault(code, what + " '" + path + "' is not a " + cls + " of the content store.");
        return found.get(0);
    }

    private static Fault badPath(String path) {
        return new Fault("cmBadSearchPath", "SRV-CMS-0010 The search path '" + path + "' is not valid.");
    }
}
