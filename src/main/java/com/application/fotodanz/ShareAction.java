/*
 * One-method callback interface; ShareIntentAction implements perform to start a share.
 */
package com.application.fotodanz;

interface ShareAction {
    public void perform();

}
