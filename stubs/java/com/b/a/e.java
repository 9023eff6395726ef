// Stand-in for the Facebook SDK's error answer, under the name the app calls (com.b.a.e).
package com.b.a;

public class e extends RuntimeException {
}
