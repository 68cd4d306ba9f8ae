package org.talend.transform.runtime.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites the project name inside Java call and path references in map text when a project is
 * renamed.
 */
public class MigrationUtils {
  
  /** 
   * Finds "Java([className="ajava.ajava","methodName="call""] 
   * and replaces the package name with newProjectName substituted for oldProjectName
   */
  private static final Pattern JAVA_CALL_PATTERN = Pattern.compile(("(Java\\(\\[className=\")(.*?)(\",methodName=\"(.*?)\"\\])"));

  /**
   *  Finds "[column="/ajava/Databases/ajava"]" 
   *  and replaces the project name in the folder path with newProjectName substituted for oldProjectName
   */
  private static final Pattern DB_COLUMN_REF_PATTERN = Pattern
          .compile(("(\\[column=\"/)(.*?)(/Databases/(.*?)\"\\])"));

  /**
   * Finds DSQL Map structure path references like "/dsmSwiftMT/DMDS/DMContentItem"
   * and replaces the project name with newProjectName substituted for oldProjectName
   */
  private static final Pattern DSQL_MAP_STRUCT_REF_PATTERN = Pattern
          .compile(("(\"(input|output)StructurePath\":\\s*\"/)(.*?)(/(.*?)\")"));
  
  /**
   * Finds "java:call(ajava.ajava,"call"); or "java:new(ajava.ajava); 
   */
  private static final Pattern DSQL_JAVA_CALL_PATTERN = Pattern
          .compile(("(\"java:(call|new)\\s*\\()(.*?),"));


  public static String migrateMapJavaCalls(final String xml, final String oldProjectName,
          final String newProjectName) {
    StringBuffer sb = new StringBuffer();
    Matcher m = JAVA_CALL_PATTERN.matcher(xml);
    while (m.find()) {
      String newPackageName = migrateProjectInPackage(m.group(2), oldProjectName, newProjectName);
      // Replacement text is quoted, so a $ or backslash in it is copied literally.
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + newPackageName + m.group(3)));
    }

    m.appendTail(sb);

    return sb.toString();
  }

  public static String migrateMapDatabaseColRefs(final String xml, final String oldProjectName,
          final String newProjectName) {
    StringBuffer sb = new StringBuffer();
    Matcher m = DB_COLUMN_REF_PATTERN.matcher(xml);
    while (m.find()) {
      // Unmatching references are skipped and later copied unchanged by appendTail.
      if (oldProjectName.contentEquals(m.group(2)))
        m.appendReplacement(sb, m.group(1) + newProjectName + m.group(3));
    }

    m.appendTail(sb);

    return sb.toString();
  }

  public static String migrateDsqlMapJavaCalls(final String xml, final String oldProjectName,
          final String newProjectName) {
    StringBuffer sb = new StringBuffer();
    Matcher m = DSQL_JAVA_CALL_PATTERN.matcher(xml);
    while (m.find()) {
      String newPackageName = migrateProjectInPackage(m.group(3), oldProjectName, newProjectName);
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + newPackageName + ","));
    }

    m.appendTail(sb);

    return sb.toString();
  }

  public static String migrateDsqlMapStructureRefs(final String json, final String oldProjectName,
          final String newProjectName) {
    StringBuffer sb = new StringBuffer();
    Matcher m = DSQL_MAP_STRUCT_REF_PATTERN.matcher(json);
    while (m.find()) {
      if (oldProjectName.contentEquals(m.group(3)))
        m.appendReplacement(sb, m.group(1) + newProjectName + m.group(4));
    }

    m.appendTail(sb);

    return sb.toString();
  }

  private static String migrateProjectInPackage(final String packageName,
          final String oldProjectName, final String newProjectName) {
    // Only the first lowercased package segment is replaced, e.g. oldp.Foo and com.oldp.Foo with
    // old name OldP become newp.Foo and com.newp.Foo; a final segment is not matched, and the old
    // name is read as a regex.
    return packageName.replaceFirst("(^|\\.)" + oldProjectName.toLowerCase() + "\\.", "$1"
            + newProjectName.toLowerCase() + ".");
  }

}
