// The script library's utility functions; nothing here is needed by the jobs the engine runs.
