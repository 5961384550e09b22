// Steamworks for the page: achievements and stats through the host's __gnSteamworks for a Steam
// game, else calls that report no Steam.
(function () {
  var host = window.__gnSteamworks;
  window.steamworks = window.steamworks || {
    init: function () { return !!host; },
    getAchievement: function (name) { return host ? !!JSON.parse(host.getAchievements())[name] : false; },
    activateAchievement: function (name) { return host ? host.setAchievement(name) : false; },
    getStat: function (name) { return host ? JSON.parse(host.getStats())[name] || 0 : 0; },
    setStat: function (name, value) { return host ? host.setStat(name, value) : false; }
  };
})();
