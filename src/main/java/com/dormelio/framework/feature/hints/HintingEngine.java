package com.dormelio.framework.feature.hints;

import com.dormelio.util.I18n;
import com.dormelio.util.Resource;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Loads the hint configuration and gives each {@link Hintable} the hints configured for its path.
 * <p>
 * The configuration is a &lt;HintDefs&gt; document that defines the hints and their types. Its
 * configurationName names the &lt;Hints&gt; document beside it, {@code <configurationName>.xml},
 * which holds a &lt;Feature path="..."&gt; element with &lt;Hint&gt; values for each feature
 * path. A hintable takes the hints of its own path and, for the names it does not have, those of
 * the paths above it. A configRsrc value is a key of the I18n given with the configuration; a
 * featureRsrc value cannot be looked up while the configuration is read, and is refused.
 */
@Singleton
public class HintingEngine
{
    private Configuration configuration;
    private Provider<XmlParser> parserProvider;

    /** The configured hints, keyed by feature path. */
    private final Map<String, Hints> hintMap = new HashMap<String, Hints>();

    @Inject
    public void initConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    @Inject
    public void initParserProvider(Provider<XmlParser> prov)
    {
        parserProvider = prov;
    }

    /**
     * Reads the hint definitions at the given location and then the hints that they name.
     *
     * @param config The location of the &lt;HintDefs&gt; document
     * @param i18n The strings that configRsrc values name
     */
    public void configure(URL config, final I18n i18n) throws SAXException, IOException
    {
        if (config == null)
        {
            throw new IOException("No hint configuration");
        }
        try (Reader defs = new InputStreamReader(config.openStream(), StandardCharsets.UTF_8))
        {
            configuration.parse(defs);
        }

        HintLocalizer localizer = new HintLocalizer()
        {
            public String getString(LocalizationContext context, String key)
            {
                return context == LocalizationContext.CONFIG ? i18n.getStringLegacy(key) : null;
            }

            public Resource getResource(LocalizationContext context, String key)
            {
                return context == LocalizationContext.CONFIG ? i18n.getResource(key) : null;
            }
        };

        XmlParser parser = parserProvider.get();
        HintsElement hints = new HintsElement();
        parser.addElementType(hints);
        parser.addElementType(new FeatureElement());
        parser.addElementType(new HintElement(configuration, localizer));
        URL hintsUrl = new URL(config, configuration.getConfigurationName() + ".xml");
        try (Reader values = new InputStreamReader(hintsUrl.openStream(), StandardCharsets.UTF_8))
        {
            parser.parse(values);
        }
        synchronized (hintMap)
        {
            hintMap.putAll(hints.getHintMap());
        }
    }

    /**
     * Adds the configured hints of the hintable's path, and of the paths above it, to the
     * hintable. Hints of a nearer path win.
     */
    public void hint(Hintable h)
    {
        Hints result = new Hints();
        synchronized (hintMap)
        {
            for (String path = h.getPath(); path != null; path = getParentPath(path))
            {
                Hints configured = hintMap.get(path);
                if (configured != null)
                {
                    result.addIfMissing(configured);
                }
            }
        }
        result.apply(h);
    }

    /**
     * @return "/a" for "/a/b", "/" for "/a", and null for "/" or a path without "/"
     */
    private String getParentPath(String path)
    {
        int idx = path.lastIndexOf('/');
        if (idx < 0 || path.length() == 1)
        {
            return null;
        }
        return idx == 0 ? "/" : path.substring(0, idx);
    }
}
