/*
 * Starts the client: the constructor removes branding overrides from the command-line arguments
 * and stores them in a localized string set. run then sets the tuning parameter role and search
 * prefixes, builds the injector from ClientCoreBindings and registers this product with the
 * injected VersionManager. Finally it passes the remaining arguments and the branded strings to
 * the injected Application, calling init before start.
 */
package com.dormelio.classroom.client.app;

import com.dormelio.classroom.client.BrandingI18nProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.TuningParam;
import com.dormelio.util.VersionManager;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Startup of the client application. Sets up tuning parameters and the Guice
 * bindings, then initializes and starts the {@link Application}.
 */
public class Main implements Runnable
{
  private static final String BRANDING_PREFIX = "-XB:";
  /**
   * Maps each short key accepted after the branding prefix to the full localized property name it
   * overrides; a key missing from this map is not treated as branding.
   */
  private static final Map<String, String> BRANDING_ITEMS = new HashMap<String, String>();

  private I18n brandedI18n = I18n.create(this);
  private String[] args;

  static {
    BRANDING_ITEMS.put("moderatorAccessibilityGuide", BrandingI18nProvider.Values.MODERATORS_ACCESSIBILITY_GUIDE_URL.propName());
    BRANDING_ITEMS.put("participantAccessibilityGuide", BrandingI18nProvider.Values.PARTICIPANTS_ACCESSIBILITY_GUIDE_URL.propName());
    BRANDING_ITEMS.put("moderatorEssentials", BrandingI18nProvider.Values.ESSENTIALS_MODERATOR_URL.propName());
    BRANDING_ITEMS.put("participantEssentials", BrandingI18nProvider.Values.ESSENTIALS_PARTICIPANTS_URL.propName());
    BRANDING_ITEMS.put("additionalDocs", BrandingI18nProvider.Values.ADDITIONAL_DOCUMENTATION_URL.propName());
  }

  public Main(String[] args)
  {
    ArrayList<String> arglist = new ArrayList<String>();
    for (String arg : args) {
      boolean append = true;

      // An argument is consumed only if it has the prefix, an '=' after at least one key
      // character, and a key found in BRANDING_ITEMS. For example, "-XB:additionalDocs=docs"
      // overrides the additional-documentation property with "docs" and is dropped. "-XB:=x",
      // "-XB:other=x" and "-XB:flag" pass through to the application unchanged.
      if (arg.startsWith(BRANDING_PREFIX)) {
        String pair = arg.substring(BRANDING_PREFIX.length());
        int eq = pair.indexOf('=');
        if (eq > 0) {
          String key = pair.substring(0, eq);
          String val = pair.substring(eq+1);
          key = BRANDING_ITEMS.get(key);
          if (key != null) {
            brandedI18n.override(key, val);
            append = false;
          }
        }
      }

      if (append) {
        arglist.add(arg);
      }
    }
    this.args = arglist.toArray(new String[] {});
  }


  public void run()
  {
    TuningParam.setRole(1);
    // setup prefix for tuning parameters
    TuningParam.addSearchPrefix("com.dormelio");
    TuningParam.addSearchPrefix("com.dormelio.groupware");

    //initialize guice bindings
    ClientCoreBindings bindings = new ClientCoreBindings();
    Injector injector = Guice.createInjector(new Module[] {bindings});

    //register the product
    VersionManager verMgr = injector.getInstance(VersionManager.class);
    verMgr.registerProduct(this);

    Application app = injector.getInstance(Application.class);

    // initialize the rest of the application.
    app.init(args, brandedI18n);
    app.start();
  }
}
