package com.caltania.xenvironment;

/**
 * Stand-in for the Wine engine's environment of a running game (X server, Wine, renderer).
 * The app only checks whether one is up; nothing here runs a game.
 */
public class XEnvironment {
}
