/root
