/*
 * Starts the classroom client. The constructor removes the branding options from the command line,
 * loads the branding's I18nContext class by name, and builds a branded I18n with any URL overrides
 * applied. run() then sets tuning parameters, builds a Guice injector from ClientCoreBindings,
 * registers the branding class with the VersionManager, and passes the remaining arguments and the
 * I18n to the Application. run() relies on the args, brandingContext and brandedI18n fields set by
 * the constructor, so main always constructs first and runs second.
 */
package com.dormelio.classroom.client.app;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.util.Base64;
import com.dormelio.util.EncodingException;
import com.dormelio.util.I18n;
import com.dormelio.util.TuningParam;
import com.dormelio.util.VersionManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Main implements Runnable
{
    private static final String BRANDING_NAME_PREFIX = "-Xgbn:";
    /**
     * getClassContextForBranding accepts only these names. The check is case-sensitive, so "IBM"
     * passes and "ibm" is rejected.
     */
    private static final String[] BRANDING_KNOWN_NAMES = new String[]
    {
        "bcvss", "cccconfer", "classlive", "classlivepro", "full", "IBM", "k12inc", "lite", "meetingroom", "nydoe", "oulive"
    };

    private static final String BRANDING_OVERRIDE_PREFIX = "-XB:";
    private static final Map<String, String> BRANDING_OVERRIDABLE_ITEMS = new HashMap<String, String>(); // short key to BrandingI18nProvider.Values property name

    /**
     * The keys are the text between "-XB:" and the first '='. For example,
     * -XB:additionalDocs=value overrides the additional documentation URL property.
     */
    static
    {
        BRANDING_OVERRIDABLE_ITEMS.put("moderatorEssentials", BrandingI18nProvider.Values.ESSENTIALS_MODERATOR_URL.propName());
        BRANDING_OVERRIDABLE_ITEMS.put("participantEssentials", BrandingI18nProvider.Values.ESSENTIALS_PARTICIPANTS_URL.propName());
        BRANDING_OVERRIDABLE_ITEMS.put("additionalDocs", BrandingI18nProvider.Values.ADDITIONAL_DOCUMENTATION_URL.propName());
    }

    private I18n brandedI18n;
    private String[] args;
    private Class<?> brandingContext;

    public Main(String[] args)
    {
        String decoded;
        ArrayList<String> arglist = new ArrayList<String>();
        Map<String, String> overrides = new HashMap<String, String>();
        String name = null;
        // Each argument is either consumed as a branding option or kept, in order, for the
        // Application. An -XB: argument is kept unchanged if it has no '=', starts with '=', or
        // names an unknown key.
        for (String arg : args)
        {
            boolean append = true;

            if (arg.startsWith(BRANDING_OVERRIDE_PREFIX)) // -XB override items are collected and applied once the branded I18n exists
            {
                decoded = arg.substring(BRANDING_OVERRIDE_PREFIX.length());
                int idx = decoded.indexOf('=');
                if (idx > 0)
                {
                    String shortName = decoded.substring(0, idx);
                    String value = decoded.substring(idx + 1);
                    if ((shortName = BRANDING_OVERRIDABLE_ITEMS.get(shortName)) != null) // conversion to full Item Name
                    {
                        // If a key is given more than once, the last value wins.
                        overrides.put(shortName, value);
                        append = false;
                    }
                }
            }
            else if (arg.startsWith(BRANDING_NAME_PREFIX))
            {//we have the name
                // If -Xgbn: appears more than once, the last one wins. The name is not checked
                // here, so an unknown name fails later in getClassContextForBranding.
                name = arg.substring(BRANDING_NAME_PREFIX.length());
                append = false;
            }
            if (append)
            {
                arglist.add(arg);
            }
        }

        //re init args
        this.args = arglist.toArray(new String[0]);

        if (name == null)
        {
            //default to full
            name = "full";
        }

        // Throws for an unlisted name or a missing class, so construction fails before any
        // override is applied.
        brandingContext = getClassContextForBranding(name);
        brandedI18n = I18n.create(brandingContext);
        // The overrides can only be applied after create(), because they act on the branded
        // instance.
        for (Map.Entry<String, String> entry : overrides.entrySet())
        {
            brandedI18n.override(entry.getKey(), entry.getValue());
        }
    }


    @Override
    public void run()
    {
        TuningParam.setRole(1);
        TuningParam.addSearchPrefix("com.dormelio");
        TuningParam.addSearchPrefix("com.dormelio.groupware");

        Module bindings = new ClientCoreBindings();
        Injector injector = Guice.createInjector(bindings);
        VersionManager verMgr = injector.getInstance(VersionManager.class);
        // This is the same branding class that built brandedI18n, so the product and the texts
        // match.
        verMgr.registerProduct(brandingContext);

        Application app = injector.getInstance(Application.class);

        // args no longer holds -Xgbn: options or -XB: options with a recognised key; the
        // constructor consumed them.
        app.init(args, brandedI18n);
        app.start();
    }

    public static void main(String[] args)
    {
        Main startingPoint = new Main(args);
        startingPoint.run();
    }

    /**
     * Loads the I18nContext class of a listed branding, e.g. "lite" gives
     * com.dormelio.classroom.client.branding.lite.I18nContext.
     */
    private Class<?> getClassContextForBranding(String brandingArg)
    {
        // A bare "-Xgbn:" produces an empty name, and that empty name ends up here.
        if (brandingArg == null || brandingArg.trim().isEmpty())
        {
            throw new IllegalArgumentException("No branding arg specified.");
        }

        String name = brandingArg;
        if (!Arrays.asList(BRANDING_KNOWN_NAMES).contains(name))
        {
            throw new RuntimeException("Branding arg: '" + brandingArg + "' not known.");
        }

        try
        {
            // For example, "lite" resolves to
            // com.dormelio.classroom.client.branding.lite.I18nContext. A listed name whose class
            // is not on the classpath produces the wrapped exception below, with the cause kept.
            return Class.forName("com.dormelio.classroom.client.branding." + name + ".I18nContext");
        }
        catch (ClassNotFoundException e)
        {
            throw new RuntimeException("Problem loading branding context, check classpath", e);
        }
    }

    /**
     * Repad and decode base64 string
     */
    private String decodeBrandingArg(String name)
    {
        int nPad = name.length() % 4;
        for (int i=0; i<nPad; i++)
        {
            name += '=';
        }
        try
        {
            name = new String(Base64.decode(name));
        }
        catch (EncodingException e)
        {
            throw new RuntimeException("Bad branding arg", e);
        }

        return name;
    }
}
