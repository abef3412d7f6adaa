/*
 * Upload reply that adds a single path string to DBHttpResponse.
 */
package com.lanrerio.android.dragonball.bean.net;

public class MultipartBitmapResponse extends DBHttpResponse {
    public String path;
}
