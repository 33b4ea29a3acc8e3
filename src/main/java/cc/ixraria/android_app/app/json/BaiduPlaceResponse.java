/*
 * Wraps the top-level results array in a typed object.
 */
package cc.ixraria.android_app.app.json;

/**
 * 这是用来处理百度场所搜索API返回JSON的。
 */
public class BaiduPlaceResponse extends JsonTypedObject {
	/**
	 * Each array element is decoded as a BaiduPlace.
	 */
	@JsonField
	public BaiduPlace[] results;
}
