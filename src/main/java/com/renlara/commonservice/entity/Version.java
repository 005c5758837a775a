package com.renlara.commonservice.entity;

import com.renlara.commonservice.other.JsonField;

public class Version extends BaseServiceEntity {
    @JsonField(name = "code")
    public Integer code;

    @JsonField(name = "name")
    public String name;

    @JsonField(name = "description")
    public String desc;

    @JsonField(name = "icon")
    public String icon;

    @JsonField(name = "download_url")
    public String downloadUrl;

    @JsonField(name = "force_update")
    public Integer forceUpdate;

    @JsonField(name = "release_date")
    public Integer releaseDate;
}
