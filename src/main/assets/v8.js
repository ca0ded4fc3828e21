// The script library's part for the engine without a web view; nothing here is needed by the jobs it runs.
