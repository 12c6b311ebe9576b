// Stand-in for the workbench's org.eclipse.core.runtime.Platform: the bundles, from an embedded OSGi framework where
// each class-path entry is installed, by reference, when its Bundle-SymbolicName is first asked for.
package org.eclipse.core.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class Platform {

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    private static Framework framework;

    private Platform() {
    }

    /** The bundle of that symbolic name, or null when no class-path entry is that bundle. */
    public static synchronized Bundle getBundle(String symbolicName) {
        try {
            if (framework == null) {
                framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                    Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString(),
                    Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
                framework.start();
            }
            for (Bundle b : framework.getBundleContext().getBundles()) {
                if (symbolicName.equals(b.getSymbolicName())) {
                    return b;
                }
            }
            Enumeration<URL> manifests = Platform.class.getClassLoader().getResources(MANIFEST);
            while (manifests.hasMoreElements()) {
                URL url = manifests.nextElement();
                try (InputStream in = url.openStream()) {
                    String name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                    if (name != null && name.split(";")[0].trim().equals(symbolicName)) {
                        String location = url.toString().substring(0, url.toString().length() - MANIFEST.length());
                        if (location.startsWith("jar:")) {
                            location = location.substring("jar:".length(), location.length() - "!/".length());
                        }
                        // Eclipse's Platform.getBundle only finds bundles already resolved in the
                        // running platform and gives null otherwise; this stub instead installs a
                        // matching class-path entry on first request, returns it unresolved, and
                        // wraps an IOException or BundleException in an IllegalStateException.
                        return framework.getBundleContext().installBundle("reference:" + location);
                    }
                }
            }
            return null;
        } catch (IOException | BundleException e) {
            throw new IllegalStateException(e);
        }
    }
}
