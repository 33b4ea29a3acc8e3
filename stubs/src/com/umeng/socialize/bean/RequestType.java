// Stand-in for the Umeng social SDK's request types (the SDK is not served).
package com.umeng.socialize.bean;

public enum RequestType {
    SOCIAL
}
