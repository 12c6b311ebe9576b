// Stand-in for the workbench's org.eclipse.ui.plugin.AbstractUIPlugin: here only the images of a bundle.
package org.eclipse.ui.plugin;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

public abstract class AbstractUIPlugin {

    /** The image at that path in that bundle, or null. */
    public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String imageFilePath) {
        // No null-argument check here, unlike the workbench, which throws
        // IllegalArgumentException.
        Bundle bundle = Platform.getBundle(pluginId);
        URL url = bundle == null ? null : bundle.getEntry(imageFilePath);
        return url == null ? null : ImageDescriptor.createFromURL(url);
    }
}
