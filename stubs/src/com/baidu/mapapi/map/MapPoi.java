// Stand-in for the Baidu map SDK's MapPoi (the SDK is not served): a tapped point of interest; the
// app only uses it as a parameter type.
package com.baidu.mapapi.map;

public class MapPoi {
}
