/*
 * Vertical flip choices read through Server.FlipOpt: forced, none, or tied to the 5k HMD setting.
 */
package com.obroren.htcviveserver;

public enum ScreenFlip {
    flipVert,
    None,
    Auto
}
