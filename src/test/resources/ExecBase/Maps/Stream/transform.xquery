<root>{ /root/rec[last()] }</root>
