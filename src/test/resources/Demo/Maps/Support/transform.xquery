declare namespace rs = "java:org.talend.transform.runtime.common.RuntimeSupport";
<out>{
  rs:setVariable('v', 'one'),
  for $a in /in/a return <b>{ rs:saveOutputValue('b', rs:trimString(string($a)), $a) }</b>,
  for $a in /in/a return <c>{ rs:getVariable('v'), rs:getSavedOutputValue('b', $a) }</c>,
  <n>{ rs:getFileSequenceNumber(rs:getExecProperty('seq')) }</n>,
  <d>{ rs:formatDateTime("dd/MM/yyyy 'day'", '2024-03-15T10:30:00', 'd'),
       rs:parseDateTime("dd/MM/yyyy 'Year'", '15/03/2024 Year', 'd') }</d>,
  <f>{ rs:fixupOutputString(1, -1, '') }</f>
}</out>
