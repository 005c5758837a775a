/*
 * Empty supertype that JikeApi.post requires for its payload parameter.
 */
package com.taldarel.lock.entity;

public class BaseEntity {

}
