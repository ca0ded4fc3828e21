// The script library's dialogs; nothing here is needed by the jobs the engine runs.
