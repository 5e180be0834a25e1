package com.belritro.dyh;

/**
 * 搜索
 */
public class SearchActivity extends SimplePage {
}
