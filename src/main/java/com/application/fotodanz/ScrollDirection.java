/*
 * Three constants for a scroll direction: undetermined, right and left.
 */
package com.application.fotodanz;

enum ScrollDirection{
	
	dirUndetermined, dirRight, dirLeft;
	
	private ScrollDirection(){}

}
