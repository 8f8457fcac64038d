/*
 * Package-private holder pairing saved data text with a flag saying whether it must be saved.
 */
package com.quadetra.sibroid.instaAPI.rawData;

class Dummy {
    String savedData;
    boolean mustSave;
}
