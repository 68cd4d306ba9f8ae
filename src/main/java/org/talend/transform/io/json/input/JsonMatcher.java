package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;

/**
 * Chooses the alternative of a union that reads a JSON value.
 */
public interface JsonMatcher {

  /**
   * The first alternative that matches the value, or null when none does.
   */
  JsonModel<?> match(JsonChoiceModel model, Object jsValue);
}
