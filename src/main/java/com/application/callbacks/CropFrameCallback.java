/*
 * Empty marker interface with no methods, so implementing it requires nothing.
 */
package com.application.callbacks;

public interface CropFrameCallback {	
}
