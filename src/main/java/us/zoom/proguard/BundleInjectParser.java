package us.zoom.proguard;

import android.os.Bundle;

/**
 * Reads the Bundle that an injected field takes from its provider.
 */
public interface BundleInjectParser {

    Bundle parse(String method, Object provider, Autowired autowired);
}
