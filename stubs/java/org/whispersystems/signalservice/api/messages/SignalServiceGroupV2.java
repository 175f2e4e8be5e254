// Stand-in for the Signal service library's group v2 context: only named as a parameter type here.
package org.whispersystems.signalservice.api.messages;

public class SignalServiceGroupV2 {
}
