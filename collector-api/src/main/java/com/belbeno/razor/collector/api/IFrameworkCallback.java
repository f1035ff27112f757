package com.belbeno.razor.collector.api;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;

/**
 * Framework services for a plugin, set through ICollectorPlugin.setFrameworkCallback. It does not
 * extend ICollectorPluginCallback, so it offers no error reporting; plugins use their
 * type-specific callback for that. findEntries searches only the plugin's own bundle jar and
 * returns an empty enumeration, not null, when nothing matches.
 */
public interface IFrameworkCallback {

    /**
     * Retrieves an existing data file in the collectors data directory
     *
     * @param fileName
     *     The name of the file
     * @return
     *     Returns the file.
     */
    File getDataFile(String fileName);

    /**
    * Returns an enumeration of the URLs of any defined entries within
    * the plugin bundle jar.
    *
    * <p>This method is intended to be used only to access entries in the
    * plugin bundle jar; it does not find entries in any imported packages
    * for the plugin bundle. The returned URLs can have a URL scheme of http,
    * https, or some other type. They also must have a steam handler.
    * Examples of returned URLs are:</p>
    * <blockquote><pre>
    * http://myserver.example/myplugin/resource.txt
    * https://myserver.example/myplugin/resource.txt
    * https://myserver.example
    * myplugin://somecluster/some/path
    * </pre></blockquote>
    *
    * @param path The path name in which to look. The path is always relative
    *        to the root of the plugin bundle jar and may be separated by "/".
    *        Only this bundle's jar is searched for the specified entries.
    *        Specify "/" to indicate the root of the plugin bundle jar; the
    *        specified file pattern will be sought in all directories in the
    *        plugin bundle jar.
    * @param filePattern The file name pattern for selecting entries in the
    *        specified path. The pattern is only matched against the last
    *        element of the entry path. If the entry is a directory then
    *        the slash ("/") must be used; if requesting URLs to entries
    *        which are files in the specified path then the slash must not be used.
    *        The "*" character can be used
    *        to match everything.
    * @param recurse If true, recurse into subdirectories. Otherwise only
    *        return URLs for entries which match the specified path.
    *
    * @return An enumeration of URL objects for each matching entry, or
    *         an empty enumeration if no matching entries are found.
    */
   Enumeration<URL> findEntries(String path, String filePattern, boolean recurse);
}
