// Stand-in for the Umeng social SDK's platform list (the SDK is not served).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA
}
