declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
<in>{ /in/a, <a>{ rs:getExecProperty('tag') }</a> }</in>
