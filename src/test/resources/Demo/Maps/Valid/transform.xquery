declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
<out>{ rs:validationReport(('e', 3, 5, 505, 'ERROR', 'p', 7, 1, 330, 'WARN')), <v>{ rs:isValid((7, 1), 'p') }</v> }</out>
