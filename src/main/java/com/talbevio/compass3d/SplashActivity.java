/*
 * Splash screen entry point; its behaviour comes from SplashActivityCore.
 */
package com.talbevio.compass3d;

public class SplashActivity extends SplashActivityCore {
}
