declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
<out>{ rs:trimString( }</out>
