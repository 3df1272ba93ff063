// Stand-in for Firebase instance ID: the device token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
