/*
 * Holds one currency with its id, resource URI, English and Chinese names, and rate to RMB. A
 * no-argument constructor and a full constructor are both provided.
 */
package cc.ixraria.android_app.app.json;

public class Currency extends JsonTypedObject {
	@JsonField
	public int id;
	@JsonField
	public String resource_uri;
	@JsonField
	public String name_en;
	@JsonField
	public String name_cn;
	/**
	 * The rate is a primitive double, so it is never null.
	 */
	@JsonField
	public double rate_to_rmb;

	/**
	 * An empty constructor leaves every field at its Java default.
	 */
	public Currency()
	{
	}

	/**
	 * Assigns all five values directly, without checks.
	 */
	public Currency(int id, String resource_uri, String name_en, String name_cn, double rate_to_rmb) {
		this.id = id;
		this.resource_uri = resource_uri;
		this.name_en = name_en;
		this.name_cn = name_cn;
		this.rate_to_rmb = rate_to_rmb;
	}
}
