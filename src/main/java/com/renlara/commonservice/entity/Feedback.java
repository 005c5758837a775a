package com.renlara.commonservice.entity;

import com.renlara.commonservice.other.JsonField;

public class Feedback extends BaseServiceEntity {
    @JsonField(name = "contact")
    public String contact;
    @JsonField(name = "content")
    public String content;
    @JsonField(name = "extra")
    public String extra;
}
