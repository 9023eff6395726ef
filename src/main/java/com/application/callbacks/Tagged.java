package com.application.callbacks;

public interface Tagged {	
}
