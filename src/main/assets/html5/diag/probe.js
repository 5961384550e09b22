// Reports what this WebView offers the games: its WebGL renderer and limits, the screen and the
// device's cores and memory, as one JSON object through the host's __gnDiagBridge.
(function () {
  var report = {
    userAgent: navigator.userAgent,
    devicePixelRatio: window.devicePixelRatio,
    screen: { width: screen.width, height: screen.height },
    hardwareConcurrency: navigator.hardwareConcurrency || null,
    deviceMemory: navigator.deviceMemory || null,
    webgl: null,
    webgl2: !!document.createElement('canvas').getContext('webgl2')
  };
  try {
    var gl = document.createElement('canvas').getContext('webgl');
    if (gl) {
      var info = gl.getExtension('WEBGL_debug_renderer_info');
      report.webgl = {
        vendor: info ? gl.getParameter(info.UNMASKED_VENDOR_WEBGL) : gl.getParameter(gl.VENDOR),
        renderer: info ? gl.getParameter(info.UNMASKED_RENDERER_WEBGL) : gl.getParameter(gl.RENDERER),
        maxTextureSize: gl.getParameter(gl.MAX_TEXTURE_SIZE)
      };
    }
  } catch (e) {
    report.webglError = String(e);
  }
  __gnDiagBridge.report(JSON.stringify(report));
})();
