/*
 * Container for two nested types that declare no annotated fields, so parsing either reads no
 * keys.
 */
package cc.ixraria.android_app.app.json;

public class ItineraryInfomation extends JsonTypedObject {

    public static class Average extends JsonTypedObject {
    }
    //汇率信息
    public static class Currency extends JsonTypedObject{
    }
}
