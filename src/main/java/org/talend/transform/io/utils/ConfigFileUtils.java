/*
 * Writes configuration data to files in a subfolder of the platform temporary directory and
 * returns their file URLs, and builds config paths rooted at the "__tdm" folder. Both createFile
 * variants find the target folder through getConfigTempDir(path), which locates the temp directory
 * with a probe temp file and then creates the subfolder with mkdirs. getConfigFilesPath uses
 * getRelativePath and clearPath to turn an absolute project path into one under TDM_FOLDER.
 */
package org.talend.transform.io.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.talend.transform.io.config.IOConfigBase;

public class ConfigFileUtils {

    public static final String SEPARATOR = "/";

    public static final String TDM_FOLDER = "__tdm";

    // serialize the config to a file in the temp directory
    public static URL createFile(String path, IOConfigBase config, String name, String extension) throws IOException {
        URL confFile = null;
        File tempDir = getConfigTempDir(path);
        // The file name is name + '.' + extension, so name "map" and extension "xml" give map.xml
        // inside the subfolder.
        File f = new File(tempDir, name + '.' + extension);
        config.serialize(f);
        confFile = f.toURI().toURL();
        return confFile;
    }

    public static URL createFile(String path, String content, String name, String extension) throws IOException {
        File tempDir = getConfigTempDir(path);
        File file = new File(tempDir, name + '.' + extension);
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // FileOutputStream truncates an existing file of the same name, so each call replaces
            // its content.
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8.name());
            bw = new BufferedWriter(osw);
            bw.write(content);
        } catch (IOException e) {
            // Any write failure is rethrown as a new IOException whose cause is the original
            // exception.
            throw new IOException(e);
        } finally {
            try {
                if (bw != null) {
                    // Closing the buffered writer flushes its buffer and closes the wrapped writer
                    // and stream; without this step the content could stay unwritten.
                    bw.close();
                }
            } catch (IOException ex) {
                throw new IOException(ex);
            }

        }
        return file.toURI().toURL();
    }

    private static File getConfigTempDir(String path) throws IOException {
        File tempDir = getConfigTempDir();
        File subTempDir = new File(tempDir, path);
        subTempDir.mkdirs();
        return subTempDir;
    }

    private static File getConfigTempDir() throws IOException {
        // A real empty file is created only so that its parent reveals the directory
        // File.createTempFile uses; the probe file is deleted right after.
        File tempFile = File.createTempFile("tdmtemp", null);
        File tempDir = tempFile.getParentFile();
        tempFile.delete();
        return tempDir;
    }

    // builds the config files path under '__tdm'
    public static String getConfigFilesPath(String projectName, String folderType, String path) {
        String configPath;
        // A null or empty path yields just the "__tdm/project/folderType/" prefix.
        if (path != null && !path.isEmpty()) {
            // remove the /$project/$folderType/ prefix
            path = getRelativePath(projectName, folderType, path);
            // remove leading and trailing '/', then end the result with '/'
            path = clearPath(path, ConfigFileUtils.SEPARATOR);
            // For project "p", folder type "maps" and path "/p/maps/a/b/", getRelativePath gives
            // "a/b/", clearPath gives "a/b", and the result is "__tdm/p/maps/a/b/".
            configPath = TDM_FOLDER + getFolderPath(projectName, folderType) + path + ConfigFileUtils.SEPARATOR;
        } else {
            configPath = TDM_FOLDER + getFolderPath(projectName, folderType);
        }
        return configPath;
    }

    // returns the path without its /$project/$folderType/ prefix
    public static String getRelativePath(String projectName, String folderType, String path) {
        String relativePath = path;
        String folderPath = getFolderPath(projectName, folderType);
        // A path that lacks the "/project/folderType/" prefix is returned unchanged.
        if (path.startsWith(folderPath)) {
            relativePath = path.substring(folderPath.length(), path.length());
        }
        return relativePath;
    }

    private static String getFolderPath(String projectName, String folderType) {
        return SEPARATOR + projectName + SEPARATOR + folderType + SEPARATOR;
    }

    /**
     * Strips at most one separator from each end, so "//a//" becomes "/a/".
     */
    private static String clearPath(String path, String separator) {
        if (path.startsWith(separator)) {
            path = path.substring(1);
        }
        if (path.endsWith(separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
