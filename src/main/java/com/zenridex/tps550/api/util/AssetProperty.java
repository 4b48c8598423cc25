package com.zenridex.tps550.api.util;

/**
 * Settings read from an app's assets. HardReader keeps a field of this type and reads no setting
 * from it.
 */
public class AssetProperty {
}
