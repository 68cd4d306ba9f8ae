<in>{ for $a in /in/a return <a>{ upper-case($a) }</a> }</in>
