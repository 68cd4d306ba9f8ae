/*
 * Keeps a case-insensitive table of annotation definitions, keyed by the lower-cased annotation
 * name. setup fills the table in three passes: service-loaded definitions, then those from an
 * optional extension class loader, then the config's extra definitions. A later pass replaces an
 * entry with the same lower-cased name, so extras take precedence over extension definitions,
 * which take precedence over the defaults. All query methods lower-case the name they are given
 * and look it up in that one table. Before setup runs, the table is empty and every query reports
 * the annotation as undefined.
 */
package org.talend.maplang.mql.interpreter.impl.annotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;
import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationRegistry;

public class DsqlAnnotationRegistryImpl implements DsqlAnnotationRegistry {

    /**
     * Filled only by setup; a put with a name already present, in any letter case, silently
     * replaces the earlier definition.
     */
    private Map<String,DsqlAnnotationDef> annotationMap = new HashMap<>();

    @Override
    public void setup(InterpreterConfig interpreterConfig) {
        // Defaults load first so that the extension and extra passes below can override them by
        // name.
        loadAnnotations();

        if (interpreterConfig != null) {
            ClassLoader extensionClassLoader = interpreterConfig.getAnnotationExtensionClassLoader();
            if (extensionClassLoader != null) {
                loadAnnotations(extensionClassLoader);
            }
            List<DsqlAnnotationDef> extraAnnotations = interpreterConfig.getExtraAnnotations();
            if (extraAnnotations != null) {
                // Registered last, so an extra definition named "Foo" replaces a service-loaded
                // "foo".
                extraAnnotations.stream().forEach(annotation -> annotationMap.put(annotation.getName().toLowerCase(), annotation));
            }
        }
    }

    private void loadAnnotations() {
        loadAnnotations(null);
    }

    private void loadAnnotations(ClassLoader classLoader) {
        // Without an explicit loader, ServiceLoader.load(Class) uses the thread context class
        // loader.
        ServiceLoader<DsqlAnnotationDef> loader = classLoader != null ? ServiceLoader.load(DsqlAnnotationDef.class, classLoader) : ServiceLoader.load(DsqlAnnotationDef.class);
        Iterator<DsqlAnnotationDef> annotationDefIter = loader.iterator();
        while (annotationDefIter.hasNext()) {
            DsqlAnnotationDef annotationDef = annotationDefIter.next();
            annotationMap.put(annotationDef.getName().toLowerCase(), annotationDef);
        }
    }

    @Override
    public boolean isDefinedAnnotation(String name) {
        // Lookup ignores case, so "Foo" and "FOO" hit the same entry; a null name fails in
        // toLowerCase.
        return annotationMap.get(name.toLowerCase()) != null;
    }

    @Override
    public boolean isSingletonAnnotation(String name) {
        DsqlAnnotationDef annotationDef = annotationMap.get(name.toLowerCase());
        return annotationDef != null && annotationDef.isSingleton();
    }

    @Override
    public boolean isAnnotationWithParameters(String name) {
        DsqlAnnotationDef annotationDef = annotationMap.get(name.toLowerCase());
        return annotationDef != null && annotationDef.hasParameters();
    }

    @Override
    public boolean isSupportedParameter(String annotationName, String parameterName) {
        DsqlAnnotationDef annotationDef = annotationMap.get(annotationName.toLowerCase());
        return annotationDef != null && annotationDef.isSupportedParameter(parameterName);
    }

    @Override
    public String[] getMandatoryAnnotationParameters(String name) {
        DsqlAnnotationDef annotationDef = annotationMap.get(name.toLowerCase());
        // An unknown annotation gives null, while a known one whose parameters are all optional
        // gives an empty array; callers can tell the two apart.
        if (annotationDef != null) {
            String[] parameters = annotationDef.getParameters();
            List<String> mandatoryParams = new ArrayList<>();
            // Keeps declaration order, e.g. parameters [a, b, c] with b optional yield [a, c].
            for (String param : parameters) {
                if (!annotationDef.isOptional(param)) {
                    mandatoryParams.add(param);
                }
            }
            return mandatoryParams.toArray(new String[mandatoryParams.size()]);
        } else {
            return null;
        }
    }

    @Override
    public DsqlAnnotationDef getAnnotation(String name) {
        return annotationMap.get(name.toLowerCase());
    }
}
