// Stand-in for the StartApp ad SDK, which can't be had here: no ad network is reached.
package com.startapp.android.publish;

/**
 * A loaded ad; the native ad stand-in hands itself to the listener as one.
 */
public class Ad {
}
