// A black page behind the game while it loads, as on its own window.
document.documentElement.style.background = '#000';
