/*
 * Decoded reply envelope: a numeric code read through ResultCode.getEnum and a data string that
 * JikeApi parses a second time.
 */
package com.taldarel.lock.api;

import com.renlara.library.json.JsonColunm;

public class JikeResponse {

    @JsonColunm(name = "code")
    Integer code;

    @JsonColunm(name = "data")
    String data;

}
