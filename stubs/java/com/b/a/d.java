// Stand-in for the Facebook SDK's dialog listener, under the name the app calls (com.b.a.d):
// a() canceled, a(Bundle) completed with the session values, a(a) dialog error, a(e) Facebook error.
package com.b.a;

import android.os.Bundle;

public interface d {
	void a();

	void a(Bundle values);

	void a(a error);

	void a(e error);
}
