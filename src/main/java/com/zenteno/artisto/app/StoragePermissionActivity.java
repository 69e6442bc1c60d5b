/*
 * A storage permission activity that inherits all of its behavior.
 */
package com.zenteno.artisto.app;

public class StoragePermissionActivity extends AbstractPermissionsActivity {
}
