// The Electron that an app's scripts require, made from the host's context (window.__gnElectronCtx):
// the app's name and version, quit (also through the channels its main script quits on), the
// cookies of its session through __gnElectronCookies, and the main script run in the page.
(function () {
  var ctx = window.__gnElectronCtx || { name: document.title, version: '', quitChannels: [] };
  var host = window.__gnElectronHost;
  var cookies = window.__gnElectronCookies;
  var listeners = {};
  function quit() { if (host) host.quit(); }
  var electron = {
    app: {
      getName: function () { return ctx.name; },
      getVersion: function () { return ctx.version; },
      getAppPath: function () { return '/'; },
      quit: quit, exit: quit,
      on: function () {}, once: function () {},
      whenReady: function () { return Promise.resolve(); }
    },
    ipcMain: { on: function (ch, fn) { listeners[ch] = fn; }, handle: function (ch, fn) { listeners[ch] = fn; } },
    ipcRenderer: {
      send: function (ch) {
        if (ctx.quitChannels.indexOf(ch) >= 0) return quit();
        if (listeners[ch]) listeners[ch].apply(null, [{}].concat([].slice.call(arguments, 1)));
      },
      invoke: function (ch) {
        var fn = listeners[ch];
        return Promise.resolve(fn ? fn.apply(null, [{}].concat([].slice.call(arguments, 1))) : undefined);
      },
      on: function () {}
    },
    contextBridge: { exposeInMainWorld: function (key, api) { window[key] = api; } },
    session: { defaultSession: { cookies: {
      get: function (f) { return Promise.resolve(cookies ? JSON.parse(cookies.getCookies(f.url)) : []); },
      set: function (d) { if (cookies) cookies.setCookie(d.url, JSON.stringify(d)); return Promise.resolve(); },
      remove: function (url, name) { if (cookies) cookies.removeCookie(url, name); return Promise.resolve(); },
      flushStore: function () { if (cookies) cookies.flushCookies(); return Promise.resolve(); }
    } } },
    BrowserWindow: function () { return { loadURL: function () {}, loadFile: function () {}, on: function () {}, webContents: { on: function () {}, send: function () {} } }; }
  };
  window.require = window.require || function (name) {
    if (name === 'electron') return electron;
    throw new Error('Cannot find module ' + name);
  };
  window.__gnElectronMain = {
    run: function (fn, filename) {
      var module = { exports: {} };
      try { fn(window.require, module, module.exports, filename, '/', window.process || { env: {} }, undefined); }
      catch (e) { console.error('electron main script: ' + e); }
    }
  };
})();
