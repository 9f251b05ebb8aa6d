// Stand-in for React Native's ReactApplication (see ReactActivity): the application's host.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
