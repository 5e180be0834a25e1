package com.belritro.dyh;

/**
 * 商品收藏
 */
public class CollectProduct extends SimplePage {
}
