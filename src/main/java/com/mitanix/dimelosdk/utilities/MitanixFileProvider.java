package com.mitanix.dimelosdk.utilities;

import androidx.core.content.FileProvider;

/**
 * The SDK's FileProvider, of authority {@code <package>.mitanix.fileprovider}, through which the
 * camera writes photos and other apps read shared documents.
 */
public class MitanixFileProvider extends FileProvider {
}
