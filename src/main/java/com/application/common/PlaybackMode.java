/*
 * Defines three playback orders as enum constants: forward, yoyo, backward.
 */
package com.application.common;

public enum PlaybackMode{ MODE_FORWARD, MODE_YOYO, MODE_BACKWARD };
