/*
 * Makes one TrainTypeMap instance, created when the class loads, shared through a static field.
 */
package cc.ixraria.android_app.app.util;

import java.util.HashMap;

public class TrainTypeRegistry {
    public static HashMap<String, String> trainTypes = new TrainTypeMap();
}
