package com.belritro.dyh;

/**
 * 店铺收藏
 */
public class CollectShop extends SimplePage {
}
