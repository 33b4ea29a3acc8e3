/*
 * Fills a hash map with a fixed set of single-letter train type keys and their Chinese labels. The
 * map is filled in its package-private constructor.
 */
package cc.ixraria.android_app.app.util;

import java.util.HashMap;

/**
 * Seven entries are added, one for each of the letters T, D, G, Z, C, K and L.
 */
final class TrainTypeMap extends HashMap<String, String> {
    TrainTypeMap() {
        this.put("T", "特快");
        this.put("D", "动车");
        this.put("G", "高铁");
        this.put("Z", "直达");
        this.put("C", "城际高速");
        this.put("K", "空调快速");
        this.put("L", "临客");
    }
}
