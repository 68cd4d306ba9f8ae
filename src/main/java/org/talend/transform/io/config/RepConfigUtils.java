/*
 * Rebuilds a representation configuration from a flat JSON object by its name property, unlike
 * RepConfigBase.get, which expects the settings wrapped under the class name.
 */
package org.talend.transform.io.config;

import org.json.JSONObject;

public class RepConfigUtils {

    public static RepConfigBase<?> createRepConfig(JSONObject jo) {
        // getString throws when the name key is missing, while a present but unknown name falls
        // through the switch to a null result.
        String repName = jo.getString(RepConfigBase.NAME);
        switch (repName) {
        case "Avro":
            return new AvroRepConfig(jo);
        case "Cobol":
            return new CobolRepConfig(jo);
        case "Csv":
            return new CsvRepConfig(jo);
        case "Edi":
            return new EdiRepConfig(jo);
        case "Flat":
            return new FlatRepConfig(jo);
        case "Hl7V2":
            return new Hl7V2RepConfig(jo);
        case JsonRepConfig.REP_NAME:
            return new JsonRepConfig(jo);
        case SapIDocsRepConfig.REP_NAME:
            return new SapIDocsRepConfig(jo);
        case XmlRepConfig.REP_NAME:
            return new XmlRepConfig(jo);
        case MapRepConfig.REP_NAME:
            return new MapRepConfig(jo);
        }
        return null;
    }
}
