/*
 * Shared string constants: the names transform, Maps and Databases, the stems outprops, inprops
 * and nextmapprops, and three file extensions. The extension values carry no leading dot, so a
 * full name such as inprops.json needs the dot added when joining a stem and an extension.
 */
package org.talend.transform.io.config;

public class CommonConfigConstants {

	public static final String TRANSFORM_SCRIPT = "transform"; //$NON-NLS-1$
	public static final String MAPS = "Maps"; //$NON-NLS-1$
	public static final String CONFIG_FILE_EXTENSION = "json"; //$NON-NLS-1$
	public static final String OUTPUT_CONFIG_FILE_NAME = "outprops"; //$NON-NLS-1$
	public static final String IN_CONFIG_FILE_NAME = "inprops"; //$NON-NLS-1$
	public static final String NEXTMAPPROPS = "nextmapprops"; //$NON-NLS-1$
	public static final String DATABASES = "Databases"; //$NON-NLS-1$

	public static final String PROPERTIES_FILES_EXTENSION = "properties"; //$NON-NLS-1$

	public static final String CONTENT_FILE_EXTENSION = "content"; //$NON-NLS-1$

}
