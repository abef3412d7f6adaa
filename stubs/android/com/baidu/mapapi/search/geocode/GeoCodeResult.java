package com.baidu.mapapi.search.geocode;

/**
 * Stand-in for the Baidu search SDK's GeoCodeResult. The stand-in GeoCoder only reverse-geocodes,
 * so none is ever delivered.
 */
public class GeoCodeResult {
}
