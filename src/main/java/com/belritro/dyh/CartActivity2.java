package com.belritro.dyh;

/**
 * 购物车
 */
public class CartActivity2 extends SimplePage {
}
