/*
 * Application object that exposes itself through a static instance and prepares storage. onCreate
 * creates the AppConfig root and audio directories if they are absent. The static helpers create
 * the temp directory on demand, return random UUID strings and build a version tag from the
 * package info.
 */
package com.application.fotodanz;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.application.common.AppConfig;

import java.io.File;
import java.util.UUID;

public class fotodanzApplication extends Application
{

    private static fotodanzApplication instance;

    public fotodanzApplication()
    {
        // getAppContext() returns null until the platform constructs this object.
        instance = this;
    }

    public static Context getAppContext()
    {
        return instance;
    }

    public static String getTempDirPath()
    {
        // mkdirs runs on every call; an existing directory is left as it is, and the path is
        // returned either way.
        new File(AppConfig.tempDir).mkdirs();
        return AppConfig.tempDir;
    }

    public static String getUuid()
    {
        return UUID.randomUUID().toString();
    }
    
    public static String getVersionTag() {
		PackageInfo pinfo;
		try {
			pinfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    		
    		return null;
    	}

		// For example, versionName 1.2 and versionCode 7 give "fd_1.2.7"; a failed package lookup
		// returns null instead.
		return "fd_" + pinfo.versionName + "." + pinfo.versionCode;
    }

    public void onCreate() {
        super.onCreate();

        File rootDir = new File(AppConfig.rootDir);
        
        if (!rootDir.exists()) {
        	rootDir.mkdirs();
        }
        
        File audioDir = new File(AppConfig.audioDir);
        
        if (!audioDir.exists()) {
        	audioDir.mkdirs();
        }
   }
}
