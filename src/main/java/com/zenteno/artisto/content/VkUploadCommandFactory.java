/*
 * Supplies a VK upload strategy for a file and filter; VkUploadCallbacks gets one from its host
 * activity.
 */
package com.zenteno.artisto.content;

import com.zenteno.artisto.cmd.VkUploadStrategy;
import com.zenteno.artisto.cmd.net.VkGetVideoUploadParamsCommand;

public interface VkUploadCommandFactory {

    VkUploadStrategy createUploadCommand(VkGetVideoUploadParamsCommand.Params params);

}
