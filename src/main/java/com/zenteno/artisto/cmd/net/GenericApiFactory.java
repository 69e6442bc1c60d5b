/*
 * Resolves an API descriptor by passing the id to Api.valueOf.
 */
package com.zenteno.artisto.cmd.net;

import ru.pelraro.mailbox.cmd.server.ServerApi;

public class GenericApiFactory implements ServerApi.ApiInterfaceProvider {

    @Override
    public ServerApi.ApiDescriptor createApiInterface(String id) {
        return Api.valueOf(id);
    }
}
