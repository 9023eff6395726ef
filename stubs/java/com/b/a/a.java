// Stand-in for the Facebook SDK's dialog error, under the name the app calls (com.b.a.a).
package com.b.a;

public class a extends Exception {
}
