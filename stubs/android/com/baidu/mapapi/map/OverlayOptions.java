package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's OverlayOptions.
 */
public abstract class OverlayOptions {
}
