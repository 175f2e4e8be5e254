/*
 * A record with no components; it carries no data.
 */
package io.pelvilin.clientdata.distributionlist;

public record DistributionListDbRecord() {
}
