/*
 * One news item, also used as a request payload. requestNews and requestNewsCategory set only
 * offset and count, and requestNewsDetail sets only id.
 */
package com.taldarel.lock.entity;

import com.renlara.library.json.JsonColunm;

public class News extends BaseEntity {

    @JsonColunm(name = "id")
    public Integer id;

    @JsonColunm(name = "title")
    public String title;

    @JsonColunm(name = "description")
    public String description;

    @JsonColunm(name = "content")
    public String content;

    @JsonColunm(name = "url")
    public String url;

    @JsonColunm(name = "source_url")
    public String source_url;

    @JsonColunm(name = "source")
    public String source;

    @JsonColunm(name = "publish_date")
    public Long publishDate;

    /**
     * offset and count are paging inputs filled in for requests.
     */
    @JsonColunm(name = "offset")
    public Integer offset;

    @JsonColunm(name = "count")
    public Integer count;

}
