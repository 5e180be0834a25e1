package com.example.fangJDSliding;

import com.belritro.dyh.SimplePage;

/**
 * 商品分类
 */
public class CatalogueActivity extends SimplePage {
}
