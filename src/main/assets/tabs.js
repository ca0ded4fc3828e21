// The script library's tab layouts; nothing here is needed by the jobs the engine runs.
