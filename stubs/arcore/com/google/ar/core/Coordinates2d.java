// Stand-in for ARCore's Coordinates2d (com.google.ar.core): the 2D spaces that Frame converts between.
package com.google.ar.core;

public enum Coordinates2d { IMAGE_PIXELS, TEXTURE_NORMALIZED, VIEW_NORMALIZED, OPENGL_NORMALIZED_DEVICE_COORDINATES }
