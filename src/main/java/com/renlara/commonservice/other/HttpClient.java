/*
 * Posts a JSON string to a URL and returns the response body through HttpUtil.doPost.
 */
package com.renlara.commonservice.other;

import com.renlara.library.util.HttpUtil;

import java.io.IOException;
import java.net.URL;

public class HttpClient {
    public static String post(URL url, String json) throws IOException {
        return HttpUtil.doPost(url, json);
    }
}
