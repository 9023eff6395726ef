// Stand-in for the Facebook SDK's error answer (com.facebook.android.FacebookError).
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
