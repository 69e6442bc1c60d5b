package com.zenteno.artisto.app;

import com.zenteno.artisto.content.VkUploadCommandFactory;

/**
 * The screen that hosts the share fragment: it picks the VK upload chain for its media.
 */
public interface FragmentHost {

    VkUploadCommandFactory getVkUploadCommandFactory();
}
