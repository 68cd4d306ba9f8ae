declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
<out>{
  rs:setVariable('v', 'one'),
  for $a in /in/a return <b>{ rs:saveOutputValue('b', rs:trimString(string($a)), $a) }</b>,
  for $a in /in/a return <c>{ rs:getVariable('v'), rs:getSavedOutputValue('b', $a) }</c>,
  <n>{ rs:getFileSequenceNumber(rs:getExecProperty('seq')) }</n>
}</out>
