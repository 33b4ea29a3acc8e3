// Stand-in for the Umeng social SDK's error type (the SDK is not served).
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
