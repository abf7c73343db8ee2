package com.dormelio.groupware.whiteboard.module;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.JDOMFactory;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Wraps a Mac OS X application's Info.plist
 * metadata information.
 */
public class InfoDotPlist {

    /**
     * The entire Info.plist file as a DOM element, beginning 
     * from the DICT tag
     */
    private Element plistRoot = null;

    /**
     * Read in the metadata for an application: the path can
     * be either the plist file itself, or the
     * .app bundle directory.
     *
     * @param appPath to the app bundle directory or plist file
     * for a metadata query.
     * @param pathIsPlist true if the path is to the the PList
     * directly, false if to the .app bundle directory.
     *
     * @throws IOException if the plist file does not exist or
     * could not be parsed.
     */
    public InfoDotPlist(String appPath, boolean pathIsPlist)
            throws IOException {
        File app = new File(appPath);
        // A bundle path is resolved to its Contents/Info.plist.
        File plistDotInfo = pathIsPlist ? app
                : new File(app, "Contents/Info.plist");

        if (!plistDotInfo.isFile()) {
            throw new IOException("Application: " + appPath +
                " does not contain an Info.plist");
        }

        // Non-validating parse.
        SAXBuilder builder = new SAXBuilder(false);
        JDOMFactory factory = new DefaultJDOMFactory();

        builder.setFactory(factory);

        // never load external DTDs or entities
        builder.setEntityResolver(new EntityResolver() {
            // Every DTD or external entity resolves to empty input, so parsing never fetches
            // anything beyond the plist file.
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });

        try {
            Document plistDoc = builder.build(plistDotInfo);

            Element root = plistDoc.getRootElement();
            plistRoot = buildDom(root);
        } catch (JDOMException ex) {
            // Parse errors reach callers only as IOException with the message.
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Converts the plist into a structure where each key becomes
     * an element holding its values as children, and each dict
     * becomes an element named "dict-n". Returns the first
     * top-level dict.
     *
     * Assumes the primitive properties are string children of
     * key elements.
     */
    private Element buildDom(Element root) {
        // Temporary wrapper; only its first dict is kept.
        Element plistRoot = new Element("plist");

        convertPlist(plistRoot, root);

        // Null when the top level of the plist holds no dict.
        return plistRoot.getChild("dict-0");
    }

    private void convertPlist(Element plistRoot, Element inputElement) {
        // Numbering starts at 0 in every call, so dict names are unique only within one parent.
        int sequence = 0;
        // Values seen before any key attach to the parent itself.
        Element element = plistRoot;
        List children = inputElement.getChildren();
        Iterator iter = children.iterator();

        while (iter.hasNext()) {
            Element entry = (Element) iter.next();

            if (entry.getName().equals("key")) {
                // The key text becomes an element name. A key that is not a legal XML name makes
                // JDOM throw IllegalNameException.
                element = new Element(entry.getTextTrim());
                plistRoot.addContent(element);
            } else if (entry.getName().equals("string")) {
                Element stringElement = new Element("string");
                stringElement.addContent(entry.getTextTrim());
                element.addContent(stringElement);
            } else if (entry.getName().equals("array")) {
                // array items are added directly to the current key
                convertPlist(element, entry);
            } else if (entry.getName().equals("dict")) {
                // An array of dicts under a key becomes dict-0, dict-1, … under that key's
                // element, e.g. CFBundleDocumentTypes/dict-0. Value tags other than string, array
                // and dict are dropped.
                Element dictElement = new Element("dict-" + sequence++);
                convertPlist(dictElement, entry);
                element.addContent(dictElement);
            }
        }
    }

    /**
     * Get the Name  of this bundle.
     */
    public String getBundleName() {
        return getDictEntry("CFBundleName");
    }

    /**
     * Get a key value from the dictionary
     *
     * @param keyName to get
     * @return String the value of the key
     */
    public String getDictEntry(String keyName) {
        // Uses the first element with that name and only its first string child. Returns null when
        // either is missing.
        Element exe = plistRoot.getChild(keyName);

        if (exe != null) {
            return exe.getChildText("string");
        }

        return null;
    }

    /**
     * Get the supported document types whose type name matches
     * the given regular expression.
     *
     * @param typeStarname regular expression to get types for
     * @return String [i][0] = suffix, [i][1] = mime
     */
    public String[][] getDocumentTypes(String typeStarname) {
        // Parallel lists: the i-th suffix pairs with the i-th MIME type across all matching types.
        ArrayList suffixList = new ArrayList();
        ArrayList mimeList = new ArrayList();
        Element docArray = plistRoot.getChild("CFBundleDocumentTypes");

        if (docArray != null) {
            List types = docArray.getChildren();
            Iterator iter = types.iterator();

            while (iter.hasNext()) {
                Element entry = (Element) iter.next();
                Element nameEntry = entry.getChild("CFBundleTypeName");

                // Pattern.matches needs the whole type name to match, not just a part of it.
                if (nameEntry != null &&
                        Pattern.matches(typeStarname,
						nameEntry.getChildTextTrim("string"))) {
                    Element exts = entry.getChild("CFBundleTypeExtensions");
                    Element mimes = entry.getChild("CFBundleTypeMIMETypes");

                    // Types lacking either extensions or MIME types contribute nothing. Each
                    // extension pairs with the MIME type at its position, or the type's last one.
                    if (exts != null && mimes != null) {
                        ArrayList typeExts = getStrings(exts);
                        ArrayList typeMimes = getStrings(mimes);

                        for (int j = 0; j < typeExts.size(); j++) {
                            suffixList.add(typeExts.get(j));
                            mimeList.add(typeMimes.isEmpty() ? null
                                    : typeMimes.get(Math.min(j, typeMimes.size() - 1)));
                        }
                    }
                }
            }
        }

        // Empty array when nothing matches or no document types are declared.
        String[][] result = new String[suffixList.size()][2];

        for (int i = 0; i < suffixList.size(); i++) {
            result[i][0] = (String) suffixList.get(i);
            result[i][1] = (String) mimeList.get(i);
        }

        return result;
    }

    /**
     * Get the main executable of this application
     */
    public String getExecutable() {
        return getDictEntry("CFBundleExecutable");
    }

    /**
     * Get the identifier of this bundle.
     */
    public String getIdentifier() {
        return getDictEntry("CFBundleIdentifier");
    }

    /**
     * Get the dictonary version.
     */
    public String getInfoDictionaryVersion() {
        return getDictEntry("CFBundleInfoDictionaryVersion");
    }

    /**
     * Get the get info string.
     */
    public String getInfoString() {
        return getDictEntry("CFBundleGetInfoString");
    }

    /**
     * Get the package type.
     */
    public String getPackageType() {
        return getDictEntry("CFBundlePackageType");
    }

    /**
     * Get the root DOM element of this metadata structure.
     */
    public Element getPListRoot() {
        return plistRoot;
    }

    /**
     * Get the short version string.
     */
    public String getShortVersion() {
        return getDictEntry("CFBundleShortVersionString");
    }

    /**
     * Get the bundle signature
     */
    public String getSignature() {
        return getDictEntry("CFBundleSignature");
    }

    /**
     * Does this Info DOT Plist require Carbon?
     */
    public String requiresCarbon() {
        return getDictEntry("LSRequiresCarbon");
    }

    /**
     * Collects the text of all string children of an array element.
     * Other child elements are ignored.
     */
    private ArrayList getStrings(Element arrayRoot) {
        ArrayList list = new ArrayList();
        List children = arrayRoot.getChildren("string");
        Iterator iter = children.iterator();

        while (iter.hasNext()) {
            Element element = (Element) iter.next();

            // Unlike the other getters, the text is returned untrimmed.
            list.add(element.getText());
        }

        return list;
    }

    /**
     * Pretty print for this metadata.
     */
    public String toString() {
        try {
            XMLOutputter fmt = new XMLOutputter(Format.getPrettyFormat());
            StringWriter out = new StringWriter();
            // Prints only the converted dict, not the original plist. On failure the exception
            // message is returned instead.
            fmt.output(plistRoot, out);

            String str = out.toString();
            out.close();

            return str;
        } catch (IOException ex) {
            return ex.getMessage();
        }
    }
}
