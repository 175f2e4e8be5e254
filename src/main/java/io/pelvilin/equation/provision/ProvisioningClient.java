/*
 * Callbacks from provisioning: the link URL to display, then the decrypted provision message.
 */
package io.pelvilin.equation.provision;

import org.whispersystems.signalservice.internal.ProvisioningProtos;

public interface ProvisioningClient {
    void gotProvisioningUrl(String url);

    void gotProvisionMessage(ProvisioningProtos.ProvisionMessage provisionMessage);
}
