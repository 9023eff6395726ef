/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.application.callbacks;

public interface Flagged {	
}
