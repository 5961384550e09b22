// Greenworks (Steam for NW.js and Electron games) on the page's Steamworks.
(function () {
  var sw = window.steamworks;
  window.greenworks = window.greenworks || {
    init: function () { return sw.init(); },
    initAPI: function () { return sw.init(); },
    activateAchievement: function (name, ok, fail) { (sw.activateAchievement(name) ? ok : fail || function () {})(); },
    getAchievement: function (name, ok) { if (ok) ok(sw.getAchievement(name)); return sw.getAchievement(name); },
    getStatInt: function (name) { return sw.getStat(name) | 0; },
    getStatFloat: function (name) { return +sw.getStat(name); },
    setStat: function (name, value) { return sw.setStat(name, value); },
    storeStats: function (ok) { if (ok) ok(); }
  };
})();
