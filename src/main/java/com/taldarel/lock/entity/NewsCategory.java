/*
 * One news category, as decoded from replies or uploaded in a list by reportCategories. isFavor is
 * a boxed Integer, so an unset value is null.
 */
package com.taldarel.lock.entity;

import com.renlara.library.json.JsonColunm;

public class NewsCategory {

    @JsonColunm(name = "id")
    public Integer id;

    @JsonColunm(name = "name")
    public String name;

    @JsonColunm(name = "icon")
    public String icon;

    @JsonColunm(name = "description")
    public String description;

    @JsonColunm(name = "is_favor")
    public Integer isFavor;

}
