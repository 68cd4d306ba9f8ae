package org.talend.transform.io.config;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The map to run after this one (nextmapprops.json): its project and its path in the project.
 */
public class NextMapConfig extends IOConfigBase {

  private static final String PROJECT_NAME = "projectName";

  private static final String RELATIVE_PATH = "relativePath";

  public NextMapConfig(JSONObject jo) {
    super(jo);
  }

  /**
   * Read failures come out as the IOException from read; no field is checked here.
   */
  public static NextMapConfig deserialize(InputStream is) throws IOException {
    return new NextMapConfig(read(is));
  }

  public String getProjectName() {
    // Absent keys do not throw; the value is whatever optString gives for a missing key.
    return optString(PROJECT_NAME);
  }

  public String getRelativePath() {
    return optString(RELATIVE_PATH);
  }
}
