// Stand-in for ARCore's Config (com.google.ar.core): the depth and focus modes a Session runs with.
package com.google.ar.core;

public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC }
    public enum FocusMode { FIXED, AUTO }

    DepthMode depthMode = DepthMode.DISABLED;
    FocusMode focusMode = FocusMode.FIXED;

    public Config(Session session) { }

    public Config setDepthMode(DepthMode mode) { depthMode = mode; return this; }
    public Config setFocusMode(FocusMode mode) { focusMode = mode; return this; }
}
