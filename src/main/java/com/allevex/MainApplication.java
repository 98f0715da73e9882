/*
 * Supplies React Native with the host it asks the application for: developer support is off, and
 * ClaimWidgetPackage is the only package listed. WidgetTest.reloadFromJavaScript reads that list
 * through getPackages to reach the module named ClaimWidget.
 */
package com.allevex;

import android.app.Application;

import com.allevex.widget.ClaimWidgetPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * Registers this project's React Native package, so JavaScript can reach "ClaimWidget".
 */
public class MainApplication extends Application implements ReactApplication {
    /**
     * Built once with the application, so getReactNativeHost returns the same host on every call.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new ClaimWidgetPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
