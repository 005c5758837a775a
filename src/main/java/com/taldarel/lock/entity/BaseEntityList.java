/*
 * Lets a list travel as a request payload; it serializes as an object whose list key holds the
 * items.
 */
package com.taldarel.lock.entity;

import com.renlara.library.json.JsonColunm;

import java.util.List;

public class BaseEntityList<T> extends BaseEntity {

    @JsonColunm(name = "list")
    public List<T> list;

}
