// The script library's SQL database helpers; nothing here is needed by the jobs the engine runs.
