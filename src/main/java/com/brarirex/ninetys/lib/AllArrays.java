/*
 * Static option lists for pickers and prompts, built once when the class loads. un makes each *_un
 * variant by copying the array with NO_LIMIT put in front, so index i in pro or age matches index
 * i + 1 in the *_un form.
 */
package com.brarirex.ninetys.lib;

/**
 * Fixed choices the screens offer. The *_un arrays put "不限" (the text of R.string.no_limit)
 * first; cit[i] / cit_un[i] hold the cities of pro[i] / pro_un[i].
 */
public class AllArrays {

	private static final String NO_LIMIT = "不限";

	public static String[] topics = { "你平时喜欢做什么？", "最近看了什么好电影？", "周末一般怎么过？",
			"你最想去哪里旅行？", "你喜欢什么样的音乐？" };

	public static String[][] label = {
			{ "开朗", "温柔", "幽默", "安静", "靠谱", "细心" },
			{ "旅行", "摄影", "读书", "音乐", "电影", "运动", "美食" },
			{ "吃货", "宅", "夜猫子", "早起", "健身", "铲屎官" } };

	public static String[] love = { "单身", "恋爱中", "已婚", "保密" };

	/**
	 * The static block below fills it with "18" through "40", 23 values in all.
	 */
	public static String[] age = new String[23];

	static {
		for (int i = 0; i < age.length; i++) {
			age[i] = String.valueOf(18 + i);
		}
	}

	public static String[] pro = { "北京", "上海", "广东", "浙江", "四川" };

	public static String[][] cit = {
			{ "东城", "西城", "朝阳", "海淀" },
			{ "黄浦", "徐汇", "浦东" },
			{ "广州", "深圳", "佛山", "东莞" },
			{ "杭州", "宁波", "温州" },
			{ "成都", "绵阳" } };

	/**
	 * Declared after the age block and after pro, so un sees them filled; static initialisers run
	 * in text order.
	 */
	public static String[] age_un = un(age), pro_un = un(pro);

	/**
	 * One row longer than cit, to hold the lone NO_LIMIT row at index 0.
	 */
	public static String[][] cit_un = new String[cit.length + 1][];

	static {
		// Row 0 pairs with pro_un[0], the no-limit province; after the loop, cit_un[3] is
		// un(cit[2]).
		cit_un[0] = new String[] { NO_LIMIT };
		for (int i = 0; i < cit.length; i++) {
			cit_un[i + 1] = un(cit[i]);
		}
	}

	public static String[] eyes = { "你好呀，很高兴认识你", "看了你的资料，想和你交个朋友", "嗨，你的照片很好看",
			"你好，可以认识一下吗？" };

	private static String[] un(String[] a) {
		String[] r = new String[a.length + 1];
		r[0] = NO_LIMIT;
		System.arraycopy(a, 0, r, 1, a.length);
		return r;
	}
}
