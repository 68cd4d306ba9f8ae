declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
declare namespace CSV = "urn:valtano:rep:csv";
<out>{ for $r in /CSV:rows/CSV:row return <b>{ rs:trimString(string($r/CSV:name)), $r/CSV:age }</b> }</out>
