// Runs a string of script code (loadScripts ends with _Run('OnCreate(...)')).
function _Run(code) { eval(code); }
