package com.belritro.dyh;

/**
 * 个人资料
 */
public class UserInfo extends SimplePage {
}
