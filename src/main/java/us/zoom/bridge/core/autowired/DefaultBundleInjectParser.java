/*
 * Looks up a nested Bundle for the given provider, taking the Activity's intent extras or a
 * platform or AndroidX Fragment's arguments and reading the entry under autowired.getKey(); any
 * other case gives null.
 */
package us.zoom.bridge.core.autowired;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import us.zoom.proguard.Autowired;
import us.zoom.proguard.BundleInjectParser;

/**
 * 默认的 Bundle 注解解析器
 */

public class DefaultBundleInjectParser implements BundleInjectParser {

    @Override
    public Bundle parse(String method, Object provider, Autowired autowired) {
        Bundle bundle = null;

        // Any failed check leaves bundle null, so the later autowired.getKey() call is never
        // reached with a null autowired.
        if (autowired != null && autowired.getKind() == 0 && method != null) {
            if (provider instanceof Activity) {
                bundle = ((Activity) provider).getIntent().getExtras();
            } else if (provider instanceof Fragment) {
                bundle = ((Fragment) provider).getArguments();
            } else if (provider instanceof androidx.fragment.app.Fragment) {
                bundle = ((androidx.fragment.app.Fragment) provider).getArguments();
            }
        }

        try {
            if (bundle != null) {
                // A missing key returns null, and a non-Bundle value throws ClassCastException,
                // which the catch turns into null.
                return (Bundle) bundle.get(autowired.getKey());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

}
