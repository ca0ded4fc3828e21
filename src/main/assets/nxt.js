// The script library's Nxt part; nothing here is needed by the jobs the engine runs.
