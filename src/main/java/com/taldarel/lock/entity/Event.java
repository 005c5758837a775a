/*
 * One logged event, sent inside a BaseEntityList by reportEvent and reportEvents; Event itself
 * does not extend BaseEntity.
 */
package com.taldarel.lock.entity;

import com.renlara.library.json.JsonColunm;

public class Event {

    @JsonColunm(name = "time")
    public Long time;

    @JsonColunm(name = "type")
    public Integer type;

    @JsonColunm(name = "message")
    public String message;

    @JsonColunm(name = "news_id")
    public Integer newsId;

}
