/*
 * Gives the emitter the matcher that picks a union's alternative.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonChoiceModel;

public interface JsonMatcherFactory {

  JsonMatcher getMatcher(JsonChoiceModel model);
}
