package com.application.fotodanz;

enum RotationDirection{
	
	/**
	 * dirUndetermined is listed first, so its ordinal is 0.
	 */
	dirUndetermined, dirRight, dirLeft;
	
	private RotationDirection(){}

}
