/*
 * Describes the SDK to the MobProduct interface with the fixed tag "SMSSDK" and version "2.0.2",
 * taking the app key from field b of the a_2 passed in.
 */
package cn.smssdk.product;

import com.mob.commons.authorize.MobProduct;

import cn.smssdk.product.a_2;

class ProductInfo implements MobProduct {
	final a_2 friendManager;

	ProductInfo(a_2 friendManager) {
		this.friendManager = friendManager;
	}

	@Override
	public String getProductAppkey() {
		return friendManager.b;
	}

	@Override
	public String getProductTag() {
		return "SMSSDK";
	}

	@Override
	public String getSdkver() {
		return "2.0.2";
	}

}
