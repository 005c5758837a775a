package com.renlara.commonservice.entity;

public class BaseServiceEntity {
}
