<rows>{ for $o in /orders/o return <row><label>{ concat($o/qty, ' x ', $o/name) }</label></row> }</rows>
