declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
<out>{ for $a in /in/a return <b>{ rs:trimString(string($a)) }</b> }</out>
