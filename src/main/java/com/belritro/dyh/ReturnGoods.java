/*
 * Overrides the two hooks that ReturnMoney reads when sending and on success.
 */
package com.belritro.dyh;

/**
 * 申请退货：与申请退款同一页面，只是请求路径和结果页提示不同
 */
public class ReturnGoods extends ReturnMoney {

	@Override
	protected String getPath() {
		return "/api/order/ReturnGoods/";
	}

	@Override
	protected String getExtraName() {
		return "goods";
	}
}
