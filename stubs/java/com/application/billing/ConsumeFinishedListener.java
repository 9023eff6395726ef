// Stand-in for the consume listener of Google's in-app billing helper (com.application.billing).
// Nothing consumes a purchase, so it has no member.
package com.application.billing;

public interface ConsumeFinishedListener {
}
