// Stand-in for the Umeng update SDK's UpdateResponse (the SDK is not served): the update an
// update check found. The stand-in service never finds one.
package com.umeng.update;

public class UpdateResponse {
}
