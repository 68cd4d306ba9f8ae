declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
<out>{ for $a in /in/a return <b>{ string($a) }</b>, <c>{ rs:getExecProperty('tag') }</c> }</out>
