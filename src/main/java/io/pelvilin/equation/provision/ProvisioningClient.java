package io.pelvilin.equation.provision;

import org.whispersystems.signalservice.internal.ProvisioningProtos;

/** The UI's part of linking this device: it shows the link URL and receives the primary's answer. */
public interface ProvisioningClient {

    void gotProvisioningUrl(String url);

    void gotProvisionMessage(ProvisioningProtos.ProvisionMessage provisionMessage);
}
