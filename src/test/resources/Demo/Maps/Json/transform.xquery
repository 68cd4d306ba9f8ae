declare namespace JSON = "urn:valtano:rep:json";
<out>{ for $r in /JSON:rows/JSON:row return <p age="{ $r/JSON:age }">{ string($r/JSON:name) }</p> }</out>
