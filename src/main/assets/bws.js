// The script library's bws part; nothing here is needed by the jobs the engine runs.
