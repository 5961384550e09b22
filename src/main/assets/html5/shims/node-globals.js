// The globals of Node that web builds of desktop games look for.
window.global = window.global || window;
window.process = window.process || { env: {}, platform: 'android', versions: {}, argv: [], cwd: function () { return '/'; } };
